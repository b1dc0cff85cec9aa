/*
 * Base for fragments whose content loads asynchronously, switching one container between a
 * progress bar, an error view and the subclass's loaded view. State lives in the public mData and
 * mError fields. refreshView shows the loaded view when mData is set, otherwise the error view
 * when mError is set, otherwise the spinner while calling loadData. The fragment stays in the
 * loading state until setData or setError is called.
 */
package au.com.dalvovel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.dalvovel.android.R;

public abstract class NetworkFragment extends Fragment {
	
	private FrameLayout mContainer;
	private ProgressBar mProgressBar;

	/**
	 * After each setter at most one of these is non-null; both null means loading.
	 */
	public Object mData = null;
	public Object mError = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_network, container, false);		
		mContainer = (FrameLayout) view.findViewById(R.id.container);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first load starts once the host activity exists, since refreshView inflates the
		// error view through getActivity.
		reloadData();
	}

	public void setData(Object data) {
		mData = data;
		mError = null;
		refreshView();
	}

	public void setError(Object error) {
		mData = null;
		mError = error;
		refreshView();
	}
	
	/**
	 * Clearing both fields makes refreshView call loadData again; setData(null) has the same
	 * effect.
	 */
	public void reloadData() {
		mData = null;
		mError = null;
		refreshView();
	}
	
	private void refreshView() {
		// Before the fragment is attached, the fields still change, but no view updates and
		// loadData is not called.
		if (!isAdded()) return;
		if (mData != null) {
			mProgressBar.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
			mContainer.removeAllViews();
			View loadedView = getLoadedView();
			mContainer.addView(loadedView);
			
		} else if (mError != null) {
			mProgressBar.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
			mContainer.removeAllViews();
			View errorView = getActivity().getLayoutInflater().inflate(R.layout.view_error, null, false);
			((TextView) errorView.findViewById(R.id.title_text_view)).setText(getErrorTitle());
			((TextView) errorView.findViewById(R.id.message_text_view)).setText(getErrorMessage());
			((Button) errorView.findViewById(R.id.reload_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The retry button sends the fragment back into the loading path.
					reloadData();
				}
			});
			mContainer.addView(errorView);
			
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			mContainer.setVisibility(View.GONE);
			loadData();
		}
	}

	abstract protected String getErrorTitle();
	abstract protected String getErrorMessage();
	
	abstract public View getLoadedView();
	
	abstract public void loadData();

}
