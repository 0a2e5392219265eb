/*
 * Reads and deletes rows of the locations table in a private SQLite database and keeps the results
 * in two static lists shared by every caller. load refills allPoints from the table and copies it
 * into points, so points can be narrowed without touching allPoints. delete removes one row and
 * then reloads, leaving both lists in step with the table.
 */
package storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved points of the "locations" table: allPoints as stored, points as shown.
 */
public abstract class LocationStore {

    public static class PointEntry {
        public final String id, info, latitude, longitude;

        PointEntry(String id, String info, String latitude, String longitude) {
            this.id = id;
            this.info = info;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static List<PointEntry> allPoints = new ArrayList<>();
    public static List<PointEntry> points = new ArrayList<>();

    public static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("GPSCompassDB2", Context.MODE_PRIVATE, null);
        // All three columns are text, so coordinates come back as the strings they were stored as.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (description VARCHAR," + "latitude VARCHAR,longitude VARCHAR);");
        return db;
    }

    public static void load(Context context) {
        // A new list is built rather than the old one cleared, so any earlier reference to
        // allPoints keeps its old content.
        allPoints = new ArrayList<>();
        try (SQLiteDatabase db = open(context);
             Cursor cursor = db.rawQuery("SELECT rowid, description, latitude, longitude FROM locations", null)) {
            while (cursor.moveToNext()) {
                allPoints.add(new PointEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        points = new ArrayList<>(allPoints);
    }

    public static void delete(Context context, String id) {
        try (SQLiteDatabase db = open(context)) {
            db.delete("locations", "rowid = ?", new String[]{id});
        }
        load(context);
    }
}
