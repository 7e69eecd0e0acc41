// Stand-in for Cloud Storage for Firebase: not the real SDK; the bucket is replaced by a local
// folder named by the Java system property "storage.root" (no default: while it is unset every
// download fails). An object at path "a/b.webp" is the file <storage.root>/a/b.webp.
package com.google.firebase.storage

import com.google.firebase.Firebase

private val instance by lazy { FirebaseStorage() }

/** The process-wide Storage instance. */
val Firebase.storage: FirebaseStorage
    get() = instance

class FirebaseStorage internal constructor() {
    /** The reference to the root of the bucket. */
    val reference: StorageReference
        get() = StorageReference("/")
}
