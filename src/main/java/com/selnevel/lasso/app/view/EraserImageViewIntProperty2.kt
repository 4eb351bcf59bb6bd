package com.selnevel.lasso.app.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewIntProperty2(initialValue: Int, private val view: EraserImageView): ObservableProperty<Int>(initialValue) {
    /**
     * No equality check happens first: assigning the current value still invalidates the view.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        view.invalidate()
    }
}
