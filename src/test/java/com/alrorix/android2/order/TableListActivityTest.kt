package com.alrorix.android2.order

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.R
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.waitUntil
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TableListActivityTest {
    private val db = FirebaseFirestore.getInstance()

    private fun texts(recycler: RecyclerView, id: Int): List<String> {
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun listsTablesAndTakeoutOrdersLive() {
        val rid = "floor-live"
        PrefsRepository(RuntimeEnvironment.getApplication()).selectedRestaurantId = rid
        val tables = db.collection(FirestorePaths.tablesPath(rid))
        tables.document("t2").set(mapOf("name" to "B2", "order" to 2, "status" to "available"))
        tables.document("t1").set(mapOf("name" to "A1", "order" to 1, "status" to "occupied", "orderId" to "o1"))
        db.collection(FirestorePaths.ordersPath(rid)).document("o1")
            .set(mapOf("status" to "pending", "tableId" to "t1", "total" to 1200, "customerCount" to 3))

        val activity = Robolectric.buildActivity(TableListActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { recycler.adapter?.itemCount == 2 }
        assertEquals(listOf("A1", "B2"), texts(recycler, R.id.tableName))
        assertEquals(listOf("¥1,200"), texts(recycler, R.id.tableAmount).filter { it.isNotEmpty() && it != "—" })

        tables.document("t3").set(mapOf("name" to "C3", "order" to 3))
        waitUntil { recycler.adapter?.itemCount == 3 }

        db.collection(FirestorePaths.ordersPath(rid)).document("o2")
            .set(mapOf("status" to "pending", "tableId" to "takeout", "takeoutCounter" to 7, "total" to 500))
        activity.findViewById<View>(R.id.tabTakeout).performClick()
        waitUntil { recycler.adapter?.itemCount == 2 }
        assertEquals(listOf("#0007"), texts(recycler, R.id.tableName))
    }
}
