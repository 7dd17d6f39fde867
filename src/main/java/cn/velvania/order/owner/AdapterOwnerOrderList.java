/*
 * Turns a list of order JSON objects into list rows that show a car thumbnail, brand, pick-up and
 * return times, and a status label. Callers add rows with addDataListToLast or clear them with
 * removeAllItems, and must then call notifyDataSetChanged themselves, because neither method does.
 * getView binds each row and reuses recycled views through a ViewHolder kept in the view tag.
 * Thumbnails load through a single Volley queue owned by this adapter.
 */
package cn.velvania.order.owner;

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

public class AdapterOwnerOrderList extends BaseAdapter {
    /**
     * Backing rows in display order. Every position passed to the adapter indexes straight into
     * this list.
     */
    private List<JSONObject> mCarsItemList;
    private OrderStatusMap mOrderStatusMap;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    HashMap<Integer, View> mViewHashMap = new HashMap<>();
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private String LOG_TAG = "AdapterOrderList";

    public AdapterOwnerOrderList(Context context) {
        super();
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mOrderStatusMap = new OrderStatusMap();
        mCarsItemList = new ArrayList<JSONObject>();
        mRequestQueue = Volley.newRequestQueue(mContext);
        // Each adapter instance has one queue and one image loader, shared by all its rows, so a
        // thumbnail already in the LRU bitmap cache is not fetched again.
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
    }

    // 所在页面销毁时调用，停止图片请求队列的线程
    public void stopRequestQueue() {
        mRequestQueue.stop();
    }

    public void addDataListToLast(ArrayList<JSONObject> aList) {
        mCarsItemList.addAll(aList);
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
        // The id is the position, so an order's id changes whenever rows before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject jsonObject = mCarsItemList.get(position);
        ViewHolder viewHolder = null;
        // A null convertView means there is no recycled row to reuse. The row is inflated and its
        // child views are looked up once and cached in the tag, so recycled rows skip those
        // lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_renterowner_info, null);
            viewHolder.img_car = (NetworkImageView) convertView.findViewById(R.id.order_owner_carthumb);
            viewHolder.tv_car_brand = (TextView) convertView.findViewById(R.id.order_owner_carbrand);
            viewHolder.tv_start_time = (TextView) convertView.findViewById(R.id.order_owner_starttime);
            viewHolder.tv_end_time = (TextView) convertView.findViewById(R.id.order_owner_endtime);
            viewHolder.tv_status = (TextView) convertView.findViewById(R.id.order_owner_status);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        JSONObject object = HandleStringAndJson.getJsonObject(jsonObject, "cover");
        // The cover object holds a relative list_pic path. That path is prefixed with the site
        // root to build the full image address.
        String img_url = "http://www.carshare.example" + HandleStringAndJson.getJsonString(object, "list_pic");
        viewHolder.img_car.setImageUrl(img_url, mImageLoader);
        viewHolder.img_car.setDefaultImageResId(R.drawable.car_owner_defaultcar);

        viewHolder.tv_car_brand.setText(HandleStringAndJson.getJsonString(jsonObject, "brand"));


        // start_time and stop_time must be numeric strings, because any other value makes
        // parseLong throw and the row fails to bind. CalendarUtil formats the parsed timestamps
        // for the pick-up and return labels.
        long starttime = Long.parseLong(HandleStringAndJson.getJsonString(jsonObject, "start_time"));
        long endtime = Long.parseLong(HandleStringAndJson.getJsonString(jsonObject, "stop_time"));
        String start_str = CalendarUtil.getTimeStrFromTimestamp(starttime);
        String end_str = CalendarUtil.getTimeStrFromTimestamp(endtime);
        viewHolder.tv_start_time.setText("取车时间:" + start_str);
        viewHolder.tv_end_time.setText("还车时间:" + end_str);
        // flag is parsed the same way, and OrderStatusMap maps it to its display text.
        int flag = Integer.parseInt(HandleStringAndJson.getJsonString(jsonObject, "flag"));
        String flag_str = mOrderStatusMap.getStatusString(flag);
        viewHolder.tv_status.setText(flag_str);


        return convertView;
    }


    /**
     * Holds the five child views of one row, so rebinding a recycled row needs no findViewById
     * calls.
     */
    private static class ViewHolder {
        NetworkImageView img_car;
        TextView tv_car_brand;
        TextView tv_start_time;
        TextView tv_end_time;
        TextView tv_status;
    }


}
