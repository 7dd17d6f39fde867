/*
 * Backs a list of the owner's cars. addDataList and removeAllItem change the item list, and
 * getView binds each ItemOwnerCar into a recycled row through a ViewHolder. Cover images load
 * through a Volley ImageLoader with a BitmapLruCache; its queue is created in the constructor and
 * stopped by stopRequestQueue. The data methods do not notify the list, so the caller must call
 * notifyDataSetChanged.
 */
package cn.velvania.ownerandrenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.BitmapLruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterOwnerCarsList extends BaseAdapter {
	private String									LOG_TAG = "AdapterOwnerCarsList";
    private LayoutInflater							mLayoutInflater;
    private List<ItemOwnerCar>						mCarsItemList;
	HashMap<Integer, View>							mViewHashMap = new HashMap<Integer, View>();
	private Context									mContext;
	private ImageLoader                             mImageLoader;
	private RequestQueue                            mRequestQueue;
	
	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ViewHolder{
		NetworkImageView img_car;
		TextView tv_car_brand;
		TextView tv_is_auto;
		TextView tv_car_number;
		TextView tv_price;
		TextView tv_status;
		TextView tv_car_address;
	}

    public AdapterOwnerCarsList(Context ctx) {
        mLayoutInflater = LayoutInflater.from(ctx);
        mCarsItemList = new ArrayList<ItemOwnerCar>();
        
        mContext = ctx;
        // Each adapter creates its own request queue, which is why stopRequestQueue exists.
        mRequestQueue = Volley.newRequestQueue(mContext);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
    }

    //界面销毁时调用：停止图片请求队列，结束它的线程
    public void stopRequestQueue() {
    	mRequestQueue.stop();
    }

    /**
     * Appends without replacing, and duplicates are kept; call removeAllItem first to replace the
     * list.
     */
    public void addDataList(ArrayList<ItemOwnerCar> aList) {
    	mCarsItemList.addAll(aList);
    }
    
    public void removeAllItem(){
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
        // The id is just the position, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder	viewHolder;
    	
        // A null convertView means a fresh row: inflate it and fill a new holder. Otherwise the
        // holder is reused from the tag.
        if (convertView == null) {
        	viewHolder = new ViewHolder();
        	
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_owner_car_view, null);
            
        	viewHolder.img_car = (NetworkImageView) convertView.findViewById(R.id.owner_car_item_thumbnail);
        	viewHolder.tv_car_brand = (TextView) convertView.findViewById(R.id.owner_car_item_brand);
        	viewHolder.tv_is_auto = (TextView) convertView.findViewById(R.id.owner_iscar_item_auto);
        	viewHolder.tv_car_number = (TextView) convertView.findViewById(R.id.owner_car_item_number);
        	viewHolder.tv_price = (TextView) convertView.findViewById(R.id.owner_item_price);
        	viewHolder.tv_status = (TextView) convertView.findViewById(R.id.owner_item_state);
        	viewHolder.tv_car_address = (TextView) convertView.findViewById(R.id.owner_car_address);
        	
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        String is_auto = null;
        // Only "1" counts as automatic, and any other value shows manual; getIs_auto must not
        // return null.
        if(mCarsItemList.get(position).getIs_auto().equals("1"))
        	is_auto = "自动档";
        else
        	is_auto = "手动档";
        
        String auth_str = null;
        // authstatus "1" wins; otherwise status "31" means under review, and anything else means
        // incomplete. For example, authstatus "0" with status "31" shows the under-review label.
        if(mCarsItemList.get(position).getAuthstatus().equals("1"))
        	auth_str = "审核成功";
        else if(mCarsItemList.get(position).getStatus().equals("31"))
        	auth_str = "审核中";
        else
        	auth_str = "资料不完整";
        
        // Joins the three plate parts with no separator, in the order province, code, number.
        String car_number = mCarsItemList.get(position).getLicence_pro()
        		+ mCarsItemList.get(position).getLicence_code()
        		+ mCarsItemList.get(position).getLicence_number();
        
        // The cover URL is loaded through the shared ImageLoader and its LRU cache.
        viewHolder.img_car.setImageUrl(mCarsItemList.get(position).getCover_list(), mImageLoader);
        viewHolder.img_car.setDefaultImageResId(R.drawable.car_owner_defaultcar);
        
        viewHolder.tv_car_brand.setText(mCarsItemList.get(position).getBrand());
        viewHolder.tv_is_auto.setText(is_auto);
        // The daily price with a per-day suffix.
        viewHolder.tv_price.setText(mCarsItemList.get(position).getPrice_day() + "/天");
        viewHolder.tv_status.setText(auth_str);
        viewHolder.tv_car_number.setText(car_number);
        viewHolder.tv_car_address.setText(mCarsItemList.get(position).getFormattedAddress());
        
        return convertView;
    }
}
