/*
 * Room database over the radios, recent_radios, tracks and alarms tables, stored in one radios.db
 * file, with one shared instance per process handed out by getInstance.
 */
package app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.database.entities.Alarm
import app.database.entities.DatabaseRadio
import app.database.entities.RecentRadio
import app.database.entities.DatabaseTrack

@Database(entities = [DatabaseRadio::class, RecentRadio::class, DatabaseTrack::class, Alarm::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun radioDao(): RadioDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null test inside the lock stops two threads that both saw null from building
         * two databases; applicationContext keeps an Activity from being held.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "radios.db")
                .build().also { instance = it }
        }
    }
}
