package stubserver;

/** CarRegistration/*, CarOwner/*, File/doCar*, the car's GPS box and door lock: the owner's cars. */
public class OwnerCarApi {
	static void register() {
	}
}
