/*
 * Concrete database class that supplies Room with the schema, open logic and DAO for the Incident
 * table. createOpenHelper wraps a RoomOpenHelper delegate that creates the tables on a fresh file
 * and checks the existing table layout otherwise. It also updates the invalidation tracker and
 * user callbacks when the file opens. createInvalidationTracker registers the Incident table for
 * change tracking. incidentDao lazily builds one IncidentDao_Impl per database object.
 */
package ci.smile.sodeci_mobile.entities.models;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import ci.smile.sodeci_mobile.entities.models.Dao.IncidentDao;
import ci.smile.sodeci_mobile.entities.models.Dao.IncidentDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class SdeDatabase_Impl extends SdeDatabase {
  // Volatile so the unlocked read in incidentDao sees a fully published DAO written by another
  // thread.
  private volatile IncidentDao _incidentDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 matches the @Database version; the identity string passed with it
    // must match the one written into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Incident` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lieuxIncident` TEXT, `descriptionIncident` TEXT, `operationnel` INTEGER, `heureIncident` TEXT, `dateIncident` TEXT, `titreIncident` TEXT, `contacts` TEXT, `photo` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity string under fixed row id 42. On later opens, RoomOpenHelper
        // compares it with the expected value to detect a schema mismatch.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b2c4adead70fb104ec7bb367d942df91\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the Incident table, leaving room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `Incident`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The opened database is recorded before the tracker is set up and callbacks run, so those
        // steps see a usable connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsIncident = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are name, type, not-null flag and primary key position. The id column
        // is not-null and is key column 1, while 0 marks columns outside the key.
        _columnsIncident.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsIncident.put("lieuxIncident", new TableInfo.Column("lieuxIncident", "TEXT", false, 0));
        _columnsIncident.put("descriptionIncident", new TableInfo.Column("descriptionIncident", "TEXT", false, 0));
        _columnsIncident.put("operationnel", new TableInfo.Column("operationnel", "INTEGER", false, 0));
        _columnsIncident.put("heureIncident", new TableInfo.Column("heureIncident", "TEXT", false, 0));
        _columnsIncident.put("dateIncident", new TableInfo.Column("dateIncident", "TEXT", false, 0));
        _columnsIncident.put("titreIncident", new TableInfo.Column("titreIncident", "TEXT", false, 0));
        _columnsIncident.put("contacts", new TableInfo.Column("contacts", "TEXT", false, 0));
        _columnsIncident.put("photo", new TableInfo.Column("photo", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIncident = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIncident = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIncident = new TableInfo("Incident", _columnsIncident, _foreignKeysIncident, _indicesIncident);
        final TableInfo _existingIncident = TableInfo.read(_db, "Incident");
        // Any difference from the table read off disk, such as a column, type, nullability, key,
        // foreign key or index, aborts with both descriptions in the message.
        if (! _infoIncident.equals(_existingIncident)) {
          throw new IllegalStateException("Migration didn't properly handle Incident(ci.smile.sodeci_mobile.entities.models.Incident).\n"
                  + " Expected:\n" + _infoIncident + "\n"
                  + " Found:\n" + _existingIncident);
        }
      }
    }, "b2c4adead70fb104ec7bb367d942df91");
    // The helper opens the file named in the configuration and routes create, open and migration
    // events to the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the Incident table is watched, so observers are notified of writes to that table alone.
    return new InvalidationTracker(this, "Incident");
  }

  @Override
  public IncidentDao incidentDao() {
    // The fast path returns without locking once the DAO exists, and the locked re-check stops two
    // threads from each creating one.
    if (_incidentDao != null) {
      return _incidentDao;
    } else {
      synchronized(this) {
        if(_incidentDao == null) {
          _incidentDao = new IncidentDao_Impl(this);
        }
        return _incidentDao;
      }
    }
  }
}
