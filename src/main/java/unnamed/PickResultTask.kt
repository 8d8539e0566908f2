/*
 * Turns a picker result Intent into the handler's final reply inside a coroutine. Directory picks
 * resolve the tree URI to a filesystem-style path. File picks gather URIs from clipData or data,
 * cap them, and copy each through the content resolver in read, loading bytes when asked. Any
 * exception becomes a "pick_failed" error instead of escaping the coroutine.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Reads the picker's result for request 20304 and finishes the handler: for type "dir" with the
 * chosen directory's path, otherwise with one PickedFile for each URI (at most maxSelection when it
 * is above 0), each copied into copyDir (the activity's cache when null). Failures finish with an
 * error.
 */
class PickResultTask(
    private val data: Intent?,
    private val handler: FilePickerHandler,
    private val arguments: HashMap<String, Any>?,
    private val activity: Activity,
    private val maxSelection: Int,
    private val type: String,
    private val copyDir: File?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (type == "dir") {
                // A result without a URI finishes with null.
                handler.finishWithResult(data?.data?.let(::directoryPath))
                return
            }
            val clip = data?.clipData
            // clipData wins over data, since a multi-select result lists every item there. With
            // neither present the list is empty and the reply is an empty list.
            var uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri }
                       else listOfNotNull(data?.data)
            // For example, three URIs with maxSelection 2 keep the first two; 0 or less keeps all
            // of them.
            if (maxSelection > 0) uris = uris.take(maxSelection)
            // Only the Boolean true turns bytes on; a missing or other value leaves them out.
            val withData = arguments?.get("withData") == true
            handler.finishWithResult(ArrayList(uris.map { read(it, withData) }))
        } catch (e: Exception) {
            handler.finishWithError("pick_failed", e.toString())
        }
    }

    private fun read(uri: Uri, withData: Boolean): PickedFile {
        val resolver = activity.contentResolver
        var name: String? = null
        var size: Long? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(0)
                // A provider that reports no size leaves it null, and the copy's length is used
                // instead.
                size = if (it.isNull(1)) null else it.getLong(1)
            }
        }
        // The name falls back from the provider's display name to the URI's last path segment,
        // then to "file".
        val fileName = name ?: uri.lastPathSegment ?: "file"
        val copy = File(File(copyDir ?: activity.cacheDir, "file_picker"), fileName)
        copy.parentFile!!.mkdirs()
        resolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return PickedFile(fileName, copy.path, size ?: copy.length(), uri.toString(), if (withData) copy.readBytes() else null)
    }

    /** A document tree's path on its volume ("primary" is the shared storage); other URIs give their path. */
    private fun directoryPath(uri: Uri): String {
        if (!DocumentsContract.isTreeUri(uri)) return uri.path ?: uri.toString()
        // For example, tree id "primary:Music" gives the shared storage path plus /Music, and
        // "X:Docs" gives /storage/X/Docs. An id with no colon or nothing after it gives the root
        // alone.
        val parts = DocumentsContract.getTreeDocumentId(uri).split(":", limit = 2)
        val root = if (parts[0] == "primary") Environment.getExternalStorageDirectory().path else "/storage/${parts[0]}"
        return if (parts.size < 2 || parts[1].isEmpty()) root else "$root/${parts[1]}"
    }
}
