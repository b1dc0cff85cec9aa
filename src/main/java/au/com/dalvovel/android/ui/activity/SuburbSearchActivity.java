/*
 * Lets the user search suburbs by typing into a search field placed in the action bar, with the
 * matches shown by a list fragment. Each edit to the field and each successful location update
 * reloads the fragment with the current keyword. Picking a suburb tells SuburbManager and returns
 * the suburb id to the caller as the activity result. The activity listens for events only between
 * onStart and onStop.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.LocationUpdatedEvent;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.ui.fragment.SuburbsListFragment;
import au.com.dalvovel.android.util.SuburbManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SuburbSearchActivity extends AppCompatActivity
    implements SuburbsListFragment.SuburbSearchResultFragmentListener
{
    /**
     * Set in onCreate, either by creating and adding the fragment or by finding the restored one
     * by its tag. The text watcher and the location event handler both call into it.
     */
    private SuburbsListFragment suburbsListFragment = null;
    /**
     * Holds the latest text of the search field, so a location update can rerun the same search.
     * It starts empty.
     */
    private String searchKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suburb_search);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        // The fragment is added only on first creation. After recreation the fragment manager has
        // already restored it, so it is found again by the same tag instead of being added a
        // second time.
        if (savedInstanceState == null)
        {
            suburbsListFragment = new SuburbsListFragment();
            getSupportFragmentManager().beginTransaction()
                  .add(R.id.fragment_container, suburbsListFragment, SuburbsListFragment.SUBURB_LIST_FRAGMENT_TAG)
                  .commit();
        }
        else
        {
            suburbsListFragment = (SuburbsListFragment) getSupportFragmentManager().findFragmentByTag(SuburbsListFragment.SUBURB_LIST_FRAGMENT_TAG);
        }

        // Execute any pending transactions
        getFragmentManager().executePendingTransactions();

        // Runs after suburbsListFragment is assigned, because the text watcher installed here
        // calls into it.
        addSearchViewToActionBar();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with unregister in onStop, so onEvent is delivered only while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Up closes the activity without calling setResult, so the caller gets the default
        // canceled result.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private void addSearchViewToActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            View actionBarView = getLayoutInflater().inflate(R.layout.home_action_bar_view, null);
            EditText searchText = (EditText) actionBarView.findViewById(R.id.search_field);
            searchText.setHint(getDecoratedHint(searchText));
            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused)
                {
                    // Hides the soft keyboard once the search field loses focus.
                    if (!focused)
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });
            searchText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }
                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Each edit reloads with the whole current text, including an empty string
                    // after the field is cleared.
                    searchKeyword = editable.toString();
                    suburbsListFragment.reloadSearchResults(searchKeyword);
                }
            });

            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }


    /**
     * Builds the hint as three spaces plus the hint text, then swaps the middle space for a search
     * icon scaled from the field's text size. For example, a 40 px text size gives a 50 px square
     * icon (40 × 1.25).
     */
    private CharSequence getDecoratedHint(EditText searchField)
    {
        String hint = "Find Your Suburb";

        // Add spaces in front of the hint to make room for the drawable
        SpannableStringBuilder statement = new SpannableStringBuilder("   ");
        statement.append(hint);

        Drawable searchDrawable = ContextCompat.getDrawable(this, R.drawable.ic_search_white_24dp);

        if (searchDrawable != null) {
            int sizeAdjustment = (int) (searchField.getTextSize() * 1.25);
            searchDrawable.setBounds(0, 0, sizeAdjustment, sizeAdjustment); // Scale icon relative to text size
            ImageSpan imageSpan = new ImageSpan(searchDrawable);
            // The span covers index 1 to 2, the second of the three spaces, which leaves one plain
            // space on each side of the icon.
            statement.setSpan(imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return statement;
    }


    @Override
    public void onSuburbSelected(Suburb suburb)
    {
        // A null suburb is ignored and the activity stays open.
        if(suburb != null)
        {
            SuburbManager.get(this).notifySuburbSelected(suburb);

            Intent result = new Intent();
            result.putExtra("au.com.dalvovel.android.SUBURB_ID", suburb.getId());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }


    // onEvent from EventBus events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationUpdatedEvent event)
    {
        // Only successful location updates trigger a reload. MAIN thread mode lets the handler
        // touch the fragment's views.
        if (event.isSuccess())
        {
            // Refresh suburb search result with new location.
            suburbsListFragment.reloadSearchResults(searchKeyword);
        }
    }
}
