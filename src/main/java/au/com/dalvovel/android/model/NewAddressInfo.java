package au.com.dalvovel.android.model;

/**
 * A delivery address typed in at checkout: the street part and the suburb chosen for it.
 */
public class NewAddressInfo {

    private String address = "";
    private Suburb suburb;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Suburb getSuburb() {
        return suburb;
    }

    public void setSuburb(Suburb suburb) {
        this.suburb = suburb;
    }
}
