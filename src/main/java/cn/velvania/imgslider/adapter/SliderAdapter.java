/*
 * The pager's pages come from a caller-supplied view list and are never created here.
 * instantiateItem attaches a view and starts its image load, and destroyItem detaches it. Each
 * view is its own key object, compared by identity in isViewFromObject. The page count follows the
 * view list, not the JSON array.
 */
package cn.velvania.imgslider.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import appceo.base2.R;

import cn.velvania.imgslider.volley.RequestManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The slider's pages: page i shows the picture at the "head_img" URL of entry i of the array.
 * RequestManager.init must have run first.
 */
public class SliderAdapter extends PagerAdapter {
	private List<View> mViewList;
	private JSONArray mImgJsonArray;

	public SliderAdapter(List<View> viewList, JSONArray imgJsonArray) {
		mViewList = viewList;
		mImgJsonArray = imgJsonArray;
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View t_page = mViewList.get(position);
		// A view can have only one parent, so the pager must have detached this view through
		// destroyItem before it is attached again.
		container.addView(t_page);
		// Every page view is expected to contain a NetworkImageView with this id.
		NetworkImageView t_imageView = (NetworkImageView) t_page.findViewById(R.id.slider_item_img);
		try {
			// If the array has fewer entries than the view list, or an entry lacks "head_img", a
			// JSONException is printed and that page's image is left unset.
			t_imageView.setImageUrl(mImgJsonArray.getJSONObject(position).getString("head_img"),
					RequestManager.getImageLoader());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return t_page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
