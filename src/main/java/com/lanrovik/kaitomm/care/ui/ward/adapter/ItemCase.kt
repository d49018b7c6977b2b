/*
 * The constants carry no data; their declared order gives ordinals from 0 for one through 5 for
 * six.
 */
package com.lanrovik.kaitomm.care.ui.ward.adapter

/**
 * The current user's standing in a group, as ItemLogicCase.getCase finds it: one, joined; two,
 * joined with a request of its own waiting; three, invited by a member; four, not a member; five,
 * asked to join and waiting; six, joined with others' requests waiting.
 */
enum class ItemCase {
    one, two, three, four, five, six
}
