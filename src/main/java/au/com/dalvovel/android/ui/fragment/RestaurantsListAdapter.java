/*
 * Builds list rows of restaurant summaries for one order type, mixing two kinds of placeholder
 * rows with real restaurants. Placeholders are DummyRestaurantSummary items recognised by their
 * name. One is a content-block row showing a message and an icon, and the other is a bottom
 * section header; each is inflated from its own layout and disabled. Every other item gets a sort
 * line computed here from the order type and is rendered by the summary's own
 * cellForRestaurantSummary.
 */
package au.com.dalvovel.android.ui.fragment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.DummyRestaurantSummary;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.util.LocationManager;

public class RestaurantsListAdapter extends ArrayAdapter<RestaurantSummary> {
    private Context context;
    /**
     * Fixed for the adapter's life; decides whether rows show delivery costs or pick-up distance.
     */
    private RestaurantSummary.OrderType orderType;

    /**
     * Used both as the dummy item's name to match and as the tag on its inflated view, so a
     * recycled view of this kind can be recognised.
     */
    private static final String DUMMY_RESTAURANT_CELL_CONTENT_BLOCK_TAG = "content block list item";

    private static final String DUMMY_RESTAURANT_CELL_MENULOG_BOTTOM_SECTION_HEADER_TAG = "menulog only bottom section header item";

    RestaurantsListAdapter(Context context, RestaurantSummary.OrderType orderType) {
        super(context, android.R.layout.simple_list_item_2);

        this.context = context;
        this.orderType = orderType;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the base adapter, which reports a single view type, so a recycled view can
        // come from any row kind; getView checks view tags for that reason.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DummyRestaurantSummary dummyRestaurantSummary;

        RestaurantSummary restaurantSummary = getItem(position);
        String sortInfo = null;

        // A dummy with any other name falls through to the order-type branches below.
        if(restaurantSummary instanceof DummyRestaurantSummary && restaurantSummary.getName().equals(DUMMY_RESTAURANT_CELL_CONTENT_BLOCK_TAG)){
            // display the content block message and icon

            if (convertView == null || !DUMMY_RESTAURANT_CELL_CONTENT_BLOCK_TAG.equals(convertView.getTag())) {
                // A recycled view without this tag belongs to another row kind, so a fresh layout
                // is inflated and tagged.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_content_block, null);
                convertView.setTag(DUMMY_RESTAURANT_CELL_CONTENT_BLOCK_TAG);
                convertView.setEnabled(false); // disable the row so that it cannot be clicked
            }

            TextView titleTextView =  (TextView) convertView.findViewById(R.id.content_block_text);
            dummyRestaurantSummary = (DummyRestaurantSummary)restaurantSummary;
            titleTextView.setText(dummyRestaurantSummary.getContentBlockMessage());

            ImageView imageView = (ImageView)convertView.findViewById(R.id.content_block_image);
            imageView.setImageResource(dummyRestaurantSummary.getContentBlockIconDrawable());

            return convertView;

        } else if (restaurantSummary instanceof DummyRestaurantSummary && restaurantSummary.getName().equals(DUMMY_RESTAURANT_CELL_MENULOG_BOTTOM_SECTION_HEADER_TAG)) {
            if (convertView == null || !DUMMY_RESTAURANT_CELL_MENULOG_BOTTOM_SECTION_HEADER_TAG.equals(convertView.getTag())) {
                // Same reuse rule as the content-block row; this header has no per-item data to
                // bind.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_menulog_only_header, null);
                convertView.setTag(DUMMY_RESTAURANT_CELL_MENULOG_BOTTOM_SECTION_HEADER_TAG);
                convertView.setEnabled(false); // disable the row so that it cannot be clicked
            }

            return convertView;

        } else if (orderType.equals(RestaurantSummary.OrderType.DELIVERY)) {

            // Example: a minimum of 15 and a fee of 3.5 give "Min. Delivery:$15.00\nDelivery
            // Fee:$3.50".
            sortInfo = String.format("Min. Delivery:$%.2f\nDelivery Fee:$%.2f", restaurantSummary.getMinimumDelivery(), restaurantSummary.getDeliveryFee());

        } else if (orderType.equals(RestaurantSummary.OrderType.PICK_UP)
                && LocationManager.get(context).getCurrentLocation() != null) {

            double restaurantLat = restaurantSummary.getLatitude();
            double restaurantLon = restaurantSummary.getLongitude();

            // The distance from the current location is divided by 1000 and shown to one decimal,
            // so 2340 gives "2.3km".
            sortInfo = String.format("%.1fkm", LocationManager.get(context).distanceFromCurrentLocation(restaurantLat, restaurantLon) / 1000.0);

        }

        // For pick-up with no current location, or any other order type, sortInfo is still null
        // here.
        return restaurantSummary.cellForRestaurantSummary(context, convertView, sortInfo, orderType);
    }
}
