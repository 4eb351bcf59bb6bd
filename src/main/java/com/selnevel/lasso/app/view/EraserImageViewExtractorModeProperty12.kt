package com.selnevel.lasso.app.view

import com.selnevel.lasso.app.ExtractorMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewExtractorModeProperty12(initialValue: ExtractorMode, private val view: EraserImageView): ObservableProperty<ExtractorMode>(initialValue) {
    /**
     * Triggered on every write, including a repeat of the current mode, without any change check.
     */
    override fun afterChange(property: KProperty<*>, oldValue: ExtractorMode, newValue: ExtractorMode) {
        view.onExtractorModeChange()
    }
}
