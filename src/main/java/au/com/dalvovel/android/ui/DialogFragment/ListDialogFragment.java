/*
 * Alert dialog showing a plain or single-choice list built from a string array or a ListAdapter,
 * with every click going to one DialogInterface listener. The setArguments overloads hold the data
 * in fields rather than in the fragment's argument bundle, so onCreate closes any copy recreated
 * from saved state.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListAdapter;

public class ListDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.ListDialogFragment";

    /**
     * Style values checked in onCreateDialog: 0 for a plain list, 1 for single choice; any other
     * value gives a titled dialog with no list.
     */
    public static int STYLE_LIST_DEFAULT = 0;
    public static int STYLE_LIST_SINGLE_CHOICE = STYLE_LIST_DEFAULT + 1;

    private String mTitle;
    private CharSequence[] mOptions;
    private DialogInterface.OnClickListener mOnClickListener;
    /**
     * Checked row for the single-choice style; the plain style ignores it.
     */
    private int mSelectedOptionPosition;
    private ListAdapter mAdapter;
    private int mStyle;


    public void setArguments(String title, CharSequence[] options, DialogInterface.OnClickListener onClickListener) {
        // Plain style with position 0, which that style never reads.
        setArguments(STYLE_LIST_DEFAULT, title, options, 0, onClickListener);
    }

    public void setArguments(int style, String title, CharSequence[] options, int selectedOptionPosition, DialogInterface.OnClickListener onClickListener) {
        mStyle = style;
        mTitle = title;
        mOptions = options;
        mSelectedOptionPosition = selectedOptionPosition;
        mOnClickListener = onClickListener;
    }


    /**
     * Adapter variant; mOptions keeps any array set earlier, and when both are present each is
     * passed to the builder in turn.
     */
    public void setArguments(int style, String title, ListAdapter adapter, int selectedOptionPosition, DialogInterface.OnClickListener onClickListener) {
        mStyle = style;
        mTitle = title;
        mAdapter = adapter;
        mSelectedOptionPosition = selectedOptionPosition;
        mOnClickListener = onClickListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system rebuilds the dialog without what setArguments gave it (title, items and
        // listener), so a rebuilt one closes.
        if (savedInstanceState != null) {
            // With showsDialog turned off, no dialog is built from the now-empty fields before
            // dismiss removes the fragment.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(mTitle);

        if (mStyle == STYLE_LIST_DEFAULT) {
            if (mOptions != null)
                builder.setItems(mOptions, mOnClickListener);

            if (mAdapter != null)
                builder.setAdapter(mAdapter, mOnClickListener);

        } else if (mStyle == STYLE_LIST_SINGLE_CHOICE) {
            if (mOptions != null)
                builder.setSingleChoiceItems(mOptions, mSelectedOptionPosition, mOnClickListener);

            if (mAdapter != null)
                builder.setSingleChoiceItems(mAdapter, mSelectedOptionPosition, mOnClickListener);

        }

        return builder.create();
    }
}
