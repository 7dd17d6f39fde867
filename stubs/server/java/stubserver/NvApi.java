// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import org.json.JSONObject;

/** Version/* and NV/*: the build number and the lists the forms pick from. */
public class NvApi {
	static void register() {
		StubServer.route("Version/doCheckAndriod", r -> new JSONObject().put("build_no", StubServer.state().buildNo));
		StubServer.route("NV/doGetSeatList", r -> StubServer.state().seats);
		StubServer.route("NV/doGetMileageList", r -> StubServer.state().mileages);
		StubServer.route("NV/doGetBrandList", r -> StubServer.state().nvList(null, null));
		StubServer.route("NV/doGetCarTypeListByBrandId", r -> StubServer.state().nvList(r.p("brandId"), "types"));
		StubServer.route("NV/doGetCarVersionListByCarTypeId", r -> StubServer.state().nvList(r.p("typeId"), "versions"));
	}
}
