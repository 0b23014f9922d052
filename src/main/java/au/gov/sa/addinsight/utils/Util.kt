/*
 * Gson and String extension helpers: typed JSON parsing, and reading "0"/"1" text as booleans.
 */
package au.gov.sa.addinsight.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The anonymous TypeToken subclass keeps generic arguments such as List<Foo> intact for Gson.
 */
inline fun <reified T> Gson.fromJson(json: String) = fromJson<T>(json, object: TypeToken<T>() {}.type)

fun String.toBooleanFromIntOrNull(): Boolean? {
    // Non-numeric text returns null early; "2" also yields null.
    return when(this.toIntOrNull() ?: return null) {
        0 -> false
        1 -> true
        else -> null
    }
}
