/*
 * Keeps in one place the check that gates API 26 code paths.
 */
package unnamed

import android.os.Build

object SdkLevel {
    /** True from API 26 (Android O). */
    @JvmStatic
    fun atLeastO(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
