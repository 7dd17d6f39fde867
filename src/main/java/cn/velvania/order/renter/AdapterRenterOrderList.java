/*
 * List adapter that shows one renter order per row, built from a JSON object per order. Each row
 * gets a thumbnail from cover.list_pic loaded through its own Volley queue, the brand, pickup and
 * return times formatted by CalendarUtil, and a status text looked up from the integer "flag" in
 * OrderStatusMap. Rows are appended with addDataListToLast or cleared with removeAllItems; the
 * caller calls notifyDataSetChanged afterwards and stopRequestQueue when the screen is destroyed.
 */
package cn.velvania.order.renter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.BitmapLruCache;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.order.OrderStatusMap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AdapterRenterOrderList extends BaseAdapter {
	private String LOG_TAG = "AdapterOrderList";
	/**
	 * Filled only by addDataListToLast, which appends to the end, and emptied by removeAllItems.
	 */
	private List<JSONObject> mCarsItemList;
	private Context mContext; // 运行上下文
	private LayoutInflater mLayoutInflater;
	private OrderStatusMap mOrderStatusMap;
	HashMap<Integer, View> mViewHashMap = new HashMap<Integer, View>();
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public AdapterRenterOrderList(Context context) {
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
		mOrderStatusMap = new OrderStatusMap();
		mCarsItemList = new ArrayList<JSONObject>();
		mRequestQueue = Volley.newRequestQueue(mContext);
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
	}

	// 所在页面销毁时调用，停止图片请求队列的线程
	public void stopRequestQueue() {
		// Stops the worker threads of this adapter's own queue, which is created in the
		// constructor.
		mRequestQueue.stop();
	}

	public void addDataListToLast(ArrayList<JSONObject> a_list) {
		mCarsItemList.addAll(a_list);
	}

	public void removeAllItems() {
		mCarsItemList.clear();
	}

	@Override
	public int getCount() {
		return mCarsItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCarsItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// get one object for display
		JSONObject jsonObject = mCarsItemList.get(position);
		ViewHolder vh;

		if (null == convertView) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_renterorder_info, null);
			vh.img_car = (NetworkImageView) convertView
					.findViewById(R.id.order_renter_carthumb);
			vh.tv_car_brand = (TextView) convertView
					.findViewById(R.id.order_renter_carbrand);
			vh.tv_start_time = (TextView) convertView
					.findViewById(R.id.order_renter_starttime);
			vh.tv_end_time = (TextView) convertView
					.findViewById(R.id.order_renter_endtime);
			vh.tv_status = (TextView) convertView
					.findViewById(R.id.order_renter_status);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// The thumbnail path sits in the nested "cover" object and is relative, so the site root
		// is put in front of it.
		JSONObject object = HandleStringAndJson.getJsonObject(
				jsonObject, "cover");
		String img_url = "http://www.rental.example" + HandleStringAndJson.getJsonString(object, "list_pic");
		vh.img_car.setImageUrl(img_url, mImageLoader);
		vh.img_car.setDefaultImageResId(R.drawable.car_owner_defaultcar);

		vh.tv_car_brand.setText(HandleStringAndJson.getJsonString(
				jsonObject, "brand"));
		// Long.parseLong has no catch here, so a start_time or stop_time that is not a decimal
		// number throws NumberFormatException out of getView.
		long starttime = Long.parseLong(HandleStringAndJson
				.getJsonString(jsonObject, "start_time"));
		long endtime = Long.parseLong(HandleStringAndJson
				.getJsonString(jsonObject, "stop_time"));
		String start_str = CalendarUtil.getTimeStrFromTimestamp(starttime);
		String end_str = CalendarUtil.getTimeStrFromTimestamp(endtime);
		// The labels read "pickup time:" and "return time:" before the formatted timestamps.
		vh.tv_start_time.setText("取车时间:" + start_str);
		vh.tv_end_time.setText("还车时间:" + end_str);
		
		// The same rule holds for "flag": Integer.parseInt must get a decimal string, and
		// OrderStatusMap turns the number into the status text.
		int flag = Integer.parseInt(HandleStringAndJson.getJsonString(jsonObject, "flag"));
		String flag_str = mOrderStatusMap.getStatusString(flag);
		vh.tv_status.setText(flag_str);
		return convertView;
	}

	/**
	 * Keeps the five child views found once per inflated row, so a recycled row skips
	 * findViewById.
	 */
	private static class ViewHolder {
		private NetworkImageView img_car;
		private TextView tv_car_brand;
		private TextView tv_start_time;
		private TextView tv_end_time;
		private TextView tv_status;
	}
}
