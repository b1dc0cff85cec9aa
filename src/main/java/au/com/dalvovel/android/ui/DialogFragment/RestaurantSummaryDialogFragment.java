/*
 * Builds a read-only alert dialog for the restaurant held by the application object. It shows the
 * name as title and a cached image as icon when one exists. Below come the formatted address and
 * per-day delivery and pickup hours; each hours section is filled only when the summary reports
 * that service and is hidden otherwise. A "show on map" button is added only when the address is
 * non-empty and some installed activity can handle a geo query for it; the back button only
 * dismisses.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.network.DalvoVelApiClient;

import java.util.List;

public class RestaurantSummaryDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.RestaurantSummaryDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The restaurant is read from the application object rather than from fragment arguments,
        // so it must already be set there before this dialog is shown.
        final Restaurant restaurant = ((DalvoVelApplication) getActivity().getApplication()).getRestaurant();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Set title
        dialogBuilder.setTitle(restaurant.getSummary().getName());

        // Set icon
        Drawable iconDrawable = DalvoVelApiClient.get(getActivity()).getCachedImageIfExists(restaurant.getSummary().getImageUrl());
        // The icon is optional: with no cached image the dialog is built without one.
        if (iconDrawable != null) {
            dialogBuilder.setIcon(iconDrawable);
        }

        // Setup content view
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_restaurant, null, false);

        // Setup views
        TextView addressView = (TextView) contentView.findViewById(R.id.restaurant_address_text_view);
        // The formatted address is kept in a variable because it is reused below as the map search
        // query.
        String address = restaurant.getSummary().getAddress().getFormattedString(getActivity());
        addressView.setText(address);

        // Four density-independent pixels converted to pixels and rounded by adding 0.5 before the
        // int cast; at density 1.5 this is 6.5, giving 6 px of top and bottom padding per day row.
        int pxPerDip = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        String[] daysOfWeek = getActivity().getResources().getStringArray(R.array.days_of_the_week);

        LinearLayout deliveryTimesContainer = (LinearLayout) contentView.findViewById(R.id.delivery_times_container);
        if (restaurant.getSummary().hasDelivery()) {
            List<String> openingTimes = restaurant.getSummary().getDeliveryOpeningTimes();
            // One row per entry in the days-of-week array, indexed in parallel with the
            // opening-times list, so that list needs at least as many entries as the array or
            // get(i) throws IndexOutOfBoundsException. Each row shows the day in bold, a line
            // break, then that day's hours.
            for (int i = 0; i < daysOfWeek.length; i++) {
                TextView dayView = new TextView(getActivity());
                dayView.setText(Html.fromHtml("<strong>" + daysOfWeek[i] + "</strong>" + "<br />" + openingTimes.get(i)));
                dayView.setPadding(0, pxPerDip, 0, pxPerDip);
                dayView.setGravity(Gravity.CENTER_HORIZONTAL);
                deliveryTimesContainer.addView(dayView);
            }
            deliveryTimesContainer.setVisibility(View.VISIBLE);
        } else {
            deliveryTimesContainer.setVisibility(View.GONE);
        }

        LinearLayout pickupTimesContainer = (LinearLayout) contentView.findViewById(R.id.pickup_times_container);
        // Built the same way as the delivery section, using the collection hours.
        if (restaurant.getSummary().hasCollection()) {
            List<String> openingTimes = restaurant.getSummary().getCollectionOpeningTimes();
            for (int i = 0; i < daysOfWeek.length; i++) {
                TextView dayView = new TextView(getActivity());
                dayView.setText(Html.fromHtml("<strong>" + daysOfWeek[i] + "</strong>" + "<br />" + openingTimes.get(i)));
                dayView.setPadding(0, pxPerDip, 0, pxPerDip);
                dayView.setGravity(Gravity.CENTER_HORIZONTAL);
                pickupTimesContainer.addView(dayView);
            }
            pickupTimesContainer.setVisibility(View.VISIBLE);
        } else {
            pickupTimesContainer.setVisibility(View.GONE);
        }

        // Set content view
        dialogBuilder.setView(contentView);

        // Add "back" button
        dialogBuilder.setNegativeButton(R.string.back, null);

        // Add "show on map" button to launch map application
        final Intent intent = new Intent(Intent.ACTION_VIEW);
                 // A geo URI with 0,0 coordinates and the address as an encoded search query, so a
                 // map app searches for the address instead of showing a fixed point; Uri.encode
                 // escapes spaces and commas.
                 intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(address)));

        // resolveActivity returns null when no installed activity handles the intent, in which
        // case startActivity would throw ActivityNotFoundException, so the button is left out.
        ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(intent, 0);
        if (address != null && address.length() > 0 && resolveInfo != null) {
            dialogBuilder.setPositiveButton(R.string.show_on_map, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
        }

        return dialogBuilder.create();
    }

}
