/*
 * Shows a list of cars near the device's position, fetched from the server as one JSON array by a
 * POST carrying latitude, longitude and at most one filter pair, then turned into list rows ten at
 * a time as the user scrolls. onActivityCreated wires the list, the map button and three filter
 * spinners, then starts the first request. The array lives in a static field that scroll paging,
 * row clicks and the map button all read, and mIsLoadedJsonData gates them until a first answer
 * arrives. Picking a spinner entry empties the list and the array and requests again with that
 * filter. Paging is guarded by mObjectLock and mIsDownloading so that only one page is built at a
 * time.
 */
package cn.velvania.intercloudcars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.velvania.amap.ActivityLocationAll;
import cn.velvania.amap.AmapGps;
import cn.velvania.amap.LatLngPair;
import cn.velvania.cardetailpage.ActivityCarDetailForAll;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.JsonArrayPostRequest;
import cn.velvania.intercloudcars.spinner.CustomSpinnerAdapter;
import cn.velvania.intercloudcars.spinner.DataHolder;
import cn.velvania.intercloudcars.spinner.SpinnerMap;
import cn.velvania.selectcarpagedata.AdapterCarsList;
import cn.velvania.selectcarpagedata.ItemCarInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSelectCars extends Fragment {

    private final static String LOG_TAG = "FragmentSelectCars";

    /**
     * Number of rows built per page; the last page is shorter when the array runs out.
     */
    private final static int NUM_EACH_LOAD = 10;

    private ListView mListView;
    private AdapterCarsList mAdapterCarsList;
    private ArrayList<ItemCarInfo> mItemCarList;
    private View mFooterView;
    /**
     * Static, so it is shared by every instance of this fragment; it is null from a filter change
     * until the next response arrives.
     */
    private static JSONArray mJsonArray;

    private LatLngPair mLatLngPair;
    /**
     * Set by the scroll listener before a page is built and cleared afterwards, both times while
     * holding mObjectLock.
     */
    private Boolean mIsDownloading;
    /**
     * Becomes true on the first answer, whether it succeeds or fails, and is not reset afterwards;
     * spinners, row clicks and the map button do nothing until then.
     */
    private Boolean mIsLoadedJsonData;
    private Object mObjectLock;

    private FButton mOpenMap;

    private SpinnerMap mSpinnerMap;

    @Override
    public void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);
        // Keeps this instance and its fields across activity re-creation instead of building a new
        // fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        return inflater.inflate(R.layout.frg_main_selectcars, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAll();

        //init spinner
        initSpinner();

        //load json data
        loadJsonData("group", "S");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setRetainInstance(true);
    }

    private void initAll() {
        // Uses the live position if one is known, otherwise the last position saved in
        // preferences, and falls back to fixed default coordinates when nothing was saved.
        mLatLngPair = AmapGps.getInstance().getLatLngPair();

        if (null == mLatLngPair) {
            Log.e(LOG_TAG, "null == mLatLngPair, get gps info from shareprefrence");
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("GPS_PREFRENCE", Context.MODE_PRIVATE);
            String geoLng = sharedPreferences.getString("LONGITUDE", "114.0623080000");
            String geoLat = sharedPreferences.getString("LATITUDE", "22.5419024337");

            // LatLngPair takes latitude first, then longitude.
            mLatLngPair = new LatLngPair(Double.parseDouble(geoLat), Double.parseDouble(geoLng));
        }

        mIsDownloading = false;
        mIsLoadedJsonData = false;

        mObjectLock = new Object();

        mOpenMap = (FButton)getActivity().findViewById(R.id.frg_selectcar_map);

        // The footer acts as the loading indicator: it is hidden when a response or an error
        // arrives and shown again by refreshListView.
        mFooterView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);

        mListView = (ListView)getActivity().findViewById(R.id.cars_list_view);
        // The footer is added before setAdapter, which older platform versions require for list
        // footers.
        mListView.addFooterView(mFooterView);
        mAdapterCarsList = new AdapterCarsList(getActivity());
        mListView.setAdapter(mAdapterCarsList);

        setListOnItemClickListener();
        setMapBtnClickListener();
    }

    private void initSpinner() {
        mSpinnerMap = new SpinnerMap();

        Spinner mSpinnerPrice, mSpinnerArea, mSpinnerCompre;
        mSpinnerPrice = (Spinner)getActivity().findViewById(R.id.frg_selectcar_price);
        mSpinnerArea = (Spinner)getActivity().findViewById(R.id.frg_selectcar_area);
        mSpinnerCompre = (Spinner)getActivity().findViewById(R.id.frg_selectcar_com);

        mSpinnerPrice.setAdapter(new CustomSpinnerAdapter(getActivity(), mSpinnerMap.getPriceList()));
        mSpinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The displayed name of the chosen entry is mapped to the value the server
                // expects, and each spinner sends it under its own request key. Because
                // loadJsonData takes a single key, only the most recently chosen filter is sent
                // and earlier choices are not combined. A selection reported before the first
                // response is ignored by refreshListView.
                String typeName = ((DataHolder) adapterView.getItemAtPosition(position)).getName();
                String typeValue = mSpinnerMap.getPriceValue(typeName);

                refreshListView("priceRange", typeValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerArea.setAdapter(new CustomSpinnerAdapter(getActivity(), mSpinnerMap.getAreaList()));
        mSpinnerArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String typeName = ((DataHolder) adapterView.getItemAtPosition(position)).getName();
                String typeValue = mSpinnerMap.getAreaValue(typeName);

                refreshListView("district", typeValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerCompre.setAdapter(new CustomSpinnerAdapter(getActivity(), mSpinnerMap.getComList()));
        mSpinnerCompre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String typeName = ((DataHolder) adapterView.getItemAtPosition(position)).getName();
                String typeValue = mSpinnerMap.getComValue(typeName);

                refreshListView("order", typeValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * A fresh request queue is created for each call and stopped in both callbacks. The key is
     * sent only when key and value are both non-empty, so an empty pair asks for the unfiltered
     * list near the position.
     */
    private void loadJsonData(final String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", "" + mLatLngPair.getGeoLat());
        params.put("lng", "" + mLatLngPair.getGeoLng());

        if (!key.equals("") && !value.equals("")) {
            params.put(key, value);
        }

        RequestQueue mRequestQueue = Volley.newRequestQueue(getActivity());
        JsonArrayPostRequest jsonArrayPostRequest = new JsonArrayPostRequest("http://www.carrental.example/app.php/Car/doGetCarList",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray reponse) {
                        mRequestQueue.stop();   // 每次加载都新建队列，答复到了就结束它的线程

                        mFooterView.setVisibility(View.GONE);
                        // Rows are not built here. The scroll listener installed below builds
                        // them: with only the footer showing, 0 + 1 >= 1 holds, and 0 < length
                        // starts a page at index 0.
                        mJsonArray = reponse;
                        Log.e(LOG_TAG, "mJsonArray.length = " + mJsonArray.length());

                        if (0 == mJsonArray.length() || null == mJsonArray) {
                            Toast.makeText(getActivity(), "没有相关车辆", Toast.LENGTH_SHORT).show();
                        }

                        //init listener
                        setListViewListener();

                        // From here on, rows, the map button and the filters may use the array.
                        mIsLoadedJsonData = true;
                        // Restores clicks that refreshListView turned off while the list was
                        // empty.
                        mListView.setClickable(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mRequestQueue.stop();
                Log.e(LOG_TAG, "error in loading json data");
                mFooterView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "由于网络原因，获取车辆失败，请稍后重试", Toast.LENGTH_SHORT).show();
                // a filter may load the list again
                mIsLoadedJsonData = true;
            }
        }, params);
        mRequestQueue.add(jsonArrayPostRequest);
    }

    private void setMapBtnClickListener() {
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.frg_selectcar_map:
                        if (mIsLoadedJsonData) {
                            //show all locations in a map
                            IntentHelper.addObjectForKey("intent_car_info_json", mJsonArray);
                            Intent t_intent = new Intent(getActivity(), ActivityLocationAll.class);
                            startActivity(t_intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        mOpenMap.setOnClickListener(mClickListener);
    }

    private void setListViewListener() {
        AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean loadNew = false;
                // totalItemCount includes the footer. With 10 rows plus the footer (11) and 6
                // visible from position 5, 5 + 6 >= 11 triggers a load, and the next page starts
                // at 11 - 1 = 10 if the array holds more than 10 cars.
                if (firstVisibleItem+visibleItemCount >= totalItemCount) {
                    loadNew = true;
                }

                // The array is null between a filter change and its response, so no page is built
                // from data that was just cleared.
                if (mJsonArray == null) {
                    return;
                }

                synchronized (mObjectLock) {
                    if (loadNew &&
                            !mIsDownloading &&
                            totalItemCount - 1 < mJsonArray.length()) {
                        mIsDownloading = true;
                        // the footer view is counted in totalItemCount
                        loadItemCarsInfo(totalItemCount-1);
                    }
                }
            }
        };
        mListView.setOnScrollListener(mListScrollListener);
    }

    private void setListOnItemClickListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mIsLoadedJsonData &&
                        null != mJsonArray &&
                        mJsonArray.length() >= 1) {

                    JSONObject t_jobject;
                    try {
                        // The list position is used directly as the array index. This works
                        // because pages are appended in array order starting at index 0, so row n
                        // shows element n.
                        t_jobject = (JSONObject)mJsonArray.get(position);
                        IntentHelper.addObjectForKey("intent_car_info_json", t_jobject);
                        Intent t_intent = new Intent(getActivity(), ActivityCarDetailForAll.class);
                        startActivity(t_intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Appends the newest page to the adapter, then reselects the first visible row at its current
     * pixel offset so the list does not jump when it redraws.
     */
    private void loadImgDone() {
        mAdapterCarsList.addAll(mItemCarList);
        mAdapterCarsList.notifyDataSetChanged();
        int index = mListView.getFirstVisiblePosition();

        View v = mListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        mListView.setSelectionFromTop(index, top);
    }

    /**
     * Builds up to NUM_EACH_LOAD rows starting at array index totalCount. Missing string fields
     * become empty text, and an element that cannot be read as an object is skipped. It then
     * clears the download flag and hands the page to loadImgDone.
     */
    public void loadItemCarsInfo(int totalCount) {
        ArrayList<ItemCarInfo> resultsItemList = new ArrayList<>(NUM_EACH_LOAD);
        JSONObject t_object_1, t_object_2;

        // Stops at the end of the array: with 25 cars and a start of 20, only 5 rows are built.
        for (int i = 0; i < NUM_EACH_LOAD && totalCount + i < mJsonArray.length(); i++) {
            ItemCarInfo t_item = new ItemCarInfo();
            String t_string;

            try {
                t_object_1 = mJsonArray.getJSONObject(totalCount + i);
                t_object_2 = getJsonObject(t_object_1, "cover");

                if (null == t_object_2) {
                    Log.e(LOG_TAG, "FragmentSelectCars load error +++++++++++++++ ");
                    // the car is still listed, without a photo
                    t_object_2 = new JSONObject();
                }

                // The host prefix is joined to the cover's list_pic path; with no cover, the path
                // is empty and only the prefix remains.
                t_item.setImg_url("http://www.carrental.example" + getJsonString(t_object_2, "list_pic"));
                t_item.setPosition(getJsonString(t_object_1, "position"));
                t_item.setCarBrand(getJsonString(t_object_1, "brand"));
                t_item.setCarType(getJsonString(t_object_1, "type"));
                t_item.setCarDayPrice(getJsonString(t_object_1, "price_day") + "￥/天");
                t_item.setIsAuto(getJsonString(t_object_1, "gearbox"));
                t_item.setCarGrade(getJsonString(t_object_1, "car_grade"));
                t_item.setCarDistance("距离 " + getJsonString(t_object_1, "distance") + "km");

                String licence_pro = getJsonString(t_object_1, "licence_pro");
                String licence_code = getJsonString(t_object_1, "licence_code");
                t_item.setCarNumber(licence_pro + licence_code);

                String province = getJsonString(t_object_1, "province");
                String city = getJsonString(t_object_1, "city");
                String format_address = getJsonString(t_object_1, "formattedAddress");
                // Removes every occurrence of province+city from the address. For province "A",
                // city "B" and address "ABRoad 1" the row shows "Road 1". When the address is
                // exactly "AB", it is kept whole so the row is not left blank.
                if (format_address.equals(province + city)) {
                    t_item.setCarAddress(format_address);
                } else {
                    t_string = format_address.replace(province+city, "");
                    t_item.setCarAddress(t_string);
                }

                resultsItemList.add(t_item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clears the flag under the same lock the scroll listener checks, so the next scroll to
        // the bottom can start another page.
        synchronized (mObjectLock) {
            mIsDownloading = false;
            mObjectLock.notify();
        }

        // Holds only the latest page, which loadImgDone appends; refreshListView clears it.
        mItemCarList = resultsItemList;
        loadImgDone();
    }


    /**
     * it will return a "" (empty string) if not find this name string
     * @param jsonObject      the input json data
     * @param name            the key to find the string
     * @return                the string
     */
    private String getJsonString(JSONObject jsonObject, String name) {
        // Defaults to empty text so that a missing key leaves a row field blank instead of failing
        // the whole element.
        String result = "";

        try {
            result = jsonObject.getString(name);
        } catch (JSONException ignored) {
        }

        return result;
    }


    /**
     * returns the json object stored under name, or null if there is none
     */
    private JSONObject getJsonObject(JSONObject jsonObject, String name) {
        // Stays null when the key is missing or its value is not a JSON object, which callers test
        // for.
        JSONObject object = null;

        try {
            object = jsonObject.getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!(object instanceof JSONObject)) {
            object = null;
        }

        return object;
    }

    private void refreshListView(final String key, String value) {
        // Ignored until the first answer arrives. Clearing the array first stops the scroll
        // listener from paging, and turning clicks off stops rows from indexing into the emptied
        // data. The adapter is then emptied and the request re-sent with only this filter.
        if (mIsLoadedJsonData) {
            mJsonArray = null;
            mFooterView.setVisibility(View.VISIBLE);
            mListView.setClickable(false);

            if (mItemCarList != null) {
                mItemCarList.clear();
            }
            mAdapterCarsList.removeAllItem();
            mAdapterCarsList.notifyDataSetChanged();
            loadJsonData(key, value);
        }
    }

    private String getIsAuto(String string) {
        // "1" gives the automatic-gearbox label; any other value, including empty text, gives the
        // manual one.
        if (string.equals("1")) {
            return "自动档";
        } else {
            return "手动档";
        }
    }

    private String getHasGps(String string) {
        // "0" gives the has-navigation label; every other value gives the no-navigation label.
        if (string.equals("0")) {
            return "有导航仪";
        } else {
            return "没有导航仪";
        }
    }

}
