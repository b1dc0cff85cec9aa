/*
 * Hosts the user's home pages in a tabbed pager. The suburb page is always present, and the orders
 * and restaurants pages are added only when UserManager reports a logged-in user. Views are looked
 * up in onCreateView, while the adapter and tabs are wired in onActivityCreated, so reload and the
 * show…Tab methods must be called only after that. reload rebuilds the page list from the current
 * login state, returns to the first page and shows or hides the tab strip to match. Each page
 * change invalidates the activity's options menu so it can be rebuilt for the new page.
 */
package au.com.dalvovel.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.util.UserManager;

import java.util.ArrayList;
import java.util.List;

public class UserHomeFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private HomePagerAdapter mAdapter;

    /**
     * Titles are looked up by page position, so their order must match generateFragmentList:
     * suburb, then orders, then restaurants.
     */
    private final int[] mTitle = {
            R.string.tab_title_my_suburb,
            R.string.tab_title_reorder,
            R.string.tab_title_my_restaurants
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_home, container, false);
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout)view.findViewById(R.id.sliding_tabs);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is set before setupWithViewPager so the tabs are built from its page titles.
        // The pages live in this fragment's own manager, so they come and go with its view.
        mAdapter = new HomePagerAdapter(getChildFragmentManager(), generateFragmentList());
        viewPager.setAdapter(mAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Requests a fresh options menu each time a different page becomes current.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        updateTabLayoutView();
    }

    public void reload() {
        // Each call creates new page instances; getItemId and getItemPosition let the pager drop
        // the old ones.
        mAdapter.updateFragmentList(generateFragmentList());
        // Returns to the first page, because the page count can drop from three to one, for
        // example after the user logs out.
        viewPager.setCurrentItem(0);
        updateTabLayoutView();
    }

    public void showSuburbsTab() {
        // Each show…Tab method checks the page count so it never selects a page that doesn't
        // exist. For example, a logged-out user has one page, so showOrdersTab does nothing
        // because a count of 1 is not greater than 1.
        if (viewPager.getAdapter().getCount() > 0 && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
        }
    }

    public void showOrdersTab() {
        if (viewPager.getAdapter().getCount() > 1 && viewPager.getCurrentItem() != 1) {
            viewPager.setCurrentItem(1, true);
        }
    }

    public void showRestaurantsTab() {
        if (viewPager.getAdapter().getCount() > 2 && viewPager.getCurrentItem() != 2) {
            viewPager.setCurrentItem(2, true);
        }
    }

    private List<Fragment> generateFragmentList() {
        List<Fragment> fragmentList = new ArrayList<>();

        Fragment userSuburbFragment = new UserSuburbFragment();
        fragmentList.add(userSuburbFragment);

        // Only a logged-in user gets the orders and restaurants pages, giving either one page or
        // three.
        if (UserManager.get(getActivity()).isUserLoggedIn()) {
            Fragment ordersFragment = new UserOrdersFragment();
            fragmentList.add(ordersFragment);

            Fragment restaurantsFragment = new UserRestaurantsFragment();
            fragmentList.add(restaurantsFragment);
        }

        return fragmentList;
    }

    private void updateTabLayoutView() {
        // With a single page there is nothing to switch between, so the tab strip is hidden.
        if (UserManager.get(getActivity()).isUserLoggedIn()) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * Replaced as a whole by updateFragmentList and never edited in place.
         */
        List<Fragment> fragmentList;

        public HomePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        public void updateFragmentList(List<Fragment> fragmentList) {
            this.fragmentList = fragmentList;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        /**
         * Pages are told apart by instance, so a reload's new pages replace the old ones instead of
         * the pager finding the old ones again by position.
         */
        @Override
        public long getItemId(int position) {
            return System.identityHashCode(fragmentList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments from before a reload are not in the new list, so they report POSITION_NONE
            // and the pager removes them instead of keeping them at their old positions.
            int position = fragmentList.indexOf(object);
            return position >= 0 ? position : POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only three titles exist, so the position must be between 0 and 2.
            return getString(mTitle[position]);
        }
    }
}
