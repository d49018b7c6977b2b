/*
 * Holds one set of vital-sign readings and symptom flags for Gson to turn into JSON, and is sent
 * as the data field of HealthDataRequest.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and Gson by default leaves null fields out; dotted names such as
 * symptoms.cough are written as flat keys containing the dot, not as nested objects.
 */
data class HealthDataPayload(
    @SerializedName("temp") var temp: Double? = null,
    @SerializedName("pulse") var pulse: Double? = null,
    @SerializedName("respiratoryRate") var respiratoryRate: Double? = null,
    @SerializedName("bloodOximeter") var bloodOximeter: Double? = null,
    @SerializedName("bloodPressure.sys") var bloodPressureSys: Double? = null,
    @SerializedName("bloodPressure.dia") var bloodPressureDia: Double? = null,

    //Symptoms
    @SerializedName("symptoms.none") var none: Boolean? = null,
    @SerializedName("symptoms.conjunctivitis") var conjunctivitis: Boolean? = null,
    @SerializedName("symptoms.cough") var cough: Boolean? = null,
    @SerializedName("symptoms.diarrhea") var diarrhea: Boolean? = null,
    @SerializedName("symptoms.loss_smell") var loss_smell: Boolean? = null,
    @SerializedName("symptoms.runny") var runny: Boolean? = null,
    @SerializedName("symptoms.sore_throat") var sore_throat: Boolean? = null,
    @SerializedName("symptoms.tired") var tired: Boolean? = null,
    @SerializedName("symptoms.other") var remark: String? = null
)
