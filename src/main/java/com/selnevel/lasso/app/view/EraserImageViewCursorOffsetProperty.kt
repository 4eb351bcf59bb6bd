package com.selnevel.lasso.app.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewCursorOffsetProperty(initialValue: Int, private val view: EraserImageView): ObservableProperty<Int>(initialValue) {
    /**
     * No equality check happens first: assigning the current value still invalidates the view.
     * Fires after the store, so the redraw always sees the latest value.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        view.invalidate()
    }
}
