/*
 * Shows restaurants for one suburb in two child RestaurantsListFragments, one for delivery and one
 * for pick-up, with radio buttons switching which container is visible. The suburb comes from the
 * most recent entry in SuburbManager, or from SuburbSearchActivity under request code 1003.
 * displayRestaurantsForSuburb builds new child fragments and swaps them into both containers; with
 * no suburb, tips are shown instead. Options-menu visibility depends on selectedSuburbId and on
 * the state of the currently visible list fragment. While resumed with a suburb chosen, a Timer
 * prompts every fifteen minutes to reload both lists. EventBus events are received only between
 * onStart and onStop.
 */
package au.com.dalvovel.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.SuburbRefreshedEvent;
import au.com.dalvovel.android.event.SuburbsNeedRefreshEvent;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.ui.DialogFragment.ListDialogFragment;
import au.com.dalvovel.android.ui.activity.MapsActivity;
import au.com.dalvovel.android.ui.activity.RestaurantsSearchActivity;
import au.com.dalvovel.android.ui.activity.SuburbSearchActivity;
import au.com.dalvovel.android.util.MigrationExperimentsManager;
import au.com.dalvovel.android.util.SuburbManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserSuburbFragment extends Fragment {

    TextView searchTextView;

    /**
     * -1 means no suburb. onResume, onPause and onPrepareOptionsMenu all test for it, and the menu
     * passes it unchanged as the suburb extra.
     */
    private int selectedSuburbId = -1;  // No suburb selected

    // Periodic reload prompt
    private Timer reloadTimer;
    /**
     * Non-null while a reload prompt exists. The dismiss listener nulls it, and the timer task
     * checks it so that prompts never stack.
     */
    private AlertDialog reloadDialog;

    // Fragment
    private RestaurantsListFragment currentRestaurantsListFragment;
    /**
     * Both list fragments are null until a suburb is displayed, and each
     * displayRestaurantsForSuburb call replaces both. The current-fragment field points to one of
     * them, or is null before a suburb is chosen.
     */
    private RestaurantsListFragment deliveryRestaurantsListFragment;
    private RestaurantsListFragment pickupRestaurantsListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_suburb, container, false);

        // Must be found before loadLastSuburb runs, because that method writes the suburb name or
        // the prompt into it.
        searchTextView = (TextView) view.findViewById(R.id.search_text_view);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSuburbSearch();
            }
        });

        // May set currentRestaurantsListFragment, but the performClick below reassigns it from the
        // saved tab anyway.
        loadLastSuburb();

        final View deliveryRestaurantsContainerView = view.findViewById(R.id.delivery_restaurants_container);
        final View pickupRestaurantsContainerView = view.findViewById(R.id.pickup_restaurants_container);

        final RadioButton deliveryRadioButton = (RadioButton) view.findViewById(R.id.delivery_radio_button);
        final RadioButton pickupRadioButton = (RadioButton) view.findViewById(R.id.pickup_radio_button);

        // Tab index 0 means delivery and 1 means pick-up. The value is written on every click, and
        // both this method and displayRestaurantsForSuburb read it back.
        deliveryRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save selected tab for restaurant list tab selection
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 0).apply();

                deliveryRestaurantsContainerView.setVisibility(View.VISIBLE);
                pickupRestaurantsContainerView.setVisibility(View.INVISIBLE);
                // The menu in onPrepareOptionsMenu reads this fragment, which is why the menu is
                // invalidated right after the swap.
                currentRestaurantsListFragment = deliveryRestaurantsListFragment;

                // Refresh sort menu options
                getActivity().invalidateOptionsMenu();
            }
        });

        pickupRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save selected tab for restaurant list tab selection
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 1).apply();

                deliveryRestaurantsContainerView.setVisibility(View.INVISIBLE);
                pickupRestaurantsContainerView.setVisibility(View.VISIBLE);
                currentRestaurantsListFragment = pickupRestaurantsListFragment;

                // Refresh sort menu options
                getActivity().invalidateOptionsMenu();
            }
        });

        // Default tab to select to last selected
        int lastSelectedTabIndex = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 0);
        // performClick on a RadioButton also checks it, so the saved tab is both shown and marked.
        // Any stored value other than 1, including the default 0, selects delivery.
        if (lastSelectedTabIndex == 1) {
            pickupRadioButton.performClick();
        } else {
            deliveryRadioButton.performClick();
        }

        // Makes onCreateOptionsMenu and onPrepareOptionsMenu get called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    private void startSuburbSearch() {
        Intent intent = new Intent(getActivity(), SuburbSearchActivity.class);
        // The code 1003 must match the check in onActivityResult, otherwise the chosen suburb is
        // passed to super and ignored here.
        startActivityForResult(intent, 1003);
    }

    private void loadLastSuburb() {
        // Element 0 of the recent list is treated as the last suburb used. A null or empty list
        // leads to the tips screen and leaves selectedSuburbId at -1.
        List<Suburb> recentSuburbs = SuburbManager.get(getActivity()).getRecentSuburbs();
        if (recentSuburbs != null && recentSuburbs.size() > 0) {
            Suburb suburb = recentSuburbs.get(0);
            searchTextView.setText(suburb.getFullName());
            displayRestaurantsForSuburb(suburb.getId());
            selectedSuburbId = suburb.getId();
        } else {
            searchTextView.setText(R.string.suburb_search_prompt);
            // Display tips
            displayNoSuburbTips();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The timer runs only while resumed and only once a suburb exists, so the no-suburb tips
        // screen never prompts.
        if (selectedSuburbId != -1) {
            // A suburb has been selected schedule the timer
            scheduleReloadTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (selectedSuburbId != -1) {
            // A suburb has been selected cancel the timer
            cancelReloadTimer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reload prompt belongs to this screen's window.
        if (reloadDialog != null) {
            // Dismissing here also runs the dismiss listener, which nulls the field.
            reloadDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the two @Subscribe handlers fire only while the
        // fragment is started, and on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // Timer that periodically prompts to reload the restaurant lists
    private void scheduleReloadTimer() {
        // TimerTask.run executes on the Timer's own background thread, so the dialog work is
        // posted to the UI thread.
        TimerTask reloadTask = new TimerTask() {
            @Override
            public void run() {
                // Create dialog to reload restaurants list
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If a prompt from an earlier tick is still open, this tick does nothing.
                        if (reloadDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.refresh_dialog_title);
                            builder.setMessage(R.string.refresh_dialog_message);

                            builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reload
                                    reloadDialog.dismiss();
                                    // The dismiss listener also nulls the field; nulling it here
                                    // as well keeps it clear before the reloads start.
                                    reloadDialog = null;

                                    // Either fragment can be null when no suburb has been
                                    // displayed; each one that exists reloads its own data.
                                    if (deliveryRestaurantsListFragment != null) {
                                        deliveryRestaurantsListFragment.reloadData();
                                    }
                                    if (pickupRestaurantsListFragment != null) {
                                        pickupRestaurantsListFragment.reloadData();
                                    }
                                }
                            });
                            reloadDialog = builder.create();
                            // Closed with Back too, so the next tick can prompt again.
                            reloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadDialog = null;
                                }
                            });
                            reloadDialog.show();
                        }
                    }
                });
            }
        };

        reloadTimer = new Timer();
        // 900000 ms is 15 × 60 × 1000, so the first prompt comes fifteen minutes after scheduling
        // and the next ones every fifteen minutes after that.
        reloadTimer.schedule(reloadTask, 900000, 900000);   // 15 mins
    }

    private void cancelReloadTimer() {
        // A cancelled Timer cannot be rescheduled, which is why scheduleReloadTimer always builds
        // a new one. There is none when the suburb was chosen after the last resume.
        if (reloadTimer != null) {
            reloadTimer.cancel();
        }
        // Nulled even when it was already null, so the next onResume always starts from a fresh
        // Timer.
        reloadTimer = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_restaurants_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        MenuItem sortItem = menu.findItem(R.id.menu_item_sort);
        MenuItem filterItem = menu.findItem(R.id.menu_item_filter);
        MenuItem resetItem = menu.findItem(R.id.menu_item_reset);

        // Search needs a suburb id to pass on, so it is hidden while the id is -1.
        if (selectedSuburbId != -1) {
            searchItem.setVisible(true);
        } else {
            // Remove search menu button when no suburb is selected
            searchItem.setVisible(false);
        }

        if (currentRestaurantsListFragment != null) {
            // A null or empty result list hides sort, since there is nothing to order.
            if (currentRestaurantsListFragment.getRelevantRestaurantSummaries() == null || currentRestaurantsListFragment.getRelevantRestaurantSummaries().size() <= 0) {
                sortItem.setVisible(false); // Remove sort menu button when no results
            } else {
                sortItem.setVisible(true);
            }

            // Filter appears only with two or more cuisines; for example, a list of one cuisine
            // hides it.
            if (currentRestaurantsListFragment.getCuisines() == null || currentRestaurantsListFragment.getCuisines().size() <= 1) {
                filterItem.setVisible(false); // Remove filter menu button when there is at most one cuisine
            } else {
                filterItem.setVisible(true);
            }

            // Position 0 for both sort and cuisine is treated as the unchanged list, so reset
            // shows only once either one differs from 0.
            if (currentRestaurantsListFragment.getSelectedSortOptionPosition() == 0 && currentRestaurantsListFragment.getSelectedCuisinePosition() == 0) {
                resetItem.setVisible(false);
            } else {
                resetItem.setVisible(true);
            }
        } else {
            // Remove sort, filter & reset menu buttons when a suburb hasn't been selected
            sortItem.setVisible(false);
            filterItem.setVisible(false);
            resetItem.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentManager fm = getFragmentManager();

        switch (item.getItemId()) {
            case R.id.menu_item_filter:
                final String filterDialogTitle = getString(R.string.filter_restaurants_by);
                List cuisines = currentRestaurantsListFragment.getCuisines();

                // toArray with a CharSequence[] argument requires every element to be a
                // CharSequence, otherwise it throws ArrayStoreException.
                CharSequence[] cuisinesCharSequence = (CharSequence[]) cuisines.toArray(new CharSequence[cuisines.size()]);
                ListDialogFragment filterListDialogFragment = new ListDialogFragment();

                // Opens with the current cuisine position pre-selected. The chosen index goes
                // straight to the visible list fragment, and the dialog is then closed by hand.
                filterListDialogFragment.setArguments(ListDialogFragment.STYLE_LIST_SINGLE_CHOICE, filterDialogTitle, cuisinesCharSequence, currentRestaurantsListFragment.getSelectedCuisinePosition(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Process result
                        currentRestaurantsListFragment.onFilterOptionSelected(which);
                        dialog.dismiss();
                    }
                });
                filterListDialogFragment.show(fm, filterDialogTitle);
                return true;
            case R.id.menu_item_sort:
                final String sortDialogTitle = getString(R.string.sort_restaurants_by);
                List sortOptions = currentRestaurantsListFragment.getSortOptions();

                CharSequence[] sortOptionsCharSequence = (CharSequence[]) sortOptions.toArray(new CharSequence[sortOptions.size()]);
                ListDialogFragment sortListDialogFragment = new ListDialogFragment();

                // Works the same way as the filter dialog, but uses the sort options and the sort
                // position.
                sortListDialogFragment.setArguments(ListDialogFragment.STYLE_LIST_SINGLE_CHOICE, sortDialogTitle, sortOptionsCharSequence, currentRestaurantsListFragment.getSelectedSortOptionPosition(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Process result
                        currentRestaurantsListFragment.onSortOptionSelected(which);
                        dialog.dismiss();
                    }
                });
                sortListDialogFragment.show(fm, getString(R.string.sort_restaurants_by));
                return true;
            case R.id.menu_item_map_search:
                Intent mapSearchIntent = new Intent(getActivity(), MapsActivity.class);
                // The current id is sent as is, which is -1 when no suburb has been chosen.
                mapSearchIntent.putExtra("au.com.dalvovel.android.SUBURB_ID", selectedSuburbId);

                startActivity(mapSearchIntent);
                return true;
            case R.id.menu_item_search:
                Intent searchIntent = new Intent(getActivity(), RestaurantsSearchActivity.class);
                searchIntent.putExtra("au.com.dalvovel.android.SUBURB_ID", selectedSuburbId);

                startActivity(searchIntent);
                return true;
            case R.id.menu_item_reset:
                currentRestaurantsListFragment.resetList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displayRestaurantsForSuburb(int suburbId) {
        // A null lookup skips the label and both analytics calls, but the list fragments below are
        // still built from the given id.
        Suburb suburb = SuburbManager.get(getActivity()).getSuburbById(suburbId);

        if (suburb != null) {
            searchTextView.setText(suburb.getFullName());

            Bundle fbSearchParam = new Bundle();
            fbSearchParam.putString("postcode", suburb.getPostcode());
            AppEventsLogger facebookLogger = AppEventsLogger.newLogger(getActivity());
            facebookLogger.logEvent("fb_mobile_search", fbSearchParam);

            Answers.getInstance().logSearch(new SearchEvent().putQuery(suburb.getPostcode()));
        }

        deliveryRestaurantsListFragment = new RestaurantsListFragment();

        Bundle deliveryBundle = new Bundle();
        deliveryBundle.putInt("au.com.dalvovel.android.SUBURB_ID", suburbId);
        // The order type travels as its enum ordinal, so the receiving fragment must map the
        // ordinal back with the same enum order.
        deliveryBundle.putInt("au.com.dalvovel.android.ORDER_TYPE", RestaurantSummary.OrderType.DELIVERY.ordinal());

        deliveryRestaurantsListFragment.setArguments(deliveryBundle);

        pickupRestaurantsListFragment = new RestaurantsListFragment();

        Bundle pickupBundle = new Bundle();
        pickupBundle.putInt("au.com.dalvovel.android.SUBURB_ID", suburbId);
        pickupBundle.putInt("au.com.dalvovel.android.ORDER_TYPE", RestaurantSummary.OrderType.PICK_UP.ordinal());

        pickupRestaurantsListFragment.setArguments(pickupBundle);

        // Configure content blocks.
        String contentBlockExperimentGroup = MigrationExperimentsManager.contentBlockExperimentGroup(getActivity());
        // A null or empty experiment group leaves both list fragments without a content-block
        // setting.
        if (contentBlockExperimentGroup != null && contentBlockExperimentGroup.length() > 0) {
            // One random index is shared by both tabs, so delivery and pick-up show the same
            // block. The same index picks the label sent to the tracker.
            int contentBlockIndex = MigrationExperimentsManager.contentBlockRandomIndex();

            deliveryRestaurantsListFragment.setContentBlockIndex(contentBlockIndex);
            pickupRestaurantsListFragment.setContentBlockIndex(contentBlockIndex);

            ((DalvoVelApplication) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Restaurants")
                    .setAction("EN W25 Content blocks - " + contentBlockExperimentGroup)
                    .setLabel(MigrationExperimentsManager.contentBlockStrings()[contentBlockIndex])
                    .build());

            boolean shouldPresentContentBlock = MigrationExperimentsManager.shouldPresentContentBlockExperiment(getActivity());
            deliveryRestaurantsListFragment.setPresentContentBlock(shouldPresentContentBlock);
            pickupRestaurantsListFragment.setPresentContentBlock(shouldPresentContentBlock);
        }

        // Default tab to select to last selected
        int lastSelectedTabIndex = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("au.com.dalvovel.android.DEFAULT_TAB_SELECTION", 0);
        // Chosen from the saved tab so that the menu prepared after this call reflects the tab
        // that is visible.
        currentRestaurantsListFragment = lastSelectedTabIndex == 1
                ? pickupRestaurantsListFragment
                : deliveryRestaurantsListFragment;

        // commitAllowingStateLoss lets the swap go through even if the fragment manager has
        // already saved its state, where commit would throw.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.delivery_restaurants_container, deliveryRestaurantsListFragment)
                .replace(R.id.pickup_restaurants_container, pickupRestaurantsListFragment)
                .commitAllowingStateLoss();

        // Refresh sort menu options
        getActivity().invalidateOptionsMenu();
    }

    private void displayNoSuburbTips() {
        // The same tips screen fills both containers, so either tab shows it.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.delivery_restaurants_container, new TipsFragment())
                .replace(R.id.pickup_restaurants_container, new TipsFragment())
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled searches go to super. A result without extras leaves
        // the current suburb and lists unchanged.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            Bundle results = data.getExtras();

            if (results != null) {
                // getInt yields 0 when the key is absent, and that 0 is then used as the suburb
                // id.
                selectedSuburbId = results.getInt("au.com.dalvovel.android.SUBURB_ID");
                displayRestaurantsForSuburb(selectedSuburbId);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reloads from the recent-suburbs list, which may show tips if that list is now empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SuburbsNeedRefreshEvent event) {
        loadLastSuburb();
    }

    /**
     * Reopens the suburb search, whose result arrives through onActivityResult with code 1003.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SuburbRefreshedEvent event) {
        startSuburbSearch();
    }
}
