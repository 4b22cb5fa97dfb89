/*
 * Implements the incident DAO over a RoomDatabase, translating each call into SQLite statements.
 * The constructor builds two reusable statement adapters: one for INSERT OR REPLACE and one for
 * DELETE by id, each with a bind method mapping Incident fields to numbered placeholders. Insert
 * and delete calls run inside a database transaction. The load method maps cursor rows back into
 * new Incident objects field by field. Nullable Boolean values are stored as integer 1, 0 or NULL,
 * and are converted back the same way.
 */
package ci.smile.sodeci_mobile.entities.models.Dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import ci.smile.sodeci_mobile.entities.models.Incident;

@SuppressWarnings({"unchecked", "deprecation"})
public class IncidentDao_Impl implements IncidentDao {
  // The database owning the connection and transactions; it is shared by both adapters and by the
  // query method.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfIncident;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfIncident;

  public IncidentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIncident = new EntityInsertionAdapter<Incident>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL so SQLite assigns the next autoincrement
        // id. For example, a fresh Incident with id 0 gets a new row, while one with id 5 replaces
        // row 5.
        return "INSERT OR REPLACE INTO `Incident`(`id`,`lieuxIncident`,`descriptionIncident`,`operationnel`,`heureIncident`,`dateIncident`,`titreIncident`,`contacts`,`photo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Incident value) {
        // Placeholder order must match the column list in the query above: 1 is id, then 2 to 9
        // follow the listed columns.
        stmt.bindLong(1, value.getId());
        if (value.getLieuxIncident() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLieuxIncident());
        }
        if (value.getDescriptionIncident() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescriptionIncident());
        }
        final Integer _tmp;
        // Maps the nullable Boolean to an integer column: true becomes 1, false becomes 0, and
        // null stays SQL NULL so it can be read back as null.
        _tmp = value.getOperationnel() == null ? null : (value.getOperationnel() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getHeureIncident() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getHeureIncident());
        }
        if (value.getDateIncident() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDateIncident());
        }
        if (value.getTitreIncident() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTitreIncident());
        }
        if (value.getContacts() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getContacts());
        }
        if (value.getPhoto() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPhoto());
        }
      }
    };
    this.__deletionAdapterOfIncident = new EntityDeletionOrUpdateAdapter<Incident>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone; the other fields of the passed incident play no part in
        // the delete.
        return "DELETE FROM `Incident` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Incident value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertIncident(Incident... incidents) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back, so
    // a varargs call stores all of its incidents or none.
    __db.beginTransaction();
    try {
      __insertionAdapterOfIncident.insert(incidents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteIncident(Incident incident) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfIncident.handle(incident);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteIncident(Incident... incidents) {
    __db.beginTransaction();
    try {
      // Runs the delete once per incident within the same transaction; an id with no matching row
      // deletes nothing and causes no error.
      __deletionAdapterOfIncident.handleMultiple(incidents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Incident[] loadAllIncident() {
    final String _sql = "SELECT * FROM incident ORDER BY id DESC";
    // No arguments are bound because the query has no placeholders; the statement is handed back
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow fails fast if
      // the table lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfLieuxIncident = _cursor.getColumnIndexOrThrow("lieuxIncident");
      final int _cursorIndexOfDescriptionIncident = _cursor.getColumnIndexOrThrow("descriptionIncident");
      final int _cursorIndexOfOperationnel = _cursor.getColumnIndexOrThrow("operationnel");
      final int _cursorIndexOfHeureIncident = _cursor.getColumnIndexOrThrow("heureIncident");
      final int _cursorIndexOfDateIncident = _cursor.getColumnIndexOrThrow("dateIncident");
      final int _cursorIndexOfTitreIncident = _cursor.getColumnIndexOrThrow("titreIncident");
      final int _cursorIndexOfContacts = _cursor.getColumnIndexOrThrow("contacts");
      final int _cursorIndexOfPhoto = _cursor.getColumnIndexOrThrow("photo");
      // The array is sized from the row count, so an empty table gives a zero-length array rather
      // than null.
      final Incident[] _result = new Incident[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final Incident _item;
        _item = new Incident();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpLieuxIncident;
        _tmpLieuxIncident = _cursor.getString(_cursorIndexOfLieuxIncident);
        _item.setLieuxIncident(_tmpLieuxIncident);
        final String _tmpDescriptionIncident;
        _tmpDescriptionIncident = _cursor.getString(_cursorIndexOfDescriptionIncident);
        _item.setDescriptionIncident(_tmpDescriptionIncident);
        final Boolean _tmpOperationnel;
        final Integer _tmp;
        // NULL is checked before getInt, because getInt on a NULL cell cannot be told apart from a
        // stored 0 and would read back as false instead of null.
        if (_cursor.isNull(_cursorIndexOfOperationnel)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfOperationnel);
        }
        // Any nonzero stored value reads as true; for example, 2 becomes true and 0 becomes false.
        _tmpOperationnel = _tmp == null ? null : _tmp != 0;
        _item.setOperationnel(_tmpOperationnel);
        final String _tmpHeureIncident;
        _tmpHeureIncident = _cursor.getString(_cursorIndexOfHeureIncident);
        _item.setHeureIncident(_tmpHeureIncident);
        final String _tmpDateIncident;
        _tmpDateIncident = _cursor.getString(_cursorIndexOfDateIncident);
        _item.setDateIncident(_tmpDateIncident);
        final String _tmpTitreIncident;
        _tmpTitreIncident = _cursor.getString(_cursorIndexOfTitreIncident);
        _item.setTitreIncident(_tmpTitreIncident);
        final String _tmpContacts;
        _tmpContacts = _cursor.getString(_cursorIndexOfContacts);
        _item.setContacts(_tmpContacts);
        final String _tmpPhoto;
        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
        _item.setPhoto(_tmpPhoto);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
