/*
 * Robolectric tests for ProductActivity, the menu editor. Each test seeds Firestore under its own
 * restaurant id, so no test sees another's documents. open() seeds two main categories (only the
 * first has two sub-categories), one item per category, one option group and one topping, then
 * builds the screen and waits for a single row. The tests then drive rows, category chips, the
 * edit dialog and the image picker. They read the resulting documents back through doc().
 */
package com.alrorix.android2.product

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrorix.android2.PHONE
import com.alrorix.android2.R
import com.alrorix.android2.assertOnScreen
import com.alrorix.android2.data.FirestorePaths
import com.alrorix.android2.data.PrefsRepository
import com.alrorix.android2.waitUntil
import com.google.android.material.chip.ChipGroup
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProductActivityTest {
    private val db = FirebaseFirestore.getInstance()

    /** Seeds drinks (coffee, tea subs) and a childless main dish category, with one item each, and opens the screen. */
    private fun open(rid: String): Pair<ProductActivity, RecyclerView> {
        // Set before the activity is built so the screen loads this restaurant's collections.
        PrefsRepository(RuntimeEnvironment.getApplication()).selectedRestaurantId = rid
        val cats = db.collection(FirestorePaths.categoriesPath(rid))
        cats.document("c1").set(mapOf("name" to "Đồ uống", "order" to 1))
        cats.document("c2").set(mapOf("name" to "Món chính", "order" to 2))
        cats.document("s1").set(mapOf("name" to "Cà phê", "parentId" to "c1", "order" to 1))
        cats.document("s2").set(mapOf("name" to "Trà", "parentId" to "c1", "order" to 2))
        val menu = db.collection(FirestorePaths.menuPath(rid))
        // Prices use an Int, a Double and an Int, so the list must render both number types.
        menu.document("m1").set(mapOf("name" to "Cà phê sữa", "price" to 500, "subCategoryId" to "s1", "order" to 1))
        menu.document("m2").set(mapOf("name" to "Trà đào", "price" to 450.0, "subCategoryId" to "s2", "order" to 1))
        // status false marks this item out of stock, which the list test checks.
        menu.document("m3").set(mapOf("name" to "Cơm", "price" to 900, "subCategoryId" to "c2", "order" to 1, "status" to false))
        db.collection(FirestorePaths.optionsPath(rid)).document("g1").set(mapOf("name" to "Size"))
        db.collection(FirestorePaths.toppingsPath(rid)).document("t1").set(mapOf("name" to "Trân châu"))
        val activity = Robolectric.buildActivity(ProductActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.productRecycler)
        // Only one row is expected at first: the first sub-category's single item, shown by
        // default.
        waitUntil { recycler.adapter?.itemCount == 1 }
        return activity to recycler
    }

    private fun rows(recycler: RecyclerView): List<View> {
        // measure(0,0) is unconstrained and the fixed layout box lets the RecyclerView create and
        // bind children without a real window.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun names(recycler: RecyclerView) = rows(recycler).map { it.findViewById<TextView>(R.id.nameText).text.toString() }

    /**
     * Returns the chip whose text matches exactly; first() throws if no chip has that text.
     */
    private fun chip(group: Int, activity: Activity, text: String) =
        (activity.findViewById<ChipGroup>(group) as ViewGroup).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) as TextView }.first { it.text == text }
        }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun openEdit(recycler: RecyclerView): AlertDialog {
        rows(recycler)[0].findViewById<View>(R.id.btnEdit).performClick()
        return latestDialog()
    }

    /**
     * Reads result straight from the get() task without awaiting it.
     */
    private fun doc(rid: String, id: String) = db.document(FirestorePaths.menuPath(rid) + "/" + id).get().result

    @Test
    @Config(qualifiers = PHONE)
    fun listsLiveMenuAsRowsFilteredByTheChosenChip() {
        val (activity, recycler) = open("prod-list")
        assertOnScreen(activity, R.id.headerBackButton, R.id.btnTakeout, R.id.btnShift, R.id.btnProducts, R.id.btnSettings)
        assertFalse(recycler.layoutManager is GridLayoutManager)
        assertEquals(listOf("Cà phê sữa"), names(recycler))
        // 500 is shown with the yen sign and no decimals.
        assertEquals("500円", rows(recycler)[0].findViewById<TextView>(R.id.priceText).text.toString())

        chip(R.id.subCategoryChips, activity, "Trà").performClick()
        waitUntil { names(recycler) == listOf("Trà đào") }
        // An item added after the screen opened must appear in the filtered list without any user
        // action.
        db.collection(FirestorePaths.menuPath("prod-list")).document("m4")
            .set(mapOf("name" to "Trà sữa", "price" to 600, "subCategoryId" to "s2", "order" to 2))
        waitUntil { names(recycler) == listOf("Trà đào", "Trà sữa") }

        chip(R.id.mainCategoryChips, activity, "Món chính").performClick()
        waitUntil { names(recycler) == listOf("Cơm") }
        // The main dish category has no sub-categories, so the sub chip row is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.subCategoryChips).visibility)
        // The seeded item has status false, so its row shows the out-of-stock label.
        assertEquals(View.VISIBLE, rows(recycler)[0].findViewById<View>(R.id.outOfStockLabel).visibility)
    }

    @Test
    fun statusSwitchWritesTheItemStatus() {
        val (_, recycler) = open("prod-status")
        // One click on the switch turns the item off, writing status false.
        rows(recycler)[0].findViewById<View>(R.id.statusSwitch).performClick()
        waitUntil { doc("prod-status", "m1").getBoolean("status") == false }
        waitUntil { rows(recycler)[0].findViewById<View>(R.id.outOfStockLabel).visibility == View.VISIBLE }
    }

    @Test
    fun editDialogSavesFieldsCategoryOptionGroupsAndToppings() {
        val (_, recycler) = open("prod-edit")
        val dialog = openEdit(recycler)
        dialog.findViewById<EditText>(R.id.editName)!!.setText("Cà phê đen")
        dialog.findViewById<EditText>(R.id.editPrice)!!.setText("550")
        dialog.findViewById<EditText>(R.id.editKitchenName)!!.setText("CF den")
        dialog.findViewById<EditText>(R.id.editBarcode)!!.setText("4900001")
        // Index 1 is the tea sub-category, whose id s2 is asserted after the save.
        dialog.findViewById<Spinner>(R.id.editCategory)!!.setSelection(1) // "Đồ uống > Trà"
        for ((button, label) in listOf(R.id.btnSelectOptions to "Size", R.id.btnSelectToppings to "Trân châu")) {
            val b = dialog.findViewById<TextView>(button)!!
            // The option and topping buttons get their listeners only after their lists load, so
            // the click waits.
            waitUntil { b.hasOnClickListeners() }
            b.performClick()
            val chooser = latestDialog()
            // Walks the view tree depth first to collect every leaf view, so the CheckBox can be
            // found wherever the chooser puts it.
            fun all(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
            all(chooser.window!!.decorView).filterIsInstance<CheckBox>().first { it.text == label }.performClick()
            chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The button text ends with the number of picked entries, here "(1)".
            waitUntil { b.text.endsWith("(1)") }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { doc("prod-edit", "m1").getString("name") == "Cà phê đen" }
        val saved = doc("prod-edit", "m1")
        // The typed "550" is stored as a number, read back as 550.0.
        assertEquals(550.0, saved.getDouble("price")!!, 0.0)
        assertEquals("s2", saved.getString("subCategoryId"))
        assertEquals("CF den", saved.getString("kitchenName"))
        assertEquals("4900001", saved.getString("barcode"))
        assertEquals(listOf("g1"), saved.get("optionGroupIds"))
        assertEquals(listOf("t1"), saved.get("toppingIds"))
        // The row disappears because the item moved to the tea sub-category while the coffee chip
        // is still selected.
        waitUntil { names(recycler).isEmpty() } // moved to the tea sub
    }

    @Test
    fun priceThatIsNotANumberSavesNothing() {
        val (_, recycler) = open("prod-badprice")
        val dialog = openEdit(recycler)
        dialog.findViewById<EditText>(R.id.editName)!!.setText("Đổi tên")
        dialog.findViewById<EditText>(R.id.editPrice)!!.setText("abc")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An always-true wait just lets pending async work run before the unchanged values are
        // asserted.
        waitUntil { true }
        assertEquals("Cà phê sữa", doc("prod-badprice", "m1").getString("name"))
        // Name and price both keep their seeded values, so a bad price blocks the whole save.
        assertEquals(500L, doc("prod-badprice", "m1").getLong("price"))

        // With every category deleted the item stays listed; its edit dialog still opens and saves in place.
        listOf("c1", "c2", "s1", "s2").forEach { db.document(FirestorePaths.categoriesPath("prod-badprice") + "/" + it).delete() }
        waitUntil { true }
        openEdit(recycler).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã lưu" }
        // With the categories gone, the save keeps the item's existing sub-category.
        assertEquals("s1", doc("prod-badprice", "m1").getString("subCategoryId"))
    }

    @Test
    fun deleteRemovesTheItem() {
        val (_, recycler) = open("prod-delete")
        rows(recycler)[0].findViewById<View>(R.id.btnDelete).performClick()
        // Deletion happens only after the confirm dialog's positive button.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { recycler.adapter?.itemCount == 0 }
        assertFalse(doc("prod-delete", "m1").exists())
        assertEquals("Đã xóa", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedImageIsUploadedAndItsDownloadUrlSaved() {
        val (activity, recycler) = open("prod-image")
        val dialog = openEdit(recycler)
        dialog.findViewById<View>(R.id.btnSelectImage)!!.performClick()
        // The image button must start a GET_CONTENT picker for result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = File.createTempFile("picked", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Delivers a picked local file of four bytes back to the activity as the picker's result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Đã chọn ảnh" }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { doc("prod-image", "m1").getString("imageUrl") != null }
        val url = Uri.parse(doc("prod-image", "m1").getString("imageUrl"))
        // The upload is stored under menu_images with the item id and a .jpeg name.
        assertTrue(url.path!!.endsWith("menu_images/m1.jpeg"))
        // The download URL's path is read as a local file here, and it must hold exactly the
        // picked bytes.
        assertEquals(listOf<Byte>(1, 2, 3, 4), File(url.path!!).readBytes().toList())
    }
}
