/*
 * Alert dialog that asks for a card CVV, optionally prefilled through setCVV. When confirm is
 * pressed with at least three characters, it reports the typed value through
 * CVVInputDialogListener. The inflater is captured in onAttach, which the fragment lifecycle runs
 * before onCreateDialog builds the view.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import au.com.dalvovel.android.R;

public class CVVInputDialogFragment extends DialogFragment {

    private CVVInputDialogListener mListener;
    private LayoutInflater mInflater;
    /**
     * Prefill value; set it before showing, since it is read when the dialog is built.
     */
    private String cvv;


    public interface CVVInputDialogListener {
        void onOK(DialogInterface dialog, String cvv);
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
        // mInflater is set only for an Activity context, and createNewDialog depends on it being
        // set.
        if (activity instanceof Activity)
            mInflater = LayoutInflater.from(activity);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createNewDialog(cvv);
    }

    private AlertDialog createNewDialog(String cvv) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cvv_dialog_title));
        builder.setMessage((getString(R.string.cvv_dialog_message)));

        View view = mInflater.inflate(R.layout.dialog_cvv_input, null);
        builder.setView(view);

        final EditText cvvInput = (EditText) view.findViewById(R.id.cvv_input);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String input = cvvInput.getText().toString();
                // Shorter input returns without telling the listener, yet the dialog still closes,
                // because AlertDialog buttons dismiss it after this handler; "12" closes silently
                // while "123" reaches onOK.
                if (input.length() < 3)
                    return;
                if (mListener != null)
                    mListener.onOK(dialogInterface, input);
            }
        });

        // A null prefill leaves the field empty.
        if (cvv != null) {
            cvvInput.setText(cvv);
        }

        final AlertDialog dialog = builder.create();
        // When the field gains focus, the window is asked to keep the soft keyboard visible so
        // typing can start at once.
        cvvInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        return dialog;
    }

    public void setListener(CVVInputDialogListener listener) {
        mListener = listener;
    }

    public void setCVV(String cvv) {
        this.cvv = cvv;
    }
}
