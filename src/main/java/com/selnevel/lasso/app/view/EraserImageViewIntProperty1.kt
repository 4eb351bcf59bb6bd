package com.selnevel.lasso.app.view

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewIntProperty1(initialValue: Int, private val view: EraserImageView): ObservableProperty<Int>(initialValue) {
    /**
     * Runs after every assignment, even of an equal value, so each set redraws.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        view.invalidate()
    }
}
