/*
 * Shows a restaurant's reviews in a dialog and fetches more of them as the user scrolls to the end
 * of the list. newInstance stores the first batch, the total review count and the restaurant id in
 * the arguments; onCreateDialog reads them back and builds a list with a progress-bar footer.
 * Reaching the bottom starts a request only when no load is running, fewer reviews are held than
 * the total, and the id is non-zero. The fragment itself receives the reply, appends the parsed
 * reviews to mReviews and refreshes the adapter; the footer's visibility doubles as the in-flight
 * flag.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RestaurantReview;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantReviewsDialogFragment
		extends DialogFragment
		implements AbsListView.OnScrollListener, Response.Listener<JSONObject>, Response.ErrorListener {

	public static final String FRAGMENT_TAG = RestaurantReviewsDialogFragment.class.getName();

	private static final String ARG_REVIEWS = "reviews";
	private static final String ARG_RESTAURANT_ID = "restaurant_id";
	private static final String ARG_REVIEW_COUNT = "reviews_count";
	/**
	 * Shared by the adapter and the paging code; new pages are appended to this list, and the
	 * adapter shows them once notifyDataSetChanged runs.
	 */
	private ArrayList<RestaurantReview> mReviews;

	/**
	 * The footer progress bar; while it is VISIBLE it also marks a request in flight and blocks
	 * any further one.
	 */
	private View mLoadingView;
	private ArrayAdapter<RestaurantReview> mAdapter;
	/**
	 * The total from the arguments; paging stops once mReviews reaches this size.
	 */
	private int mTotalReviewsCount;
	/**
	 * A value of zero turns paging off.
	 */
	private int mRestaurantID;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the current list, including any pages loaded since, back into the arguments
		// bundle so that onCreateDialog reads the grown list when the fragment is recreated.
		Bundle args = getArguments();
		args.putParcelableArrayList(ARG_REVIEWS, mReviews);
	}

	/**
	 * Create a new instance of RestaurantReviewsDialogFragment, providing Reviews
	 * as an argument.
	 */
	public static RestaurantReviewsDialogFragment newInstance(ArrayList<RestaurantReview> reviews, int reviewCount, int restaurantID) {
		RestaurantReviewsDialogFragment f = new RestaurantReviewsDialogFragment();

		// Supply the reviews, total count and restaurant ID as arguments.
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_REVIEWS, reviews);
		args.putInt(ARG_REVIEW_COUNT, reviewCount);
		args.putInt(ARG_RESTAURANT_ID, restaurantID);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction

		Bundle args = getArguments();
		// The adapter is given this same list object, so appending to mReviews later changes what
		// the list shows.
		mReviews = args.getParcelableArrayList(ARG_REVIEWS);
		mTotalReviewsCount = args.getInt(ARG_REVIEW_COUNT);
		mRestaurantID = args.getInt(ARG_RESTAURANT_ID);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_restaurant_reviews);

		ListView reviewsList = new ListView(getActivity());
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_restaurant_reviews, null, false);
		mLoadingView = footerView.findViewById(R.id.progress_bar);
		// Starts hidden so the first scroll to the bottom is allowed to start a request.
		mLoadingView.setVisibility(View.GONE);
		// The footer counts toward the totalItemCount passed to onScroll, so the bottom check
		// fires when the footer itself comes into view.
		reviewsList.addFooterView(footerView);
		reviewsList.setSelector(android.R.color.transparent);
		mAdapter = new ReviewsAdapter(mReviews);
		reviewsList.setAdapter(mAdapter);
		reviewsList.setOnScrollListener(this);

		builder.setView(reviewsList);
		builder.setPositiveButton(R.string.ok, null);

		// Create the AlertDialog object and return it
		return builder.create();
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int
			firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Load more reviews once the last item of the list is visible
		if (((firstVisibleItem + visibleItemCount) - 1) == (totalItemCount - 1)) {
			// The condition reduces to firstVisibleItem + visibleItemCount == totalItemCount. For
			// example, 10 reviews plus the footer make 11 items, and showing items 6 to 10 (first
			// 6, count 5) triggers a load.
			onScrollBottom();
		}
	}

	private void onScrollBottom() {
		// All three checks must pass: no load is running, fewer reviews are held than the total,
		// and a restaurant id was given.
		if (mLoadingView.getVisibility() != View.VISIBLE && mReviews.size() < mTotalReviewsCount && mRestaurantID != 0) {
			// Start loading next batch of reviews:
			mLoadingView.setVisibility(View.VISIBLE);
			DalvoVelApiClient apiClient = DalvoVelApiClient.get(getActivity());
			// The current review count is passed as the offset, so the next page starts after the
			// reviews already shown. This fragment acts as both the success and the error
			// listener.
			apiClient.getRestaurantReviews(getActivity(), mRestaurantID, Math.max(0, mReviews.size()), this, this);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		// Hidden first, so another page can be requested even when the reply holds no data array.
		mLoadingView.setVisibility(View.GONE);
		// Parse out the new reviews
		JSONArray data = response.optJSONArray("data");
		if (data != null) {
			// Add the new reviews to our list of reviews
			List<RestaurantReview> reviews = new ArrayList<>(data.length());
			for (int i = 0; i < data.length(); ++i) {
				JSONObject reviewObject = data.optJSONObject(i);
				RestaurantReview review = new RestaurantReview(reviewObject);
				reviews.add(review);
			}
			mReviews.addAll(reviews);
			// The refresh is skipped once the fragment is no longer attached, but the list still
			// grows.
			if (isAdded() && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// An error only makes loading possible again; the next scroll to the bottom asks for the
		// same offset.
		mLoadingView.setVisibility(View.GONE);
	}

	private class ReviewsAdapter extends ArrayAdapter<RestaurantReview> {

		private ReviewsAdapter(List<RestaurantReview> reviews) {
			// The resource id is 0 because getView inflates its own row layout.
			super(getActivity(), 0, reviews);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If we weren't given a view, inflate one
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_review, null);
			}

			RestaurantReview review = mReviews.get(position);
			
			ImageView stars = (ImageView) convertView.findViewById(R.id.stars);
			stars.setImageResource(DalvoVelUtils.getStarImageIDWithRating(review.getStarRating()));
			
			TextView textView = (TextView) convertView.findViewById(R.id.text);

			String text = review.getText();
			textView.setText(text);
			if (text != null && text.length() > 0) {
				textView.setVisibility(View.VISIBLE);
			}
			else {
				textView.setVisibility(View.GONE);
			}

			String gravatarUrl = review.getGravatarUrl();
			final ImageView gravatarImageView = (ImageView) convertView.findViewById(R.id.gravatarImageView);
			// The image is hidden until a load succeeds, so a row with no avatar URL, or whose
			// load fails, shows no image; onError leaves it hidden.
			gravatarImageView.setVisibility(View.GONE);
			// A load still pending for the row's earlier review must not land on this one.
			Picasso.with(getActivity()).cancelRequest(gravatarImageView);
			if (gravatarUrl != null && gravatarUrl.length() > 0) {
				Picasso.with(getActivity())
						.load(gravatarUrl)
						.into(gravatarImageView, new Callback() {
							@Override
							public void onSuccess() {
								gravatarImageView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onError() {

							}
						});
			}

			TextView textViewUser = (TextView) convertView.findViewById(R.id.user);
			String userString = review.getUserFirstName();
			// The suburb is added only when its name is not the literal string "null"; otherwise
			// the line shows just the first name, and when it is added the result reads first
			// name, comma, then the capitalised suburb.
			if (!review.getUserSuburbName().equals("null")) {
				userString = userString + ", " + DalvoVelUtils.capitalizeString(review.getUserSuburbName());
			}
			textViewUser.setText(userString);

			TextView ownerResponse = (TextView) convertView.findViewById(R.id.eat_now_reply);
			String dalvoVelResponse = review.getDalvoVelResponse();
			// An empty reply or the literal "null" hides the reply. Otherwise it gets a bold
			// coloured heading naming the source, "DalvoVel" by default. Html.fromHtml then reads
			// the reply text as HTML too.
			if (TextUtils.isEmpty(dalvoVelResponse) || "null".equals(dalvoVelResponse)) {
				ownerResponse.setVisibility(View.GONE);
			}
			else {
				ownerResponse.setVisibility(View.VISIBLE);
				// A null source falls back to the default heading word.
				String source = review.getDalvoVelResponseSource() != null ? review.getDalvoVelResponseSource() : "DalvoVel";
				String commentHeading = String.format("<b><font color=\"#be1922\">%s Comment: </font></b>", source);
				dalvoVelResponse = commentHeading + dalvoVelResponse;
				ownerResponse.setText(Html.fromHtml(dalvoVelResponse));
			}

			return convertView;
		}
	}
}
