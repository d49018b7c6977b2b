/*
 * Adds member fields to ContactModel for Gson: actor and status strings plus a nested ParamsModel,
 * all nullable and null until parsed.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class MemberModel : ContactModel() {
    @SerializedName("actor")
    var actor: String? = null

    @SerializedName("params")
    var params: ParamsModel? = null

    @SerializedName("status")
    var status: String? = null

    /**
     * Implements Serializable itself, so a ParamsModel can go through Java serialization on its
     * own.
     */
    class ParamsModel : Serializable {
        @SerializedName("expire_date")
        var expireDate: String? = null

        @SerializedName("location")
        var location: String? = null

        @SerializedName("reference_no")
        var refNo: String? = null
    }
}
