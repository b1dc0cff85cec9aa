/*
 * Holds stateless static helpers for the UI: checks on connectivity and input, conversions from
 * numbers to display text and pixels, in-place formatting of typed mobile and card numbers, and
 * shortcuts for alert dialogs. The String formatters copy their input into a
 * SpannableStringBuilder and reuse the Editable versions. The short promptAlertDialog overloads
 * fill in an OK button and call the full one.
 */
package au.com.dalvovel.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.dalvovel.android.R;

public class DalvoVelUtils {
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and counts as unavailable. A network that exists but is not
		// yet connected also returns false.
		return info != null && info.isConnected();
	}
	
	/*
	 * @description Returns the star image resource matching the given rating, in half-star steps
	 * @param rating The rating of current store where range is from 0 to 5.
	 */
	public static int getStarImageIDWithRating(double rating){
		int starImageIds[] = {R.drawable.stars00,R.drawable.stars05,R.drawable.stars10,R.drawable.stars15,R.drawable.stars20,R.drawable.stars25,R.drawable.stars30,R.drawable.stars35,R.drawable.stars40,R.drawable.stars45,R.drawable.stars50};
		int ret = R.drawable.stars00;
		// Adds 25 to the rating in hundredths, then divides by 50 to round to the nearest half
		// star: 3.7 gives (370+25)/50 = 7, which is stars35, and 3.75 gives 8, which is stars40.
		// Ratings from 5.25 upward give an index of 11 or more and fall back to stars00. Negative
		// ratings also end at stars00.
		int index = ((int)(rating * 100) + 25) / 50; 
		if(index >=0 && index <= 10)
			ret = starImageIds[index];
		else
			ret = R.drawable.stars00;
		
		return ret;
	}
	
	
	
	/**
	 * Assumes the image holds a BitmapDrawable and sits in a LinearLayout with a set pixel height;
	 * other types throw ClassCastException. The bitmap's aspect ratio is kept: a 200x100 bitmap at
	 * height 50 gets width 200*50/100 = 100, multiplying first so integer division truncates only
	 * once.
	 */
	public static void resetImageViewWidth(ImageView img) {
		Drawable drawable = img.getDrawable();
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
		
		params.width = bitmapWidth * params.height / bitmapHeight;
		img.setLayoutParams(params);
	}
	
	public static int dpToPx(Context context, int dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, which gives 23.
	    int px = Math.round(dp * (displayMetrics.density));       
	    return px;
	}
	
	public static String stringOrdinalForNumber(int numberInt) {
		String ordinalString;
		int remainder = numberInt % 10;
		int lastTwoDigits = numberInt % 100;
		// Checks 11 to 13 first, because their last digit would otherwise pick st, nd or rd: 112
		// gives 112th, while 122 gives 122nd. Negative numbers have negative remainders, so they
		// always get th.
		if (lastTwoDigits >= 11 && lastTwoDigits <= 13) {
			ordinalString = numberInt + "th";
		}
		else if (remainder == 1) {
			ordinalString = numberInt + "st";
		}
		else if (remainder == 2) {
			ordinalString = numberInt + "nd";
		}
		else if (remainder == 3) {
			ordinalString = numberInt + "rd";
		}
		else {
			ordinalString = numberInt + "th";
		}
		return ordinalString;
		
	}
	
	public static String capitalizeString(String str) {
	     if (str == null || str.length() == 0) {
	          return str;
	     }
	     
	     int strLength = str.length();
	     StringBuffer stringBuffer = new StringBuffer(strLength);
	     // Starts true so the first character is title-cased. Every whitespace character sets it
	     // again, and all other characters are lower-cased, so hELLO wORLD becomes Hello World.
	     boolean capitalizeNextCharacter = true;
	     
	     for (int idx = 0; idx < strLength; idx++) {
	          char c = str.charAt(idx);
	    
	         if (Character.isWhitespace(c)) {
	             stringBuffer.append(c);
	             capitalizeNextCharacter = true;
	         }
	         else {
	             if (capitalizeNextCharacter) {
	                  c = Character.toTitleCase(c);
	                  capitalizeNextCharacter = false;
	             }
	             else {
	                  c = Character.toLowerCase(c);
	             }
	             
	             stringBuffer.append(c);
	         }
	     }
	     
	     return stringBuffer.toString();
	 }
	
	public static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } 
	    else {
	        // Uses the platform's built-in email pattern, so an empty string does not match.
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/* Formats a price double value as a dollar amount with two decimals */
	public static String priceToString(double priceD) {
		// String.format uses the default locale, so the decimal separator follows the device
		// settings. For example, 3.5 becomes $3.50.
		return String.format("$%.2f", priceD);
	}
	
	public static boolean isMobileNumberAvailable(final CharSequence mobileNum) {
		if (mobileNum == null) {
			return false;
		}
		
		// Strips every non-digit first, so spaces and dashes are ignored. A number typed as 04
		// followed by eight digits passes, while one with a leading country code fails because it
		// no longer starts with 04.
		String mobileNumString = mobileNum.toString().replaceAll("\\D+","");
		
		return mobileNumString.length() == 10 && mobileNumString.startsWith("04");
	}
	
	public static void formatAsMobileNumber(final Editable editable) {
		// Walks backwards so that removing a character doesn't shift the ones still to be checked.
		// Spaces from an earlier pass are removed too, so the formatting can be rerun on each
		// edit.
		for (int i = editable.length() - 1; i >= 0; i--) {
			if (!Character.isDigit(editable.charAt(i))) {
				editable.replace(i, i + 1, "");
			}
		}
		
		for (int i = 0; i < editable.length(); i++) {
			
			char c = editable.charAt(i);
			
			// Each insertion shifts the rest of the text right, so indexes 4 and 8 land on digits
			// in turn: ten digits become groups of 4, 3 and 3, as in 0412 345 678.
			if (i > 0 && (i % 4 == 0)){
				if (Character.isDigit(c)) {
					
					editable.insert(i, " ");
				}
			}
		}
	}


	public static void formatAsCreditCardNumber(final Editable editable) {
		// Keeps digits and the letter X and drops everything else, walking backwards for the same
		// reason as formatAsMobileNumber.
		for (int i = editable.length() - 1; i >= 0; i--) {
			char c = editable.charAt(i);
			if(!Character.isDigit(c) && c != 'X'){
				editable.replace(i, i+1, "");
			}
		}
		if(editable.length() > 0){
			char c = editable.charAt(0);
			// Only the first character picks the grouping. Any other leading character leaves the
			// stripped text ungrouped.
			switch (c) {
			case '4':
			case '5':
			 // Visa & Master Card
				for(int i = 0; i < editable.length(); i++){
					c = editable.charAt(i);
					// Each inserted space moves later characters right, so spaces at positions 4,
					// 9 and 14 give groups of four: a 16-character number starting with 4 becomes
					// four groups of 4.
					if(i > 0 && (Character.isDigit(c) || c == 'X') && (i == 4 || i == 9 || i == 14))
						editable.insert(i, " ");
				}
				break;
			case '3':
			// American Express
				for(int i = 0; i < editable.length(); i++){
					c = editable.charAt(i);
					// Spaces at positions 4 and 11 give groups of 4, 6 and 5 for 15 characters.
					if(i > 0 && (Character.isDigit(c) || c == 'X') && (i == 4 || i == 11))
						editable.insert(i, " ");
				}
				// Cuts the text to 17 characters, which is 15 digits or X plus two spaces, so any
				// extra typed characters are dropped.
				if(editable.length() >= 18){
					editable.replace(17, editable.length(), "");
				}
				break;
			default:
				// Else: do Nothing
				break;
			}
		}
	}
	
	public static String stringAsMobileNumber(String str) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		formatAsMobileNumber(ssb);
		return ssb.toString();
	}
	
	public static String stringAsCreditCardNumber(String str) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		formatAsCreditCardNumber(ssb);
		return ssb.toString();
	}
	
	/**
	 * Prompt an alert dialog with OK button.
	 * @param context - Activity context
	 * @param MessageText - Message which will be showed in alert dialog.
	 */
	public static void promptAlertDialog(Context context, String MessageText) {
		promptAlertDialog(context, null, (CharSequence) MessageText, context.getResources().getString(R.string.ok), null, true, null);
	}
	
	/**
	 * Prompt an alert dialog with OK button.
	 * @param context - Activity context
	 * @param title - Title of the alert dialog.
	 * @param msg - Message which will be showed in alert dialog.
	 */
	public static void promptAlertDialog(Context context,CharSequence title, CharSequence msg) {
		promptAlertDialog(context, title, msg, context.getResources().getString(
				R.string.ok), null, true, null);
	}
	
	/**
	 * custom your dialog and prompt/show it. 
	 * @param context
	 * @param title
	 * @param msg
	 * @param positiveBtnText
	 * @param negativeBtnText
	 * @param cancelable
	 * @param clickListener
	 */
	public static void promptAlertDialog(Context context,
			CharSequence title, CharSequence msg, CharSequence positiveBtnText,
			CharSequence negativeBtnText, Boolean cancelable, DialogInterface.OnClickListener clickListener) {

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
		// A null or empty title, message or button text leaves that part out, so a dialog with
		// neither button text has no buttons.
		if (title != null && title.length() > 0)
			builderSingle.setTitle(title);
		if (msg != null && msg.length() > 0)
			builderSingle.setMessage(msg);
		
		if (positiveBtnText != null && positiveBtnText.length() > 0)
			builderSingle.setPositiveButton(positiveBtnText, clickListener);
		// The negative button gets no listener and only dismisses. clickListener fires for the
		// positive button alone.
		if (negativeBtnText != null && negativeBtnText.length() > 0)
			builderSingle.setNegativeButton(negativeBtnText, null);

		// cancelable is a Boolean and unboxes here, so passing null throws NullPointerException.
		builderSingle.setCancelable(cancelable);
		builderSingle.create().show();
	}

}
