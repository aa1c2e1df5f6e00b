/*
 * Answers content queries with fixed rows so the app's contact reading has data under Robolectric:
 * the profile URI yields a single display-name row, and any other URI yields three phone rows of
 * name, number and type. Projection, selection, arguments and sort order are ignored, so any
 * filtering is left to the app. Inserts, deletes, updates and type lookups change nothing and
 * return null or zero.
 */
package com.renbevia.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** The device's contacts provider: the owner's profile and the phone numbers of the contacts. */
public class DeviceContacts extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(ContactsContract.Profile.CONTENT_URI)) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[] {"Eva Lund"});
            return c;
        }
        // One row has type other rather than mobile, and the tests expect the phone book to list
        // two contacts from these three rows.
        MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE});
        c.addRow(new Object[] {"Anna Berg", "555 0101", Phone.TYPE_MOBILE});
        c.addRow(new Object[] {"Bob Carter", "+1 555 0102", Phone.TYPE_MOBILE});
        c.addRow(new Object[] {"Carl Dunn", "555 0103", Phone.TYPE_OTHER});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
