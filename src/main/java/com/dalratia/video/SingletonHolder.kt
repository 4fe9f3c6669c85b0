/*
 * Builds one instance lazily on the first getInstance call, using double-checked locking. A
 * volatile read serves the fast path, and a synchronized re-check stops a second creation. The
 * creator is then dropped so it can never run again.
 */
package com.dalratia.video

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val checkInstance = instance
        if (checkInstance != null) {
            return checkInstance
        }

        return synchronized(this) {
            println("SingletonHolder -> checkInstance == null")
            val checkInstanceAgain = instance
            if (checkInstanceAgain != null) {
                checkInstanceAgain
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
