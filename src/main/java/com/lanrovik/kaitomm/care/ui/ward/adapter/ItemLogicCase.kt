/*
 * Sorts a group's member list into an ItemCase by comparing each member's status, username and
 * actor with the logged-in username from KaitommTokenRepository. getCase tries the checks in a
 * fixed priority order, so a list that matches several checks gets the case of the first one. A
 * null list makes every check false and yields ItemCase.four. The two count functions give totals
 * of self-requested and approved members.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

import com.lanrovik.kaitomm.care.data.models.MemberModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.enum_.Status

import timber.log.Timber

object ItemLogicCase {
    /**
     * Example with current user u1 and members [u1 approved, u2 requested by u2]: joined, and u2
     * is its own actor, so two; if u1 had made u2's request instead, six.
     */
    fun getCase(members: List<MemberModel>?): ItemCase =
        when {
            isJoined(members) ->
                when {
                    isWaitingApprove(members) -> ItemCase.two
                    isSomeoneWaiting(members) -> ItemCase.six
                    else -> ItemCase.one
                }

            // A requested entry whose username and actor are both the current user fits both five
            // and three; five wins because it is checked first.
            isRequestToJoin(members) -> ItemCase.five
            isInvitedToJoin(members) -> ItemCase.three
            else -> ItemCase.four
        }

    private fun isJoined(members: List<MemberModel>?): Boolean {
        val bool =
            members?.any { it.status == Status.APPROVED.lowerCaseName && it.username == KaitommTokenRepository.getUsername() }
                ?: false
        if (bool) Timber.d("isJoined boolean $bool")
        return bool
    }

    /**
     * Not tied to the current user: any requested member who is its own actor counts.
     */
    private fun isWaitingApprove(members: List<MemberModel>?): Boolean =
        members?.any { it.status == Status.REQUESTED.lowerCaseName && it.username == it.actor }
            ?: false

    /**
     * Any requested member other than the current user matches whatever the actor; in getCase it
     * only decides rows that isWaitingApprove left, i.e. requests made by someone else.
     */
    private fun isSomeoneWaiting(members: List<MemberModel>?): Boolean {
        val bool =
            members?.any { it.status == Status.REQUESTED.lowerCaseName && it.username != KaitommTokenRepository.getUsername() }
                ?: false
        if (bool) Timber.d("isWaiting boolean $bool")
        return bool
    }

    private fun isInvitedToJoin(members: List<MemberModel>?): Boolean =
        members?.any { it.status == Status.REQUESTED.lowerCaseName && it.username == KaitommTokenRepository.getUsername() }
            ?: false

    private fun isRequestToJoin(members: List<MemberModel>?): Boolean =
        members?.any { it.status == Status.REQUESTED.lowerCaseName && it.actor == KaitommTokenRepository.getUsername() }
            ?: false

    /**
     * Counts the same members isWaitingApprove looks for, e.g. two self-requests and one invite
     * give 2.
     */
    fun sumWaitingApprove(members: List<MemberModel>?): Int {
        val sum: List<MemberModel>? =
            members?.filter { it.status == Status.REQUESTED.lowerCaseName && it.username == it.actor }
        return sum?.size ?: 0
    }

    fun sumApproved(members: List<MemberModel>?): Int {
        // Includes the current user when they are approved.
        return members?.filter { it.status == Status.APPROVED.lowerCaseName }?.size ?: 0
    }
}
