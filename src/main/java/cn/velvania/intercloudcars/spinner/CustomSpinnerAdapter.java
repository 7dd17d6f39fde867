/*
 * ArrayAdapter inflates and recycles the two built-in spinner layouts, each a single TextView;
 * this class only overwrites their text. Without these overrides, ArrayAdapter would show
 * DataHolder's default toString, because DataHolder does not override it.
 */
package cn.velvania.intercloudcars.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over DataHolders: getItem gives the DataHolder, and both the closed spinner and
 * its drop-down rows show the holder's name.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<DataHolder> {

	public CustomSpinnerAdapter(Context context, List<DataHolder> dataList) {
		super(context, android.R.layout.simple_spinner_item, dataList);
		// The closed spinner uses simple_spinner_item, passed to super, and the open list uses
		// this drop-down layout.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because the built-in spinner layout's root is a TextView.
		TextView t_textView = (TextView) super.getView(position, convertView, parent);
		t_textView.setText(getItem(position).getName());
		return t_textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView t_textView = (TextView) super.getDropDownView(position, convertView, parent);
		t_textView.setText(getItem(position).getName());
		return t_textView;
	}
}
