/*
 * Feeds a list of car entries to an Android list view, one row per ItemCarInfo. The constructor
 * builds a Volley request queue and an ImageLoader backed by a BitmapLruCache, and every row uses
 * that loader to fetch its thumbnail. Callers fill or empty the backing list through addAll and
 * removeAllItem. getCount, getItem and getView all read that same list, so getView binds whatever
 * item sits at the given index at the moment it is called.
 */
package cn.velvania.selectcarpagedata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.BitmapLruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

public class AdapterCarsList extends BaseAdapter
{
    private Context mContext;
    /**
     * Backing list; it starts empty, so getCount returns 0 until addAll is called.
     */
    private List<ItemCarInfo> mCarsItemList;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    private String LOG_TAG = "AdapterCarsList";

    public AdapterCarsList(Context context)
    {
        mContext = context;
        mCarsItemList = new ArrayList<ItemCarInfo>();

        mRequestQueue = Volley.newRequestQueue(mContext);
        // One loader serves the adapter's whole life, so every row shares its cache instead of
        // building its own.
        mImageLoader = new ImageLoader(mRequestQueue , new BitmapLruCache());
    }

    /**
     * Appends after any existing items in the given order, keeping duplicates; a null list throws.
     */
    public void addAll( ArrayList<ItemCarInfo> aList ) { mCarsItemList.addAll( aList ); }

    @Override
    public int getCount()
    {
        return mCarsItemList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mCarsItemList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row index doubles as the id, so ids follow positions and shift when the list is
        // cleared and refilled.
        return  position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder ;
        // A new row is inflated and its child views are looked up once, then stored as the tag so
        // that recycled rows skip findViewById.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from( mContext ).inflate(R.layout.item_select_car_view , null);

            holder.img_car = (NetworkImageView)convertView.findViewById(R.id.order_renter_carthumb);
            holder.img_recommand = (RelativeLayout)convertView.findViewById(R.id.select_car_recommand);
            holder.tv_car_brand = (TextView)convertView.findViewById(R.id.select_car_brand);
            holder.tv_car_price_day = (TextView)convertView.findViewById(R.id.select_car_day_price);
            holder.tv_car_number = (TextView)convertView.findViewById(R.id.select_car_car_num);
            holder.tv_is_auto = (TextView)convertView.findViewById(R.id.select_car_is_auto);
            holder.tv_car_address = (TextView)convertView.findViewById(R.id.select_car_car_addr);
            holder.tv_car_distance = (TextView)convertView.findViewById(R.id.select_car_distance);
            convertView.setTag( holder );
        }
        else{
            holder =(ViewHolder) convertView.getTag();
        }
        holder.img_car.setImageUrl( mCarsItemList.get(position).getImg_url() , mImageLoader );
        // Only the exact string "1" shows the recommendation badge. The else branch hides it again
        // so a recycled row doesn't keep the badge from an earlier item. A null position throws
        // here.
        if( mCarsItemList.get(position).getPosition().equals("1") ) {
            holder.img_recommand.setVisibility(View.VISIBLE);
        }
        else{
            holder.img_recommand.setVisibility( View.GONE);
        }

        holder.img_car.setDefaultImageResId(R.drawable.car_owner_defaultcar);
        // Brand and type are joined with one space, so brand "A" and type "B" show as "A B".
        holder.tv_car_brand.setText( mCarsItemList.get(position).getCarBrand() + " " + mCarsItemList.get(position).getCarType() );

        holder.tv_car_price_day.setText( mCarsItemList.get(position).getCarDayPrice() );

        holder.tv_car_number.setText( mCarsItemList.get(position).getCarNumber() );

        // The same "1" rule picks the automatic-transmission label, and any other value picks the
        // manual one; a null value throws.
        if( mCarsItemList.get(position).getIsAuto().equals("1") )
            holder.tv_is_auto.setText("自动档");
        else
            holder.tv_is_auto.setText("手动档");

        holder.tv_car_address.setText( mCarsItemList.get(position).getCarAddress() );

        holder.tv_car_distance.setText( mCarsItemList.get(position).getCarDistance() );


        return convertView;
    }

    public void removeAllItem() { mCarsItemList.clear();}

    /**
     * Cached child views of one row, attached to the row through setTag.
     */
    private static class ViewHolder
    {
        NetworkImageView img_car;
        RelativeLayout img_recommand;
        TextView tv_car_brand;
        TextView tv_car_price_day;
        TextView tv_car_number;
        TextView tv_is_auto;
        TextView tv_car_address;
        TextView tv_car_distance;
    }

}
