/*
 * Fills one table row from an inflated layout holding a warning icon, title, subtitle, price and
 * warning text, then shows or hides each part based on the values passed to configure. setupView
 * runs in both constructors and must come before configure, which uses the view references it
 * looks up.
 */
package au.com.dalvovel.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.dalvovel.android.R;

public class OrderDetailRow extends TableRow {
	private TextView mPriceTextView;
	private TextView mSubtitleTextView;
	private TextView mTitleTextView;
	private ImageView mWarningImageView;
	private TextView warningTextView;

	public OrderDetailRow(Context context) {
		super(context);
		setupView(context);
	}
	
	public OrderDetailRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	/**
	 * Inflates with this row as the parent, so the layout's views become the row's children. All
	 * five ids must exist in that layout, because configure uses every field without a null check.
	 */
	private void setupView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.check_out_footer_row, this);
		mWarningImageView = (ImageView)findViewById(R.id.warning_image);
		mTitleTextView = (TextView)findViewById(R.id.title_text_view);
		mSubtitleTextView = (TextView)findViewById(R.id.subtitle_text_view);
		mPriceTextView = (TextView)findViewById(R.id.price_text_view);
		warningTextView = (TextView) findViewById(R.id.warning_text_view);
	}
	
	public void configure(String title, String subtitle, String cost, boolean showWarning) {
		// Passes a null warning, which hides the warning text.
		configure(title, subtitle, null, cost, showWarning);
	}
	
	public void configure(String title, String subtitle, String warning, String cost, boolean showWarning) {
		// INVISIBLE keeps the icon's space in the row, while the text fields use GONE and
		// collapse. An empty warning string still counts as present and shows an empty text view.
		mWarningImageView.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);
		warningTextView.setVisibility(warning != null ? View.VISIBLE : View.GONE);
		mTitleTextView.setText(title);
		mTitleTextView.setVisibility((title == null || title.isEmpty()) ? View.GONE : View.VISIBLE);
		mSubtitleTextView.setText(subtitle);
		mSubtitleTextView.setVisibility((subtitle == null || subtitle.isEmpty()) ? View.GONE : View.VISIBLE);
		mPriceTextView.setText(cost);
		mPriceTextView.setVisibility((cost == null || cost.isEmpty()) ? View.GONE : View.VISIBLE);
		// Only a non-null warning replaces the text. With null, the view is already hidden, so any
		// old text stays but is not shown.
		if(warning != null){
			warningTextView.setText(warning);
		}
	}
}
