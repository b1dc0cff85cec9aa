/*
 * Dialog for entering or confirming a payment card, bound to a CreditCardInfo that each edit
 * writes into. setCreditCardInfo must be called before showing, because the fields are filled from
 * it as the dialog is built; setNewCard(false) locks everything but the CVV for a stored card. The
 * save button is enabled only while the info reports itself valid, and this is rechecked on each
 * change once the dialog is shown. A scan row launches card.io, and onActivityResult copies
 * scanned values into the fields, from which the watchers push them into the info. Save and cancel
 * reach CreditCardDialogListener.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.CreditCardInfo;
import au.com.dalvovel.android.ui.TextWatcher.CreditCardTextWatcher;

import com.google.android.gms.analytics.HitBuilders;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class CreditCardDialogFragment extends DialogFragment {

    /**
     * Stored by reference from setCreditCardInfo and edited in place, so the caller's object holds
     * the typed values without any return.
     */
    private CreditCardInfo creditCardInfo;
    private CreditCardDialogListener listener;
    private EditText expiryMonth;
    private EditText expiryYear;
    private EditText cvv;
    private EditText cardNumber;
    private EditText cardName;
    /**
     * Defaults to true, so without setNewCard every field is editable and the scan row is shown.
     */
    private Boolean isNewCard = true;

    public void setNewCard(Boolean newCard) {
        isNewCard = newCard;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creditCardInfo must be non-null by now, because its getters are called while the fields
        // are filled.
        return createMenuItemPriceOptionsDialog(creditCardInfo);
    }


    private AlertDialog createMenuItemPriceOptionsDialog(final CreditCardInfo creditCardInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.scan_or_type_card_info);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_new_credit_card, null);
        builder.setView(view);
        cardName = (EditText) view.findViewById(R.id.card_name_input);
        cardNumber = (EditText) view.findViewById(R.id.card_number_input);
        // This watcher is attached before the fields are filled below, so it also sees the
        // prefilled number; the watchers that sync the info are added only in onShow.
        cardNumber.addTextChangedListener(new CreditCardTextWatcher(cardNumber));
        cvv = (EditText) view.findViewById(R.id.cvv_input);
        final CheckBox saveCardToggle = (CheckBox) view.findViewById(R.id.save_card_toggle);
        expiryMonth = (EditText) view.findViewById(R.id.expiry_month_input);
        expiryYear = (EditText) view.findViewById(R.id.expiry_year_input);

        LinearLayout scanCardRow = (LinearLayout) view.findViewById(R.id.scan_card_row);

        // The extras make card.io require expiry, CVV and cardholder name; the result returns to
        // this fragment's onActivityResult under request code 1008.
        scanCardRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
                scanIntent.putExtra("io.card.payment.requireExpiry", true);
                scanIntent.putExtra("io.card.payment.requireCVV", true);
                scanIntent.putExtra("io.card.payment.requireCardholderName", true);
                startActivityForResult(scanIntent, 1008);
            }
        });

        // These setText calls run before the syncing watchers exist, so filling the fields does
        // not write back into creditCardInfo.
        cardName.setText(creditCardInfo.getName());
        cardNumber.setText(creditCardInfo.getNumber());
        cvv.setText(creditCardInfo.getCVV());
        saveCardToggle.setChecked(creditCardInfo.isSaveCard());
        expiryMonth.setText(creditCardInfo.getExpiryMonth());
        expiryYear.setText(creditCardInfo.getExpiryYear());
        // For a stored card only the CVV stays editable: the other inputs and the save toggle are
        // disabled, scanning is hidden and focus moves to the CVV.
        if (!isNewCard) {
            cardName.setEnabled(false);
            cardNumber.setEnabled(false);
            expiryMonth.setEnabled(false);
            expiryYear.setEnabled(false);
            saveCardToggle.setEnabled(false);
            scanCardRow.setVisibility(View.GONE);
            cvv.setHint("Please enter CVV");
            cvv.requestFocus();
        }
        // Only this cancel button calls onDialogDismissed; closing by back or by tapping outside
        // does not reach the listener from here.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDialogDismissed();
                }
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the save choice is copied here, since the watchers wrote the other fields
                // as the user typed.
                creditCardInfo.setSaveCard(saveCardToggle.isChecked());
                if (listener != null) {
                    // The analytics event is sent only when a listener is set.
                    listener.onCreditCardSaved();

                    ((DalvoVelApplication) getActivity().getApplication()).getDefaultTracker()
                            .send(new HitBuilders.EventBuilder()
                            .setCategory("Order")
                            .setAction("new_credit_card")
                            .build());
                }
            }
        });
        final AlertDialog creditCardDialog = builder.create();

        // The watchers are attached on show because getButton returns the positive button only
        // once the dialog's views exist.
        creditCardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button saveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // The starting state reflects the info as prefilled, before any typing.
                saveButton.setEnabled(creditCardInfo.isValid());

                cardName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // onTextChanged passes the full new text, so s is the whole field and not
                        // just the edited part.
                        creditCardInfo.setName(s.toString());
                        // Writes go to the creditCardInfo parameter captured at build time while
                        // validity is read from the field; these are one object unless
                        // setCreditCardInfo is called again while the dialog shows.
                        saveButton.setEnabled(CreditCardDialogFragment.this.creditCardInfo.isValid());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                cardNumber.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The number stored is the field text after the formatting watcher's
                        // changes, not the raw keystrokes.
                        creditCardInfo.setNumber(s.toString());
                        saveButton.setEnabled(CreditCardDialogFragment.this.creditCardInfo.isValid());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                cvv.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // For a stored card this is the only watcher the user can trigger, since
                        // the other inputs are disabled.
                        creditCardInfo.setCVV(s.toString());
                        saveButton.setEnabled(CreditCardDialogFragment.this.creditCardInfo.isValid());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                expiryMonth.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Month text is stored as typed; a scan fills it as two digits.
                        creditCardInfo.setExpiryMonth(s.toString());
                        saveButton.setEnabled(CreditCardDialogFragment.this.creditCardInfo.isValid());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                expiryYear.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Year text is stored as typed; a scan supplies its last two digits.
                        creditCardInfo.setExpiryYear(s.toString());
                        saveButton.setEnabled(CreditCardDialogFragment.this.creditCardInfo.isValid());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            }
        });


        return creditCardDialog;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    public void setListener(CreditCardDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored.
        if (requestCode == 1008) {

            // With no data or no scanResult extra, nothing in the dialog changes.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                // Each scanned value overwrites its field only when present, and setText fires the
                // watchers, so the info and the save button follow.
                if (scanResult.cardNumber != null)
                    cardNumber.setText(scanResult.cardNumber);

                // %02d pads single-digit months, e.g. 7 becomes "07".
                if (scanResult.expiryMonth > 0)
                    expiryMonth.setText(String.format("%02d", scanResult.expiryMonth));

                // card.io gives four digits, e.g. 2027 becomes "27".
                if (scanResult.expiryYear > 0)
                    expiryYear.setText(String.format("%02d", scanResult.expiryYear % 100));

                if (scanResult.cvv != null) {
                    cvv.setText(scanResult.cvv);
                }
                if (scanResult.cardholderName != null) {
                    // Names are upper-cased, e.g. "card holder" becomes "CARD HOLDER".
                    cardName.setText(scanResult.cardholderName.toUpperCase());
                }
                // The scan event is sent for every returned scan result, whichever values it held.
                DalvoVelApplication application = (DalvoVelApplication) getActivity().getApplication();
                application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Order")
                        .setAction("scan_credit_card")
                        .build());
            }
        }
    }

    /**
     * Save is reported after the save choice is copied into the info; dismissal is reported only
     * from the cancel button.
     */
    public interface CreditCardDialogListener {
        void onCreditCardSaved();

        void onDialogDismissed();

    }
}
