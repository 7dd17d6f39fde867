/*
 * Caches car attribute options in one lazily created instance. Displacement options are fixed in
 * the constructor. Seat-count and mileage options are loaded from server JSON arrays of key/value
 * objects. Each option set is kept twice: as an ordered list of display values and as a map from
 * key to value. The getters read only the maps and return null for an unknown key.
 */
package cn.velvania.commonutil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticCommonInfo {
    private static StaticCommonInfo instance = null;

    private ArrayList<String> seatCountArr = new ArrayList<String>();
    private HashMap<String, String> seatCountMap = new HashMap<String, String>();

    private ArrayList<String> mileageArr = new ArrayList<String>();
    private HashMap<String, String> mileageMap = new HashMap<String, String>();

    private ArrayList<String> displaceMentArr = new ArrayList<String>();
    private HashMap<String, String> displaceMentMap = new HashMap<String, String>();

    /**
     * Displacement keys "1" to "4" map to the list entries in list order, so the list entry at
     * index i has key i+1.
     */
    private StaticCommonInfo() {
        this.displaceMentArr.add("1.5L及以下");
        this.displaceMentArr.add("1.6L-2.0L或1.6T及以下");
        this.displaceMentArr.add("2.1L-2.5L或1.7T-2.0T");
        this.displaceMentArr.add("2.6L或2.1T及以上");

        this.displaceMentMap.put("1", "1.5L及以下");
        this.displaceMentMap.put("2", "1.6L-2.0L或1.6T及以下");
        this.displaceMentMap.put("3", "2.1L-2.5L或1.7T-2.0T");
        this.displaceMentMap.put("4", "2.6L或2.1T及以上");
    }

    public static StaticCommonInfo getInstance() {
        if (StaticCommonInfo.instance == null) {
            synchronized (StaticCommonInfo.class) {
                if (StaticCommonInfo.instance == null) {
                    StaticCommonInfo.instance = new StaticCommonInfo();
                }
            }
        }

        return StaticCommonInfo.instance;
    }


    /**
     * Appends rather than replaces: a second call adds duplicate entries to the list, while the
     * map keeps the newest value for each key. If an element lacks "key" or "value", the
     * JSONException is logged, that element is skipped, and the rest still load. For example,
     * [{"key":"3","value":"5"}] makes getSeatCountValue("3") return "5".
     */
    public void setSeatCountArr(JSONArray pSeatCountArr) {
        for (int i = 0; i < pSeatCountArr.length(); i++) {
            JSONObject mSeatTmpJsonObj;
            try {
                mSeatTmpJsonObj = (JSONObject) pSeatCountArr.get(i);
                String mSeatCountID = mSeatTmpJsonObj.getString("key");
                String tmpSeatCount = mSeatTmpJsonObj.getString("value");

                this.seatCountMap.put(mSeatCountID, tmpSeatCount);
                this.seatCountArr.add(tmpSeatCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the array the same way as setSeatCountArr, filling the mileage list and the map read
     * by getMileageValue.
     */
    public void setMileageArr(JSONArray pMileageArr) {
        for (int i = 0; i < pMileageArr.length(); i++) {
            JSONObject mMileageTmpJsonObj;
            try {
                mMileageTmpJsonObj = (JSONObject) pMileageArr.get(i);

                String mMileageID = mMileageTmpJsonObj.getString("key");
                String tmpMileageCount = mMileageTmpJsonObj.getString("value");

                this.mileageMap.put(mMileageID, tmpMileageCount);
                this.mileageArr.add(tmpMileageCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public String getMileageValue(String key) {
        return this.mileageMap.get(key);
    }

    public String getSeatCountValue(String key) {
        return this.seatCountMap.get(key);
    }

    public String getDisplaceMentValue(String key) {
        return this.displaceMentMap.get(key);
    }

}
