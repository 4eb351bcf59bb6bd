package com.selnevel.lasso.app.view

import com.selnevel.lasso.app.EraserMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewEraseModeProperty11(initialValue: EraserMode, private val view: EraserImageView): ObservableProperty<EraserMode>(initialValue) {
    /**
     * The handler gets the mode being left; the current one is read from the property.
     */
    override fun afterChange(property: KProperty<*>, oldValue: EraserMode, newValue: EraserMode) {
        view.onEraseModeChange(oldValue)
    }
}
