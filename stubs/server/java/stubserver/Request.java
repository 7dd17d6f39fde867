// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import java.util.Map;

/** A request as the handlers see it: method, host, path and the decoded form and query parameters. */
public class Request {
	public final String method;
	public final String host;
	public final String path;
	public final String remote;
	public final Map<String, String> params;

	Request(String method, String host, String path, String remote, Map<String, String> params) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.remote = remote;
		this.params = params;
	}

	/** The parameter's value, "" when it was not sent. */
	public String p(String name) {
		String t_value = params.get(name);
		return t_value == null ? "" : t_value;
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}
}
