/*
 * Voucher strings that Gson maps from matching JSON keys; Serializable so the dialog fragment can
 * store it in its argument Bundle.
 */
package au.com.dalvovel.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Data (
    @SerializedName("voucherCode")
    var voucherCode: String = "",
    @SerializedName("voucherAmount")
    var voucherAmount: String = "",
    @SerializedName("bodyCopy")
    var bodyCopy: String = "",
    @SerializedName("conditions")
    var conditions: String = ""
    ) : Serializable
