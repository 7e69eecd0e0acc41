// Part of the Firebase stand-ins (not the real SDK): runs work on an executor and completes a
// play-services Task with its result or its exception.
package com.google.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

internal fun <T> runAsTask(executor: Executor, block: () -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    executor.execute {
        try {
            source.setResult(block())
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}
