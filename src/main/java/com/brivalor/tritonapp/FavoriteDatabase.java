/*
 * Stores favorited items as rows of one SQLite table whose name, column mapping and select-all
 * query each subclass supplies, and announces each change through a local broadcast. Adding
 * converts a Bundle to ContentValues and inserts it; removing deletes by the "Id" string; listing
 * runs the subclass query and converts each row back to a Bundle; the id and membership queries
 * read only the Id column. Every public method opens the database, does its one operation and
 * closes it again in a finally block, so no connection is held between calls. The Context used for
 * broadcasts is static, shared by every instance, and cleared by release().
 */
package com.brivalor.tritonapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class FavoriteDatabase extends SQLiteOpenHelper {
    protected static final String TAG = Log.makeTag("FavoriteDatabase");
    protected static final String KEY_STR_ID = "Id";
    /**
     * Only the Id column is fetched by isFavorite, since the presence of a row is all it needs to
     * know.
     */
    private static final String[] ISFAVORITE_COLUMNS = new String[]{KEY_STR_ID};
    private static final String SELECTION_KEY_EQUALS = " Id=?";
    /**
     * Extras of the add and remove broadcasts: the item's Bundle, and whether it is now a favorite
     * (true after an add, false after a remove).
     */
    public static final String EXTRA_BUNDLE = "com.brivalor.extra.Bundle";
    public static final String EXTRA_BOOL_FAVORITED = "com.brivalor.extra.boolean.favorited";

    /**
     * Static, so each constructor call and each release() changes it for every instance;
     * getContext() and both broadcasts read it.
     */
    protected static Context mContext;
    /**
     * Built by a field initializer, which runs inside the constructor before any subclass field is
     * assigned, so getTableName() must return its value without relying on subclass state.
     */
    private final String QUERY_SELECT_ALL_IDS = "SELECT " + KEY_STR_ID + " FROM " + getTableName();
    /**
     * One-slot argument array reused by every isFavorite call to bind the searched id.
     */
    private final String[] mIsFavoriteSelectionArgs =  new String[1];

    //==============================================================================================
    // Constructor
    //==============================================================================================

    public FavoriteDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    public void release() {
        // Closes the helper, then clears the static Context shared by all instances.
        close();
        mContext = null;
    }

    public void addFavorite(Bundle favoriteBundle) {

        if (favoriteBundle == null) {
            return;
        }

        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = bundleToContentValues(favoriteBundle);
        try {
            // With CONFLICT_IGNORE a row rejected by a table constraint is skipped instead of
            // raising an error, and -1 is returned just as on failure, so only a row actually
            // inserted leads to the broadcast below.
            final long newId = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (newId != -1) {
                // DB row inserted

                final Intent intent = new Intent();
                intent.setAction(getActionItemAdded());
                intent.putExtra(EXTRA_BOOL_FAVORITED, true);
                intent.putExtra(EXTRA_BUNDLE, favoriteBundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

        } catch (SQLiteException e) {
            // Database errors go to Assert.fail instead of being rethrown; the finally block still
            // closes the database.
            Assert.fail(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean removeFavorite(Bundle favoriteBundle) {
        if (favoriteBundle == null) {
            return false;
        }

        final String itemId = favoriteBundle.getString(KEY_STR_ID);
        // Without an Id there is no row to match, so nothing is deleted, nothing is broadcast and
        // false is returned.
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }

        final SQLiteDatabase db = this.getWritableDatabase();
        boolean deleted = false;

        try {
            // Removes every row whose Id equals the item's; the count returned decides both the
            // result and whether the removal is broadcast.
            final int nbRowsChanged = db.delete(getTableName(), KEY_STR_ID + "=?", new String[]{itemId});
            deleted = (nbRowsChanged > 0);

            if (deleted) {
                final Intent intent = new Intent();
                intent.setAction(getActionItemRemoved());
                intent.putExtra(EXTRA_BOOL_FAVORITED, false);
                intent.putExtra(EXTRA_BUNDLE, favoriteBundle);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

        } catch (SQLiteException e) {
            Assert.fail(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return deleted;
    }

    public ArrayList<Bundle> getAllFavorites() {
        final ArrayList<Bundle> bundleList = new ArrayList<>();

        final SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // The subclass query decides which columns come back, so cursorToBundle must match the
            // columns that query returns.
            cursor = db.rawQuery(getSelectAllQuery(), null);
            // moveToFirst is false on an empty result, so the do/while body runs only when at
            // least one row exists and an empty list is returned otherwise.
            if (cursor.moveToFirst()) {
                do {
                    bundleList.add(cursorToBundle(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Assert.fail(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return bundleList;
    }

    public HashSet<String> getAllFavoriteIds() {
        final HashSet<String> ids = new HashSet<>();

        final SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(QUERY_SELECT_ALL_IDS, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // A row whose Id can't be read is logged and skipped so the rest of the
                        // set is still collected; duplicate ids collapse into one entry.
                        ids.add(cursor.getString(0));
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Assert.fail(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ids;
    }

    public boolean isFavorite(Bundle itemBundle) {
        if (itemBundle == null) {
            return false;
        }
        // A bundle without an Id yields null, which the string overload treats as not a favorite.
        return isFavorite(itemBundle.getString(KEY_STR_ID));
    }

    public boolean isFavorite(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }

        boolean isFavorite = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            mIsFavoriteSelectionArgs[0] = itemId;
            // LIMIT 1 stops at the first match, so the count is 0 or 1 and only tells whether the
            // id exists.
            cursor = db.query(getTableName(), ISFAVORITE_COLUMNS, SELECTION_KEY_EQUALS, mIsFavoriteSelectionArgs, null, null, null, "1");
            isFavorite = (cursor.getCount() > 0);
        } catch (SQLiteException e) {
            Assert.fail(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return isFavorite;
    }

    //==============================================================================================
    // Internal Methods
    //==============================================================================================

    protected Context getContext() {
        return mContext;
    }

    //==============================================================================================
    // Conversions Cursor <-> Bundle
    //==============================================================================================
    protected static void putStringInBundle(Cursor cursor, int colIdx, Bundle bundle, String key) {
        // Null and empty column values leave the key absent rather than storing an empty string; a
        // read error is logged and also leaves the key absent, so one bad column does not stop the
        // rest of the row conversion.
        try {
            final String item = cursor.getString(colIdx);
            if (!TextUtils.isEmpty(item)) {
                bundle.putString(key, item);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    protected static void putIntInBundle(Cursor cursor, int colIdx, Bundle bundle, String key) {
        try {
            // A read error is logged and the key stays absent.
            bundle.putInt(key, cursor.getInt(colIdx));
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }


    //==============================================================================================
    // Abstract Methods To Implement
    //==============================================================================================
    protected abstract ContentValues bundleToContentValues(Bundle bundle);

    /**
     * Called with the cursor already on the row to convert; it must not move the cursor, since
     * getAllFavorites advances it itself.
     */
    protected abstract Bundle cursorToBundle(Cursor cursor);

    /**
     * Also read during construction by the QUERY_SELECT_ALL_IDS initializer.
     */
    protected abstract String getTableName();

    protected abstract String getSelectAllQuery();

    /**
     * Action strings of the broadcasts sent after a successful insert and a successful delete.
     */
    public abstract String getActionItemAdded();

    public abstract String getActionItemRemoved();
}
