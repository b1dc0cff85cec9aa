/*
 * Shows a row of five star images and keeps the rating the user picks by touching or dragging
 * across them. Each constructor starts with an empty star list and a rating of zero, then builds
 * the stars. Touches update the rating and redraw the stars, and getUserRating reads the rating
 * back.
 */
package au.com.dalvovel.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.dalvovel.android.R;

import java.util.LinkedList;
import java.util.List;

public class MutableStarsView extends LinearLayout {
	public static final int MAX_STAR_COUNT = 5;
	
	/**
	 * Holds the star views in left-to-right order, matching the children added to this layout;
	 * both the touch scan and the redraw index into it.
	 */
	private List<ImageView> mStarViews;
	private int mStarRating;
	
	public MutableStarsView(Context context) {
		super(context);
		mStarViews = new LinkedList<ImageView>();
		mStarRating = 0;
		setupStars(context);
	}

	public MutableStarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStarViews = new LinkedList<ImageView>();
		mStarRating = 0;
		setupStars(context);
	}

	public MutableStarsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mStarViews = new LinkedList<ImageView>();
		mStarRating = 0;
		setupStars(context);
	}
	
	/**
	 * Must run after mStarViews is created, since it fills that list. Each star is inflated
	 * without a parent and then added, so it takes its layout params from this LinearLayout.
	 */
	private void setupStars(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		
		for (int i = 0; i < MAX_STAR_COUNT; i++) {
			ImageView v = (ImageView)LayoutInflater.from(context).inflate(R.layout.view_star_image, null);
			mStarViews.add(v);
			addView(v);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scans the stars from right to left and takes the first one whose left edge is at or
		// before the touch. With stars at x 0, 40, 80, 120 and 160, a touch at 95 gives a rating
		// of 3. A touch left of every star leaves the rating unchanged.
		float eventX = event.getX();
		
		// Check the touch event relative to other views in the ViewGroup
		for (int i = mStarViews.size() - 1; i >= 0; i--) {
			if (eventX >= mStarViews.get(i).getX()) {
				mStarRating = i + 1;
				break;
			}
		}
		
		updateStars();
		
		// Returning true consumes every touch, including moves, so dragging across the row keeps
		// updating the rating.
		return true;
	}
	
	private void updateStars() {
		for (int i = 0; i < mStarViews.size(); i++) {
			int starResId = (i < mStarRating) ? R.drawable.star : R.drawable.star_empty;
			ImageView v = mStarViews.get(i);
			v.setImageResource(starResId);
		}
	}
	
	public int getUserRating() {
		return Math.min(MAX_STAR_COUNT, mStarRating);
	}
}
