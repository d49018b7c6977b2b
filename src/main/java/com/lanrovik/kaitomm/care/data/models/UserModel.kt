/*
 * Holds the shared UserInterface fields plus the role and the patient's health details. The
 * secondary constructor turns a UserResponse into a UserModel by copying only the interface
 * fields, so the result has no role and no health data. fullName and displayName are computed on
 * each read from the name fields.
 */
package com.lanrovik.kaitomm.care.data.models

import com.lanrovik.kaitomm.care.data.response.UserResponse

/**
 * A user as the backend sends it: a nurse or doctor, a home patient, or a kiosk's user. Its role
 * lists the resources the user may act on, each with its permissions ("modify" on "project" lets
 * a nurse create groups).
 */
class UserModel() : UserInterface {
    override var name: String? = null
    override var verify: Boolean? = null
    override var profilePhoto: ProfilePhotoModel? = null
    override var project: String? = null
    override var projectList: List<ProjectModel>? = null
    override var error: String? = null
    override var token: String? = null
    override var username: String? = null
    override var password: String? = null
    override var firstName: String? = null
    override var lastName: String? = null

    /**
     * Set only from parsed data; the UserResponse constructor never fills it.
     */
    var role: RoleModel? = null

    var phoneNo: String? = null
    var birthDate: String? = null
    var gender: String? = null
    var nationalId: String? = null
    var underlyingDisease: String? = null
    var medicine: String? = null
    var allergy: String? = null
    var weight: String? = null
    var height: String? = null
    var bloodType: String? = null
    var emergencyContact: String? = null

    /**
     * Nulls are dropped before joining: first "Ann" with a null last name gives "Ann", and both
     * null give an empty string.
     */
    val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ")

    /**
     * The first and last names, or the name (a nurse station's) when the user has none.
     */
    val displayName: String
        get() = fullName.ifBlank { name ?: "" }

    /**
     * Copies references, so the photo and project list objects are shared with the response.
     */
    constructor(user: UserResponse) : this() {
        name = user.name
        verify = user.verify
        profilePhoto = user.profilePhoto
        project = user.project
        projectList = user.projectList
        error = user.error
        token = user.token
        username = user.username
        password = user.password
        firstName = user.firstName
        lastName = user.lastName
    }

    /**
     * Mirrors the JSON shape profilePhoto.original.url, where either level may be null.
     */
    class ProfilePhotoModel {
        var original: PhotoModel? = null

        class PhotoModel {
            var url: String? = null
        }
    }

    class RoleModel {
        var resources: List<ResourceModel>? = null

        class ResourceModel {
            var resourceId: String? = null
            var permissions: List<String>? = null
        }
    }
}
