/*
 * Holds the option lists that car-listing screens offer and translates a chosen display string
 * back to its server key. Fixed lists (provinces, letters A to Z, gearbox types, displacement
 * ranges, register years) are filled once by the constructor. The brand, model, version,
 * seat-count and mileage lists stay null until the matching setter is handed a JSONArray of
 * key/value objects. Each such setter rebuilds both its list and its lookup map from scratch, and
 * the get...Id methods read those maps, so a setter must run before its lookup.
 */
package cn.velvania.ownerandrenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 共享类 ，保存
 * 
 */
public class CarInfoListAndMap {
	// 行驶里程
	private Map<String, String> mailageMap;
	// 车辆品牌
	private ArrayList<String> carBrandLevel1;
	private HashMap<Integer, String> carBrandLevel1Map;
	// 车型
	private ArrayList<String> carBrandLevel2;
	private HashMap<Integer, String> carBrandLevel2Map;
	// 车款
	private ArrayList<String> carBrandLevel3;
	private HashMap<Integer, String> carBrandLevel3Map;
	// 车座数、车座位数
	private HashMap<String, String> seatCountMap;
	// 车的变速类型
	private ArrayList<String> gearBoxTypeArr;
	// 排量
	private ArrayList<String> displaceMentArr;
	// 行驶里程
	private ArrayList<String> mileageArr;
	private HashMap<String, String> mileageMap;
	// 上座位数
	private ArrayList<String> seatCountArr;
	// 注册车辆年份
	private ArrayList<String> registerTimeArr;
	// 车辆省份
	private ArrayList<String> provinceArr;
	// 26个字母
	private ArrayList<String> letterArr;
	// 品牌
	private Map<String, ArrayList<String>> carBrandTypeMap;

	/**
	 * Only the fixed lists are built here; every JSON-backed list and map, and the two maps with
	 * plain setters, remain null until set.
	 */
	public CarInfoListAndMap() {
		initLocalData();
	}

	private void initLocalData() {
		String[] proviceChar = { "京", "沪", "新", "津", "渝", "冀", "晋", "蒙", "辽",
				"吉", "黑", "苏", "浙", "皖", "闽", "赣", "鲁", "豫", "鄂", "湘", "桂",
				"琼", "川", "贵", "云", "藏", "陕", "甘", "宁", "青", "粤" };

		provinceArr = new ArrayList<String>();
		for (int i = 0; i < proviceChar.length; i++) {
			provinceArr.add(proviceChar[i]);
		}

		letterArr = new ArrayList<String>();
		// Codes 65 to 90 are 'A' to 'Z' in ASCII, and concatenating the char with "" gives
		// one-letter strings, so i = 65 adds "A".
		for (int i = 65; i <= 90; i++) {
			letterArr.add((char) i + "");
		}

		gearBoxTypeArr = new ArrayList<String>();
		gearBoxTypeArr.add("自动档");
		gearBoxTypeArr.add("手动档");

		displaceMentArr = new ArrayList<String>();
		displaceMentArr.add("1.5L及以下");// 1.5l
		displaceMentArr.add("1.6L-2.0L或1.6T及以下");// 1.6l
		displaceMentArr.add("2.1L-2.5L或1.7T-2.0T");// 2.1l
		displaceMentArr.add("2.6L或2.1T及以上");// 2.6

		registerTimeArr = new ArrayList<String>();
		registerTimeArr.add("2008");
		registerTimeArr.add("2009");
		registerTimeArr.add("2010");
		registerTimeArr.add("2011");
		registerTimeArr.add("2012");
		registerTimeArr.add("2013");
		registerTimeArr.add("2014");
		registerTimeArr.add("2015");

	}

	public Map<String, ArrayList<String>> getCarBrandTypeMap() {
		return carBrandTypeMap;
	}

	public void setCarBrandTypeMap(
			Map<String, ArrayList<String>> carBrandTypeMap) {
		this.carBrandTypeMap = carBrandTypeMap;
	}

	public Map<String, String> getSeatCountMap() {
		return seatCountMap;
	}

	public Map<String, String> getMailageMap() {
		return mailageMap;
	}

	public void setMailageMap(Map<String, String> mailageMap) {
		this.mailageMap = mailageMap;
	}

	public ArrayList<String> getGearBoxTypeArr() {
		return gearBoxTypeArr;
	}

