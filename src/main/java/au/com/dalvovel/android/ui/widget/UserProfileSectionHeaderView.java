/*
 * Inflates a section header layout into this view and, when the view is created from XML, copies a
 * title attribute into its title text view.
 */
package au.com.dalvovel.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.dalvovel.android.R;

public class UserProfileSectionHeaderView extends LinearLayout {

	public UserProfileSectionHeaderView(Context context) {
		super(context);
		init(context, null);
	}
	
	public UserProfileSectionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public UserProfileSectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.header_user_profile, this);
		
		// Views built in code have no attributes, so the header keeps whatever title the layout
		// itself sets.
		if (attrs == null) {
			return;
		}
		
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.UserProfileSectionHeaderView,
				0,
				0);
		
		try {
			// first attribute of the styleable holds the title
			String title = a.getString(0);
			// A missing attribute gives null and leaves the layout's title. A missing text view is
			// skipped rather than causing a failure.
			if (title != null) {
				TextView textView = ((TextView)findViewById(R.id.titleTextView));
				if (textView != null) {
					textView.setText(title);
				}
			}
		} finally {
	        // release the TypedArray so that it can be reused.
	        a.recycle();
	    }
	}
}
