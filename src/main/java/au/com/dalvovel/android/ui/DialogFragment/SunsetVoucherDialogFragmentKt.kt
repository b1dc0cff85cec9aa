package au.com.dalvovel.android.ui.DialogFragment

/**
 * Fragment tag, equal to the dialog class's fully qualified name.
 */
const val SUNSET_VOUCHER_DIALOG_FRAGMENT_TAG =
  "au.com.dalvovel.android.ui.DialogFragment.SunsetVoucherDialogFragment"
