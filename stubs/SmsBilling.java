/**
 * Stand-in for the phone's SMS billing service, which cannot be had here: MicroEmulator has no
 * SMS, and the service is not part of the game. It sends nothing and always answers "not paid",
 * at once and on the caller's thread, so nothing is ever bought. The purchase screen
 * (GameScreen state 4) is its only caller.
 */
public class SmsBilling {

    /**
     * Asked to charge priceYuan for the product with the given code; answers through the
     * callback.
     */
    public void pay(String productCode, String channelCode, String areaCode, String operatorCode, int priceYuan,
            PaymentCallback callback) {
        callback.onPaymentResult(false);
    }
}
