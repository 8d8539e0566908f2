/*
 * Persists one file pick across process death as JSON strings in private preferences.
 * takePendingRequest rebuilds the started pick, and saveLostFiles replaces it with the outcome.
 * readLostResult hands that outcome out once, rebuilding maps, lists and Base64 bytes through
 * toMap and fromJson.
 */
package unnamed

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * A pick kept across the loss of its process, in the "flutter_file_picker_lost_data" preferences.
 * "pending_request" holds the pick that was started: {"type", "maxSelection", "arguments": {…}}.
 * "lost_result" takes its place with the outcome: {"files": [{"name", "path", "size", "uri",
 * "bytes" (Base64)}]} or {"errorCode", "errorMessage"}. The object is the lock for pendingRestore,
 * waitingResult and the stored data.
 */
object LostDataStore {
    /** A stored pick is being finished without a live result. */
    @JvmField
    var pendingRestore = false

    /** A caller waiting for the restored outcome. */
    @JvmField
    var waitingResult: MethodResult? = null

    class PendingRequest(val type: String, val maxSelection: Int, val arguments: HashMap<String, Any>?)

    private fun prefs(context: Context) = context.getSharedPreferences("flutter_file_picker_lost_data", Context.MODE_PRIVATE)

    @JvmStatic
    fun takePendingRequest(context: Context): PendingRequest? {
        /**
         * No stored request gives null. The request is only read, not removed, so a second call
         * returns it again; missing fields become "" and 0.
         */
        val json = JSONObject(prefs(context).getString("pending_request", null) ?: return null)
        return PendingRequest(
            json.optString("type"),
            json.optInt("maxSelection"),
            json.optJSONObject("arguments")?.let(::toMap)
        )
    }

    @JvmStatic
    fun saveLostFiles(context: Context, files: ArrayList<PickedFile>) {
        val list = JSONArray()
        for (file in files) {
            val json = JSONObject()
            for ((key, value) in file.toMap()) {
                // JSON cannot hold raw bytes, so a ByteArray is stored as unwrapped Base64. A null
                // bytes value passed to JSONObject.put removes the key, so a file without bytes
                // has no "bytes" entry.
                json.put(key, if (value is ByteArray) Base64.encodeToString(value, Base64.NO_WRAP) else value)
            }
            list.put(json)
        }
        // One edit writes the outcome and drops the request, so after apply only the outcome
        // remains.
        prefs(context).edit()
            .putString("lost_result", JSONObject().put("files", list).toString())
            .remove("pending_request")
            .apply()
    }

    /** Takes the stored outcome, so that it is handed out once; null when none is stored. */
    @JvmStatic
    fun readLostResult(context: Context): HashMap<String, Any>? {
        val prefs = prefs(context)
        val stored = prefs.getString("lost_result", null) ?: return null
        // Removed before parsing, so the outcome is handed out once even if the caller then fails.
        prefs.edit().remove("lost_result").apply()
        return toMap(JSONObject(stored))
    }

    private fun toMap(json: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        for (key in json.keys()) map[key] = fromJson(key, json.get(key))
        return map
    }

    /**
     * Only a value under the key "bytes" is decoded from Base64. Array elements are passed null as
     * key, so strings inside lists stay strings, and nested objects and arrays become HashMap and
     * ArrayList.
     */
    private fun fromJson(key: String?, value: Any): Any = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> ArrayList((0 until value.length()).map { fromJson(null, value.get(it)) })
        else -> if (key == "bytes") Base64.decode(value as String, Base64.NO_WRAP) else value
    }
}
