/*
 * Body for creating a project, optionally under a parent project.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

data class CreateProjectBody(
    @SerializedName("name") var name: String? = null,
    @SerializedName("parent") var parent: String? = null,
)
