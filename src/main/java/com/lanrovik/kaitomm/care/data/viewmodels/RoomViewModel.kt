/*
 * Declares an empty class with no fields, methods or state.
 */
package com.lanrovik.kaitomm.care.data.viewmodels

class RoomViewModel {
}
