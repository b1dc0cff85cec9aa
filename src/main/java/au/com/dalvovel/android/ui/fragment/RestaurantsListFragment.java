/*
 * Shows the delivery or pick-up restaurants for one suburb, fetched in two requests: loadData asks
 * for the main list, and only when it succeeds does the listener ask for a second list of flagged
 * summaries. When both arrive, the lists are merged, filtered, sorted and given to a freshly
 * inflated ListView. The cuisine and sort choices are positions into lists this fragment builds,
 * so each change re-runs filterRestaurants (which always ends in sortRestaurants) and then
 * updateListAdapter. An optional content block row can be placed among the restaurant rows, and
 * click handling maps list positions back to restaurant indices around it.
 */
package au.com.dalvovel.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.SuburbsNeedRefreshEvent;
import au.com.dalvovel.android.model.DummyRestaurantSummary;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.LocationManager;
import au.com.dalvovel.android.util.MigrationExperimentsManager;
import au.com.dalvovel.android.util.SuburbManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosting activity must implement RestaurantsListFragmentListener; onAttach enforces this.
 */
public class RestaurantsListFragment extends NetworkFragment {

    /**
     * Name given to the placeholder summary that stands for the content block row in the adapter.
     */
    public static final String RESTAURANTS_LIST_CONTENT_BLOCK_ITEM_NAME = "content block list item";

    public static final String RESTAURANTS_LIST_MENULOG_ONLY_HEADER_ITEM_NAME = "menulog only bottom section header item";

    private static final String FRAGMENT_TAG = "RestaurantsListFragment";

    public interface RestaurantsListFragmentListener {
        void onRestaurantSelected(RestaurantSummary.OrderType orderType, RestaurantSummary restaurantSummary);
    }

    private ListView restaurantsListView;
    private RestaurantsListAdapter restaurantsListAdapter;

    private RestaurantsListFragmentListener listener;

    private RestaurantSummary.OrderType orderType;
    private int suburbId;

    private String errorMessage;

    /**
     * Holds the main results followed by the flagged ones; it is the source that filtering and
     * sorting read from.
     */
    private List<RestaurantSummary> restaurantSummaries;
    /**
     * Sorted copy of either the filtered or the full list; when non-null it is what the adapter
     * and click handling use.
     */
    private List<RestaurantSummary> sortedRestaurantSummaries;
    /**
     * Null means no cuisine filter, or a filter that matched nothing.
     */
    private List<RestaurantSummary> filteredRestaurantSummaries;
    /**
     * Starts empty so that merging still works if it is read before a second response has been
     * parsed.
     */
    private List<RestaurantSummary> menulogOnlyRestaurantSummaries = new ArrayList<>();
    /**
     * Null when the results have two or fewer distinct cuisines; otherwise element 0 is the
     * "filter by" label, so cuisine position 0 means no filter.
     */
    private List<String> cuisines;

    /**
     * Index into the list getSortOptions builds; 0 is the default order.
     */
    private int selectedSortOptionPosition;
    private int selectedCuisinePosition;

    private boolean presentContentBlock;
    /**
     * Index into the arrays returned by MigrationExperimentsManager for the block's text and icon.
     */
    private int contentBlockIndex;

    public void setPresentContentBlock(boolean presentContentBlock) {
        this.presentContentBlock = presentContentBlock;
    }

    public void setContentBlockIndex(int contentBlockIndex) {
        this.contentBlockIndex = contentBlockIndex;
    }

    /**
     * Read by the host when it rebuilds its options menu; may be null, as noted on the field.
     */
    public List<String> getCuisines() {
        return cuisines;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The order type is stored as an enum ordinal; a missing key gives 0, the first
            // constant. A missing suburb id also reads as 0.
            this.orderType = RestaurantSummary.OrderType.values()[getArguments().getInt("au.com.dalvovel.android.ORDER_TYPE", 0)];
            this.suburbId = arguments.getInt("au.com.dalvovel.android.SUBURB_ID");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host does not implement the interface; it is rethrown with a
            // message naming the activity.
            listener = (RestaurantsListFragmentListener)activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement RestaurantsListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no clicks are delivered to an activity that has gone.
        listener = null;
    }

