/*
 * Fetches the user's restaurant history through DalvoVelApiClient and shows it as a tappable list.
 * loadData clears any earlier error message and starts the request. On success, the response
 * listener rebuilds mRestaurantSummaries and a fresh ListView, which getLoadedView then returns.
 * On failure, the error listener stores a message for getErrorMessage and calls setError. Tapping
 * a row opens a dialog with one button for each order type the restaurant supports. Choosing a
 * type empties the cart, clears the stored restaurant, stores the summary in the application and
 * then tells the host activity, which onAttach requires to implement
 * UserRestaurantsFragmentListener.
 */
package au.com.dalvovel.android.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserRestaurantsFragment extends NetworkFragment {

    /**
     * Log tag, used only when a failed request carries a localized message.
     */
    private static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.fragment.UserRestaurantsFragment";

    /**
     * Implemented by the host activity, which gets the chosen order type and summary after the
     * application's cart and restaurant state have been reset.
     */
    public interface UserRestaurantsFragmentListener {
        void onRestaurantSelected(RestaurantSummary.OrderType orderType, RestaurantSummary restaurantSummary);
    }

    /**
     * Set in onAttach and nulled in onDetach, so it is only usable while the fragment is attached.
     */
    UserRestaurantsFragmentListener listener;

    private ListView mRestaurantsListView;
    /**
     * Holds the text for HTTP status failures and for a null error. It is nulled at the start of
     * each load. While it is null, getErrorMessage falls back to a message chosen by connectivity.
     */
    private String mErrorMessage;

    /**
     * The adapter reads this field on every call, so when the response listener assigns a new
     * list, the adapter reports it without a copy.
     */
    private List<RestaurantSummary> mRestaurantSummaries = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails when the activity does not implement the interface; the rethrown exception
            // names the activity.
            listener = (UserRestaurantsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UserRestaurantsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void loadData() {
        // Cleared so that a status message from an earlier failure is not shown after a later
        // failure that has no network response.
        mErrorMessage = null;
        DalvoVelApiClient.get(getActivity()).getRestaurantHistory(getActivity(), getResponseListener(), getResponseErrorListener());
    }

    @Override
    public View getLoadedView() {
        // Null until the first successful response. Each success replaces it with a newly inflated
        // ListView.
        return mRestaurantsListView;
    }

    @Override
    protected String getErrorMessage() {
        if (mErrorMessage != null) {
            return mErrorMessage;
        }

        // Reached when no specific message was stored, for example a failure without a network
        // response. Connectivity is checked at the moment the message is asked for.
        return DalvoVelUtils.isNetworkAvailable(getActivity())
                ? "Problem fetching restaurants history. If issue persists, please contact support@foodorders.example."
                : "Internet connection not available.";
    }

    private Response.Listener<JSONObject> getResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject restaurantsJson) {
                // A response can arrive after the fragment is removed. The rest of the body needs
                // getActivity to inflate views, so it stops here.
                if (!isAdded()) return;
                JSONArray restaurantsJsonArray= restaurantsJson.optJSONArray("data");
                // A reply without the array lists no restaurants.
                if (restaurantsJsonArray == null) {
                    restaurantsJsonArray = new JSONArray();
                }

                mRestaurantSummaries = new ArrayList<>();
                for (int i = 0; i < restaurantsJsonArray.length(); i++) {
                    // Each array element is expected to be an object holding a "restaurant"
                    // object; that inner object is what RestaurantSummary is built from.
                    RestaurantSummary restaurantSummary = new RestaurantSummary(restaurantsJsonArray.optJSONObject(i).optJSONObject("restaurant"));
                    mRestaurantSummaries.add(restaurantSummary);
                }

                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflated without a parent because the view is handed out through getLoadedView
                // rather than attached here.
                mRestaurantsListView = (ListView) inflater.inflate(R.layout.list_view_restaurants, null);

                // Set the adapter
                RestaurantsListAdapter restaurantsListAdapter = new RestaurantsListAdapter();
                mRestaurantsListView.setAdapter(restaurantsListAdapter);

                setData(mRestaurantSummaries);

                mRestaurantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getItemAtPosition returns the adapter's getItem, so this is the summary
                        // at the tapped index.
                        final RestaurantSummary restaurantSummary = (RestaurantSummary) parent.getItemAtPosition(position);
                        // The title starts empty. Each supported type overwrites it with an "Only
                        // … is available" text, and when both are supported the prompt string
                        // replaces it. With neither type supported, the dialog has no title and
                        // offers only Cancel.
                        String dialogTitle = "";

                        AbsoluteButtonsAlertDialog.Builder builder = new AbsoluteButtonsAlertDialog.Builder(getActivity());

                        if (restaurantSummary.hasDelivery()) {
                            String orderTypeString = RestaurantSummary.orderTypeName(RestaurantSummary.OrderType.DELIVERY);
                            dialogTitle = String.format("Only %s is available", orderTypeString);

                            builder.setNextToPositiveButton(orderTypeString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((DalvoVelApplication) getActivity().getApplicationContext()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Restaurants")
                                            .setAction("select")
                                            .setLabel("restaurant_delivery")
                                            .build());

                                    ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart().clearCart();
                                    ((DalvoVelApplication) getActivity().getApplicationContext()).setRestaurant(null);
                                    ((DalvoVelApplication) getActivity().getApplicationContext()).setRestaurantSummary(restaurantSummary);
                                    // The application state is changed before the listener runs,
                                    // so the host already sees an empty cart, no restaurant and
                                    // the newly chosen summary.
                                    listener.onRestaurantSelected(RestaurantSummary.OrderType.DELIVERY, restaurantSummary);
                                }
                            });
                        }

                        if (restaurantSummary.hasCollection()) {
                            String orderTypeString = RestaurantSummary.orderTypeName(RestaurantSummary.OrderType.PICK_UP);
                            dialogTitle = String.format("Only %s is available", orderTypeString);

                            builder.setPositiveButton(orderTypeString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((DalvoVelApplication) getActivity().getApplicationContext()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Restaurants")
                                            .setAction("select")
                                            .setLabel("restaurant_collection")
                                            .build());

                                    ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart().clearCart();
                                    ((DalvoVelApplication) getActivity().getApplicationContext()).setRestaurant(null);
                                    ((DalvoVelApplication) getActivity().getApplicationContext()).setRestaurantSummary(restaurantSummary);
                                    listener.onRestaurantSelected(RestaurantSummary.OrderType.PICK_UP, restaurantSummary);
                                }
                            });
                        }

                        if (restaurantSummary.hasCollection() && restaurantSummary.hasDelivery()) {
                            dialogTitle = getString(R.string.select_order_type_prompt);
                        }

                        // A cancel button with a null listener only closes the dialog; the dialog
                        // can also be cancelled with Back because it is cancelable.
                        builder.setAwayFromPositiveButton(R.string.cancel, null);

                        builder.setTitle(dialogTitle);
                        builder.setCancelable(true);
                        builder.show();
                    }
                });
            }
        };
    }

    private Response.ErrorListener getResponseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;

                if (error != null) {
                    if (error.networkResponse != null) {
                        // A status of 500 produces "500 server error…", while 404 gets its own
                        // not-found text. When networkResponse is null, mErrorMessage stays null
                        // and getErrorMessage uses the connectivity fallback.
                        if (error.networkResponse.statusCode != 404) {
                            mErrorMessage = String.format("%d server error. Please contact support@foodorders.example.", error.networkResponse.statusCode);
                        } else {
                            mErrorMessage = "Resource not found. Please contact support@foodorders.example.";
                        }
                    }

                    if (error.getLocalizedMessage() != null) {
                        Log.e(FRAGMENT_TAG, error.getLocalizedMessage());
                    }
                } else {
                    mErrorMessage = "Unknown error. Please contact support@foodorders.example";
                }
                // The message is stored before setError runs, so it is in place for anything
                // setError triggers.
                setError(new Error());
            }
        };
    }

    @Override
    protected String getErrorTitle() {
        return "Oops!";
    }

    /**
     * Adapter for a list of restaurants
     */
    private class RestaurantsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows whatever list the field currently refers to, including one
            // replaced by a newer response.
            return mRestaurantSummaries.size();
        }

        @Override
        public Object getItem(int position) {
            return mRestaurantSummaries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RestaurantSummary restaurantSummary = (RestaurantSummary) getItem(position);

            // convertView is passed on, so the summary's cell method decides whether to reuse the
            // recycled row.
            return restaurantSummary.cellForRestaurantSummary(getActivity(), convertView);
        }

    }
}
