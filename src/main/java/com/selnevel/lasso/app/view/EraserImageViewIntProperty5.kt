package com.selnevel.lasso.app.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewIntProperty5(initialValue: Int, private val view: EraserImageView): ObservableProperty<Int>(initialValue) {
    /**
     * Called after the value is stored, so the redraw reads the new value.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        view.invalidate()
    }
}