    @Override
    public View getLoadedView() {
        return restaurantsListView;
    }

    @Override
    protected String getErrorTitle() {
        return getString(R.string.error_api_error);
    }

    @Override
    protected String getErrorMessage() {
        // A message set by the error listener wins; otherwise the text depends on whether the
        // device has a network.
        if (errorMessage != null) {
            return errorMessage;
        }

        if (DalvoVelUtils.isNetworkAvailable(getActivity())) {
            String orderTitle = null;
            if (orderType == RestaurantSummary.OrderType.DELIVERY) {
                orderTitle = getString(R.string.delivery_tab_title);
            } else if (orderType == RestaurantSummary.OrderType.PICK_UP) {
                orderTitle = getString(R.string.pick_up_tab_title);
            }

            // orderTitle stays null only for an order type that is neither delivery nor pick-up;
            // the other branch lowercases the tab title, e.g. a "Delivery" title gives "Problem
            // fetching delivery restaurants.".
            if (orderTitle == null) {
                return "Problem fetching restaurants. If issue persists, please contact support@company.example.";
            } else {
                return "Problem fetching " + orderTitle.toLowerCase() + " restaurants. If issue persists, please contact support@company.example.";
            }
        } else {
            return "Internet connection not available.";
        }
    }

    /**
     * The main response is held in the closure until the second request returns. If that second
     * request fails, its error listener runs and the main list is never shown.
     */
    private Response.Listener<JSONObject> getResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (orderType == RestaurantSummary.OrderType.DELIVERY) {
                    DalvoVelApiClient.get(getActivity()).getMenulogOnlyDeliveryRestaurants(
                            getActivity(), suburbId, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject menulogOnlyResponse) {
                            handleMenulogOnlyRestaurantsResponse(menulogOnlyResponse);
                            // Order matters: the flagged list must be parsed first, because
                            // handleRestaurantsResponse appends it to the main results.
                            handleRestaurantsResponse(response);
                        }
                    }, getResponseErrorListener());
                } else if (orderType == RestaurantSummary.OrderType.PICK_UP) {
                    DalvoVelApiClient.get(getActivity()).getMenulogOnlyCollectionRestaurants(
                            getActivity(), suburbId, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject menulogOnlyResponse) {
                            handleMenulogOnlyRestaurantsResponse(menulogOnlyResponse);
                            handleRestaurantsResponse(response);
                        }
                    }, getResponseErrorListener());
                }
            }
        };
    }

    /**
     * Runs on every successful load and replaces the list view and adapter, so any earlier view is
     * dropped along with its click listener.
     */
    private void handleRestaurantsResponse(JSONObject response) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        List<RestaurantSummary> combinedList = new ArrayList<>();

        // The view is inflated without a parent; getLoadedView hands it to the base class.
        restaurantsListView = (ListView)inflater.inflate(R.layout.list_view_restaurants, null);
        restaurantsListAdapter = new RestaurantsListAdapter(getActivity(), orderType);
        restaurantsListView.setAdapter(restaurantsListAdapter);

        if (orderType.equals(RestaurantSummary.OrderType.DELIVERY)) {
            restaurantsListView.setContentDescription(getActivity().getString(R.string.content_description_restaurants_list_delivery));
        } else {
            restaurantsListView.setContentDescription(getActivity().getString(R.string.content_description_restaurants_list_pickup));
        }

        JSONArray data = response.optJSONArray("data");

        restaurantSummaries = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            restaurantSummaries.add(new RestaurantSummary(data.optJSONObject(i)));
        }

        // combinedList is kept only for collecting cuisines below.
        combinedList.addAll(restaurantSummaries);
        combinedList.addAll(menulogOnlyRestaurantSummaries);

        // From here on the restaurantSummaries field also holds the flagged summaries, after the
        // main ones.
        if (menulogOnlyRestaurantSummaries.size() > 0) {
            restaurantSummaries.addAll(menulogOnlyRestaurantSummaries);
        }

        // Filter and sort before filling the adapter, which reads getRelevantRestaurantSummaries.
        setData(restaurantSummaries);
        filterRestaurants();
        updateListAdapter();

        // Keeps each cuisine once, in first-seen order, before sorting.
        List<String> distinctCuisines = new ArrayList<>();

        for (RestaurantSummary restaurantSummary : combinedList) {
            for (String cuisine : restaurantSummary.getCuisines()) {
                if (!distinctCuisines.contains(cuisine)) {
                    distinctCuisines.add(cuisine);
                }
            }
        }

        // With two or fewer cuisines no filter is offered; e.g. cuisines {Thai, Pizza, Thai} give
        // two distinct values and cuisines becomes null.
        if (distinctCuisines.size() > 2) {
            // Natural String order, so the comparison is case-sensitive.
            Collections.sort(distinctCuisines, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // The label at position 0 is what makes position 0 mean "no filter" in
            // filterRestaurants.
            distinctCuisines.add(0, getString(R.string.filter_by_default));

            cuisines = distinctCuisines;
        } else {
            cuisines = null;
        }
        // Makes the host rebuild its menu so it picks up the new cuisine list.
        getActivity().invalidateOptionsMenu();

        restaurantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the content block row does nothing.
                if (position != contentBlockItemIndex()) {
                    int restaurantIndex = restaurantIndexForItem(position);

                    RestaurantSummary restaurantSummary = null;
                    // Bounds check on the mapped index against the list currently shown.
                    if (restaurantIndex < getRelevantRestaurantSummaries().size()) {
                        restaurantSummary = getRelevantRestaurantSummaries().get(restaurantIndex);
                    }

                    if (restaurantSummary != null) {
                            listener.onRestaurantSelected(orderType, restaurantSummary);
                    }
                }
            }
        });
    }

    /**
     * Summaries built here pass true to the constructor, which marks them apart from the main
     * results.
     */
    private void handleMenulogOnlyRestaurantsResponse(JSONObject response) {
        JSONArray data = response.optJSONArray("data");

        menulogOnlyRestaurantSummaries = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            menulogOnlyRestaurantSummaries.add(new RestaurantSummary(data.optJSONObject(i), true));
        }
    }

    private Response.ErrorListener getResponseErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error sets a generic message; a non-null error without a network response
                // leaves errorMessage as loadData cleared it, so getErrorMessage falls back to its
                // default text.
                if (error != null) {
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            // A 400 returns early and never calls setError, so no error screen is
                            // shown for it.
                            case 400:
                                // Unknown suburb: drop it and let the suburb list refresh instead of showing an error
                                SuburbManager.get(getActivity()).removeRecentSuburbById(suburbId);
                                EventBus.getDefault().post(new SuburbsNeedRefreshEvent());
                                return;
                            case 404:
                                errorMessage = "Resource not found. Please contact support@company.example.";
                                break;
                            default:
                                // E.g. a 503 response gives "503 server error. ...".
                                errorMessage = String.format("%d server error. Please contact support@company.example.", error.networkResponse.statusCode);
                                break;
                        }
                    }
                    // Only errors with a message are logged; the error screen is shown either way.
                    if (error.getLocalizedMessage() != null) {
                        Log.e(FRAGMENT_TAG, error.getLocalizedMessage());
                    }
                } else {
                    errorMessage = "Unknown error. Please contact support@company.example";
                }

                setError(new Error());
            }
        };
    }

    /**
     * The sorted list when one exists, otherwise the unsorted merged results; null before the
     * first response.
     */
    List<RestaurantSummary> getRelevantRestaurantSummaries() {
        if (sortedRestaurantSummaries != null) {
            return sortedRestaurantSummaries;
        }

        return restaurantSummaries;
    }

    /**
     * Rebuilds the cuisine filter from restaurantSummaries and always re-sorts afterwards, so both
     * derived lists stay in step with the current choices.
     */
    private void filterRestaurants() {
        if (selectedCuisinePosition == 0) {
            filteredRestaurantSummaries = null;
        } else {
            List<RestaurantSummary> newRestaurantSummaries = new ArrayList<>();
            // Only reached with position > 0, which requires a non-null cuisines list.
            String selectedCuisine = cuisines.get(selectedCuisinePosition);

            for (RestaurantSummary restaurantSummary : restaurantSummaries) {
                if (restaurantSummary.getCuisines().contains(selectedCuisine)) {
                    newRestaurantSummaries.add(restaurantSummary);
                }
            }

            // An empty match is stored as null; sortRestaurants then tells the two null cases
            // apart by the cuisine position.
            if (newRestaurantSummaries.size() > 0) {
                filteredRestaurantSummaries = newRestaurantSummaries;
            } else {
                filteredRestaurantSummaries = null;
            }
        }

        sortRestaurants();
    }

    /**
     * Sorts a copy so that restaurantSummaries keeps its original order for later filtering.
     */
    private void sortRestaurants() {
        ArrayList<RestaurantSummary> restaurantSummariesToSort = null;
        if (filteredRestaurantSummaries != null) {
            // A filter with matches: sort those matches.
            restaurantSummariesToSort = new ArrayList<>(filteredRestaurantSummaries);
        } else if (restaurantSummaries != null) {
            restaurantSummariesToSort = new ArrayList<>();
            // No filter: sort everything. A filter that matched nothing leaves the new empty list,
            // so the screen shows no restaurants.
            if (selectedCuisinePosition == 0) {
                restaurantSummariesToSort = new ArrayList<>(restaurantSummaries);
            }
        }

        // The option's label is passed to the comparison as it stands, so the label text is what
        // picks the sort key.
        final String selectedSortOption = getSortOptions().get(selectedSortOptionPosition);

        if (restaurantSummariesToSort != null) {
            Collections.sort(restaurantSummariesToSort, new Comparator<RestaurantSummary>() {
                @Override
                public int compare(RestaurantSummary lhs, RestaurantSummary rhs) {
                    return lhs.compare(rhs, selectedSortOption, orderType, getContext());
                }
            });

            // Before the first response both sources are null and the previous sorted list is
            // kept.
            sortedRestaurantSummaries = restaurantSummariesToSort;
        }
    }

    /**
     * Does nothing until the first response has created the adapter. Rows are rebuilt from
     * scratch, with the block row inserted before restaurant number contentBlockItemIndex().
     */
    private void updateListAdapter() {
        if (restaurantsListAdapter != null) {
            restaurantsListAdapter.clear();

            List<RestaurantSummary> relevantRestaurantSummaries = getRelevantRestaurantSummaries();

            for (int i = 0; i < relevantRestaurantSummaries.size(); i++) {
                // E.g. with 10 restaurants and a block index of 3, adapter positions 0 to 2 are
                // restaurants 0 to 2, position 3 is the block, and positions 4 to 10 are
                // restaurants 3 to 9.
                if (i == contentBlockItemIndex()) {
                    restaurantsListAdapter.add(new DummyRestaurantSummary(RESTAURANTS_LIST_CONTENT_BLOCK_ITEM_NAME, MigrationExperimentsManager.contentBlockStrings()[contentBlockIndex], MigrationExperimentsManager.contentBlockIconIds()[contentBlockIndex]));
                }

                restaurantsListAdapter.add(relevantRestaurantSummaries.get(i));
            }

            // When the block index is clamped to the list size, e.g. 2 restaurants and a block
            // index of 3 give 2, the loop never reaches it and the block goes last; an empty list
            // gets no block.
            if (relevantRestaurantSummaries.size() > 0 && contentBlockItemIndex() == relevantRestaurantSummaries.size()) {
                restaurantsListAdapter.add(new DummyRestaurantSummary(RESTAURANTS_LIST_CONTENT_BLOCK_ITEM_NAME, MigrationExperimentsManager.contentBlockStrings()[contentBlockIndex], MigrationExperimentsManager.contentBlockIconIds()[contentBlockIndex]));
            }
        }
    }

    /**
     * Adapter position of the content block row, or -1 when no block is shown.
     */
    private int contentBlockItemIndex() {
        List<RestaurantSummary> relevantRestaurantSummaries = getRelevantRestaurantSummaries();

        if (!presentContentBlock) {
            return -1;
        }

        // Clamped to the list length, so a short list places the block at its end.
        return Math.min(relevantRestaurantSummaries.size(), MigrationExperimentsManager.indexForContentBlockCell());
    }

    /**
     * Maps an adapter position to an index in getRelevantRestaurantSummaries by skipping the block
     * row. E.g. with the block at 3, position 2 gives 2 and position 5 gives 4.
     */
    private int restaurantIndexForItem(int item) {
        if (presentContentBlock) {
            if (item < contentBlockItemIndex()) {
                return item;
            }

            return item - 1;
        }

        return item;
    }

    @Override
    public void loadData() {
        // Cleared so that a message from an earlier failure is not shown after a retry.
        errorMessage = null;

        if (orderType == RestaurantSummary.OrderType.DELIVERY) {
            DalvoVelApiClient.get(getActivity()).getDeliveryRestaurants(getActivity(), suburbId, getResponseListener(), getResponseErrorListener());
        } else if (orderType == RestaurantSummary.OrderType.PICK_UP) {
            DalvoVelApiClient.get(getActivity()).getCollectionRestaurants(getActivity(), suburbId, getResponseListener(), getResponseErrorListener());
        }
    }

    /**
     * Built fresh on each call: pick-up has no delivery options and distance appears only with a
     * known location. E.g. delivery without a location gives six entries: default, ratings,
     * minimum delivery, delivery fee, new and deals.
     */
    public List<String> getSortOptions() {
        List<String> sortOptions = new ArrayList<>();
        sortOptions.add(getString(R.string.sort_by_default));
        sortOptions.add(getString(R.string.sort_by_ratings));
        if (orderType == RestaurantSummary.OrderType.DELIVERY) {
            sortOptions.add(getString(R.string.sort_by_minimum_delivery));
            sortOptions.add(getString(R.string.sort_by_delivery_fee));
        }

        if (LocationManager.get(getActivity()).getCurrentLocation() != null) {
            sortOptions.add(getString(R.string.sort_by_distance));
        }

        sortOptions.add(getString(R.string.sort_by_new));
        sortOptions.add(getString(R.string.sort_by_deals));
        return sortOptions;
    }

    /**
     * Selecting the current option does nothing. Otherwise it re-sorts within the current filter
     * and scrolls to the top; the list view must already exist.
     */
    public void onSortOptionSelected(int position) {
        if (selectedSortOptionPosition != position) {
            selectedSortOptionPosition = position;
            sortRestaurants();
            updateListAdapter();
            restaurantsListView.setSelection(0);

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Filtering re-runs the sort as well, so the current sort choice is kept.
     */
    public void onFilterOptionSelected(int position) {
        if (selectedCuisinePosition != position) {
            selectedCuisinePosition = position;
            filterRestaurants();
            updateListAdapter();
            restaurantsListView.setSelection(0);

            getActivity().invalidateOptionsMenu();
        }
    }

    public int getSelectedSortOptionPosition() {
        return selectedSortOptionPosition;
    }

    public int getSelectedCuisinePosition() {
        return selectedCuisinePosition;
    }

    /**
     * Does nothing before the first response. Otherwise it resets both choices to defaults and
     * rebuilds the rows, without refreshing the options menu.
     */
    public void resetList() {
        if (restaurantsListView != null) {
            selectedSortOptionPosition = 0;
            selectedCuisinePosition = 0;

            filterRestaurants();
            updateListAdapter();
            restaurantsListView.setSelection(0);
        }
    }
}
