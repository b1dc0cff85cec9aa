/*
 * Fetches and shows the user's past orders on top of NetworkFragment. loadData starts the
 * order-history request. On success, each entry is parsed into a PreviousOrderSummary, a list view
 * is built and handed over through setData, and getLoadedView returns that list view. On failure,
 * a message is stored in mErrorMessage and setError is called; getErrorMessage returns that
 * message or a fallback chosen by network availability. Each row can open WriteReviewActivity, and
 * an OK result for request code 1002 reloads the data. Each row can also show its items with a
 * reorder action, which fetches the order details, replaces the app-wide restaurant and cart, and
 * opens the cart.
 */
package au.com.dalvovel.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.OrderReview;
import au.com.dalvovel.android.model.PreviousOrderSummary;
import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.activity.WriteReviewActivity;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOrdersFragment extends NetworkFragment {
    private ListView mOrderSummaryListView;
    /**
     * Replaced on each successful response; the adapter reads this field directly, so it always
     * sees the current list.
     */
    private List<PreviousOrderSummary> mOrderSummaries;
    /**
     * Null means no specific error is known, and getErrorMessage then picks a generic message.
     */
    private String mErrorMessage;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    UserOrdersFragmentListener listener;

    public UserOrdersFragment() {
        mOrderSummaries = new ArrayList<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails if the activity does not implement the interface, and the error is
            // rethrown with a clearer message.
            listener = (UserOrdersFragmentListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
            throw new ClassCastException(activity.toString() + " must implement " + UserOrdersFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void loadData() {
        // Cleared before each request so a message from an earlier failure is not shown after a
        // retry.
        mErrorMessage = null;
        DalvoVelApiClient apiClient = DalvoVelApiClient.get(getActivity());
        apiClient.getOrderHistory(getActivity(), getResponseListener(), getResponseErrorListener());
    }

    @Override
    public View getLoadedView() {
        return mOrderSummaryListView;
    }

    @Override
    protected String getErrorMessage() {
        // A message stored by one of the response callbacks takes priority over the generic
        // fallbacks.
        String message = mErrorMessage;
        if (message != null) {
            return message;
        }

        // With no specific message, the text depends on whether a network connection is available.
        boolean isNetworkAvailable = DalvoVelUtils.isNetworkAvailable(getActivity());
        return isNetworkAvailable
                ? "Problem fetching order history. If issue persists, please contact support@company.example."
                : "Internet connection not available.";
    }

    private Response.Listener<JSONObject> getResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response can arrive after the fragment has left its activity; the code below
                // needs the activity, so the response is dropped.
                if (!isAdded()) {
                    return;
                }
                // A response without a "data" array is treated as a data error rather than as an
                // empty history.
                JSONArray dataJsonArray = response.optJSONArray("data");
                if (dataJsonArray == null) {
                    mErrorMessage = "Data error when fetching order history. If issue persists, please contact support@company.example.";
                    setError(new Error());
                    return;
                }
                // A new list replaces the previous results before parsing begins.
                mOrderSummaries = new ArrayList<>();
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    try {
                        // A single entry that fails to parse ends the whole load with the data
                        // error, instead of skipping that entry.
                        PreviousOrderSummary orderSummary = new PreviousOrderSummary(dataJsonArray.optJSONObject(i));
                        mOrderSummaries.add(orderSummary);
                    } catch (ParseException e) {
                        mErrorMessage = "Data error when fetching order history. If issue persists, please contact support@company.example.";
                        setError(new Error());
                        return;
                    }
                }
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // A new list view is built on every successful load, and getLoadedView returns it.
                mOrderSummaryListView = (ListView) inflater.inflate(R.layout.list_view_restaurants, null);

                // The adapter keeps no copy of the orders; it reads mOrderSummaries through the
                // enclosing fragment.
                OrderSummaryListAdapter mSummariesListViewAdapter = new UserOrdersFragment.OrderSummaryListAdapter();

                mOrderSummaryListView.setAdapter(mSummariesListViewAdapter);
                setData(mOrderSummaries);
                mOrderSummaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        PreviousOrderSummary orderSummary = (PreviousOrderSummary) adapterView.getItemAtPosition(i);
                        listener.onPreviousOrderSelected(orderSummary);
                    }
                });
            }
        };
    }

    private Response.ErrorListener getResponseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // A 404 status gets the not-found message, and any other status puts the code into
                // the text, so 500 gives "500 server error…". An error with no network response
                // leaves mErrorMessage null, so getErrorMessage falls back to the connectivity
                // check.
                if (error != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode != 404) {
                            mErrorMessage = String.format("%d server error. Please contact support@company.example.", error.networkResponse.statusCode);
                        } else {
                            mErrorMessage = "Resource not found. Please contact support@company.example.";
                        }
                    }
                    // The error's text is only logged; it is never shown to the user.
                    if (error.getLocalizedMessage() != null) {
                        Log.e("UserOrdersFragment", error.getLocalizedMessage());
                    }
                } else {
                    mErrorMessage = "Unknown error. Please contact support@company.example";
                }
                setError(new Error());
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 matches the request code used by the review button; only an OK result reloads the
        // list so it shows the new review.
        if (requestCode == 1002) {  // Write review request code
            if (resultCode == Activity.RESULT_OK) {
                reloadData();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getErrorTitle() {
        return "Oops!";
    }

    public interface UserOrdersFragmentListener {
        void onPreviousOrderSelected(PreviousOrderSummary orderSummary);
    }

    private class OrderSummaryListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mOrderSummaries.size();
        }

        @Override
        public Object getItem(int i) {
            return mOrderSummaries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final PreviousOrderSummary summary = (PreviousOrderSummary) getItem(i);
            // A recycled view is reused only if it carries the orderCell tag; any other view is
            // replaced by a new inflation.
            if (view == null || !"orderCell".equals(view.getTag())) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_order_summary, null);
                view.setTag("orderCell");
            }

            NetworkImageView restaurantImageView = (NetworkImageView) view.findViewById(R.id.list_item_order_summary_restaurant_image);
            restaurantImageView.setDefaultImageResId(R.drawable.image_view_placeholder);
            // The image URL is resolved to a full URL by the API client and loaded through its
            // shared image loader, with the placeholder shown until the image arrives.
            restaurantImageView.setImageUrl(DalvoVelApiClient.get(getActivity()).getFullImageURL(summary.getRestaurantSummary().getImageUrl()), DalvoVelApiClient.get(getActivity()).getImageLoader());

            TextView infoTextView = (TextView) view.findViewById(R.id.list_item_order_summary_info);
            TextView nameTextView = (TextView) view.findViewById(R.id.list_item_order_summary_name);
            TextView totalTextView = (TextView) view.findViewById(R.id.list_item_order_summary_total);
            View closedTagView = view.findViewById(R.id.list_item_order_summary_close_tag);
            String orderTypeName = RestaurantSummary.orderTypeName(summary.isDelivery() ? RestaurantSummary.OrderType.DELIVERY : RestaurantSummary.OrderType.PICK_UP);

            totalTextView.setText(DalvoVelUtils.priceToString(summary.getGrandTotal()));
            nameTextView.setText(summary.getRestaurantSummary().getName());
            infoTextView.setText(String.format("%s - %s", orderTypeName, summary.orderTimeString()));
            closedTagView.setVisibility(summary.isClosed() ? View.VISIBLE : View.GONE);

            final Button reviewButton = (Button) view.findViewById(R.id.review_button);
            // A reviewed order shows a disabled button with its rating, for example "Reviewed:
            // 4/5". Its click listener is cleared because the recycled row may still hold one from
            // an unreviewed order.
            if (summary.isReviewed()) {
                reviewButton.setVisibility(View.VISIBLE);
                reviewButton.setEnabled(false);
                reviewButton.setOnClickListener(null);
                reviewButton.setText(String.format("Reviewed: %d/5", summary.getRating()));
                reviewButton.setTextColor(getActivity().getResources().getColor(R.color.eat_light_lighter_grey_color));
            } else {
                // INVISIBLE, unlike GONE, keeps the button's space in the row when the order
                // cannot be reviewed.
                reviewButton.setVisibility(summary.canReview() ? View.VISIBLE : View.INVISIBLE);
                reviewButton.setEnabled(summary.canReview());
                reviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), WriteReviewActivity.class);
                        intent.putExtra(WriteReviewActivity.EXTRA_RESTAURANT_ID, summary.getRestaurantSummary().getId());
                        intent.putExtra(WriteReviewActivity.EXTRA_RESTAURANT_NAME, summary.getRestaurantSummary().getName());
                        intent.putExtra(WriteReviewActivity.EXTRA_ORDER_ID, summary.getOrderId());
                        // The result for this request code is handled in onActivityResult.
                        startActivityForResult(intent, 1002);
                    }
                });
                reviewButton.setText(R.string.leave_review);
                reviewButton.setTextColor(getActivity().getResources().getColor(R.color.eat_blue_color));
            }

            Button detailsButton = (Button) view.findViewById(R.id.details_button);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The details dialog lists the order's items, and its positive button starts a
                    // reorder.
                    AbsoluteButtonsAlertDialog.Builder builder = new AbsoluteButtonsAlertDialog.Builder(getActivity());
                    builder.setTitle("Items");
                    builder.setMessage(summary.getDetailsString(getActivity()));
                    builder.setAwayFromPositiveButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.reorder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            RestaurantSummary.OrderType orderType = summary.isDelivery() ? RestaurantSummary.OrderType.DELIVERY : RestaurantSummary.OrderType.PICK_UP;
                            // Closure for the original order type is checked before any request is
                            // made, so a closed restaurant gets an explanatory alert instead.
                            if (summary.getRestaurantSummary().isClosedForOrderType(orderType)) {
                                String title = "Sorry";
                                String message = String.format("%s is unavailable for %s orders. Please try again later.",
                                        summary.getRestaurantSummary().getName(),
                                        RestaurantSummary.orderTypeName(orderType).toLowerCase());
                                DalvoVelUtils.promptAlertDialog(getActivity(), title, message);
                                return;
                            }
                            // The error dialog is built before the request so that both callbacks
                            // can show the same dialog.
                            final AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
                            errorDialogBuilder.setTitle("Unknown Error");
                            errorDialogBuilder.setMessage("If issue persists, please contact support@company.example.");
                            errorDialogBuilder.setPositiveButton(R.string.ok, null);
                            final AlertDialog errorDialog = errorDialogBuilder.create();
                            // The progress dialog is dismissed first in both callbacks, before the
                            // isAdded check, so it never stays on screen.
                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Loading", "Please wait", true);
                            DalvoVelApiClient.get(getActivity()).reorderDetail(getActivity(), summary.getOrderId(), new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    progressDialog.dismiss();
                                    // The user may have left the screen while the order loaded.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (response != null) {
                                        // Both a "statusInfo" object and a "data" object are
                                        // required; without either, the generic error is shown.
                                        if (response.optJSONObject("statusInfo") == null || response.optJSONObject("data") == null) {
                                            errorDialog.show();
                                            return;
                                        }
                                        JSONObject dataJson = response.optJSONObject("data");

                                        JSONObject orderJson = dataJson.optJSONObject("order");
                                        JSONObject orderDetailJson = dataJson.optJSONObject("orderDetail");
                                        JSONObject orderReviewJson = dataJson.optJSONObject("orderReview");
                                        JSONObject restaurantJson = dataJson.optJSONObject("restaurant");
                                        // All four parts must be present before any app-wide state
                                        // is touched, so an incomplete response leaves the current
                                        // restaurant and cart unchanged.
                                        if (orderJson == null || orderDetailJson == null || orderReviewJson == null || restaurantJson == null) {
                                            errorDialog.show();
                                            return;
                                        }

                                        RestaurantSummary.OrderType orderType = summary.isDelivery() ? RestaurantSummary.OrderType.DELIVERY : RestaurantSummary.OrderType.PICK_UP;
                                        OrderReview orderReview = new OrderReview(orderReviewJson);
                                        // The restaurant is built for the original order's type
                                        // and stored app-wide, along with its summary.
                                        Restaurant restaurant = new Restaurant(restaurantJson, orderType);
                                        ((DalvoVelApplication) getActivity().getApplicationContext()).setRestaurant(restaurant);
                                        ((DalvoVelApplication) getActivity().getApplicationContext()).setRestaurantSummary(restaurant.getSummary());
                                        ShoppingCart shoppingCart = ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart();
                                        // The cart is emptied and given the original order type
                                        // before the old order is applied to it.
                                        shoppingCart.clearCart();
                                        RestaurantSummary.OrderType originalOrderType = summary.isDelivery() ? RestaurantSummary.OrderType.DELIVERY : RestaurantSummary.OrderType.PICK_UP;
                                        shoppingCart.setOrderType(originalOrderType);
                                        // The cart activity is opened with the result of applying
                                        // the old order, review and detail JSON to this
                                        // restaurant.
                                        shoppingCart.openCartActivity(getActivity(), true, summary.applyOrder(getActivity(), restaurant, orderReview, orderJson, orderDetailJson));
                                    } else {
                                        // fail
                                        errorDialog.show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    progressDialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // The error dialog is shown only while the fragment is still
                                    // attached.
                                    errorDialog.show();
                                }
                            });
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            });

            return view;
        }
    }
}
