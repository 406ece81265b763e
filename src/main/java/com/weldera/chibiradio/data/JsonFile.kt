package com.weldera.chibiradio.data

import java.io.File
import org.json.JSONObject

object JsonFile {
    fun read(f: File): JSONObject? = try { if (f.exists()) JSONObject(f.readText(Charsets.UTF_8)) else null }
        catch (e: Exception) { f.renameTo(File(f.path + ".broken")); null }   // corrupt → keep app alive

    fun write(f: File, o: JSONObject) {
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(o.toString(1), Charsets.UTF_8)
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }   // replace via temp file; delete target if rename fails
    }
}
