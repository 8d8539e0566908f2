/*
 * Holds one pick result; toMap exposes its fields under the keys the reply and LostDataStore use,
 * with bytes null when they were not read.
 */
package unnamed

import java.io.Serializable

/** One picked file, copied to path; bytes only when the pick asked for them. */
class PickedFile(
    private val name: String,
    private val path: String,
    private val size: Long,
    private val uri: String,
    private val bytes: ByteArray?,
) : Serializable {
    fun toMap(): HashMap<String, Any?> =
        hashMapOf("name" to name, "path" to path, "size" to size, "uri" to uri, "bytes" to bytes)
}
