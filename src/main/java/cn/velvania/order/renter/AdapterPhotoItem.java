/*
 * Grid adapter over a list of image URL strings, each drawn in a NetworkImageView through a Volley
 * ImageLoader backed by a BitmapLruCache. The special entry "last_pic_flag" is drawn as the
 * add-photo placeholder instead of a photo. Items are only appended or cleared, so callers call
 * notifyDataSetChanged after each change and call stopRequestQueue when their screen is destroyed.
 */
package cn.velvania.order.renter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import appceo.base2.R;

import cn.velvania.commonutil.BitmapLruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

public class AdapterPhotoItem extends BaseAdapter {

	private String LOG_TAG = "AdapterPhotoItem";
	private Context mContext;
	private List<String> mItemList = new ArrayList<String>();
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public AdapterPhotoItem(Context context) {
		this.mContext = context;
		// Each adapter owns its own request queue, which stopRequestQueue stops.
		mRequestQueue = Volley.newRequestQueue(mContext);
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
	}

	// 所在页面销毁时调用，停止图片请求队列的线程
	public void stopRequestQueue() {
		mRequestQueue.stop();
	}

	public void addDataList(ArrayList<String> a_list) {
		// Appends with no de-duplication, so a reload has to call removeAllItem first.
		mItemList.addAll(a_list);
	}

	public void removeAllItem() {
		mItemList.clear();
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		if (null == convertView) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_insure_item, null);
			vh.img_car = (NetworkImageView) convertView
					.findViewById(R.id.photo_insure_item);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// The default image is set on every bind, so a recycled cell never keeps the previous
		// item's placeholder; it is shown until a bitmap loads.
		vh.img_car.setImageUrl(mItemList.get(position), mImageLoader);
		vh.img_car.setDefaultImageResId(R.drawable.car_owner_defaultcar);
		// The sentinel is not a URL, so it is swapped for the site root and the add-photo drawable
		// as its placeholder.
		if (mItemList.get(position).equals("last_pic_flag")) {
			vh.img_car.setImageUrl("http://www.rental.example/", mImageLoader);
			vh.img_car.setDefaultImageResId(R.drawable.photo_add);
		}

		return convertView;
	}

	private static class ViewHolder {
		private NetworkImageView img_car;
	}
}
