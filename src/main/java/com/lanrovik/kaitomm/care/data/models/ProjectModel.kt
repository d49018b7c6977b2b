/*
 * Describes a project read by Gson, whose path string holds ">"-separated levels. The derived name
 * properties read the split path, which getPathArray computes once and keeps in splitPath, so a
 * later change to path shows only after splitPath is cleared.
 */
package com.lanrovik.kaitomm.care.data.models

import com.google.gson.annotations.SerializedName

class ProjectModel(project: String? = null) {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("_id")
    var id: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("owner")
    var owner: UserModel? = null

    @SerializedName("actor")
    var actor: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("members")
    var members: List<MemberModel>? = null

    @SerializedName("path")
    var path: String? = project

    /**
     * For path "A>B>C" the parts are A, B and C, so displayName gives C and displayPath joins A
     * and B as "A > B"; parts are not trimmed.
     */
    var displayName: String = ""
        get() {
            val pathArray = getPathArray()
            return pathArray?.last() ?: ""
        }

    var displayPath: String = ""
        get() {
            val pathArray = getPathArray()!!
            return pathArray.copyOf(pathArray.size - 1).joinToString(" > ")
        }

    /**
     * hospitalName, department and groupName take parts 0, 1 and 2 in order, and give an empty
     * string when path is null.
     */
    var hospitalName: String = ""
        get() {
            val pathArray = getPathArray()
            return pathArray?.get(0) ?: ""
        }

    var department: String = ""
        get() {
            val pathArray = getPathArray()
            return pathArray?.get(1) ?: ""
        }

    var groupName: String = ""
        get() {
            val pathArray = getPathArray()
            return pathArray?.get(2) ?: ""
        }

    var splitPath: Array<String>? = null

    // Splits path on ">" and caches the parts until splitPath is cleared
    private fun getPathArray(): Array<String>? {
        if (splitPath.isNullOrEmpty()) {
            splitPath = path?.split(">")?.toTypedArray()
        }
        return splitPath
    }
}
