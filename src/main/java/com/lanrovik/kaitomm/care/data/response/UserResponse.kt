/*
 * Carries the same eleven UserInterface fields as UserModel and nothing more, all nullable.
 * UserModel's secondary constructor copies each of them, which is how a membership reply becomes a
 * UserModel with no role.
 */
package com.lanrovik.kaitomm.care.data.response

import com.lanrovik.kaitomm.care.data.models.ProjectModel
import com.lanrovik.kaitomm.care.data.models.UserInterface
import com.lanrovik.kaitomm.care.data.models.UserModel

/**
 * The user that the membership calls (join, edit, delete) answer with, without a role.
 */
class UserResponse : UserInterface {
    override var name: String? = null
    override var verify: Boolean? = null
    override var profilePhoto: UserModel.ProfilePhotoModel? = null
    override var project: String? = null
    override var projectList: List<ProjectModel>? = null
    override var error: String? = null
    override var token: String? = null
    override var username: String? = null
    override var password: String? = null
    override var firstName: String? = null
    override var lastName: String? = null
}
