package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room Local SQLite Database Entry Point.
 * Stores local copies of property listings, CRM leads, and their notes.
 */
@Database(
    entities = [
        ListingEntity::class,
        LeadEntity::class,
        LeadNoteEntity::class
    ],
    version = 2,
    exportSchema = false
)
/**
 * Single database for the app; the version here must match the version number passed to the open
 * delegate in AppDatabase_Impl.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun listingDao(): ListingDao
    abstract fun leadDao(): LeadDao
    abstract fun leadNoteDao(): LeadNoteDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // @Volatile lets threads that skip the lock see an instance published by another
            // thread; the second check inside the lock keeps a waiting thread from building another.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "estate_ai_local.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
