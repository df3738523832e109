/*
 * Maps favorite songs between media bundles and rows of one SQLite table for the FavoriteDatabase
 * base class. bundleToContentValues flattens a media bundle into six text columns, keeping a
 * single cover URL picked for a 512 width, and cursorToBundle rebuilds a smaller media bundle from
 * a row of QUERY_SELECT_ALL, recreating the album and image sub-bundles and normalizing each. The
 * CREATE TABLE statement, the column constants, the select order and the cursor indexes 0 to 5
 * must all stay in step.
 */
package com.brivalor.tritonapp.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.graphics.ImageVariantBundle;

/**
 * The favorite songs (SQLite). A row keeps what the song lists and pages show: the media Id,
 * title, artist name, album title, cover URL and the NPE URL that can complete it again.
 */
public class FavoriteMediaDatabase extends FavoriteDatabase {
    /**
     * Handed out by getActionItemAdded and getActionItemRemoved.
     */
    public static final String ACTION_MEDIA_ADDED = "com.brivalor.FavoriteMediaDatabase.action.MEDIA_ADDED";
    public static final String ACTION_MEDIA_REMOVED = "com.brivalor.FavoriteMediaDatabase.action.MEDIA_REMOVED";

    private static final String DATABASE_NAME = "FavoriteMedia.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "FavoriteMedia";
    /**
     * Width asked of ImageBundle.getImageVariantFromWidth; only the URL of the variant it returns
     * is stored, not the other sizes.
     */
    private static final int COVER_SIZE = 512;

    private static final String COL_TITLE = "Title";
    private static final String COL_ARTIST_NAME = "ArtistName";
    private static final String COL_ALBUM_TITLE = "AlbumTitle";
    private static final String COL_IMAGE_URL = "ImageUrl";
    private static final String COL_NPE_STATIC_URL = "NpeStaticUrl";

    // Column order read by cursorToBundle
    private static final String QUERY_SELECT_ALL = "SELECT " + KEY_STR_ID + ", " + COL_TITLE + ", " + COL_ARTIST_NAME + ", "
            + COL_ALBUM_TITLE + ", " + COL_IMAGE_URL + ", " + COL_NPE_STATIC_URL + " FROM " + TABLE_NAME;


    public FavoriteMediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The media Id is the primary key, so two rows cannot share an Id; the other columns are
        // plain nullable text.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_STR_ID + " TEXT PRIMARY KEY, " + COL_TITLE + " TEXT, "
                + COL_ARTIST_NAME + " TEXT, " + COL_ALBUM_TITLE + " TEXT, " + COL_IMAGE_URL + " TEXT, "
                + COL_NPE_STATIC_URL + " TEXT)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists.
    }


    @Override
    protected ContentValues bundleToContentValues(Bundle media) {
        ContentValues values = new ContentValues();
        values.put(KEY_STR_ID, media.getString(KEY_STR_ID));
        values.put(COL_TITLE, media.getString(MediaBundle.STR_TITLE));
        values.put(COL_ARTIST_NAME, MediaBundle.getArtistName(media));
        values.put(COL_ALBUM_TITLE, MediaBundle.getAlbumTitle(media));

        // When this yields null, as with a media that has no image bundle, the URL column is
        // stored as null.
        Bundle imageVariant = ImageBundle.getImageVariantFromWidth(media.getBundle(MediaBundle.IMAGEBUNDLE), COVER_SIZE);
        values.put(COL_IMAGE_URL, imageVariant == null ? null : imageVariant.getString(ImageVariantBundle.STR_URL));
        values.put(COL_NPE_STATIC_URL, media.getString(MediaBundle.STR_NPE_STATIC_URL));
        return values;
    }


    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle media = new Bundle();
        // Indexes 0 to 5 follow the select order of QUERY_SELECT_ALL, so reordering that query
        // means changing them.
        putStringInBundle(cursor, 0, media, KEY_STR_ID);
        putStringInBundle(cursor, 1, media, MediaBundle.STR_TITLE);
        // The artist name goes to MediaBundle.putMainArtistName as read from the cursor, null
        // included, rather than through putStringInBundle.
        MediaBundle.putMainArtistName(media, cursor.getString(2));

        Bundle album = new Bundle();
        putStringInBundle(cursor, 3, album, AlbumBundle.STR_TITLE);
        // The album is attached only when the title column put something into it, and it is
        // normalized first because AlbumBundle.normalize derives its Id from the bundle's artist
        // name and title.
        if (!album.isEmpty()) {
            AlbumBundle.normalize(album);
            media.putBundle(MediaBundle.ALBUMBUNDLE, album);
        }

        Bundle imageVariant = new Bundle();
        putStringInBundle(cursor, 4, imageVariant, ImageVariantBundle.STR_URL);
        // The variant is normalized before it is added and the image only afterwards, so the image
        // can take its Id from a variant that already has one.
        if (!imageVariant.isEmpty()) {
            ImageVariantBundle.normalize(imageVariant);
            Bundle image = new Bundle();
            ImageBundle.addImageVariant(image, imageVariant);
            ImageBundle.normalize(image);
            media.putBundle(MediaBundle.IMAGEBUNDLE, image);
        }

        putStringInBundle(cursor, 5, media, MediaBundle.STR_NPE_STATIC_URL);
        // Normalized last, once title, artist, album, image and NPE URL are all in place.
        MediaBundle.normalize(media);
        return media;
    }


    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }


    @Override
    protected String getSelectAllQuery() {
        return QUERY_SELECT_ALL;
    }


    @Override
    public String getActionItemAdded() {
        return ACTION_MEDIA_ADDED;
    }


    @Override
    public String getActionItemRemoved() {
        return ACTION_MEDIA_REMOVED;
    }
}
