// Stand-in for Cloud Storage for Firebase's StorageReference: not the real SDK; a path in the
// bucket, which is the local folder named by the Java system property "storage.root" (no
// default: while it is unset every download fails). Equal paths make equal references.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.firebase.runAsTask
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The system property naming the folder that stands in for the bucket. */
private const val ROOT_PROPERTY = "storage.root"

private val downloads: Executor = Executors.newFixedThreadPool(2) { runnable ->
    Thread(runnable, "storage-standin").apply { isDaemon = true }
}

class StorageReference internal constructor(path: String) {

    /** The object's path from the bucket root, starting with "/"; "/" for the root itself. */
    val path: String = "/" + segments(path).joinToString("/")

    /** The reference at [path] below this one; the two are joined with "/". */
    fun child(path: String): StorageReference = StorageReference(this.path + "/" + path)

    /** Reads the whole object off the main thread; fails when it is missing or larger than [maxDownloadSizeBytes]. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = runAsTask(downloads) {
        val root = System.getProperty(ROOT_PROPERTY)
            ?: throw IllegalStateException("System property $ROOT_PROPERTY is not set")
        val file = File(root, path)
        // A missing object fails with FileNotFoundException here; the SDK fails with a
        // StorageException whose code is ERROR_OBJECT_NOT_FOUND.
        if (!file.isFile) throw FileNotFoundException("Object does not exist at location $path")
        if (file.length() > maxDownloadSizeBytes) {
            throw IOException("Object $path is ${file.length()} bytes, over the limit of $maxDownloadSizeBytes")
        }
        file.readBytes()
    }

    override fun equals(other: Any?): Boolean = other is StorageReference && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = path

    private companion object {
        /** The non-empty parts of [path]. */
        fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}
