/*
 * Saves, reads and deletes tracks in a tracks table kept in the same database file that
 * LocationStore.open opens, and mirrors the table in two static lists. save inserts one row. load
 * rebuilds allTracks from every row and copies it into tracks. delete removes a row by rowid and
 * reloads, so both lists match the table again.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved tracks of the "tracks" table: allTracks as stored, tracks as shown. The points are the
 * text Track.setNewTrack reads, "lat:lon:alt|" per point.
 */
public abstract class TrackRepository {

    public static class TrackEntry {
        public final String id, info, points;
        public final int distance;

        TrackEntry(String id, String info, int distance, String points) {
            this.id = id;
            this.info = info;
            this.distance = distance;
            this.points = points;
        }
    }

    public static List<TrackEntry> allTracks = new ArrayList<>();
    public static List<TrackEntry> tracks = new ArrayList<>();

    private static SQLiteDatabase open(Context context) {
        // Going through LocationStore.open also creates the locations table, so either table can
        // be used first.
        SQLiteDatabase db = LocationStore.open(context);
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (description VARCHAR, distance INTEGER, points TEXT);");
        return db;
    }

    /**
     * Does not reload: allTracks and tracks stay as they were until load is called.
     */
    public static void save(Context context, String info, int distance, String points) {
        ContentValues values = new ContentValues();
        values.put("description", info);
        values.put("distance", distance);
        values.put("points", points);
        try (SQLiteDatabase db = open(context)) {
            db.insert("tracks", null, values);
        }
    }

    /**
     * Each TrackEntry takes the SQLite rowid as its id, and that id is what delete later matches.
     */
    public static void load(Context context) {
        allTracks = new ArrayList<>();
        try (SQLiteDatabase db = open(context);
             Cursor cursor = db.rawQuery("SELECT rowid, description, distance, points FROM tracks", null)) {
            while (cursor.moveToNext()) {
                allTracks.add(new TrackEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
            }
        }
        tracks = new ArrayList<>(allTracks);
    }

    public static void delete(Context context, String id) {
        try (SQLiteDatabase db = open(context)) {
            db.delete("tracks", "rowid = ?", new String[]{id});
        }
        load(context);
    }
}
