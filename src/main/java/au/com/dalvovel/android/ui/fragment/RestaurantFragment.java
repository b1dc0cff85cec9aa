/*
 * Shows one restaurant's menu for a single order type as a sticky-header list, and routes taps on
 * its rows to dialogs or straight into the shared shopping cart. loadData uses the restaurant
 * already held by the application or fetches it through the API client. Either path ends in
 * restaurantLoaded, which builds the list and adapter in configureView, hands the restaurant to
 * setData and stores it back on the application. RestaurantMenuAdapter flattens special, popular
 * and menu categories into one list behind a synthetic header row, and MenuListItemFactory fills
 * each menu cell. Between onStart and onStop the fragment is registered as a cart callback, and
 * each cart change rebuilds the options menu.
 */
package au.com.dalvovel.android.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Cellable;
import au.com.dalvovel.android.model.MenuItemPortioned;
import au.com.dalvovel.android.model.MenuItemPrice;
import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.model.RestaurantMenuCategory;
import au.com.dalvovel.android.model.RestaurantPopularCategory;
import au.com.dalvovel.android.model.RestaurantSpecialCategory;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.model.Special;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.ActionProvider.CartActionProvider;
import au.com.dalvovel.android.ui.DialogFragment.ImageDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.ListDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.MenuItemDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.MenuItemPortionedDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.PromotionsListDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.RestaurantReviewsDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.RestaurantSummaryDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.SpecialDialogFragment;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Menu screen fragment: it receives cart icon clicks as a CartActionProvider.Callback and cart
 * updates as a ShoppingCart.Callback, and its loading and error display run through
 * NetworkFragment's loadData, getLoadedView, setData and setError.
 */
