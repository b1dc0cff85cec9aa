/*
 * Shows a fixed tips screen by inflating the tips layout into its container; it holds no state and
 * responds to no input.
 */
package au.com.dalvovel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.dalvovel.android.R;

public class TipsFragment extends Fragment {

    public TipsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips, container, false);
        return view;
    }
}
