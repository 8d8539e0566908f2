/*
 * Tracks in resumed whether the activity is in the foreground, keeps the newest intent as its
 * intent, and lets filePickerHandler take activity results before the default handling runs.
 */
package com.torvorix.app

import android.app.Activity
import android.content.Intent
import unnamed.FilePickerHandler

/**
 * The app's start, opened by the launcher and by the call and note notifications, whose intents
 * become its intent. Activity results go to its FilePickerHandler first.
 */
class MainActivity : Activity() {
    @JvmField
    val filePickerHandler = FilePickerHandler(this)

    override fun onResume() {
        super.onResume()
        // Set only after super.onResume and cleared before super.onPause, so resumed is true only
        // while the activity is fully resumed; other threads may read it without a lock.
        resumed = true
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity, so a later notification's extras would be lost.
        setIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The handler returns true for results it consumes, so super sees only the rest.
        if (!filePickerHandler.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        @Volatile
        @JvmField
        var resumed: Boolean = false
    }
}