	public ArrayList<String> getDisplaceMentArr() {
		return displaceMentArr;
	}

	public ArrayList<String> getRegisterTimeArr() {
		return registerTimeArr;
	}

	public ArrayList<String> getProvinceArr() {
		return provinceArr;
	}

	public ArrayList<String> getLetterArr() {
		return letterArr;
	}

	public ArrayList<String> getCarBrandLevel1() {
		return carBrandLevel1;
	}

	/**
	 * Replaces both brand structures on each call, so entries from an earlier array never survive.
	 * For an item {"key":"12","value":"X"} the map gets 12 -> "X" and the list gets "12.X". The
	 * key must be numeric: a NumberFormatException is not a JSONException, so it leaves the loop
	 * and the method with the lists only partly filled.
	 */
	public void setCarBrandLevel1(JSONArray jsonArray) {
		carBrandLevel1 = new ArrayList<String>();
		carBrandLevel1Map = new HashMap<Integer, String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject item = (JSONObject) jsonArray.get(i);
				String key = item.getString("key");
				String value = item.getString("value");
				carBrandLevel1Map.put(Integer.parseInt(key), value);
				carBrandLevel1.add(key + "." + value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<String> getCarBrandLevel2() {
		return carBrandLevel2;
	}

	/**
	 * Same parsing as the brand setter, for the model level: list entry "key.value", map from
	 * numeric key to value.
	 */
	public void setCarBrandLevel2(JSONArray jsonArray) {
		carBrandLevel2 = new ArrayList<String>();
		carBrandLevel2Map = new HashMap<Integer, String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject item = (JSONObject) jsonArray.get(i);
				String key = item.getString("key");
				String value = item.getString("value");
				carBrandLevel2Map.put(Integer.parseInt(key), value);
				carBrandLevel2.add(key + "." + value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<String> getCarBrandLevel3() {
		return carBrandLevel3;
	}

	/**
	 * Same parsing again for the version level; each call discards the previous version list and
	 * map.
	 */
	public void setCarBrandLevel3(JSONArray jsonArray) {
		carBrandLevel3 = new ArrayList<String>();
		carBrandLevel3Map = new HashMap<Integer, String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject item = (JSONObject) jsonArray.get(i);
				String key = item.getString("key");
				String value = item.getString("value");
				carBrandLevel3Map.put(Integer.parseInt(key), value);
				carBrandLevel3.add(key + "." + value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the given text as an int and returns the mapped value, so "12" with the example above
	 * returns "X". An absent key yields the string "null" through the concatenation, and a
	 * non-numeric argument throws NumberFormatException.
	 */
	public String getBrandId(String index) {
		return "" + carBrandLevel1Map.get(new Integer(Integer.parseInt(index)));
	}

	public String getTypeId(String index) {
		return "" + carBrandLevel2Map.get(new Integer(Integer.parseInt(index)));
	}

	public String getVersionId(String index) {
		return "" + carBrandLevel3Map.get(new Integer(Integer.parseInt(index)));
	}

	public ArrayList<String> getSeatCountArr() {
		return seatCountArr;
	}

	/**
	 * Unlike the level setters, this map runs from display value to key, and the list holds only
	 * the value, so a selected list entry can be passed straight to getSeatCountId. A repeated
	 * value keeps the key of its last occurrence.
	 */
	public void setSeatCountArr(JSONArray jsonArray) {
		seatCountArr = new ArrayList<String>();
		seatCountMap = new HashMap<String, String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject item = (JSONObject) jsonArray.get(i);
				String key = item.getString("key");
				String value = item.getString("value");
				seatCountMap.put(value, key);
				seatCountArr.add(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<String> getMileageArr() {
		return mileageArr;
	}

	public void setMileageArr(JSONArray jsonArray) {
		mileageArr = new ArrayList<String>();
		mileageMap = new HashMap<String, String>();
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				JSONObject item = (JSONObject) jsonArray.get(i);
				String key = item.getString("key");
				String value = item.getString("value");
				mileageMap.put(value, key);
				mileageArr.add(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up by the display text stored in mileageArr and returns the server key, or null for
	 * unknown text; before setMileageArr has run the map is null and this call throws
	 * NullPointerException.
	 */
	public String getMileageId(String index) {
		return mileageMap.get(index);
	}

	public String getSeatCountId(String index) {
		return seatCountMap.get(index);
	}
}
