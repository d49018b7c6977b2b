/*
 * Stand-in for DraggableView (io.github.hyuwah:draggableview, which no registry serves): the
 * members that the app calls. The view built follows the finger that drags it.
 */
package io.github.hyuwah.draggableviewlib

import android.view.MotionEvent
import android.view.View

class DraggableView<T : View> private constructor(val view: T) {
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * This Builder takes no options, unlike the library's Builder, which offers sticky modes and
     * animation.
     */
    class Builder<T : View>(private val view: T) {
        fun build(): DraggableView<T> = DraggableView(view)
    }

    init {
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    offsetX = v.x - event.rawX
                    offsetY = v.y - event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    v.x = event.rawX + offsetX
                    v.y = event.rawY + offsetY
                }
            }
            true
        }
    }
}
