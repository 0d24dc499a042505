/*
 * A details-screen section that shows one data extension, keyed by column 3 of the section info
 * cursor. Its rows come from one of two sources. When the style options contain "url" or
 * "feedback_set", getRowAdapter builds a single-row MatrixCursor, and shouldLoadLoader then blocks
 * loading. Otherwise restartLoader and onRefresh call loadData, which queries off the main thread
 * and swaps the result into the adapter. On the "/attendee" path, getStatus hides the section when
 * the stored value is empty.
 */
package com.selbero.azimov.pojo.sections

import android.database.Cursor
import android.database.MatrixCursor
import android.text.TextUtils
import androidx.lifecycle.coroutineScope
import com.selbero.azimov.adapter.DataExtensionAdapter
import com.selbero.azimov.adapter.RowAdapter
import com.selbero.azimov.interfaces.DetailsSection
import com.selbero.azimov.interfaces.DetailsView
import com.selbero.azimov.interfaces.LifeCycleObserver
import com.selbero.azimov.model.DataObject
import com.selbero.azimov.model.DetailsDisplay
import com.selbero.azimov.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class DataExtensionSection(
    sectionInfo: Cursor?,
    view: DetailsView?,
    dataObject: DataObject
) : LinearAdapterSection(
    sectionInfo, view, dataObject
), LifeCycleObserver {
    var dataExtensionKey: String

    init {
        // Runs after the superclass constructor, so mSectionInfo is already set when column index
        // 3 is read.
        dataExtensionKey = mSectionInfo.getString(3)
    }

    protected fun loadData() {
        // Returns silently when there is no activity. The coroutine is tied to the activity
        // lifecycle, so it is cancelled when that lifecycle is destroyed.
        val scope = activity?.lifecycle?.coroutineScope ?: return
        scope.launch {
            val cursorLoader = mDataObject.getDataExtensionsByKeyCursorLoader(dataExtensionKey)
            var cursor: Cursor? = null
            try {
                // Only the query runs on the IO dispatcher. The adapter swap and the refresh
                // resume on the scope's dispatcher, which is the main thread for a lifecycle
                // scope.
                withContext(Dispatchers.IO) {
                    cursor = cursorLoader.loadInBackground()
                }
                mRowAdapter.swapCursor(cursor)
                toggleVisibilityFromStatus()
                refreshSection()
            } catch (e: Exception) {
                Log.w("DataExtensionSection", "loadData", e)
            }
        }
    }

    override fun restartLoader() {
        if (shouldLoadLoader()) {
            loadData()
        }
    }

    override fun onRefresh() {
        restartLoader()
    }

    private fun shouldLoadLoader(): Boolean {
        // Sections with either option take their single row from getRowAdapter, so they must not
        // also load from the database.
        return !(mStyleOptions.has("url") || mStyleOptions.has("feedback_set"))
    }

    override fun getRowAdapter(): RowAdapter? {
        // The getter builds a new adapter on each access, so each call gets a fresh instance.
        val adapter = dataExtensionAdapter
        if (adapter != null) {
            adapter.setUseDetailsTheme()
            // When both options are present, "url" wins. The row holds _id -1, the option string
            // as value, blank text columns and the object's serial as serial_ref.
            if (mStyleOptions.has("url")) {
                val matrixCursor = MatrixCursor(
                    arrayOf(
                        "_id",
                        "value",
                        "title",
                        "subtitle",
                        "link",
                        "picture_url",
                        "table_name",
                        "serial_ref"
                    ), 1
                )
                matrixCursor.addRow(
                    arrayOf<Any>(
                        -1,
                        mStyleOptions.optString("url", ""),
                        "",
                        "",
                        "",
                        "",
                        "",
                        mDataObject.serial()
                    )
                )
                adapter.swapCursor(matrixCursor)
            } else if (mStyleOptions.has("feedback_set")) {
                val matrixCursor = MatrixCursor(
                    arrayOf(
                        "_id",
                        "value",
                        "title",
                        "subtitle",
                        "link",
                        "picture_url",
                        "table_name",
                        "serial_ref"
                    ), 1
                )
                matrixCursor.addRow(
                    arrayOf<Any>(
                        -1,
                        mStyleOptions.optString("feedback_set", ""),
                        "",
                        "",
                        "",
                        "",
                        "",
                        mDataObject.serial()
                    )
                )
                adapter.swapCursor(matrixCursor)
            }
        }
        return adapter
    }

    override fun getStatus(): DetailsSection.Status? {
        // The rule applies only to the attendee path: an empty key or edit mode keeps the section
        // visible, and otherwise an empty stored value hides it.
        if (mNav != null && mNav.path == "/attendee") {
            if (TextUtils.isEmpty(
                    dataExtensionKey
                ) || mNav.isEditing
            ) {
                return DetailsSection.Status.VISIBLE
            }
            return if (TextUtils.isEmpty(
                    mDataObject.getDataExtensionByKey(
                        dataExtensionKey
                    )
                )
            ) {
                DetailsSection.Status.HIDDEN
            } else {
                DetailsSection.Status.VISIBLE
            }
        }
        return super.getStatus()
    }

    protected open val dataExtensionAdapter: DataExtensionAdapter?
        get() {
            // Returns null when no activity is attached, and getRowAdapter then passes that null
            // on.
            return if (activity != null) {
                DataExtensionAdapter(
                    activity,
                    null,
                    mHeaderTitle,
                    mStyle as DetailsDisplay.IStyle?,
                    false,
                    dataExtensionKey,
                    mStyleOptions,
                    mDataObject
                )
            } else null
        }
}
