package com.alrorix.android2.order

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alrorix.android2.data.TableModel
import kotlin.jvm.internal.Ref

/**
 * Click listener for a table view; hands the captured table state and the clicked view
 * to the activity's table click handling.
 */
class TableClickListener(
    private val ref: Ref.ObjectRef<*>,
    private val activity: TableListActivity,
    private val name: String,
    private val table: TableModel,
    private val textView: TextView,
    private val imageView: ImageView
) : View.OnClickListener {

    /**
     * The activity is both the receiver and an argument; v may be null, as the OnClickListener
     * signature allows.
     */
    override fun onClick(v: View?) {
        activity.handleTableClick(ref, activity, name, table, textView, imageView, v)
    }
}
