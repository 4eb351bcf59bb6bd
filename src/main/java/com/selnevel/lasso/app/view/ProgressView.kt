/*
 * Shows a title-free dialog with a transparent window background and the pls_progress_dialog
 * layout, which neither an outside touch nor the back key can dismiss. All three constructors
 * repeat the same setup after calling the matching Dialog constructor.
 */
package com.selnevel.lasso.app.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

import com.gambi.backgrounderaser.R

class ProgressView : Dialog {
    constructor(context: Context?) : super(context) {
        // This must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.pls_progress_dialog)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    constructor(context: Context?, themeResId: Int) : super(context, themeResId) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.pls_progress_dialog)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.pls_progress_dialog)
        setCanceledOnTouchOutside(false)
        // This overrides the cancelable argument given to this constructor, so the back key never
        // cancels the dialog.
        setCancelable(false)
    }
}
