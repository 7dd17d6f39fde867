/*
 * Holds three filter option sets for spinners: sort order, district and price. Each set is both a
 * display list of labels in fixed order and a map from the same label to a short query code. A
 * label picked from a list can therefore be passed to the matching get...Value method to obtain
 * its code.
 */
package cn.velvania.intercloudcars.spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpinnerMap {
	/**
	 * Each map gives its first, catch-all label the code "" rather than leaving it out, so a
	 * lookup of that label returns an empty string.
	 */
	private Map<String, String> priceMap = new HashMap<String, String>();
	private Map<String, String> areaMap = new HashMap<String, String>();
	private Map<String, String> comMap = new HashMap<String, String>();

	/**
	 * Lists keep display order, which the HashMaps do not; each list holds the same labels as its
	 * map's keys.
	 */
	private List<DataHolder> priceList = new ArrayList<DataHolder>();
	private List<DataHolder> areaList = new ArrayList<DataHolder>();
	private List<DataHolder> comList = new ArrayList<DataHolder>();

	public SpinnerMap() {
		// 初始化综合选项表
		comMap.put("综合排序", "");
		comMap.put("离我最近", "D");
		comMap.put("价格最低", "P");
		comMap.put("评价最高", "G");
		comMap.put("接单率最高", "AR");
		comMap.put("最新发布", "T");
		comMap.put("分时租", "R");

		// 初始化综合列表
		comList.add(new DataHolder("综合排序"));
		comList.add(new DataHolder("离我最近"));
		comList.add(new DataHolder("价格最低"));
		comList.add(new DataHolder("评价最高"));
		comList.add(new DataHolder("接单率最高"));
		comList.add(new DataHolder("最新发布"));
		comList.add(new DataHolder("分时租"));

		// 初始化区域表
		areaMap.put("全城", "");
		areaMap.put("罗湖区", "LW");
		areaMap.put("福田区", "FT");
		areaMap.put("南山区", "NS");
		areaMap.put("宝安区", "BA");
		areaMap.put("龙岗区", "LG");
		areaMap.put("盐田区", "YT");

		// 初始化区域列表
		areaList.add(new DataHolder("全城"));
		areaList.add(new DataHolder("罗湖区"));
		areaList.add(new DataHolder("福田区"));
		areaList.add(new DataHolder("南山区"));
		areaList.add(new DataHolder("宝安区"));
		areaList.add(new DataHolder("龙岗区"));
		areaList.add(new DataHolder("盐田区"));

		// 初始化价格表
		priceMap.put("全部价格", "");
		// A price code is the upper bound of its range, e.g. "101-200元" maps to "200".
		priceMap.put("100元或以下", "100");
		priceMap.put("101-200元", "200");
		priceMap.put("201-500元", "500");
		priceMap.put("501-1000元", "1000");

		// 初始化价格列表
		priceList.add(new DataHolder("全部价格"));
		priceList.add(new DataHolder("100元或以下"));
		priceList.add(new DataHolder("101-200元"));
		priceList.add(new DataHolder("201-500元"));
		priceList.add(new DataHolder("501-1000元"));
	}

	/**
	 * Returns null for a label not in the map, as distinct from "" for the catch-all entry.
	 */
	public String getPriceValue(String key) {
		return priceMap.get(key);
	}

	public String getAreaValue(String key) {
		return areaMap.get(key);
	}

	public String getComValue(String key) {
		return comMap.get(key);
	}

	/**
	 * These getters return the internal lists themselves, so a caller's changes show up in every
	 * later call.
	 */
	public List<DataHolder> getPriceList() {
		return priceList;
	}
	public List<DataHolder> getAreaList() {
		return areaList;
	}
	public List<DataHolder> getComList() {
		return comList;
	}
}
