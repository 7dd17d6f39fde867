// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

/** One endpoint of the backend stand-in: returns a String (written as is), a JSONObject or a JSONArray. */
public interface Handler {
	Object handle(Request r) throws Exception;
}
