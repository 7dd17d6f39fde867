/*
 * Read-only pair of a page title and URL, handed to ActShowHtml through IntentHelper.
 */
package cn.velvania.aboutdocs;

/**
 * 要显示的网页：标题和地址
 */
public class HtmlBody {
	private String mTitle;
	private String mUrl;

	public HtmlBody(String title, String url) {
		mTitle = title;
		mUrl = url;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}
}
