/*
 * Shows restaurants near a suburb or the user's location as markers on a map and filters them by
 * order type (delivery or pick-up) and by cuisine. When the map camera stops moving, a debounced
 * search asks the API for restaurants within the visible radius. Each response is merged into
 * fetchedRestaurants, the cuisine lists are rebuilt, and only the newly fetched restaurants that
 * pass the current filter are added as markers. The delivery/pick-up tabs, the filter dialog and
 * the reset item re-filter the whole fetched list and redraw every marker. The markers map links
 * each marker id back to its restaurant, so the info window and its click can open the restaurant
 * screen.
 */
package au.com.dalvovel.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.SuburbManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMyLocationChangeListener {

    /**
     * The first search asks for up to 150 results; once a search has finished, later pages ask for
     * up to 50.
     */
    static final int kInitialSearchLimit  = 150;
    static final int kFollowingSearchLimit = 50;
    static final int kDefaultMapZoomLevel = 15;
    private static final int PERMISSIONS_REQUEST_LOCATION = 100;

    private GoogleMap map;
    private MaterialProgressBar progressBar;
    private Button searchButton;
    private SegmentedGroup segmentedGroup;
    /**
     * Maps a Google Maps marker id to the restaurant it shows; getInfoContents and
     * onInfoWindowClick read it, and it must be cleared whenever the map is cleared so that ids
     * stay in step.
     */
    private HashMap<String, RestaurantSummary> markers = new HashMap<>();
    private Suburb suburb;

    /**
     * One inflated info window view, reused and refilled for every marker the user taps.
     */
    private View mapMarkerInfoWindow = null;
    private Handler timerHandler = new Handler();
    /**
     * A search started by camera movement restarts paging at offset 0, while the "search more"
     * button keeps the current offset to fetch the next page.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            currentSearchOffset = 0;
            searchRestaurants();
        }
    };

    /**
     * Paging position sent to the API; it grows by each response's batch size, duplicates
     * included, so it follows the server's count rather than the number of markers.
     */
    private int currentSearchOffset;
    /**
     * Results the server still has past the current offset; for example, 400 in total after a
     * 150-result first page leaves 250, which shows the "search more" button.
     */
    private int numberOfMoreResults;
    /**
     * Set after the first response, success or error; from then on searches use the smaller page
     * size and the map stops following the user's location.
     */
    private boolean isInitialSearchFinished;
    /**
     * Every distinct restaurant received so far, in arrival order; filteredRestaurants is the
     * subset the current order type and cuisines allow, and it is what reloadMapMarkers draws.
     */
    private ArrayList<RestaurantSummary> fetchedRestaurants = new ArrayList<>();
    private ArrayList<RestaurantSummary> filteredRestaurants = new ArrayList<>();
    private RestaurantSummary.OrderType orderType;
    private ArrayList<String> allDeliveryCuisines;
    /**
     * Null until the first response arrives; onPrepareOptionsMenu keeps the filter item hidden
     * while they are null or empty.
     */
    private ArrayList<String> allCollectionCuisines;
    /**
     * Cuisines the user picked for each order type, kept apart so switching tabs keeps each tab's
     * own choice.
     */
    private ArrayList<String> selectedDeliveryCuisines = new ArrayList<>();
    private ArrayList<String> selectedCollectionCuisines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setVisibility(View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchRestaurants();
            }
        });
        progressBar = (MaterialProgressBar) findViewById(R.id.progress_bar);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        Intent intent = getIntent();
        // getInt returns 0 when the key is absent; suburb can then be null, in which case
        // onMapReady falls back to the device location.
        int suburbId = intent.getExtras().getInt("au.com.dalvovel.android.SUBURB_ID");
        suburb = SuburbManager.get(this).getSuburbById(suburbId);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady() will be invoked after mapFragment.getMapAsync() is finished.
        mapFragment.getMapAsync(this);

        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        // Kept invisible until the first successful response, so tabs cannot be switched before
        // any results exist.
        segmentedGroup.setVisibility(View.INVISIBLE);
        final RadioButton deliveryRadioButton = (RadioButton) findViewById(R.id.delivery_radio_button);
        final RadioButton collectionRadioButton = (RadioButton) findViewById(R.id.pickup_radio_button);
        deliveryRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the chosen tab (0 delivery, 1 pick-up) so the next visit opens on it,
                // then rebuilds the menu because filter and reset visibility depend on orderType.
                PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit()
                        .putInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 0).apply();
                invalidateOptionsMenu();
                orderType = RestaurantSummary.OrderType.DELIVERY;
                filterRestaurants();
            }
        });
        collectionRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(MapsActivity.this).edit()
                        .putInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 1).apply();
                invalidateOptionsMenu();
                orderType = RestaurantSummary.OrderType.PICK_UP;
                filterRestaurants();
            }
        });
        // performClick runs the matching listener, so orderType is always set before the menu or
        // any search uses it; with no results yet, filterRestaurants simply draws nothing.
        int defaultTabSelection = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 0);
        if (defaultTabSelection == 1) {
            collectionRadioButton.performClick();
        } else {
            deliveryRadioButton.performClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map_search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem filterItem = menu.findItem(R.id.menu_item_filter);
        MenuItem resetItem = menu.findItem(R.id.menu_item_reset);
        // The filter item only appears when the current tab has cuisines to choose from.
        if ((orderType == RestaurantSummary.OrderType.DELIVERY && allDeliveryCuisines != null && allDeliveryCuisines.size() > 0) ||
                (orderType == RestaurantSummary.OrderType.PICK_UP && allCollectionCuisines != null && allCollectionCuisines.size() > 0)) {
            filterItem.setVisible(true);
        } else {
            filterItem.setVisible(false);
        }

        // Reset only appears when the current tab has at least one cuisine selected.
        if ((orderType == RestaurantSummary.OrderType.DELIVERY && selectedDeliveryCuisines.size() > 0) ||
                (orderType == RestaurantSummary.OrderType.PICK_UP && selectedCollectionCuisines.size() > 0)) {
            resetItem.setVisible(true);
        } else {
            resetItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_item_filter:
                // Both lists are picked for the tab active when the dialog opens, and the
                // callbacks below capture them, so a tab change afterwards does not redirect the
                // edits.
                final List<String> cuisines = orderType == RestaurantSummary.OrderType.DELIVERY ?
                        allDeliveryCuisines : allCollectionCuisines;
                final List<String> selectedCuisines = orderType == RestaurantSummary.OrderType.DELIVERY ?
                        selectedDeliveryCuisines : selectedCollectionCuisines;

                CharSequence[] cuisinesArray = new CharSequence[cuisines.size()];
                cuisinesArray = cuisines.toArray(cuisinesArray);

                AbsoluteButtonsAlertDialog.Builder builder = new AbsoluteButtonsAlertDialog.Builder(this);
                builder.setTitle(R.string.filter_restaurants_by);
                builder.setMultiChoiceItems(cuisinesArray, cuisinesSelections(),
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Ticks change the selected list at once; markers are redrawn only
                                // when one of the dialog's buttons is pressed.
                                if (isChecked) {
                                    selectedCuisines.add(cuisines.get(which));
                                } else {
                                    selectedCuisines.remove(cuisines.get(which));
                                }
                            }
                        });
                builder.setPositiveButton(R.string.filter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                filterRestaurants();
                                invalidateOptionsMenu();
                            }
                        });
                // Clears every cuisine for this tab and shows all restaurants of the current order
                // type.
                builder.setNextToPositiveButton(R.string.filter_by_default,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedCuisines.clear();
                                filterRestaurants();
                                invalidateOptionsMenu();
                            }
                        });
                builder.show();
                return true;
            case R.id.menu_item_reset:
                // Reset acts only on the active tab; the other tab keeps its selection.
                if (orderType == RestaurantSummary.OrderType.DELIVERY) {
                    selectedDeliveryCuisines.clear();
                } else {
                    selectedCollectionCuisines.clear();
                }
                filterRestaurants();
                invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the checked-state array the dialog needs, index-aligned with the tab's cuisine list;
     * for example, cuisines [Indian, Thai] with Thai selected gives [false, true].
     */
    private boolean[] cuisinesSelections() {
        List<String> cuisines = orderType == RestaurantSummary.OrderType.DELIVERY ?
                allDeliveryCuisines : allCollectionCuisines;
        List<String> selected = orderType == RestaurantSummary.OrderType.DELIVERY ?
                selectedDeliveryCuisines : selectedCollectionCuisines;
        boolean[] selections = new boolean[cuisines.size()];
        for (int i = 0; i < cuisines.size(); i++) {
            selections[i] = selected.contains(cuisines.get(i));
        }
        return selections;
    }

    @Override
    protected void onDestroy() {
        // A search still waiting for its debounce would run on the closed screen.
        timerHandler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            // Search again shortly after the visible map area changes.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // Hidden while the map moves; a finished search decides whether it returns.
                    searchButton.setVisibility(View.GONE);
                    // Debounce: each finished move drops the pending search and starts a new 1.5
                    // s wait. Only the last move in a burst triggers a search.
                    if (timerHandler != null) {
                        timerHandler.removeCallbacks(searchRunnable);
                        timerHandler.postDelayed(searchRunnable, 1500);
                    }
                }
            });
            map.setInfoWindowAdapter(this);
            map.setOnInfoWindowClickListener(this);
            // Hide button to open external navigation app
            map.getUiSettings().setMapToolbarEnabled(false); // Hide button to open external navigation app
            map.getUiSettings().setZoomControlsEnabled(true);
            map.setInfoWindowAdapter(this);

            // A known suburb fixes the starting point; otherwise the map centres on the device
            // once location permission is present, either now or after the permission prompt.
            if (suburb != null) {
                LatLng latLng = new LatLng(suburb.getLatitude(), suburb.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, kDefaultMapZoomLevel));
            } else {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Turning on the location layer together with the change listener lets
                    // onMyLocationChange move the camera when the first fix arrives.
                    map.setMyLocationEnabled(true);
                    map.getMyLocation();
                    map.setOnMyLocationChangeListener(this);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSIONS_REQUEST_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The result arrays are empty if the request is cancelled.
            case PERMISSIONS_REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                    map.getMyLocation();
                    map.setOnMyLocationChangeListener(this);
                }
        }
    }

    private void searchRestaurants() {
        searchButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Searches around the camera centre with the radius of the visible area, so what is
        // fetched roughly matches what is on screen.
        DalvoVelApiClient.get(this).getRestaurantsAroundCoordinate(this,
                map.getCameraPosition().target,
                getCurrentMapRadius(),
                currentSearchOffset,
                isInitialSearchFinished ? kFollowingSearchLimit : kInitialSearchLimit,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each element of "data" becomes one RestaurantSummary.
                        JSONArray data = response.optJSONArray("data");
                        ArrayList<RestaurantSummary> restaurants = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject restaurantJsonObj = data.optJSONObject(i);
                            RestaurantSummary restaurant = new RestaurantSummary(restaurantJsonObj);
                            restaurants.add(restaurant);
                        }

                        // Set before displayRestaurants so a later search uses the following page
                        // size.
                        isInitialSearchFinished = true;
                        displayRestaurants(restaurants);

                        // The cuisine lists were just rebuilt, so the filter item's visibility may
                        // change.
                        invalidateOptionsMenu();

                        // statusInfo
                        JSONObject statusInfo = response.optJSONObject("statusInfo");
                        int totalResults = statusInfo.optInt("totalResults");
                        // Read after displayRestaurants has advanced currentSearchOffset: for
                        // example, 400 total with offset 0 and 150 received gives offset 150 and
                        // 250 more.
                        numberOfMoreResults = totalResults - currentSearchOffset;
                        updateSearchButtonStatus();
                        segmentedGroup.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error still ends the initial phase, so the user's location stops
                        // moving the camera, and the spinner is hidden.
                        isInitialSearchFinished = true;
                        updateSearchButtonStatus();
                        progressBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * The parameter shadows the field; this.fetchedRestaurants is the accumulated list, and the
     * unqualified name is only the batch just received.
     */
    private void displayRestaurants(ArrayList<RestaurantSummary> fetchedRestaurants) {
        ArrayList<RestaurantSummary> uniqueRestaurants = new ArrayList<>();
        for (RestaurantSummary restaurant : fetchedRestaurants) {
            // Duplicates are detected with contains, so they depend on RestaurantSummary's
            // equality; a restaurant seen in an earlier page is neither stored nor drawn again.
            if (!this.fetchedRestaurants.contains(restaurant)) {
                uniqueRestaurants.add(restaurant);
            }
        }
        this.fetchedRestaurants.addAll(uniqueRestaurants);

        currentSearchOffset += fetchedRestaurants.size();

        // Cuisine lists are rebuilt from all restaurants received so far; a cuisine counts for
        // delivery only through restaurants offering delivery, and likewise for collection.
        allDeliveryCuisines = new ArrayList<>();
        allCollectionCuisines = new ArrayList<>();
        for (RestaurantSummary restaurant : this.fetchedRestaurants) {
            for (String cuisine : restaurant.getCuisines()) {
                if (restaurant.hasDelivery() && !allDeliveryCuisines.contains(cuisine)) {
                    allDeliveryCuisines.add(cuisine);
                }
                if (restaurant.hasCollection() && !allCollectionCuisines.contains(cuisine)) {
                    allCollectionCuisines.add(cuisine);
                }
            }
        }

        Comparator<String> alphabeticalOrder = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Plain String.compareTo, so the order is case-sensitive, with upper-case letters
                // before lower-case.
                return lhs.compareTo(rhs);
            }
        };
        Collections.sort(allDeliveryCuisines, alphabeticalOrder);
        Collections.sort(allCollectionCuisines, alphabeticalOrder);

        for (String cuisine : selectedDeliveryCuisines) {
            if (!allDeliveryCuisines.contains(cuisine)) {
                selectedDeliveryCuisines.remove(cuisine);
            }
        }
        for (String cuisine : selectedCollectionCuisines) {
            if (!allCollectionCuisines.contains(cuisine)) {
                selectedCollectionCuisines.remove(cuisine);
            }
        }

        // Only the new unique restaurants are filtered and drawn; markers already on the map stay,
        // which avoids clearing the map on every page.
        ArrayList<RestaurantSummary> filteredRestaurants = filterRestaurants(uniqueRestaurants);
        this.filteredRestaurants.addAll(filteredRestaurants);
        addMapMarkersForRestaurants(filteredRestaurants);
    }

    private void updateSearchButtonStatus() {
        if (fetchedRestaurants != null) {
            // More results exist, so the button offers to continue paging from
            // currentSearchOffset; with none left it stays hidden until the camera moves again.
            if (numberOfMoreResults > 0) {
                searchButton.setText(R.string.map_search_button_search_more);
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        } else {
            searchButton.setText(R.string.map_search_button_search_restaurants);
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps restaurants supporting the current order type, then, if cuisines are selected, only
     * those offering at least one of them; for example, selecting Thai keeps a Thai-and-Indian
     * restaurant and drops an Indian-only one.
     */
    private ArrayList<RestaurantSummary> filterRestaurants(ArrayList<RestaurantSummary> restaurants) {
        boolean delivery = orderType == RestaurantSummary.OrderType.DELIVERY;

        ArrayList<RestaurantSummary> typeFiltered = new ArrayList<>();
        for (RestaurantSummary restaurant : restaurants) {
            // If the restaurant supports the corresponding order type.
            if ((delivery && restaurant.hasDelivery()) || (!delivery && restaurant.hasCollection())) {
                typeFiltered.add(restaurant);
            }
        }

        // Keep only restaurants offering at least one of the selected cuisines.
        int countOfCuisineFiltered = 0;
        ArrayList<String> selectedCuisines = delivery ? selectedDeliveryCuisines : selectedCollectionCuisines;
        if (selectedCuisines.size() > 0) {
            Iterator<RestaurantSummary> iterator = typeFiltered.iterator();
            while (iterator.hasNext()) {
                RestaurantSummary restaurant = iterator.next();
                boolean containingSelectedCuisine = false;
                for (String selectedCuisine : selectedCuisines) {
                    if (restaurant.getCuisines().contains(selectedCuisine)) {
                        containingSelectedCuisine = true;
                        break;
                    }
                }
                if (!containingSelectedCuisine) {
                    iterator.remove();
                    countOfCuisineFiltered++;
                }
            }
        }

        // The toast counts only restaurants removed by cuisine, not those removed by order type.
        if (countOfCuisineFiltered > 0) {
            Toast.makeText(this, countOfCuisineFiltered + " restaurants have been filtered", Toast.LENGTH_SHORT).show();
        }

        return typeFiltered;
    }

    /**
     * Re-applies the current filters to everything fetched and redraws all markers; used after a
     * tab change or a change to the cuisine selection.
     */
    private void filterRestaurants() {
        filteredRestaurants = filterRestaurants(fetchedRestaurants);
        reloadMapMarkers();
    }

    private void addMapMarkersForRestaurants(ArrayList<RestaurantSummary> restaurants) {
        if (map != null) {
            for (RestaurantSummary restaurant : restaurants) {
                LatLng latLng = new LatLng(restaurant.getLatitude(), restaurant.getLongitude());
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(restaurant.getName())
                        .snippet(restaurant.getCuisinesDescription()));
                // The marker id is the key the info window and its click use to find the
                // restaurant.
                markers.put(marker.getId(), restaurant);
            }
        }
    }

    private void reloadMapMarkers() {
        if (map != null) {
            // map.clear() removes every marker, so the id map is cleared with it and refilled with
            // the new markers' ids.
            map.clear();
            markers.clear();
            for (RestaurantSummary restaurant : filteredRestaurants) {
                LatLng latLng = new LatLng(restaurant.getLatitude(), restaurant.getLongitude());
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(restaurant.getName())
                        .snippet(restaurant.getCuisinesDescription()));
                markers.put(marker.getId(), restaurant);
            }
        }
    }

    // Return radius in km
    private float getCurrentMapRadius() {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        Location point1 = new Location("a");
        point1.setLatitude(bounds.northeast.latitude);
        point1.setLongitude(bounds.northeast.longitude);

        Location point2 = new Location("b");
        point2.setLatitude(bounds.southwest.latitude);
        point2.setLongitude(bounds.southwest.longitude);

        // distanceTo gives the corner-to-corner diagonal in metres; halving it and dividing by
        // 1000 gives a radius in km, for example a 3000 m diagonal gives 1.5 km.
        return point1.distanceTo(point2) / 2000;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // getInfoWindow returns null, so this view is placed inside the default info-window frame.
        if (mapMarkerInfoWindow == null) {
            mapMarkerInfoWindow = getLayoutInflater().inflate(R.layout.map_marker_infowindow, null);
        }

        RestaurantSummary restaurant = markers.get(marker.getId());
        if (restaurant != null) {
            TextView titleTextView = (TextView) mapMarkerInfoWindow.findViewById(R.id.title);
            titleTextView.setText(restaurant.getName());

            TextView snippetTextView = (TextView) mapMarkerInfoWindow.findViewById(R.id.snippet);
            snippetTextView.setText(restaurant.getCuisinesDescription());

            ImageView iconImageView = (ImageView) mapMarkerInfoWindow.findViewById(R.id.icon);
            String thumbnailUrl = DalvoVelApiClient.get(this).getFullImageURL(restaurant.getImageUrl());
            // The info window is drawn once as a still image, so the thumbnail arriving later
            // would not show; InfoWindowRefresher redraws the window when loading succeeds.
            Picasso.with(this).load(thumbnailUrl).into(iconImageView, new InfoWindowRefresher(marker));

            ImageView reviewStarsView = (ImageView) mapMarkerInfoWindow.findViewById(R.id.review_stars);
            // Stars show only for restaurants that have reviews; otherwise the view is removed
            // from the layout.
            if (restaurant.hasReviews()) {
                reviewStarsView.setVisibility(View.VISIBLE);
                reviewStarsView.setImageResource(DalvoVelUtils.getStarImageIDWithRating(restaurant.getStarRatingAverage()));
            } else {
                reviewStarsView.setVisibility(View.GONE);
            }
        }
        return mapMarkerInfoWindow;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the default frame and lets getInfoContents supply the contents.
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        RestaurantSummary restaurant = markers.get(marker.getId());
        if (restaurant != null) {
            onRestaurantSelected(orderType, restaurant);
        }
    }

    /**
     * Picasso callback that re-opens the marker's info window once the image is loaded, so the
     * window is redrawn with the thumbnail.
     */
    private class InfoWindowRefresher implements com.squareup.picasso.Callback {
        private Marker markerToRefresh;

        private InfoWindowRefresher(Marker markerToRefresh) {
            this.markerToRefresh = markerToRefresh;
        }

        @Override
        public void onSuccess() {
            // Hiding and then showing forces getInfoContents to run again; it is skipped if the
            // user has already closed the window.
            if (markerToRefresh != null && markerToRefresh.isInfoWindowShown()) {
                markerToRefresh.hideInfoWindow();
                markerToRefresh.showInfoWindow();
            }
        }

        @Override
        public void onError() {
            Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Center on the user's location only until the first search has finished
        if (suburb == null && !isInitialSearchFinished) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, kDefaultMapZoomLevel));
        }
    }

    /**
     * Sends an analytics "select" event labelled by order type, resets the shared cart and
     * restaurant state, and opens the restaurant screen for a fresh order.
     */
    public void onRestaurantSelected(RestaurantSummary.OrderType orderType, RestaurantSummary restaurant) {
        String label = null;
        if (orderType == RestaurantSummary.OrderType.DELIVERY) {
            label = "restaurant_delivery";
        } else if (orderType == RestaurantSummary.OrderType.PICK_UP) {
            label = "restaurant_collection";
        }
        Tracker tracker = ((DalvoVelApplication) getApplicationContext()).getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Restaurants")
                .setAction("select")
                .setLabel(label)
                .build());

        DalvoVelApplication app = (DalvoVelApplication) getApplicationContext();
        // The cart is emptied because an order may only hold items from the one restaurant being
        // opened.
        app.getShoppingCart().clearCart(); // Clearing the cart
        // The full restaurant is dropped and only the summary kept, so RestaurantActivity starts
        // from the summary.
        app.setRestaurant(null);
        app.setRestaurantSummary(restaurant);

        Intent intent = new Intent(MapsActivity.this, RestaurantActivity.class);
        intent.putExtra("au.com.dalvovel.android.RESTAURANT_ID", restaurant.getId());
        // The order type travels as its enum ordinal, so the receiving screen must map it back
        // with the same enum order.
        intent.putExtra("au.com.dalvovel.android.ORDER_TYPE", orderType.ordinal());
        intent.putExtra("au.com.dalvovel.android.IS_REORDER", false);
        startActivity(intent);
    }
}
