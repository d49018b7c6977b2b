/*
 * Holds a video room's state for the UI: room details, the member list, the presenter, and the
 * audio and video flags. The chosen layout is held as LiveData, so observers see each switch
 * between grid and conference.
 */
package com.lanrovik.kaitomm.care.ui.room

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lanrovik.kaitomm.care.data.models.RoomMemberModel
import com.lanrovik.kaitomm.care.data.models.RoomModel

class RoomViewModel : ViewModel() {
    var room = RoomModel()
    var members: List<RoomMemberModel> = listOf()
    var presenter: RoomMemberModel? = null
    var displayLayout: MutableLiveData<DisplayLayout> = MutableLiveData<DisplayLayout>(DisplayLayout.GRID)
    var isVideoOff = false
    var isAudioOff = false

    fun setRoomData(
        roomId: String? = null, roomName: String? = null, roomType: String? = null, project: String? = null
    ) {
        // Only non-null arguments are applied, so a call can update a single field and leave the
        // others as they were.
        roomId?.let { room.setId(roomId) }
        roomName?.let { room.setName(roomName) }
        roomType?.let { room.setType(roomType) }
        project?.let { room.setProject(project) }
    }

    fun displayGridLayout() {
        displayLayout.value = DisplayLayout.GRID
    }

    fun displayConferenceLayout() {
        displayLayout.value = DisplayLayout.CONFERENCE
    }

    fun setRoomMembers(members: List<RoomMemberModel>) {
        this.members = members
    }

    fun hasMember(user: RoomMemberModel): Boolean {
        // Matches on robot id, while removeRoomMember matches on id; the two are separate keys.
        val found = members.firstOrNull { it.getRobotId() == user.getRobotId() }
        return found != null
    }

    fun addRoomMember(user: RoomMemberModel) {
        // This builds a new list and reassigns it. Nothing checks for duplicates, so callers use
        // hasMember first if they need uniqueness.
        this.members += user
    }

    fun removeRoomMember(user: RoomMemberModel) {
        this.members = this.members.filter { it.getId() != user.getId() }
    }

    fun setRoomPresenter(user: RoomMemberModel) {
        this.presenter = user
    }
}
