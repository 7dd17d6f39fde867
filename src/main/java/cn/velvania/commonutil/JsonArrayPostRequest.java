/*
 * A Volley request that sends getParams as a form-encoded POST body and parses the reply as a
 * JSONArray. parseNetworkResponse turns the raw bytes into the array or a ParseError. Volley then
 * passes a success to deliverResponse and a failure to the error listener given to the
 * constructor.
 */
package cn.velvania.commonutil;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 以表单POST参数、返回JSONArray的Volley请求
 */
public class JsonArrayPostRequest extends Request<JSONArray> {
	private Response.Listener<JSONArray> mListener;
	private Map<String, String> mParams;

	public JsonArrayPostRequest(String url, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, falling back to utf-8 when the
			// header names none.
			String t_jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			// The cache entry is built from the response's HTTP cache headers, so Volley may serve
			// a later identical request from its cache.
			return Response.success(new JSONArray(t_jsonStr), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONArray response) {
		mListener.onResponse(response);
	}
}
