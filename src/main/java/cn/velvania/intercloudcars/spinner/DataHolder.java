/*
 * An immutable holder of one display name, shown by CustomSpinnerAdapter.
 */
package cn.velvania.intercloudcars.spinner;

/**
 * 下拉框中的一项
 */
public class DataHolder {
	private String mName;

	public DataHolder(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
