/*
 * Shows three fixed drawable pages in an adapter-backed view, one background image per page, with
 * a button that appears only on the last page. Rows are recycled: a ViewHolder stored as each
 * view's tag keeps the image and button lookups. A single View.OnClickListener field is attached
 * to that button. It forwards each click to whatever OnBtnClickListener the caller set through
 * setBtnClickListener, so the listener may be set before or after views are built.
 */
package cn.velvania.intercloudcars.firstexe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.velvania.intercloudcars.R;

public class ViewFlowAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater = null;
    /**
     * Array order is page order; getCount returns its length, so adding an entry adds a page and
     * moves the button onto the new last page.
     */
    private final int[] mImageIdArray = {R.drawable.first_exe_1, R.drawable.first_exe_2,R.drawable.first_exe_3};
    private OnBtnClickListener btnClickListener;

    /* 构造函数 */
    public ViewFlowAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mImageIdArray.length;
    }
 
    @Override
    public Integer getItem(int position) {
        // Returns a drawable resource id; a position outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return mImageIdArray[position];
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        ViewHolder viewHolder;
 
        if (convertView == null) {
            viewHolder = new ViewHolder();
 
            convertView = mInflater.inflate(
                    R.layout.circle_viewflow_item_layout, null);
 
            viewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.first_exe_bimg);
            viewHolder.imageButton = (ImageButton) convertView
            		.findViewById(R.id.first_exe_btngonow);
            // Storing the holder as the tag lets a recycled view skip both findViewById calls in
            // the else branch.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
 
        viewHolder.imageView.setBackgroundResource(getItem(position));
        // With three images the button shows only at position 2; the else branch must hide it
        // because a recycled view may have been the last page.
        if (this.getCount() - 1 == position) {
        	viewHolder.imageButton.setVisibility(View.VISIBLE);
        	viewHolder.imageButton.setOnClickListener(clickListener);
		} else {
        	viewHolder.imageButton.setVisibility(View.GONE);
		}
        return convertView;
    }
 
    class ViewHolder {
        ImageView imageView;
        ImageButton imageButton;
    }

    /**
     * 按钮点击事件接口
     */
    public static interface OnBtnClickListener{
        /**
         * 该接口回调具体的点击事件的具体实现
         */
        public void onClick(ImageButton imageButton);
    }

    /**
     * 为adapter设置listener
     */
    public void setBtnClickListener(OnBtnClickListener listener){
        this.btnClickListener = listener;
    }

    /**
     * The listener is read at click time, so a null btnClickListener simply drops the click; the
     * cast is sound because this listener is attached only to the ImageButton.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(btnClickListener != null){
                btnClickListener.onClick((ImageButton) v);
            }
        }
    };
}
