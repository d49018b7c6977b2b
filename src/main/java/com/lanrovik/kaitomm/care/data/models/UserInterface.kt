/*
 * Declares mutable, nullable user properties (credentials, names, verification flag, photo,
 * project and project list, token, error) that implementing classes must provide.
 */
package com.lanrovik.kaitomm.care.data.models

interface UserInterface {

    var name: String?
    var verify: Boolean?
    var profilePhoto: UserModel.ProfilePhotoModel?
    var project: String?
    var projectList: List<ProjectModel>?
    var error: String?
    var token: String?
    var username: String?
    var password: String?
    var firstName: String?
    var lastName: String?
}
