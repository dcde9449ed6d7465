/*
 * Only the first getContentIfNotHandled call returns content and every later one returns null,
 * while content itself stays readable any number of times.
 */
package com.qualelor.ipenergizercontroller.util

/**
 * Wraps a LiveData value so an observer acts on it only once.
 */
class Event<T>(val content: T, clearSettings: Boolean = false) {
    private var handled = false

    fun getContentIfNotHandled(): T? {
        if (handled) {
            return null
        }
        handled = true
        return content
    }
}
