/*
 * Response shape for Gson: a status string and nullable voucher Data, each with an empty default.
 */
package au.com.dalvovel.android.model

import com.google.gson.annotations.SerializedName

data class Voucher (
    @SerializedName("statusInfo")
    var statusInfo: String?="",
    @SerializedName("data")
    var data: Data? = Data())
