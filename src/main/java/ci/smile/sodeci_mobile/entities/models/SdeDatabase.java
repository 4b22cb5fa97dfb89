/*
 * Declares the Room database that holds the Incident table and hands out its DAO. It keeps one
 * lazily built instance per process, named SDE_DB and bound to the application context. This
 * ensures the singleton does not retain a shorter-lived context.
 */
package ci.smile.sodeci_mobile.entities.models;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import ci.smile.sodeci_mobile.entities.models.Dao.IncidentDao;

@Database(entities = {Incident.class}, version = 1, exportSchema = false)
public abstract class SdeDatabase  extends RoomDatabase {
    public abstract IncidentDao incidentDao();

    private static SdeDatabase INSTANCE;

    // Checks INSTANCE before and after taking the class lock, so concurrent first callers build
    // the database only once.
    public static SdeDatabase getSdeDatabase(Context context){
        if (INSTANCE == null){
            synchronized (SdeDatabase.class){
                if (INSTANCE == null){
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            SdeDatabase.class,"SDE_DB").build();
                }
            }
        }
        return INSTANCE;
    }
    // Only clears the cached reference; the next getSdeDatabase call builds a new instance.
    public static void DestroyInstance(){
        INSTANCE = null;
    }


}
