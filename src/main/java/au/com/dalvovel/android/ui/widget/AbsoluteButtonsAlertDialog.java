package au.com.dalvovel.android.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/** AlertDialogs whose extra buttons are placed by position relative to the positive button,
 * picking the negative or neutral slot depending on the platform version.
 */
public class AbsoluteButtonsAlertDialog extends AlertDialog {

	protected AbsoluteButtonsAlertDialog(Context context) {
		super(context);
	}
	

	
	
	/** Returns the Alert Dialog button that is positioned immediately to the left of the positive button
	 * @param alertD the dialog to take the button from
	 * @return the button next to the positive button
	 */
	public static Button getNextToPositiveButton(AlertDialog alertD) {
		// From Lollipop on the negative slot is the one beside the positive button; before that it
		// is the neutral slot. This choice must match Builder.setNextToPositiveButton for the same
		// SDK level, or the wrong button, or null, comes back.
		int buttonToGet;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			buttonToGet = DialogInterface.BUTTON_NEGATIVE;
		}
		else {
			buttonToGet = DialogInterface.BUTTON_NEUTRAL;
		}
		
		return alertD.getButton(buttonToGet);
	}
	
	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
		
		/** Sets a button that is positioned immediately to the left of the positive button
		 */
		public AlertDialog.Builder setNextToPositiveButton(CharSequence text, OnClickListener listener) {
			AlertDialog.Builder b;
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				b = super.setNegativeButton(text, listener);
			}
			else {
				b = super.setNeutralButton(text, listener);
			}
			
			return b;
		}
		
		/** Sets a button that is positioned immediately to the left of the positive button
		 */
		public AlertDialog.Builder setNextToPositiveButton(int textId, OnClickListener listener) {
			AlertDialog.Builder b;
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				b = super.setNegativeButton(textId, listener);
			}
			else {
				b = super.setNeutralButton(textId, listener);
			}
			
			return b;
		}
		
		/** Sets a button that is positioned as far from the positive button as possible
		 */
		public AlertDialog.Builder setAwayFromPositiveButton(int textId, OnClickListener listener) {
			AlertDialog.Builder b;
			
			// The slots are swapped relative to setNextToPositiveButton. Using both on one builder
			// fills negative and neutral once each, while calling either twice overwrites the
			// earlier button.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				b = super.setNeutralButton(textId, listener);
			}
			else {
				b = super.setNegativeButton(textId, listener);
			}
			
			return b;
		}
	}

}
