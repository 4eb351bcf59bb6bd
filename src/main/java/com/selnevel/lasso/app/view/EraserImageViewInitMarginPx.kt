/*
 * Returns Ultility.dpToPx of 20 for the view's context, recomputed on every invoke.
 */
package com.selnevel.lasso.app.view

import com.selnevel.lasso.app.utils.Ultility

class EraserImageViewInitMarginPx(private val view: EraserImageView) : kotlin.jvm.functions.Function0<Int> {
    override fun invoke(): Int {
        return Ultility.dpToPx(view.context, 20)
    }
}