public class RestaurantFragment extends NetworkFragment implements
        CartActionProvider.Callback, ShoppingCart.Callback {
    public static final String FRAGMENT_TAG = "RestaurantFragment";

    /**
     * Reached through the cart action provider, which onCreateOptionsMenu wires to this fragment.
     * In reorder mode it only finishes the activity and leaves the cart open elsewhere; otherwise
     * it sends a Menu/select/cart analytics event and then opens the cart activity.
     */
    @Override
    public void onCartClicked() {
        if (mIsReorder) {
            getActivity().finish();
        } else {
            ((DalvoVelApplication)getActivity().getApplicationContext()).getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                                    .setCategory("Menu")
                                    .setAction("select")
                                    .setLabel("cart")
                                    .build()
                    );

            ((DalvoVelApplication)getActivity().getApplicationContext())
                    .getShoppingCart()
                    .openCartActivity(getActivity());
        }
    }

    /**
     * Called by the shared cart only while this fragment is registered, which is between onStart
     * and onStop.
     */
    @Override
    public void onCartChanged() {
        DalvoVelApplication app = (DalvoVelApplication) getActivity().getApplicationContext();
        ShoppingCart cart = app.getShoppingCart();

        // The fixed title appears once the total quantity exceeds this value: 98 items keep the
        // current title and 99 items replace it.
        final int hungryTitleThreshold = 98;
        if (cart.getTotalQuantityOfAllItems() > hungryTitleThreshold) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("You Must Be Hungry!");
            }
        }

        // Rebuilds the options menu so the cart action view and onPrepareOptionsMenu see the new
        // cart state.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Flattens the restaurant into one row list in this order: a header row at position 0, then
     * every special category, every popular category and every menu category. mSectionIndices[s]
     * is the first row of section s, and its last entry is the end position. With two categories
     * of 2 and 3 items the indices are [0, 1, 3, 6], so row 0 is "Top", rows 1 and 2 are the first
     * category and rows 3 to 5 are the second.
     */
    class RestaurantMenuAdapter extends BaseAdapter implements StickyListHeadersAdapter,
                                                               SectionIndexer {

        private Context mContext;
        /**
         * Menu rows only, in display order; list position p maps to index p - 1 because of the
         * header row.
         */
        private List<Cellable> mMenuItems;
        private int[]    mSectionIndices;
        private String[] mSectionNames;
        /**
         * Category object behind each section, used by getHeaderView to choose the header colour.
         * Entry 0 is null for "Top".
         */
        private Object[] mSectionOwners;
        private String[] mSectionDescriptions;

        public RestaurantMenuAdapter(Context context, Restaurant restaurant) {
            mContext = context;

            // first get the number of sections in the restaurant
            int sectionCount = 0;
            if (restaurant.getSpecialCategories() != null) {
                sectionCount += restaurant.getSpecialCategories().size();
            }
            if (restaurant.getMenuCategories() != null) {
                sectionCount += restaurant.getMenuCategories().size();
            }
            if (restaurant.getPopularCategories() != null) {
                sectionCount += restaurant.getPopularCategories().size();
            }

            mMenuItems = new ArrayList<>();

            // With no categories at all, the section arrays stay null and the list holds only the
            // header row; getSectionForPosition checks for this case.
            if (sectionCount > 0) {
                // use an extra section to represent no section at top of list
                sectionCount++;

                // One more entry than there are sections, so each section s has an end at
                // mSectionIndices[s + 1] and the last entry is the total row count.
                mSectionIndices      = new int[sectionCount + 1];
                mSectionNames        = new String[sectionCount];
                mSectionOwners       = new Object[sectionCount];
                mSectionDescriptions = new String[sectionCount];

                // Section 1 starts at position 1 because position 0 is the header row.
                // mSectionIndices[0] keeps the array's default 0, so "Top" covers position 0
                // alone.
                int section = 1;
                mSectionIndices[section] = 1;

                mSectionNames[section - 1] = "Top";
                mSectionOwners[section - 1] = null;
                mSectionDescriptions[section - 1] = "";

                // special category
                for (int i = 0; restaurant.getSpecialCategories() != null
                        && i < restaurant.getSpecialCategories().size(); i++) {
                    RestaurantSpecialCategory category =
                            restaurant.getSpecialCategories().get(i);

                    // The returned list is what the section shows for mOrderType; its size alone
                    // sets where the next section starts.
                    List<Special> specials =
                            category.getSpecialsForOrderType(mOrderType);

                    // The next section starts where this one ends, so an empty category gives two
                    // equal indices and occupies no rows.
                    mSectionIndices[section + 1] =
                            mSectionIndices[section] + specials.size();
                    mSectionNames[section] = category.getName();
                    mSectionOwners[section] = category;
                    mSectionDescriptions[section] = "";

                    // Items must be appended in the same order the indices were advanced, or the
                    // section boundaries would point at the wrong rows.
                    mMenuItems.addAll(specials);

                    section++;
                }

                // popular items
                for (int i = 0; restaurant.getPopularCategories() != null
                        && i < restaurant.getPopularCategories().size(); i++) {
                    RestaurantMenuCategory category =
                            restaurant.getPopularCategories().get(i);

                    // Popular categories come before the regular menu categories, although the
                    // count above adds them in a different order; only the total matters there.
                    List<RestaurantMenuCategory.MenuItemEntity> popular =
                            category.getMenuItemsForOrderType(mOrderType);

                    mSectionIndices[section + 1] =
                            mSectionIndices[section] + popular.size();
                    mSectionNames[section] = category.getName();
                    mSectionOwners[section] = category;
                    // Unlike specials, popular and menu categories carry a description, which
                    // getHeaderView shows under the section name.
                    mSectionDescriptions[section] = category.getDescription();

                    mMenuItems.addAll(popular);

                    section++;
                }

                for (int i = 0; restaurant.getMenuCategories() != null
                        && i < restaurant.getMenuCategories().size(); i++) {
                    RestaurantMenuCategory category =
                            restaurant.getMenuCategories().get(i);

                    List<RestaurantMenuCategory.MenuItemEntity> items =
                            category.getMenuItemsForOrderType(mOrderType);

                    mSectionIndices[section + 1] =
                            mSectionIndices[section] + items.size();
                    mSectionNames[section] = category.getName();
                    mSectionOwners[section] = category;
                    mSectionDescriptions[section] = category.getDescription();

                    mMenuItems.addAll(items);

                    section++;
                }
            }
        }

        @Override
        public int getCount() {
            // One extra row for the header at position 0.
            return mMenuItems.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Position 0 and positions past the end give null; the row click handler relies on
            // that null to ignore taps on the header row.
            if (i > 0 && i < mMenuItems.size() + 1) {
                return mMenuItems.get(i - 1);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The header row gets its own view type so the list never passes it to getCell as a
         * convertView, and menu rows never receive it for reuse.
         */
        @Override
        public int getItemViewType(int i) {
            if (i == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header row is rebuilt on each call and convertView is ignored, so it always
            // reflects the current restaurant state, such as whether the restaurant is closed.
            if (position == 0) {
                // the special header view
                LinearLayout layout = new LinearLayout(mContext);
                layout.setOrientation(LinearLayout.VERTICAL);

                // Null when the restaurant is open and not in preorder for this order type, in
                // which case no warning strip is shown.
                View warningView = getRestaurantWarningView(null);
                if (warningView != null) {
                    layout.addView(warningView);
                }

                View headerView = getRestaurantHeaderView(null);
                layout.addView(headerView);

                if (mRestaurant.getSummary().hasReviews()) {
                    headerView = getRestaurantReviewsHeaderView(null);
                    layout.addView(headerView);
                }

                headerView = getAllergyHeaderView(null);
                layout.addView(headerView);

                // The deals header is only added when there is at least one promotion, so
                // getRestaurantDealsHeaderView always gets a count of one or more.
                if (mRestaurant.getSummary().getPromotions().size() > 0) {
                    headerView = getRestaurantDealsHeaderView(null);
                    layout.addView(headerView);
                }

                return layout;
            } else {
                LayoutInflater inflater = LayoutInflater.from(mContext);

                final Cellable item = (Cellable) getItem(position);
                View cell = MenuListItemFactory.getCell(getActivity(), convertView, item,
                        inflater, parent);

                View thumb = cell.findViewById(R.id.menu_item_thumb);
                // The listener is set on every bind because the cell may be recycled from another
                // row, and it must capture this row's item. getCell hides the thumbnail when there
                // is no image URL, and the null check guards the click as well.
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View thumbView) {
                        if (item.displayImageURL() != null) {
                            ImageDialogFragment df = ImageDialogFragment
                                    .newInstance(item.displayImageURL());
                            df.show(getFragmentManager(), null);
                        }
                    }
                });
                return cell;
            }
        }

        /**
         * Section names line up with section indices, so index 0 is "Top" and the skip-to dialog
         * can pass its choice straight to getPositionForSection.
         */
        @Override
        public Object[] getSections() {
            return mSectionNames;
        }

        /**
         * Out-of-range sections are clamped to the ends of the index table. With [0, 1, 3, 6],
         * section 2 gives position 3, section -1 gives 0 and section 9 gives the end position 6.
         */
        @Override
        public int getPositionForSection(int i) {
            if (i >= mSectionIndices.length) {
                i = mSectionIndices.length - 1;
            } else if (i < 0) {
                i = 0;
            }
            return mSectionIndices[i];
        }

        @Override
        public int getSectionForPosition(int i) {
            // Returns one less than the first section whose start lies above the position. With
            // indices [0, 1, 3, 6], position 0 gives 0, position 2 gives 1 and position 5 gives 2.
            // A restaurant without categories has no sections, and every row is at the top.
            if (mSectionIndices == null) {
                return 0;
            }
            // Because the comparison is strict, an empty section never matches. With [0, 1, 1, 3],
            // position 1 gives section 2, so an empty category gets no header.
            for (int section = 0; section < mSectionIndices.length; section++) {
                if (i < mSectionIndices[section]) {
                    return section - 1;
                }
            }
            return mSectionIndices.length - 1;
        }

        /**
         * Called by the sticky-header list for the section that getSectionForPosition reports for
         * this row.
         */
        @Override
        public View getHeaderView(int i, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            int tableSectionIndex = getSectionForPosition(i);
            // Returns a blank View so the top section shows no sticky header above the restaurant
            // header row.
            if (tableSectionIndex == 0) { // top header - no UI
                return new View(mContext);
            } else {
                View headerView = convertView;
                // The tag marks inflated section headers, so the blank View returned for "Top" is
                // never reused here as a section header.
                String reuseIdentifier = "goodHeader";
                if (headerView == null || !reuseIdentifier.equals(headerView.getTag())) {
                    headerView = inflater.inflate(R.layout.header_view_restaurant_menu,
                            parent, false);
                    headerView.setTag(reuseIdentifier);
                }

                TextView sectionName = (TextView) headerView.findViewById(R.id.name_text_view);

                sectionName.setText(mSectionNames[tableSectionIndex]);

                // Owner 0 is null, but section 0 returns above, so every section reaching this
                // line has an owner.
                Class sectionOwnerClass = mSectionOwners[tableSectionIndex].getClass();
                // Compares exact runtime classes, so only an owner whose class is exactly
                // RestaurantPopularCategory gets the blue background; specials, menu categories
                // and any subclass get the dark grey colour.
                if (RestaurantPopularCategory.class == sectionOwnerClass) {
                    sectionName.setBackgroundColor(0xFF0F6881);
                } else {
                    sectionName.setBackgroundColor(
                            mContext.getResources().getColor(R.color.eat_dark_grey_color));
                }

                TextView descriptionLabel = (TextView) headerView
                        .findViewById(R.id.description_text_view);
                if (TextUtils.isEmpty(mSectionDescriptions[tableSectionIndex])
                        // a description of the literal text "null" is treated as missing
                        || "null".equals(mSectionDescriptions[tableSectionIndex])) {
                    descriptionLabel.setVisibility(View.GONE);
                } else {
                    descriptionLabel.setVisibility(View.VISIBLE);
                    descriptionLabel.setText(mSectionDescriptions[tableSectionIndex]);
                }

                return headerView;
            }
        }

        /**
         * The section number is the header id, so every row in a section shares one sticky header
         * and position 0 maps to the blank "Top" header.
         */
        @Override
        public long getHeaderId(int i) {
            return getSectionForPosition(i);
        }

        /**
         * Used by the skip-to dialog as its list of choices; null when the restaurant has no
         * categories.
         */
        public String[] getSectionNames() {
            return mSectionNames;
        }
    }

    /**
     * Binds one Cellable to the list_item_menu_item layout, reusing convertView when the list
     * supplies one.
     */
    private static class MenuListItemFactory {

        public static View getCell(Context context, View convertView, Cellable item,
                                   LayoutInflater inflater, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_menu_item, parent, false);
            }

            // Every field and icon below is set in both directions, because a recycled view still
            // shows the previous row's text and visibility.
            TextView name = (TextView) view.findViewById(R.id.name_text_view);
            name.setText(item.displayName());

            NetworkImageView menuItemThumb = (NetworkImageView) view
                    .findViewById(R.id.menu_item_thumb);
            if (item.displayImageURL() != null) {
                menuItemThumb.setVisibility(View.VISIBLE);
                // The image URL is passed to the shared image loader unchanged, unlike the
                // restaurant header, which expands its URL with getFullImageURL.
                menuItemThumb.setImageUrl(item.displayImageURL(),
                        DalvoVelApiClient.get(context).getImageLoader());
            } else {
                menuItemThumb.setVisibility(View.GONE);
            }

            View chilliIcon = view.findViewById(R.id.chilli_icon);
            if (item.isChilli()) {
                chilliIcon.setVisibility(View.VISIBLE);
            } else {
                chilliIcon.setVisibility(View.GONE);
            }

            View vegetarianIcon = view.findViewById(R.id.vegetarian_icon);
            if (item.isVegetarian()) {
                vegetarianIcon.setVisibility(View.VISIBLE);
            } else {
                vegetarianIcon.setVisibility(View.GONE);
            }

            View glutenFree = view.findViewById(R.id.gluten_free_icon);
            if (item.isGlutenFree()) {
                glutenFree.setVisibility(View.VISIBLE);
            } else {
                glutenFree.setVisibility(View.GONE);
            }

            View popularDish = view.findViewById(R.id.popular_dish_icon);
            if (item.isPopular()) {
                popularDish.setVisibility(View.VISIBLE);
            } else {
                popularDish.setVisibility(View.GONE);
            }

            View signatureDish = view.findViewById(R.id.signature_dish_icon);
            if (item.isSignatureDish()) {
                signatureDish.setVisibility(View.VISIBLE);
            } else {
                signatureDish.setVisibility(View.GONE);
            }

            TextView description = (TextView) view.findViewById(R.id.subtitle_text_view);
            description.setText(item.displayDescription());

            // An empty or null description hides the subtitle, so the name row stays compact.
            if (TextUtils.isEmpty(item.displayDescription())) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
            }

            TextView price = (TextView) view.findViewById(R.id.price_text_view);
            price.setText(item.displayPriceString());

            return view;
        }
    }

    /**
     * Shared with the application object: read from it in onCreate, written back in
     * restaurantLoaded and cleared in confirmLeaveRestaurant. Stays null until a restaurant is
     * available, and onPrepareOptionsMenu checks for that.
     */
    private Restaurant mRestaurant;
    private int mRestaurantId;
    /**
     * Chosen from the intent extras; it selects which items each category supplies, which warnings
     * appear and which order type the cart is given.
     */
    private RestaurantSummary.OrderType mOrderType;
    /**
     * Built by configureView and returned from getLoadedView; null until a restaurant has loaded.
     */
    private StickyListHeadersListView mRestaurantMenu;
    private RestaurantMenuAdapter mMenuAdapter;
    /**
     * Set only by the request's error listener and cleared at the start of each load;
     * getErrorMessage prefers it over the generic messages.
     */
    private String mErrorMessage;
    /**
     * Holds the last "restaurant unavailable" toast from a single-price item so that the next tap
     * cancels it instead of queuing toasts one after another.
     */
    private Toast mToast;
    /**
     * In reorder mode, both the cart icon and leaving the menu only finish the activity, and the
     * cart is not cleared.
     */
    private boolean mIsReorder = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // retrieve arguments from the intent data
        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            // The order type travels as an ordinal and is turned back into the enum by array
            // index. A missing key reads as 0, the first constant, and a value outside the enum
            // range throws.
            int orderTypeValue = args.getInt("au.com.dalvovel.android.ORDER_TYPE");
            RestaurantSummary.OrderType[] values = RestaurantSummary.OrderType.values();
            mOrderType = values[orderTypeValue];
            mRestaurantId = args.getInt("au.com.dalvovel.android.RESTAURANT_ID");
            mIsReorder = args.getBoolean("au.com.dalvovel.android.IS_REORDER", false);
        }

        // A restaurant already held by the application lets loadData skip the network request.
        mRestaurant = ((DalvoVelApplication)getActivity().getApplication()).getRestaurant();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(RestaurantSummary.orderTypeName(mOrderType) + " "
                    + getString(R.string.menu));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppEventsLogger.newLogger(getActivity())
                .logEvent("Menu");

        Answers.getInstance().logCustom(new
                CustomEvent("Menu")
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_restaurant, menu);

        // Inflating the menu creates a new action provider, so the callback is attached on every
        // rebuild; otherwise cart clicks would not reach onCartClicked.
        MenuItem cartItem = menu.findItem(R.id.menu_item_cart);
        CartActionProvider cartActionProvider =
                (CartActionProvider) MenuItemCompat.getActionProvider(cartItem);
        cartActionProvider.setCallback(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem skipToItem = menu.findItem(R.id.menu_item_skip_to);
        MenuItem cartItem   = menu.findItem(R.id.menu_item_cart);

        // Before the restaurant loads, both items stay hidden. The null check must come first
        // because restaurantIsClosed dereferences mRestaurant, and the cart is also hidden while
        // the restaurant is closed for this order type.
        skipToItem.setVisible(mRestaurant != null);
        cartItem.setVisible(mRestaurant != null && !restaurantIsClosed());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The up button follows the same rules as leaving the restaurant, including the
            // clear-cart confirmation.
            case android.R.id.home:
                confirmLeaveRestaurant();
                break;
            case R.id.menu_item_skip_to:
                String title = getString(R.string.skip_to);
                String[] items = mMenuAdapter.getSectionNames();

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The chosen row index equals the section index, because the
                                // dialog lists getSectionNames in section order; choosing "Top"
                                // scrolls to position 0.
                                int item = mMenuAdapter.getPositionForSection(which);
                                mRestaurantMenu.smoothScrollToPositionFromTop(item, 0);
                                dialogInterface.dismiss();
                            }
                        };

                ListDialogFragment fragment = new ListDialogFragment();
                fragment.setArguments(title, items, listener);
                fragment.show(getActivity().getSupportFragmentManager(),
                        ListDialogFragment.FRAGMENT_TAG);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks home and skip-to as handled; other items go to the superclass.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        DalvoVelApplication app = (DalvoVelApplication) getActivity().getApplicationContext();
        ShoppingCart cart = app.getShoppingCart();
        // Paired with the removal in onStop, so the cart only calls this fragment while it is
        // started.
        cart.addCallback(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        DalvoVelApplication app = (DalvoVelApplication) getActivity().getApplicationContext();
        ShoppingCart cart = app.getShoppingCart();
        cart.removeCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates menu visibility on return, since the cart or the restaurant's state may
        // have changed while another screen was shown.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View getLoadedView() {
        return mRestaurantMenu;
    }

    @Override
    protected String getErrorTitle() {
        return "Oops!";
    }

    /**
     * Priority: a message from the last failed request, then a generic fetch problem when the
     * network is reachable, and otherwise a no-connection message.
     */
    @Override
    protected String getErrorMessage() {
        if (mErrorMessage != null) {
            return mErrorMessage;
        } else if (DalvoVelUtils.isNetworkAvailable(getActivity())) {
            return "Problem fetching restaurant data. If issue persists,"
                    + " please contact support@foodorder.example.";
        } else {
            return "Internet connection not available.";
        }
    }

    private void restaurantLoaded() {
        // A restaurant that arrives after the fragment has left its activity is dropped.
        if (!isAdded()) {
            return;
        }
        // configureView builds mRestaurantMenu, which getLoadedView returns, before setData is
        // called.
        configureView();

        setData(mRestaurant);

        DalvoVelApplication app = (DalvoVelApplication) getActivity().getApplicationContext();

        // Storing the restaurant on the application lets later menus reuse it without a fetch,
        // until confirmLeaveRestaurant clears it.
        app.setRestaurant(mRestaurant);

        ShoppingCart cart = app.getShoppingCart();
        // Keeps the cart's order type in line with the menu being shown.
        cart.setOrderType(mOrderType);

        // The restaurant is now set, so the skip-to and cart items can become visible.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void loadData() {
        // A message from an earlier failure is not reported for this load.
        mErrorMessage = null;
        if (mRestaurant == null) {
            DalvoVelApiClient
                    .get(getActivity())
                    .getRestaurant(
                            getActivity(),
                            mRestaurantId,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    // The restaurant object sits under "data". optJSONObject
                                    // returns null when that key is absent or is not an object,
                                    // and that null goes straight to the Restaurant constructor.
                                    JSONObject restaurant = response.optJSONObject("data");

                                    mRestaurant = new Restaurant(restaurant, mOrderType);
                                    restaurantLoaded();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (error != null) {
                                        // Errors without an HTTP response, such as connection
                                        // failures, leave mErrorMessage null, so
                                        // getErrorMessage falls back to the network check.
                                        if (error.networkResponse != null) {
                                            // A 404 gets its own wording; any other status is put
                                            // into the message, so a 500 reads "500 server error."
                                            // followed by the contact text.
                                            int code = error.networkResponse.statusCode;
                                            if (code == 404) {
                                                mErrorMessage = "Resource not found."
                                                        + " Please contact support@foodorder.example.";
                                            } else {
                                                mErrorMessage = String.format("%d server error."
                                                        + " Please contact support@foodorder.example.", code);
                                            }
                                        }

                                        if (error.getLocalizedMessage() != null) {
                                            Log.e("RestaurantFragment", error.getLocalizedMessage());
                                        }
                                    } else {
                                        mErrorMessage = "Unknown error. Please contact support@foodorder.example";
                                    }
                                    // Hands the failure to NetworkFragment's error handling, which
                                    // shows getErrorTitle and getErrorMessage.
                                    setError(new Error());
                                }
                            });
        } else {
            restaurantLoaded();
        }
    }

    private void configureView() {
        // Inflated without a parent; NetworkFragment places it through getLoadedView.
        mRestaurantMenu = (StickyListHeadersListView)
                getActivity().getLayoutInflater().inflate(R.layout.list_view_restaurant, null);

        // A new adapter is built on each load, so section boundaries always match the restaurant
        // and order type being shown.
        mMenuAdapter = new RestaurantMenuAdapter(getActivity(), mRestaurant);
        mRestaurantMenu.setAdapter(mMenuAdapter);
        mRestaurantMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                DalvoVelApplication app;
                // Items are looked up through the list view, so the header row yields null from
                // getItem.
                Cellable item = (Cellable) parent.getItemAtPosition(position);
                if (item == null) {
                    // this is because of the header view
                    return;
                }

                if (item.getClass() == Special.class) {
                    Special special = (Special) item;
                    // A special with children opens a dialog to choose them, and one without
                    // children goes straight to the cart while the restaurant is open.
                    if (item.children().size() > 0) {
                        SpecialDialogFragment specialDialogFragment =
                                SpecialDialogFragment.newInstance(special, restaurantIsClosed());
                        specialDialogFragment.show(fm, SpecialDialogFragment.FRAGMENT_TAG);
                    } else if (restaurantIsClosed()) {
                        Toast.makeText(getActivity(), R.string.restaurant_unavailable_warning, Toast.LENGTH_LONG).show();
                    } else {
                        app = (DalvoVelApplication) getActivity().getApplicationContext();
                        ShoppingCart cart = app.getShoppingCart();
                        cart.addSpecial(getActivity(), special);
                    }
                }

                // Each branch compares exact classes, so at most one of the three runs for a given
                // item, and a subclass of any of them matches none.
                if (item.getClass() == au.com.dalvovel.android.model.MenuItem.class) {
                    // get MenuItemPrices in the MenuItem
                    au.com.dalvovel.android.model.MenuItem menuItem =
                            (au.com.dalvovel.android.model.MenuItem) item;
                    // Several prices open the item dialog; -1 is passed as the third argument on
                    // both dialog paths here. An item with no prices does nothing when tapped.
                    if (item.children().size() > 1) {
                        MenuItemDialogFragment menuItemDF =
                                MenuItemDialogFragment.newInstance(menuItem, restaurantIsClosed(), -1);
                        menuItemDF.show(fm, MenuItemDialogFragment.FRAGMENT_TAG);
                    } else if (item.children().size() == 1) {
                        // only 1 MenuItemPrice
                        if (restaurantIsClosed()) {
                            // Cancelling the previous toast keeps repeated taps from stacking long
                            // toasts one after another.
                            if (mToast != null) {
                                mToast.cancel();
                            }

                            mToast = Toast.makeText(
                                    getActivity(),
                                    R.string.restaurant_unavailable_warning,
                                    Toast.LENGTH_LONG);
                            mToast.show();

                        } else {
                            MenuItemPrice price =
                                    (MenuItemPrice) item.children().get(0);
                            // A price with options still needs choices, so it opens its dialog; a
                            // plain price goes straight into the cart.
                            if (price.hasOptions()) {
                                MenuItemPriceDialogFragment priceDF = MenuItemPriceDialogFragment
                                        .newInstance(price, restaurantIsClosed(), -1);
                                priceDF.show(fm, MenuItemPriceDialogFragment.FRAGMENT_TAG);
                            } else {
                                app = (DalvoVelApplication) getActivity().getApplicationContext();
                                ShoppingCart cart = app.getShoppingCart();
                                cart.addMenuItemPrice(getActivity(), price);
                            }
                        }
                    }
                }

                if (item.getClass() == MenuItemPortioned.class) {
                    MenuItemPortioned menuItemPortioned = (MenuItemPortioned) item;
                    // Portioned items always open their dialog, even when the restaurant is
                    // closed; the closed flag is passed in instead.
                    MenuItemPortionedDialogFragment portionedDialogFragment =
                            MenuItemPortionedDialogFragment.newInstance(
                                    menuItemPortioned, restaurantIsClosed());
                    portionedDialogFragment.show(fm, MenuItemPortionedDialogFragment.FRAGMENT_TAG);
                }
            }
        });
    }

    /**
     * Builds the strip shown at the top of the header row: red when the restaurant is closed for
     * this order type, yellow with the order type name and earliest preorder time when it is in
     * preorder, and null otherwise.
     */
    private View getRestaurantWarningView(ViewGroup parent) {
        View view = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.header_view_restaurant_warning, parent, false);

        TextView textView = (TextView) view.findViewById(R.id.text_view);
        if (restaurantIsClosed()) {
            textView.setText(R.string.restaurant_unavailable_warning);
            textView.setBackgroundColor(getResources().getColor(R.color.eat_dark_red_color));
        } else {
            if (mRestaurant.getSummary().isPreorderForOrderType(mOrderType)) {
                textView.setText(
                        getString(
                                R.string.restaurant_preorder_warning,
                                RestaurantSummary.orderTypeName(mOrderType),
                                mRestaurant.getSummary().getEarliestPreorderTime(mOrderType)));
                textView.setBackgroundColor(getResources().getColor(R.color.eat_yellow_color));
            } else {
                return null;
            }
        }

        return view;
    }

    private View getRestaurantHeaderView(ViewGroup parent) {
        View view = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.header_view_restaurant, parent, false);

        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image_view);
        // The placeholder is the NetworkImageView default image, shown while the image loads or
        // when it fails.
        imageView.setDefaultImageResId(R.drawable.image_view_placeholder);

        ImageLoader imageLoader = DalvoVelApiClient.get(getActivity()).getImageLoader();
        String imageURL = mRestaurant.getSummary().getImageUrl();
        imageView.setImageUrl(DalvoVelApiClient.get(getActivity()).getFullImageURL(imageURL),
                imageLoader);

        TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
        nameTextView.setText(mRestaurant.getSummary().getName());

        double minimumDelivery = mRestaurant.getSummary().getMinimumDelivery();
        TextView minimumDeliveryView = (TextView) view
                .findViewById(R.id.min_order_text_view);
        // The minimum is shown only for delivery and only when it is positive, so 15.5 reads "Min
        // Order $15.50" and 0 hides the label.
        if (minimumDelivery > 0.0 && mOrderType == RestaurantSummary.OrderType.DELIVERY) {
            minimumDeliveryView.setText(
                    String.format("Min Order $%.2f",
                            minimumDelivery));
            minimumDeliveryView.setVisibility(View.VISIBLE);
        } else {
            minimumDeliveryView.setVisibility(View.GONE);
        }

        TextView addressTextView = (TextView) view.findViewById(R.id.address_text_view);
        addressTextView.setText(mRestaurant.getSummary().getAddress().getFormattedString(getActivity()));

        // Tapping the restaurant header opens the summary dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestaurantSummaryDialogFragment dialog = new RestaurantSummaryDialogFragment();
                dialog.show(getFragmentManager(), RestaurantSummaryDialogFragment.FRAGMENT_TAG);
            }
        });
        return view;
    }

    private View getRestaurantReviewsHeaderView(ViewGroup parent) {
        View view = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.header_view_restaurant_reviews, parent, false);

        int reviewsCount = mRestaurant.getSummary().getReviewsCount();
        TextView reviewsTitle = (TextView) view.findViewById(R.id.restaurant_reviews_title);
        // Pluralises only above one: 1 gives "1 Customer Review" and 3 gives "3 Customer Reviews".
        // This header is only added when the summary reports reviews.
        reviewsTitle.setText(reviewsCount + " Customer Review" + (reviewsCount > 1 ? "s" : ""));

        ImageView starsView = (ImageView) view.findViewById(R.id.restaurant_reviews_stars);
        starsView.setImageResource(
                DalvoVelUtils.getStarImageIDWithRating(
                        mRestaurant.getSummary().getStarRatingAverage()));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the loaded reviews, the total count and the restaurant id.
                RestaurantReviewsDialogFragment dialog =
                        RestaurantReviewsDialogFragment.newInstance(
                                mRestaurant.getReviews(),
                                mRestaurant.getSummary().getReviewsCount(),
                                mRestaurantId);
                dialog.show(getFragmentManager(), RestaurantReviewsDialogFragment.FRAGMENT_TAG);
            }
        });
        return view;
    }

    private View getAllergyHeaderView(ViewGroup parent) {
        View view = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.header_view_restaurant_allergy, parent, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Heading and body come from the API client, and the body is a format string that
                // gets the restaurant's phone number; the neutral button offers to call that
                // number.
                new AlertDialog.Builder(getActivity())
                        .setTitle(DalvoVelApiClient.get(getActivity()).getALLERGY_WARNING_HEADING())
                        .setMessage(String.format(DalvoVelApiClient.get(getActivity()).getALLERGY_WARNING_BODY(),
                                mRestaurant.getRestaurantPhoneNumber()))
                        .setNeutralButton("Call " + mRestaurant.getRestaurantPhoneNumber(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Without CALL_PHONE this only asks for the permission
                                        // under request code 2000 and does not dial; the call
                                        // happens on a later tap once it is granted.
                                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                                Manifest.permission.CALL_PHONE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(getActivity(),
                                                    new String[]{Manifest.permission.CALL_PHONE},
                                                    2000);
                                        } else {
                                            callCustomerService(mRestaurant.getRestaurantPhoneNumber());
                                        }
                                    }
                                }
                        )
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        return view;
    }

    /**
     * Checks the permission again because ACTION_CALL dials directly and needs CALL_PHONE; when it
     * is not granted the method does nothing.
     */
    private void callCustomerService(String phone) {
        int permissionCheck = ActivityCompat
                .checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phone));
            startActivity(callIntent);
        }
    }

    private View getRestaurantDealsHeaderView(ViewGroup parent) {
        View view = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.header_view_restaurant_promotions, parent, false);

        // Called only when there is at least one promotion; 1 gives "1 Deal" and 2 gives "2
        // Deals".
        int promotionsCount = mRestaurant.getSummary().getPromotions().size();
        TextView promotionsTextView =
                (TextView) view.findViewById(R.id.restaurant_promotions_text_view);
        promotionsTextView
                .setText(promotionsCount + " Deal" + (promotionsCount > 1 ? "s" : ""));

        GridLayout gridLayout = (GridLayout)
                view.findViewById(R.id.restaurant_promotions_container);

        // Adds one grid cell per promotion, showing its title, in list order.
        for (int i = 0; i < promotionsCount; i++) {
            View grid = LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.grid_item_deal, null, false);

            TextView dealLabel = (TextView) grid.findViewById(R.id.deal_name_label);
            dealLabel.setText(mRestaurant.getSummary().getPromotions().get(i).getTitle());
            gridLayout.addView(grid);
        }

        // Tapping the strip opens the full list of promotions.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PromotionsListDialogFragment dialog =
                        PromotionsListDialogFragment.newInstance(
                                mRestaurant.getSummary().getPromotions());
                dialog.show(getFragmentManager(), PromotionsListDialogFragment.FRAGMENT_TAG);
            }
        });
        return view;
    }

    /**
     * Called from the up button. In reorder mode it only finishes the activity. Otherwise, a cart
     * with items needs confirmation first, and an empty cart leaves at once; both paths then clear
     * the cart and the application's stored restaurant and summary.
     */
    public void confirmLeaveRestaurant() {
        if (mIsReorder) {
            getActivity().finish();
        } else {
            DalvoVelApplication application = ((DalvoVelApplication) getActivity().getApplicationContext());
            final ShoppingCart shoppingCart = application.getShoppingCart();

            if (shoppingCart.getTotalQuantityOfAllItems() > 0) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.clear_cart_title);
                builder.setMessage(R.string.clear_cart_message);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                getActivity().finish();
                                // The cart is cleared even though finish() was called first, since
                                // finish only schedules the activity's end. Resetting the stored
                                // restaurant and summary makes the next menu fetch fresh data.
                                shoppingCart.clearCart();
                                ((DalvoVelApplication) getActivity().getApplication())
                                        .setRestaurant(null);
                                ((DalvoVelApplication) getActivity().getApplication())
                                        .setRestaurantSummary(null);
                            }
                        }
                );
                builder.show();
            } else {
                getActivity().finish();
                shoppingCart.clearCart();
                ((DalvoVelApplication) getActivity().getApplication()).setRestaurant(null);
                ((DalvoVelApplication) getActivity().getApplication()).setRestaurantSummary(null);
            }
        }
    }

    /**
     * Requires mRestaurant to be loaded; callers such as onPrepareOptionsMenu check for null
     * before calling it.
     */
    private boolean restaurantIsClosed() {
        return mRestaurant.getSummary().isClosedForOrderType(mOrderType);
    }

}
