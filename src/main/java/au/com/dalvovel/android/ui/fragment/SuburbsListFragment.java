/*
 * Shows a list of suburbs that the host activity filters by calling reloadSearchResults. An empty
 * query shows suggested suburbs, or capital suburbs when there are no suggestions; a non-empty
 * query shows the matching suburbs and, when none match, a message that quotes the query. The
 * fragment keeps one list, mFilteredSuburbs, which the adapter wraps, so each reload clears and
 * refills that same list and then notifies the adapter. A tapped suburb is passed to the host
 * activity, which must implement SuburbSearchResultFragmentListener. onCreateView must run before
 * reloadSearchResults, because the adapter and the message views it uses are created there.
 */
package au.com.dalvovel.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.LocationManager;
import au.com.dalvovel.android.util.SuburbManager;

import java.util.LinkedList;
import java.util.List;

public class SuburbsListFragment extends Fragment {

    public static final String SUBURB_LIST_FRAGMENT_TAG = "SuburbsListFragment";

    /**
     * The adapter is given this same list instance, so it is changed in place and never
     * reassigned; a new list would leave the adapter showing the old one.
     */
    private List<Suburb> mFilteredSuburbs;
    private SuburbAdapter mSuburbAdapter;
    private LinearLayout mNoSuburbFoundView;
    private TextView mNoSuburbsFoundMessageTextView;
    /**
     * Taken from the host activity in onActivityCreated.
     */
    SuburbSearchResultFragmentListener listener;

    public SuburbsListFragment() {
        mFilteredSuburbs = new LinkedList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        View view = inflater.inflate(R.layout.fragment_suburb_search, container, false);

        ListView suburbListView = (ListView)view.findViewById(R.id.activity_suburbs_list_view);
        mNoSuburbFoundView = (LinearLayout) view.findViewById(R.id.noSuburbFoundView);
        mNoSuburbsFoundMessageTextView = (TextView) view.findViewById(R.id.noSuburbsFoundMessageTextView);

        mSuburbAdapter = new SuburbAdapter(getActivity(), mFilteredSuburbs);
        suburbListView.setAdapter(mSuburbAdapter);

        suburbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the adapter, which is backed directly by mFilteredSuburbs.
                Suburb selectedSuburb = mSuburbAdapter.getItem(i);
                if (selectedSuburb != null) {
                    listener.onSuburbSelected(selectedSuburb);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            listener = (SuburbSearchResultFragmentListener) getActivity();
        } catch (ClassCastException e) {
            // Rethrown with a message that names the host activity and the interface it must
            // implement.
            throw new ClassCastException(getActivity().toString() + " must implement " + SuburbSearchResultFragmentListener.class.getSimpleName());
        }
        // Starting with an empty query fills the first view with suggestions instead of search
        // matches.
        reloadSearchResults("");
    }

    public void reloadSearchResults(CharSequence query) {
        SuburbManager suburbManager = SuburbManager.get(getActivity());

        mFilteredSuburbs.clear();
        // For example, a query of "bon" loads the matching suburbs, and the no-results view is
        // shown only if that list is empty.
        if (query.length() > 0) {
            mFilteredSuburbs.addAll(suburbManager.getSuburbsByQueryString(query.toString()));
            mNoSuburbFoundView.setVisibility(mFilteredSuburbs.size() == 0 ? View.VISIBLE : View.GONE);
            // The message is set even when its view is hidden, so it always reflects the latest
            // query.
            String message = String.format(getString(R.string.no_suburbs_found_message_template), query);
            mNoSuburbsFoundMessageTextView.setText(message);
        } else {
            List<Suburb> suggestions = suburbManager.getSuggestedSuburbs();
            mFilteredSuburbs.addAll(suggestions);
            // Capital suburbs are loaded only when there are no suggestions, so an empty query
            // never leaves the list empty because of missing suggestions.
            if (mFilteredSuburbs.size() == 0) {
                mFilteredSuburbs.addAll(suburbManager.getCapitalSuburbs());
            }
            mNoSuburbFoundView.setVisibility(View.GONE);
        }

        // The list changed without the adapter's involvement, so the adapter must be told before
        // the rows redraw.
        mSuburbAdapter.notifyDataSetChanged();
    }

    private class SuburbAdapter extends ArrayAdapter<Suburb> {

        private Context mContext;

        public SuburbAdapter(Context context, List<Suburb> suburbList) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default text view.
            super(context, 0, suburbList);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_suburb, null);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            TextView postcodeTextView = (TextView) convertView.findViewById(R.id.postcode_text_view);
            ImageView locationIconImageView = (ImageView) convertView.findViewById(R.id.location_icon);

            // A null item clears every field, so a recycled row never shows text or an icon left
            // from an earlier suburb.
            Suburb suburb = getItem(position);
            if (suburb != null) {
                nameTextView.setText(DalvoVelUtils.capitalizeString(suburb.getName()));
                postcodeTextView.setText(suburb.getPostcode());
                // The location icon appears only on the row for the suburb where LocationManager
                // reports the device currently is.
                if (LocationManager.get(convertView.getContext()).isCurrentlyLocatedAtSuburb(suburb)) {
                    locationIconImageView.setVisibility(View.VISIBLE);
                } else {
                    locationIconImageView.setVisibility(View.GONE);
                }
            } else {
                nameTextView.setText("");
                postcodeTextView.setText("");
                locationIconImageView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    public interface SuburbSearchResultFragmentListener {
        void onSuburbSelected(Suburb suburb);
    }
}
