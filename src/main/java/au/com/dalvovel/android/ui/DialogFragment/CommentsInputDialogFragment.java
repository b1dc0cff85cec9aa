/*
 * Alert dialog that edits the order comments. On confirm it writes the field text into the
 * application's shopping cart and then passes the click on to the listener set through
 * setListener. A comment given to setComment before showing prefills the field. The inflater
 * captured in onAttach is in place before onCreateDialog runs.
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

public class CommentsInputDialogFragment extends DialogFragment {


    private DialogInterface.OnClickListener mListener;
    private LayoutInflater mInflater;

    /**
     * Read once when the dialog is built, so a later setComment does not change a dialog that is
     * already showing.
     */
    private String mComment;

    public CommentsInputDialogFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity's inflater is kept for createNewCommentsDialog, which runs after
        // attachment.
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createNewCommentsDialog(mComment);
    }


    private AlertDialog createNewCommentsDialog(final String comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.comments_dialog_title);
        View view = mInflater.inflate(R.layout.dialog_comments_input, null);
        builder.setView(view);
        final EditText commentInput = (EditText) view.findViewById(R.id.comment_input);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The cart is updated before the listener runs, so the listener sees the new
                // comments; an empty field stores an empty string.
                DalvoVelApplication app = (DalvoVelApplication) getActivity().getApplicationContext();
                app.getShoppingCart().setComments(commentInput.getText().toString());
                // The listener gets the same dialog and the positive button index from this click.
                if (mListener != null)
                    mListener.onClick(dialogInterface, i);


            }
        });

        // Prefills the comment passed to setComment, if any.
        if (comment != null) {
            commentInput.setText(comment);
        }
        final AlertDialog dialog = builder.create();
        // Focus on the comment field keeps the soft keyboard shown for this dialog's window.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

    public void setComment(String mComment) {
        this.mComment = mComment;
    }
}
