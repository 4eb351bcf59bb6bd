package com.selnevel.lasso.app.view

import com.selnevel.lasso.app.EraserMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewEraseModeProperty7(initialValue: EraserMode, private val view: EraserImageView): ObservableProperty<EraserMode>(initialValue) {
    /**
     * Runs even when the same mode is assigned again, passing that same mode as old.
     */
    override fun afterChange(property: KProperty<*>, oldValue: EraserMode, newValue: EraserMode) {
        view.onEraseModeChange(oldValue)
    }
}
