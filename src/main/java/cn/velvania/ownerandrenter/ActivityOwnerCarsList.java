/*
 * Shows the signed-in owner's cars in a list that fills in one entry at a time. On each resume the
 * list is emptied and a background thread posts the user's id and password to the server. The raw
 * reply goes to the main-thread handler as message 16, which parses it into a shared JSON array
 * and only then attaches the scroll listener. Whenever the end of the list is visible and fewer
 * rows are shown than the array holds, the listener turns the next entry into an ItemOwnerCar and
 * posts it as message 1, which appends it to the adapter and to mAllCarsItemList. A flag guarded
 * by a lock stops a second load from starting before the pending one has been handled.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOwnerCarsList extends Activity {
	
	private final String LOG_TAG = "ActivityCarsList";
	
	/**
	 * Compared with each car's authstatus to choose which detail screen opens.
	 */
	private static final String CAR_ALREDAY_AUTH = "1";
	
	private AbsListView.OnScrollListener mListScrollListener;
	/**
	 * Number of entries turned into rows per load; with 1, each scroll trigger appends a single
	 * car.
	 */
	private static final int NUM_EACH_LOAD = 1;
	
	/**
	 * Static and shared across instances; created in onCreate before any load starts, then cleared
	 * and nulled in onDestroy.
	 */
	private static Handler mHandler;
	/**
	 * Parsed reply of the latest request, replaced on every message 16; read by the scroll
	 * listener and by loadItemCarsInfo.
	 */
	private static JSONArray mJsonArray;
	
	private ListView mListView;		
	
	
	private ArrayList<ItemOwnerCar> mItemCarList;
	/**
	 * Rows shown so far, in the same order as the adapter, so a clicked position indexes straight
	 * into it; emptied on every resume.
	 */
	public static List<ItemOwnerCar> mAllCarsItemList;
	private AdapterOwnerCarsList mAdapterOwnerCarsList;
	
	/**
	 * True from the moment a row load starts until the handler receives its message 1; read and
	 * written only while holding mObjectLock.
	 */
	private Boolean mIsDownloading;
	private Object mObjectLock;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_owner_carslist);
		
		// The handler must exist before onResume starts a load that posts to it.
		initHandler();
		initAll();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and again on return from the add or detail screens, so the list is
		// always rebuilt from a fresh server reply.
		refreshListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the adapter's request queue and drops pending messages so no load result reaches a
		// destroyed activity.
		mAdapterOwnerCarsList.stopRequestQueue();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	private void initAll() {
		mIsDownloading = false;
		mObjectLock = new Object();
		mAllCarsItemList = new ArrayList<ItemOwnerCar>();
		mListView = (ListView) findViewById(R.id.owner_cars_listview);
		mAdapterOwnerCarsList = new AdapterOwnerCarsList(this);
		mListView.setAdapter(mAdapterOwnerCarsList);
		
		ImageButton imgButton = (ImageButton) findViewById(R.id.check_cars_add_car);
		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent t_intent = new Intent(ActivityOwnerCarsList.this, ActivityAddOrModifyCar.class);
				ActivityOwnerCarsList.this.startActivityForResult(t_intent, 16);
			}
		});
		
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter rows and mAllCarsItemList are appended together, so the click position
				// is a valid index here.
				if (mAllCarsItemList.size() > 0) {
					ItemOwnerCar itemOwnerCar = mAllCarsItemList.get(position);
					if (itemOwnerCar != null) {
						// The clicked position, not the item itself, is stored under this key.
						IntentHelper.addObjectForKey("car_owner_specific_info", position);
						
						Intent t_intent;
						// Status "1" opens ActivityCarDetail31; any other value, including "" for
						// a missing key, opens ActivityCarDetail.
						if (itemOwnerCar.getAuthstatus().equals(CAR_ALREDAY_AUTH))
							t_intent = new Intent(ActivityOwnerCarsList.this, ActivityCarDetail31.class);
						else
							t_intent = new Intent(ActivityOwnerCarsList.this, ActivityCarDetail.class);
						ActivityOwnerCarsList.this.startActivityForResult(t_intent, 17);
					}
				}
			}
		});
		
		
	}
	
	private void loadOwnerJsonData() {
		// Network work runs off the main thread; failures are only printed, so no message 16
		// arrives and the list stays empty until the next resume.
		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("id", UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
					
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost("https://www.rental.example/app.php/CarOwner/doGetOwnerCarList/");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					
					Message t_msg = new Message();
					t_msg.what = 16;
					t_msg.obj = result_str;
					// Only the raw text crosses threads; parsing and all list changes happen in
					// the handler on the main thread.
					mHandler.sendMessage(t_msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}
	
	private void setListViewListener() {
		
		mListScrollListener = new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: first visible 0, visible 3, total 3 gives 3 >= 3, true; an empty list
				// gives 0 + 0 >= 0, also true, which starts the first load.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				synchronized (mObjectLock) {
					// Rows 0 to total-1 are already shown, so totalItemCount is the next array
					// index. Example: array length 3 with 2 rows shown loads index 2; at 3 rows
					// nothing more loads.
					if (loadMore && !mIsDownloading && totalItemCount < mJsonArray.length()) {
						mIsDownloading = true;
						// Runs synchronously on the UI thread; the flag stays set until the
						// handler processes the message 1 this call posts.
						loadItemCarsInfo(totalItemCount);
					}
				}
			}
		};
		mListView.setOnScrollListener(mListScrollListener);
	}
	
	
	private void initHandler() {
		mHandler = new Handler() {
			
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The flag is cleared before the rows are appended, so the onScroll that
					// follows the list's growth can start the next load.
					synchronized (mObjectLock) {
						mIsDownloading = false;
						mObjectLock.notify();
					}
					mItemCarList = (ArrayList<ItemOwnerCar>) msg.obj;
					loadImgDone();
		            break;
				case 16:
					try {
						// A reply that is not a JSON array throws here and is only printed, so the
						// scroll listener is never attached and no rows appear.
						mJsonArray = new JSONArray((String) msg.obj);
						Log.e(LOG_TAG, "++++++++++ mJsonArray.length = " + mJsonArray.length());
						// Attached only once mJsonArray exists, because the listener reads its
						// length.
						setListViewListener();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				break;
				}
			}
		};
	}
	
	
	/**
	 * Builds rows from entries starting at totalCount and always posts them as message 1, even an
	 * empty list, since that message is what clears the downloading flag. An entry that is not a
	 * JSON object throws in getJSONObject and is skipped.
	 */
	public void loadItemCarsInfo(int totalCount) {
		ArrayList<ItemOwnerCar> resultsItemList = new ArrayList<ItemOwnerCar>(NUM_EACH_LOAD);
		// Ends after NUM_EACH_LOAD rows, or at once when totalCount is already at the end of the
		// array.
		for (int i = 0; i < NUM_EACH_LOAD && totalCount < mJsonArray.length(); i++) {
			ItemOwnerCar t_item = new ItemOwnerCar();
			try {
				JSONObject t_object_1 = mJsonArray.getJSONObject(totalCount + i);
				
				t_item.setCar_id(getJsonString(t_object_1, "car_id"));
				t_item.setId(getJsonString(t_object_1, "id"));
				t_item.setMember_id(getJsonString(t_object_1, "member_id"));
				t_item.setLicence_number(getJsonString(t_object_1, "licence_number"));
				t_item.setCapacity(getJsonString(t_object_1, "capacity"));
				t_item.setReg_time(getJsonString(t_object_1, "reg_time"));
				t_item.setLoad(getJsonString(t_object_1, "load"));
				t_item.setGearbox(getJsonString(t_object_1, "gearbox"));
				t_item.setRoad_life(getJsonString(t_object_1, "road_life"));
				t_item.setExtra_config(getJsonString(t_object_1, "extra_config"));
				t_item.setRank(getJsonString(t_object_1, "rank"));
				t_item.setPrice_day(getJsonString(t_object_1, "price_day")); // 日价格
				t_item.setPrice_sys(getJsonString(t_object_1, "price_sys"));
				t_item.setCreate_time(getJsonString(t_object_1, "create_time"));
				t_item.setUpdate_time(getJsonString(t_object_1, "update_time"));
				t_item.setStatus(getJsonString(t_object_1, "status"));
				t_item.setLimite_time(getJsonString(t_object_1, "limite_time"));
				t_item.setAuthstatus(getJsonString(t_object_1, "authstatus"));
				t_item.setLimited_way(getJsonString(t_object_1, "limited_way"));
				t_item.setDiff_way(getJsonString(t_object_1, "diff_way"));
				t_item.setNotify_id(getJsonString(t_object_1, "notifiy_id"));
				t_item.setGps_car_id(getJsonString(t_object_1, "gps_car_id"));
				t_item.setListorder(getJsonString(t_object_1, "listorder"));
				t_item.setPosition(getJsonString(t_object_1, "position"));
				t_item.setCar_grade(getJsonString(t_object_1, "car_grade"));
				t_item.setOrder_accept_rate(getJsonString(t_object_1, "order_accept_rate"));
				t_item.setOrder_avg_time(getJsonString(t_object_1, "order_avg_time"));
				t_item.setIs_auto(getJsonString(t_object_1, "is_auto"));
				t_item.setAuto_get_car(getJsonString(t_object_1, "auto_get_car"));
				t_item.setCar_group(getJsonString(t_object_1, "car_group"));
				t_item.setCitycode(getJsonString(t_object_1, "citycode"));
				t_item.setDistrict(getJsonString(t_object_1, "district"));
				t_item.setTownship(getJsonString(t_object_1, "township"));
				t_item.setStreet(getJsonString(t_object_1, "street"));
				t_item.setStreetNumber(getJsonString(t_object_1, "streetNumber"));
				t_item.setNeighborhood(getJsonString(t_object_1, "neighborhood"));
				t_item.setLng(getJsonString(t_object_1, "lng"));
				t_item.setLat(getJsonString(t_object_1, "lat"));
				String province = getJsonString(t_object_1, "province");
				String city = getJsonString(t_object_1, "city");
				String format_address = getJsonString(t_object_1, "formattedAddress");
				t_item.setProvince(province);
				t_item.setCity(city);
				// strip the province and city prefix unless nothing else is left
				if (format_address.equals(province + city)) {
					t_item.setFormattedAddress(format_address);
				} else {
					// Example: province "Zhejiang", city "Hangzhou", address "ZhejiangHangzhouXihu
					// Road" gives "Xihu Road"; every occurrence of the joined prefix is removed.
					String t_string = format_address.replace(province + city, "");
					t_item.setFormattedAddress(t_string);
				}
				
				JSONObject t_object_2 = getJsonObject(t_object_1, "cover");
				if (t_object_2 != null) {
					// Picture paths are relative and get the host prefixed; without a cover object
					// only cover_list is set to "", and cover_app is left unset.
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "list_pic");
					t_item.setCover_list(img_url);
					img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setCover_app(img_url);
				} else {
					t_item.setCover_list("");
				}
				
				
				// Each remaining picture object yields its app_pic URL, or "" when the object is
				// absent.
				t_object_2 = getJsonObject(t_object_1, "rbe_pic");
				if (t_object_2 != null) {
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setRbe_pic_app(img_url);
				} else {
					t_item.setRbe_pic_app("");
				}
				
				t_object_2 = getJsonObject(t_object_1, "lba_pic");
				if (t_object_2 != null) {
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setLba_pic_app(img_url);
				} else {
					t_item.setLba_pic_app("");
				}
				
				t_object_2 = getJsonObject(t_object_1, "side_pic");
				if (t_object_2 != null) {
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setSide_pic_app(img_url);
				} else {
					t_item.setSide_pic_app("");
				}
				
				t_object_2 = getJsonObject(t_object_1, "inner_pic");
				if (t_object_2 != null) {
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setInner_pic_app(img_url);
				} else {
					t_item.setInner_pic_app("");
				}
				
				t_object_2 = getJsonObject(t_object_1, "front_pic");
				if (t_object_2 != null) {
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setFront_pic_app(img_url);
				} else {
					t_item.setFront_pic_app("");
				}
				
				t_object_2 = getJsonObject(t_object_1, "back_pic");
				if (t_object_2 != null) {
					String img_url = "http://www.rental.example" + getJsonString(t_object_2, "app_pic");
					t_item.setBack_pic_app(img_url);
				} else {
					t_item.setBack_pic_app("");
				}
				
				// These four are prefixed unconditionally, so a missing key yields the host alone.
				t_item.setIdcard_pic("http://www.rental.example" + getJsonString(t_object_1, "idcard_pic"));
				t_item.setLicence_pic("http://www.rental.example" + getJsonString(t_object_1, "licence_pic"));
				t_item.setInsure_pic("http://www.rental.example" + getJsonString(t_object_1, "insure_pic"));
				t_item.setIdcard_bpic("http://www.rental.example" + getJsonString(t_object_1, "idcard_bpic"));
				
				t_item.setDescription(getJsonString(t_object_1, "description"));
				t_item.setGet_explain(getJsonString(t_object_1, "get_explain"));
				t_item.setBrand_id(getJsonString(t_object_1, "brand_id"));
				t_item.setCar_ver_id(getJsonString(t_object_1, "car_ver_id"));
				t_item.setBrand(getJsonString(t_object_1, "brand"));
				t_item.setType(getJsonString(t_object_1, "type"));
				t_item.setVer(getJsonString(t_object_1, "ver"));
				t_item.setLicence_pro(getJsonString(t_object_1, "licence_pro"));
				t_item.setLicence_code(getJsonString(t_object_1, "licence_code"));
				t_item.setComplated(getJsonString(t_object_1, "complated"));
				
				resultsItemList.add(t_item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Message t_msg = new Message();
		t_msg.what = 1;
		t_msg.obj = resultsItemList;
		mHandler.sendMessage(t_msg);
	}
	
	/**
	 * A missing key gives "" instead of an exception, so every setter above receives a non-null
	 * string.
	 */
	private String getJsonString(JSONObject jsonObject, String name) {
		String result = "";
		try {
			result = jsonObject.getString(name);
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * Returns null when the key is missing or does not hold an object; the exception is printed.
	 */
	private JSONObject getJsonObject(JSONObject jsonObject, String name) {
		JSONObject object = null;
		try {
			object = jsonObject.getJSONObject(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!(object instanceof JSONObject))
			object = null;
		return object;
	}
	
	/**
	 * The same batch goes to the adapter and to mAllCarsItemList so the two keep matching indexes.
	 */
	private void loadImgDone() {
		mAdapterOwnerCarsList.addDataList(mItemCarList); //更新适配器内容
		mAllCarsItemList.addAll(mItemCarList); // 添加到所有元素列表中
		mAdapterOwnerCarsList.notifyDataSetChanged();
		
		// The first visible row and its pixel offset are captured and reapplied after the data
		// change, so the view stays in place while rows are appended.
		int index = mListView.getFirstVisiblePosition();
		int i = 0;
		if (mListView.getChildAt(0) != null)
			i = mListView.getChildAt(0).getTop();
		mListView.setSelectionFromTop(index, i);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add-car result needs no handling here, because onResume reloads the whole list on
		// return.
		switch (requestCode) {
		case 16:
			
			break;
		}
	}
	
	private void refreshListView() {
		// The listener is detached first so scroll callbacks during clearing cannot load from the
		// previous mJsonArray; message 16 attaches it again.
		mListView.setOnScrollListener(null);
		mAllCarsItemList.clear();
		mAdapterOwnerCarsList.removeAllItem();
		mAdapterOwnerCarsList.notifyDataSetChanged();
		loadOwnerJsonData();
	}
	
	
}
