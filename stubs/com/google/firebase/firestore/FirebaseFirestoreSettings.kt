// Stand-in for Firestore's settings (not served by any registry here): keeps the cache settings.
package com.google.firebase.firestore

interface LocalCacheSettings

class PersistentCacheSettings private constructor(val sizeBytes: Long) : LocalCacheSettings {
    class Builder {
        private var sizeBytes = 100L * 1024 * 1024

        /**
         * Any size is accepted here, unlike Firestore, which rejects sizes under 1 MiB other than
         * CACHE_SIZE_UNLIMITED.
         */
        fun setSizeBytes(sizeBytes: Long) = apply { this.sizeBytes = sizeBytes }

        fun build() = PersistentCacheSettings(sizeBytes)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(val cacheSettings: LocalCacheSettings) {
    class Builder {
        private var cacheSettings: LocalCacheSettings = PersistentCacheSettings.newBuilder().build()

        fun setLocalCacheSettings(settings: LocalCacheSettings) = apply { cacheSettings = settings }

        fun build() = FirebaseFirestoreSettings(cacheSettings)
    }

    companion object {
        const val CACHE_SIZE_UNLIMITED = -1L
    }
}
