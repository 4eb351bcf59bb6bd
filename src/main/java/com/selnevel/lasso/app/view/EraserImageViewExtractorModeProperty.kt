package com.selnevel.lasso.app.view

import com.selnevel.lasso.app.ExtractorMode
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@Suppress("NON_INTERNAL_PUBLISHED_API_CALL", "EXPOSED_PARAMETER_TYPE")
class EraserImageViewExtractorModeProperty(initialValue: ExtractorMode, private val view: EraserImageView): ObservableProperty<ExtractorMode>(initialValue) {
    /**
     * Fires on every assignment, even re-setting the same mode; the handler receives neither
     * value, so it must read the current mode from the view itself.
     */
    override fun afterChange(property: KProperty<*>, oldValue: ExtractorMode, newValue: ExtractorMode) {
        view.onExtractorModeChange()
    }
}
