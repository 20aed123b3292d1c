/*
 * SQLite store of favourite wallpapers in wallpaper.db, with one row per image_id that holds every
 * Wallpaper field. Adding replaces any row with the same image_id, so repeated adds keep one copy.
 * Lookup and delete match on image_id alone, and each call opens the database through
 * SQLiteOpenHelper.
 */
package com.valmemex.videos.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmemex.videos.models.Wallpaper;

/** The favourite wallpapers, one row each with the wallpaper's fields. */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "favorite";

    public DBHelper(Context context) {
        // Database version 1; raising it runs onUpgrade, which drops and recreates the table and
        // so discards every stored favourite.
        super(context, "wallpaper.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (image_id TEXT PRIMARY KEY, type TEXT, image_upload TEXT,"
                + " image_url TEXT, category_name TEXT, resolution TEXT, size TEXT, mime TEXT,"
                + " views INTEGER, downloads INTEGER, tags TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public boolean isFavoritesExist(String image_id) {
        // The id is bound as an argument, not joined into the SQL. moveToFirst is true exactly
        // when a matching row exists, and try-with-resources closes the cursor.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE image_id = ?", new String[]{image_id})) {
            return cursor.moveToFirst();
        }
    }

    public void addOneFavorite(Wallpaper wallpaper) {
        ContentValues values = new ContentValues();
        values.put("image_id", wallpaper.image_id);
        values.put("type", wallpaper.type);
        values.put("image_upload", wallpaper.image_upload);
        values.put("image_url", wallpaper.image_url);
        values.put("category_name", wallpaper.category_name);
        values.put("resolution", wallpaper.resolution);
        values.put("size", wallpaper.size);
        values.put("mime", wallpaper.mime);
        values.put("views", wallpaper.views);
        values.put("downloads", wallpaper.downloads);
        values.put("tags", wallpaper.tags);
        // With CONFLICT_REPLACE, a second add for the same image_id primary key replaces the
        // earlier row.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavorites(Wallpaper wallpaper) {
        // Deleting an id that has no row changes nothing.
        getWritableDatabase().delete(TABLE, "image_id = ?", new String[]{wallpaper.image_id});
    }
}
