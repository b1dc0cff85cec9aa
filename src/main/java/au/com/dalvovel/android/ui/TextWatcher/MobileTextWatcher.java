package au.com.dalvovel.android.ui.TextWatcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import au.com.dalvovel.android.util.DalvoVelUtils;

/**
 * Formats an EditText's text as a mobile number ("0412 345 678") as the user types.
 */
public class MobileTextWatcher implements TextWatcher {

    // The formatting edits the text again, which would call afterTextChanged from inside itself.
    private boolean isFormatting;

    public MobileTextWatcher(EditText editText) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFormatting) {
            return;
        }
        isFormatting = true;
        DalvoVelUtils.formatAsMobileNumber(s);
        isFormatting = false;
    }
}
