/*
 * Room data access contract for incident rows: insert or overwrite, delete one or several, and
 * read every row back as an array ordered by id, highest first.
 */
package ci.smile.sodeci_mobile.entities.models.Dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import ci.smile.sodeci_mobile.entities.models.Incident;

@Dao
public interface IncidentDao {
    /**
     * With REPLACE, inserting an incident whose id already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertIncident(Incident... incidents);
    @Delete
    void deleteIncident(Incident incident);
    @Delete
    void deleteIncident(Incident... incidents);
    @Query("SELECT * FROM incident ORDER BY id DESC")
    Incident[] loadAllIncident();
}
