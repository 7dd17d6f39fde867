package stubserver;

/** Member/doBindBank, doWithDraw, doGetWithDrawDetail, Pay/doRechargeReturn: the wallet. */
public class WalletApi {
	static void register() {
	}
}
