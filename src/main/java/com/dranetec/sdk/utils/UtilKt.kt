/*
 * Helpers for turning objects into JSON, turning JSON strings into maps, and opening a URL in an
 * Activity.
 */
@file:JvmName("UtilKt")

package com.dranetec.sdk.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlin.properties.ReadWriteProperty
import org.json.JSONObject

/**
 * If Gson throws while serializing, the plain toString() result is returned instead.
 */
internal inline fun Any.toJsonString(): String {
    return try {
        GsonBuilder().create().toJson(this)
    } catch (e: Exception) {
        toString()
    }
}

internal fun <T> asyncInit(initializer: suspend () -> T): ReadWriteProperty<Any?, T> =
    AsyncInitDelegate<T>(initializer)

/**
 * On a parse failure the input is printed and the exception is rethrown.
 */
internal fun String.parseJsonMap() =
    try {
        @Suppress("UNCHECKED_CAST")
        (Gson().fromJson(this, MutableMap::class.java) as Map<String, Any>)
    } catch (e: Exception) {
        println(this)
        throw e
    }

/**
 * Goes through values recursively; for example {"a":"{\"b\":1}"} becomes {a={b=1.0}}, since Gson
 * reads numbers as Double.
 */
internal fun Map<String, Any>.expandJsonStrings(): Map<String, Any> {
    return mapValues {
        val value = it.value
        when {
            value is Map<*, *> && value.isNestedMap() -> {
                @Suppress("UNCHECKED_CAST")
                (value as Map<String, Any>).expandJsonStrings()
            }
            value is String && value.isJsonObject() -> {
                value.parseJsonMap().expandJsonStrings()
            }
            else -> value
        }
    }
}

internal fun String.isJsonObject() =
    try {
        JSONObject(this)
        true
    } catch (e: Exception) {
        false
    }

/**
 * Returns true for any map, so every Map value is expanded.
 */
internal fun Map<*, *>.isNestedMap() = true

internal fun Activity.openUrl(url: String) {
    Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse(url)
    }.also { intent ->
        startActivity(intent)
    }
}
