package com.selnevel.lasso.app.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewEraserWidthProperty(initialValue: Int, private val view: EraserImageView): ObservableProperty<Int>(initialValue) {
    /**
     * Runs after every assignment, even of an equal value, so each set redraws.
     * Called after the value is stored, so the redraw reads the new value. Invalidate only
     * schedules a redraw, so several quick assignments may share one frame.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        view.invalidate()
    }
}
