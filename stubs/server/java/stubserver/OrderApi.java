package stubserver;

/** Order/*, Pay/doPayRental, the collect and insurance photos: orders from booking to comment. */
public class OrderApi {
	static void register() {
	}
}
