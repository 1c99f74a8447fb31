/*
 * Small working replacement for the phone's contacts provider (authority com.android.contacts),
 * which belongs to the phone, not to the app. It holds contacts (id, lookup key, display name,
 * phone number) in an in-memory database, takes new ones through insert, and answers the queries
 * the app makes: the contacts table with a selection, one contact by id or by lookup key, and the
 * contacts with a given phone number.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, CONTACT_LOOKUP_ID = 4, PHONE_LOOKUP = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table contacts (" + Contacts._ID + " integer primary key autoincrement, " + Contacts.LOOKUP_KEY
                        + " text, " + Contacts.DISPLAY_NAME + " text, " + PhoneLookup.NUMBER + " text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
        case CONTACTS:
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        case CONTACT_ID:
        case CONTACT_LOOKUP_ID:
            return db.query("contacts", projection, Contacts._ID + "=?", new String[] { uri.getLastPathSegment() }, null, null, null);
        case CONTACT_LOOKUP:
            return db.query("contacts", projection, Contacts.LOOKUP_KEY + "=?", new String[] { uri.getLastPathSegment() }, null, null, null);
        case PHONE_LOOKUP:
            // Only an exact match on the stored number is found here; the platform's phone lookup
            // compares numbers loosely, so differently formatted numbers match there.
            return db.query("contacts", projection, PhoneLookup.NUMBER + "=?", new String[] { uri.getLastPathSegment() }, null, null, null);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, db.insert("contacts", null, values));
    }

    /** The app neither deletes nor updates contacts. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas the platform's contacts provider returns
        // MIME types for its contact URIs.
        return null;
    }
}
