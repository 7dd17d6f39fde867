/*
 * Renders each JSON record as a row of amount, time, status and description. The adapter keeps its
 * own list, which the activity refills by calling removeAllItem, then addAll, then
 * notifyDataSetChanged. Row text depends on two fields: type "1" is a recharge and any other type
 * a withdrawal request. Status "0" marks it failed or unsettled, and any other status successful
 * or settled.
 */
package cn.velvania.order.inoutdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.HandleStringAndJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdapterInoutList extends BaseAdapter {
	private String LOG_TAG = "AdapterInoutList";
	private LayoutInflater mLayoutInflater;
	/**
	 * Filled only by addAll, which appends; callers clear with removeAllItem first to avoid
	 * duplicate rows.
	 */
	private List<JSONObject> mInOutDetailList;
	private Context mContext;

	public AdapterInoutList(Context myContext) {
		mLayoutInflater = LayoutInflater.from(myContext);
		mContext = myContext;
		mInOutDetailList = new ArrayList<JSONObject>();
	}

	public void addAll(ArrayList<JSONObject> aList) {
		mInOutDetailList.addAll(aList);
	}

	@Override
	public int getCount() {
		return mInOutDetailList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInOutDetailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup myGroup) {
		ViewHolder viewHolder;
		// Inflates and caches the four TextViews only for a new row; recycled rows reuse them
		// through the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_inout_view, null);
			viewHolder.amout = (TextView) convertView
					.findViewById(R.id.inout_amout);
			viewHolder.create_time = (TextView) convertView
					.findViewById(R.id.inout_create_time);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.inout_status);
			viewHolder.describe = (TextView) convertView
					.findViewById(R.id.inout_describe);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// get and parse each property in json
		viewHolder.amout.setText(HandleStringAndJson.getJsonString(
				mInOutDetailList.get(position), "amount") + " 元");
		String create_time = HandleStringAndJson.getJsonString(
				mInOutDetailList.get(position), "create_time");
		// create_time must be a numeric timestamp string; anything else makes Long.parseLong throw
		// NumberFormatException while the row is drawn.
		viewHolder.create_time.setText(CalendarUtil
				.getTimeStrFromTimestamp(Long.parseLong(create_time)));

		String type = HandleStringAndJson.getJsonString(
				mInOutDetailList.get(position), "type");
		String status = HandleStringAndJson.getJsonString(
				mInOutDetailList.get(position), "status");
		// For example, type "1" with status "0" shows "充值失败", and type "2" with status "1" shows
		// "系统已结算" and "提现申请".
		if (type.equals("1")) {
			if (status.equals("0")) {
				viewHolder.status.setText("充值失败");
			} else {
				viewHolder.status.setText("充值成功");
			}
			viewHolder.describe.setText("充值操作");
		} else {
			if (status.equals("0")) {
				viewHolder.status.setText("系统未结算");
			} else {
				viewHolder.status.setText("系统已结算");
			}
			viewHolder.describe.setText("提现申请");
		}
		return convertView;
	}

	public void removeAllItem() {
		mInOutDetailList.clear();
	}

	/**
	 * Static nested holder, so it keeps no reference to the adapter; one is attached to each
	 * inflated row.
	 */
	private static class ViewHolder {
		TextView amout;
		TextView create_time;
		TextView status;
		TextView describe;
	}
}
