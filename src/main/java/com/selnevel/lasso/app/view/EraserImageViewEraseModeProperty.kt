package com.selnevel.lasso.app.view

import com.selnevel.lasso.app.EraserMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewEraseModeProperty(initialValue: EraserMode, private val view: EraserImageView): ObservableProperty<EraserMode>(initialValue) {
    /**
     * The new mode is already stored by now; only the previous mode is passed on.
     * Runs even when the same mode is assigned again, passing that same mode as old.
     */
    override fun afterChange(property: KProperty<*>, oldValue: EraserMode, newValue: EraserMode) {
        view.onEraseModeChange(oldValue)
    }
}
