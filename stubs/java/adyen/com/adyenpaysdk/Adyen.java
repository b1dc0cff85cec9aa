// Stand-in for the Adyen client-side encryption SDK, a payment service that is not served here.
// It keeps the public key that CardPaymentData.serialize() reports beside the card data.
package adyen.com.adyenpaysdk;

public class Adyen {
    private static final Adyen INSTANCE = new Adyen();

    private String publicKey;

    public static Adyen getInstance() {
        return INSTANCE;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
