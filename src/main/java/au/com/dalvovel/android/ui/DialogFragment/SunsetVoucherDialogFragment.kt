/*
 * Shows one voucher in a dialog and lets the user copy its code. newInstance puts the Data into
 * the arguments Bundle, and onViewCreated reads it back, fills four text views and wires the copy
 * button to the clipboard, a toast and dismissal.
 */
package au.com.dalvovel.android.ui.DialogFragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import au.com.dalvovel.android.R
import au.com.dalvovel.android.model.Data

/**
 * Tag that callers can pass when showing or finding this dialog in a FragmentManager.
 */
const val SUNSET_VOUCHER_DIALOG_FRAGMENT_TAG =
  "au.com.dalvovel.android.ui.DialogFragment.SunsetVoucherDialogFragment"

class SunsetVoucherDialogFragment : DialogFragment() {

  /**
   * Set in onViewCreated and read later by the copy button's click listener.
   */
  private var data: Data? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.dialog_sunset_voucher, container)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The !! throws if no arguments Bundle was set; newInstance always sets one under this same
    // key.
    val voucherArgument = arguments!!.getSerializable("au.com.dalvovel.android.Special")

    // newInstance may be given null, and the fields then stay empty.
    data = voucherArgument as Data?
    val txtVoucherAmount = view.findViewById<TextView>(R.id.txtVoucherAmount)
    txtVoucherAmount.text = data?.voucherAmount

    val txtBodyCopy = view.findViewById<TextView>(R.id.txtBodyCopy)
    txtBodyCopy.text= data?.bodyCopy

    val txtVoucherCode = view.findViewById<TextView>(R.id.txtVoucherCode)
    txtVoucherCode.text = data?.voucherCode

    val txtTnC = view.findViewById<TextView>(R.id.txtTnC)
    txtTnC.text = data?.conditions

    val btnCopyVoucher = view.findViewById<Button>(R.id.btnCopyVoucher)
    btnCopyVoucher.setOnClickListener {
      val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = ClipData.newPlainText("Menulog voucher code", data?.voucherCode)
      clipboard.setPrimaryClip(clip)
      Toast.makeText(context, "Voucher copied to clipboard", Toast.LENGTH_LONG).show()
      // Dismisses only after the copy and the toast, so the toast is built while the fragment
      // still has its context.
      dismiss()
    }
  }

  companion object {

    fun newInstance(data: Data?): SunsetVoucherDialogFragment {
      val args = Bundle()

      val fragment = SunsetVoucherDialogFragment()
      // This key must match the one read back in onViewCreated.
      args.putSerializable("au.com.dalvovel.android.Special", data)
      fragment.arguments = args
      return fragment
    }
  }
}
