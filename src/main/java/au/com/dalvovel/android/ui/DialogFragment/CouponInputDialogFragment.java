/*
 * Alert dialog that takes a coupon code. Confirming stores the field text as the shopping cart's
 * coupon code through the application object, then passes the click on to the optional listener.
 * setCoupon prefills the field when the dialog is built. The inflater captured in onAttach is
 * ready when onCreateDialog runs.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;

public class CouponInputDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener mListener;
    private LayoutInflater mInflater;

    /**
     * Prefill for the code field; null leaves the field empty.
     */
    private String mCoupon;

    public CouponInputDialogFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh dialog is built from mCoupon each time the fragment creates its dialog.
        return createNewAddressDialog(mCoupon);
    }


    private AlertDialog createNewAddressDialog(final String coupon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.coupon_dialog_title);
        View view = mInflater.inflate(R.layout.dialog_coupon_input, null);
        builder.setView(view);
        final EditText couponInput = (EditText) view.findViewById(R.id.coupon_input);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DalvoVelApplication app = (DalvoVelApplication) getActivity().getApplicationContext();
                // Text is stored as typed, with no trimming or check, so an empty field sets an
                // empty code; the cart changes before the listener is called.
                app.getShoppingCart().setCouponCode(couponInput.getText().toString());
                if (mListener != null)
                    mListener.onClick(dialogInterface, i);


            }
        });

        // The prefill is applied before create, so the dialog opens with the given code.
        if (coupon != null) {
            couponInput.setText(coupon);
        }
        final AlertDialog dialog = builder.create();
        // Focus on the code field keeps the soft keyboard visible.
        couponInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        return dialog;
    }

    public void setListener(DialogInterface.OnClickListener mListener) {
        this.mListener = mListener;
    }

    public void setCoupon(String mCoupon) {
        this.mCoupon = mCoupon;
    }

}
