/*
 * Builds layout params for equal-width cells in a horizontal LinearLayout.
 */
package com.alrorix.android2.order

import android.widget.LinearLayout

internal fun cellLayoutParams() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
    marginStart = 6
    marginEnd = 6
}
