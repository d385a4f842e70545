// Stand-in for Google Play services' tasks (com.google.android.gms.tasks), since these machines
// have no Google Play: only the members this project calls. A Task is complete when it is made and
// calls each listener added with its result or its exception.
package com.google.android.gms.tasks

import android.app.Activity

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
    /**
     * Calls the listener at once on this thread; Play services posts listeners to the main thread.
     */
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>) = addOnSuccessListener(listener)

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = addOnFailureListener(listener)

    companion object {
        fun <T> of(result: T) = Task(result, null)
        fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
