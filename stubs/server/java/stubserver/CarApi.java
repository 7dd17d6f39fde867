package stubserver;

/** Car/*: the car list the renters see, a car's rented days. */
public class CarApi {
	static void register() {
	}
}
