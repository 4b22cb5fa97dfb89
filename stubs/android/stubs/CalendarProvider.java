// Stand-in for the device's calendar content provider (authority com.android.calendar), which the
// host doesn't have: it keeps the rows inserted in each table (events, reminders, calendars), gives
// each its _id, and answers whole-table queries with the columns asked for (a projection is needed). Tests register it with
// Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY).
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarProvider extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<ContentValues> table(Uri uri) {
        String name = uri.getPathSegments().get(0);
        if (!tables.containsKey(name)) tables.put(name, new ArrayList<ContentValues>());
        return tables.get(name);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        row.put("_id", (long) rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any selection throws here, where the platform calendar provider filters rows by it.
        if (selection != null) throw new UnsupportedOperationException("selection");
        List<ContentValues> rows = table(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] line = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) line[i] = row.get(projection[i]);
            cursor.addRow(line);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Updating and deleting always throw here; the platform provider changes or removes the
     * matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
