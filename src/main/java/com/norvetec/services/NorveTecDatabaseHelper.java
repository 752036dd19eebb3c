/*
 * Creates and upgrades the SQLite database that caches product images, with one row per product
 * holding its image URL and bytes.
 */
package com.norvetec.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NorveTecDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = NorveTecDatabaseHelper.class.getName();
    
    public NorveTecDatabaseHelper(
            Context context,
            String name,
            SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        
        Log.d(TAG, String.format("Creating NorveTecDatabaseHelper; version: %d", version));
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: Creating tables");
        
        // Making product_id the primary key lets the storage class's replace call overwrite a
        // product's earlier image row.
        final String TABLE_CREATION_QUERY =
                "create table product_images (" +
                "product_id integer not null primary key" +
                ", image_url text not null" +
                ", image_data blob not null" +
                ");";
        
        try {
            Log.d(TAG, String.format("Executing query: %s", TABLE_CREATION_QUERY));
            
            db.execSQL(TABLE_CREATION_QUERY);
        } catch (SQLiteException ex) {
            // The exception is logged, not rethrown, so opening the database still returns
            // normally.
            Log.e(TAG, "Create table exception", ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: Upgrading from version " +
                oldVersion + " to " +
                newVersion + ", which will destroy all if older version schema is not supported");
        
        // Any version change discards every cached image. The next product list update finds no
        // rows and downloads the images again.
        db.execSQL("drop table if exists product_images");
        
        onCreate(db);
    }
}
