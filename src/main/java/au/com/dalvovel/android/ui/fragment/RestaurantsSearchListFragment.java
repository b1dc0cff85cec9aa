/*
 * Loads every restaurant in one suburb and lets the user narrow the list by name. newInstance
 * stores the suburb id, onCreate reads it back, and loadData sends a single request whose listener
 * parses the results into an untouched original list plus a working filtered list.
 * filterRestaurants refills that filtered list in place from the original, and both the adapter
 * rows and click handling read it. The host activity must implement the selection listener
 * interface.
 */
package au.com.dalvovel.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantsSearchListFragment extends NetworkFragment {

    public static final String FRAGMENT_TAG = "RestaurantsSearchListFragment";

    public interface RestaurantsSearchListFragmentListener {
        void onRestaurantSelected(RestaurantSummary restaurantSummary);
    }

    private ListView restaurantsListView;
    private RestaurantsListAdapter restaurantsListAdapter;
    private String errorMessage;

    private RestaurantsSearchListFragmentListener listener;

    /**
     * Full parsed results, kept so that each search starts from everything.
     */
    private List<RestaurantSummary> originalRestaurantSummaries;
    /**
     * Same list object from the first response on; searches clear and refill it, so adapter
     * positions match its indices.
     */
    private List<RestaurantSummary> filteredRestaurantSummaries;

    /**
     * A boxed Integer, so a missing argument leaves it null and loadData sends no request.
     */
    private Integer suburbId;

    /**
     * Preferred way to create the fragment: the suburb id travels in the arguments bundle.
     */
    public static RestaurantsSearchListFragment newInstance(int suburbId) {
        RestaurantsSearchListFragment fragment = new RestaurantsSearchListFragment();
        Bundle args = new Bundle();
        args.putInt("au.com.dalvovel.android.SUBURB_ID", suburbId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("au.com.dalvovel.android.SUBURB_ID")) {
            suburbId = getArguments().getInt("au.com.dalvovel.android.SUBURB_ID");
        }
    }

    @Override
    public void loadData() {
        errorMessage = null;
        if (suburbId != null) {
            DalvoVelApiClient.get(getActivity()).getRestaurantsInSuburb(
                    getActivity(), suburbId, getResponseListener(), getResponseErrorListener());
        }
    }

    @Override
    public View getLoadedView() {
        // Returns null until the fragment's own view has been created.
        if (getView() == null) {
            return null;
        }

        return restaurantsListView;
    }

    @Override
    protected String getErrorTitle() {
        return getString(R.string.error_api_error);
    }

    @Override
    protected String getErrorMessage() {
        if (errorMessage != null) {
            return errorMessage;
        }

        // The fallback message used when the error listener set none.
        if (DalvoVelUtils.isNetworkAvailable(getActivity())) {
            return "Problem fetching restaurants. If issue persists, please contact support@company.example.";
        } else {
            return "Internet connection not available.";
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RestaurantsSearchListFragmentListener)activity;
        } catch (ClassCastException ex) {
            // Fails fast with a message naming the activity when the host does not implement the
            // listener.
            throw new ClassCastException(activity.toString() + " must implement RestaurantsSearchListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private Response.Listener<JSONObject> getResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Each response inflates a new list view and adapter and replaces the previous
                // ones.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                restaurantsListView = (ListView)inflater.inflate(R.layout.list_view_restaurants, null);
                restaurantsListAdapter = new RestaurantsListAdapter(getActivity());
                restaurantsListView.setAdapter(restaurantsListAdapter);

                JSONArray data = response.optJSONArray("data");

                originalRestaurantSummaries = new ArrayList<>();

                for (int i = 0; i < data.length(); i++) {
                    originalRestaurantSummaries.add(new RestaurantSummary(data.optJSONObject(i)));
                }

                // A copy, so later searches can clear it without losing the original results.
                filteredRestaurantSummaries = new ArrayList<>(originalRestaurantSummaries);
                setData(filteredRestaurantSummaries);
                updateListAdapter();

                restaurantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Adapter positions match indices in the filtered list because
                        // updateListAdapter adds its rows in that same order.
                        RestaurantSummary restaurantSummary = filteredRestaurantSummaries.get(position);
                        listener.onRestaurantSelected(restaurantSummary);
                    }
                });
            }
        };
    }

    private Response.ErrorListener getResponseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the delivery and pick-up list, a 400 gets the generic status text, and
                // nothing is logged.
                if (error != null) {
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 404:
                                errorMessage = "Resource not found. Please contact support@company.example.";
                                break;
                            default:
                                errorMessage = String.format("%d server error. Please contact support@company.example.", error.networkResponse.statusCode);
                                break;
                        }
                    }
                } else {
                    errorMessage = "Unknown error. Please contact support@company.example";
                }

                // A non-null error without a network response keeps errorMessage null, so
                // getErrorMessage picks the text.
                setError(new Error());
            }
        };
    }

    /**
     * Does nothing before the first response; otherwise rebuilds every row from
     * filteredRestaurantSummaries.
     */
    private void updateListAdapter() {
        if (restaurantsListAdapter != null) {
            restaurantsListAdapter.clear();
            for (RestaurantSummary restaurantSummary : filteredRestaurantSummaries) {
                restaurantsListAdapter.add(restaurantSummary);
            }
        }
    }

    /**
     * Ignored until results have loaded. E.g. "piz" matches a restaurant named "Pizza Palace",
     * since both strings are lowercased with the default locale; restaurants without a name never
     * match.
     */
    public void filterRestaurants(String searchText) {
        if (originalRestaurantSummaries != null) {
            filteredRestaurantSummaries.clear();

            if (searchText == null || searchText.length() == 0) {
                // Restore the entire list if the search text is empty
                filteredRestaurantSummaries.addAll(originalRestaurantSummaries);
            } else {
                for (RestaurantSummary restaurantSummary : originalRestaurantSummaries) {
                    String name = restaurantSummary.getName();
                    if (name != null && name.toLowerCase().contains(searchText.toLowerCase())) {
                        // Use a case-insensitive match
                        filteredRestaurantSummaries.add(restaurantSummary);
                    }
                }
            }

            // The same list object is passed again after being refilled.
            setData(filteredRestaurantSummaries);
            updateListAdapter();
        }
    }

    /**
     * Each row comes from RestaurantSummary.cellForRestaurantSummary, which is given convertView;
     * the layout passed to super is not used by this getView.
     */
    private class RestaurantsListAdapter extends ArrayAdapter<RestaurantSummary> {

        private Context context;

        public RestaurantsListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);

            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RestaurantSummary restaurantSummary = getItem(position);
            return restaurantSummary.cellForRestaurantSummary(context, convertView);
        }
    }
}
