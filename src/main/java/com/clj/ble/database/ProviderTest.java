/*
 * Exercises the app's content provider end to end through the ContentResolver, covering MIME
 * types, inserts, reads and updates for a genre table and a bluetooth table. Every test starts and
 * ends with both tables emptied, so any query over a whole table is expected to return only the
 * rows that test inserted. Bluetooth rows are always built from a genre id returned by a prior
 * genre insert. The private helpers build the row values, and validateCursor compares the first
 * returned row against them column by column.
 */
package com.clj.ble.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.test.AndroidTestCase;

import com.clj.ble.database.BluetoothContract.BluetoothEntry;
import com.clj.ble.database.BluetoothContract.GenreEntry;

import java.util.Map;
import java.util.Set;

public class ProviderTest extends AndroidTestCase {

    private static final String TEST_GENRE_NAME = "Family";
    private static final String TEST_MOVIE_RELEASE_DATE = "2001-11-14";
    private static final String TEST_MOVIE_NAME = "Harry Potter and the Sorcerer's Stone";

    private static final String TEST_UPDATE_MOVIE_NAME = "Harry Potter and the Philosopher's Stone";
    private static final String TEST_UPDATE_GENRE_NAME = "Adventure";

    /**
     * Clearing before each test means leftover rows from an earlier failed run cannot become the
     * first row that validateCursor reads.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        testDeleteAllRecords();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        testDeleteAllRecords();
    }

    /**
     * Also runs as a test in its own right. Deleting with null selection and args removes every
     * row, and each table is then queried to assert a count of zero.
     */
    public void testDeleteAllRecords() {
        mContext.getContentResolver().delete(
                BluetoothEntry.CONTENT_URI,
                null,
                null
        );
        mContext.getContentResolver().delete(
                GenreEntry.CONTENT_URI,
                null,
                null
        );

        // A query with all-null arguments returns every column of every row, so a count of 0
        // proves the delete reached the whole table.
        Cursor movieCursor = mContext.getContentResolver().query(
                BluetoothEntry.CONTENT_URI,
                null,
                null,
                null,
                null
        );
        assertEquals(0, movieCursor.getCount());
        movieCursor.close();

        Cursor genreCursor = mContext.getContentResolver().query(
                GenreEntry.CONTENT_URI,
                null,
                null,
                null,
                null
        );
        assertEquals(0, genreCursor.getCount());
        genreCursor.close();
    }

    /**
     * Checks that the provider tells directory URIs apart from single-item URIs for both tables.
     */
    public void testGetType(){

        String type = mContext.getContentResolver().getType(GenreEntry.CONTENT_URI);
        assertEquals(GenreEntry.CONTENT_TYPE, type);

        // The id 0 only gives the URI its item shape; no row with that id has to exist for
        // getType.
        type = mContext.getContentResolver().getType(GenreEntry.buildGenreUri(0));
        assertEquals(GenreEntry.CONTENT_ITEM_TYPE, type);

        type = mContext.getContentResolver().getType(BluetoothEntry.CONTENT_URI);
        assertEquals(BluetoothEntry.CONTENT_TYPE, type);

        type = mContext.getContentResolver().getType(BluetoothEntry.buildBluetoothUri(0));
        assertEquals(BluetoothEntry.CONTENT_ITEM_TYPE, type);
    }

    public void testInsertReadGenre() {

        ContentValues genreValues = getGenreContentValues();

        // insert returns the new row's URI, and parseId reads the trailing id from it. A missing
        // or non-positive id fails the assertion below.
        long locationRowId = ContentUris.parseId(mContext.getContentResolver().insert(GenreEntry.CONTENT_URI, genreValues));
        assertTrue(locationRowId > 0);

        // A cursor is your primary interface to the query results.
        Cursor locationCursor = mContext.getContentResolver().query(
                GenreEntry.CONTENT_URI,
                null, // leaving "columns" null just returns all the columns.
                null, // cols for "where" clause
                null, // values for "where" clause
                null  // sort order
        );

        validateCursor(locationCursor, genreValues);

        locationCursor.close();

        // Reads the same row back through its item URI, so both the table route and the by-id
        // route of the provider are checked.
        Cursor cursor = mContext.getContentResolver().query(
                GenreEntry.buildGenreUri(locationRowId),
                null,
                null,
                null,
                null
        );

        validateCursor(cursor, genreValues);
        cursor.close();
    }

    public void testInsertReadMovie() {
        ContentValues genreValues = getGenreContentValues();

        // A genre is inserted first because its id becomes the value of the bluetooth row's
        // "bluetooth_phone" column.
        long locationRowId = ContentUris.parseId(mContext.getContentResolver().insert(GenreEntry.CONTENT_URI, genreValues));

        ContentValues movieValues = getMovieContentValues(locationRowId);

        long movieRowId = ContentUris.parseId(mContext.getContentResolver().insert(BluetoothEntry.CONTENT_URI, movieValues));
        assertTrue(movieRowId > 0);

        // A cursor is your primary interface to the query results.
        Cursor weatherCursor = mContext.getContentResolver().query(
                BluetoothEntry.CONTENT_URI,
                null, // leaving "columns" null just returns all the columns.
                null, // cols for "where" clause
                null, // values for "where" clause
                null  // sort order
        );

        validateCursor(weatherCursor, movieValues);

        weatherCursor.close();

        Cursor cursor = mContext.getContentResolver().query(
                BluetoothEntry.buildBluetoothUri(movieRowId),
                null,
                null,
                null,
                null
        );

        validateCursor(cursor, movieValues);
        cursor.close();
    }
    public void testUpdateGenre() {
        ContentValues genreValues = getGenreContentValues();
        long genreId = ContentUris.parseId(mContext.getContentResolver().insert(GenreEntry.CONTENT_URI, genreValues));

        // Starts from a copy of the inserted values and adds "_id". validateCursor then also
        // checks that the item query returns the row's id column.
        ContentValues updatedValues = new ContentValues(genreValues);
        updatedValues.put("_id", genreId);
        updatedValues.put("genreName", TEST_UPDATE_GENRE_NAME);

        // The selection binds the id as a string argument, so only the row just inserted is
        // changed.
        mContext.getContentResolver().update(
                GenreEntry.CONTENT_URI,
                updatedValues,
                "_id = ?",
                new String[] { String.valueOf(genreId) }
        );

        Cursor cursor = mContext.getContentResolver().query(
                GenreEntry.buildGenreUri(genreId),
                null,
                null,
                null,
                null
        );

        // Passes only if the stored genreName now equals the updated value and all other columns
        // are unchanged.
        validateCursor(cursor, updatedValues);
        cursor.close();
    }

    public void testUpdateMovie() {
        ContentValues genreValues = getGenreContentValues();
        long currentGenreId = ContentUris.parseId(mContext.getContentResolver().insert(GenreEntry.CONTENT_URI, genreValues));

        ContentValues movieValues = getMovieContentValues(currentGenreId);

        long bluetoothRowId = ContentUris.parseId(mContext.getContentResolver().insert(BluetoothEntry.CONTENT_URI, movieValues));

        // Keeps "bluetooth_phone" and the release date from the insert, so the check below also
        // confirms the update left them alone.
        ContentValues updatedValues = new ContentValues(movieValues);
        updatedValues.put("_id", bluetoothRowId);
        updatedValues.put("bluetoothName", TEST_UPDATE_MOVIE_NAME);

        mContext.getContentResolver().update(
                BluetoothEntry.CONTENT_URI,
                updatedValues,
                "_id = ?",
                new String[] { String.valueOf(bluetoothRowId) }
        );

        Cursor cursor = mContext.getContentResolver().query(
                BluetoothEntry.buildBluetoothUri(bluetoothRowId),
                null,
                null,
                null,
                null
        );

        validateCursor(cursor, updatedValues);
        cursor.close();
    }


    /**
     * Returns fresh values on every call, so a test that changes its copy cannot affect another
     * test.
     */
    private ContentValues getGenreContentValues() {
        ContentValues genreValues = new ContentValues();
        genreValues.put("genreName", TEST_GENRE_NAME);
        return genreValues;
    }

    /**
     * Takes the genre row id returned by a genre insert and stores it under "bluetooth_phone",
     * alongside the name and release date strings.
     */
    private ContentValues getMovieContentValues(long locationRowId) {
        ContentValues movieValues = new ContentValues();
        movieValues.put("bluetooth_phone", locationRowId);
        movieValues.put("bluetoothName", TEST_MOVIE_NAME);
        movieValues.put("bluetoothReleaseDate", TEST_MOVIE_RELEASE_DATE);
        return movieValues;
    }

    /**
     * Checks only the first row and closes the cursor itself. Every expected key must exist as a
     * column, and its value is compared in a way chosen by the column's stored type.
     */
    private void validateCursor(Cursor valueCursor, ContentValues expectedValues) {

        // Fails if the cursor is empty, for example when the insert or the id lookup matched no
        // row.
        assertTrue(valueCursor.moveToFirst());

        Set<Map.Entry<String, Object>> valueSet = expectedValues.valueSet();
        for (Map.Entry<String, Object> entry : valueSet) {
            String columnName = entry.getKey();
            // getColumnIndex returns -1 when the column is absent, which fails the test instead of
            // causing a bad read further on.
            int idx = valueCursor.getColumnIndex(columnName);
            assertFalse(idx == -1);

            int type = valueCursor.getType(idx);

            switch(type) {
                case Cursor.FIELD_TYPE_INTEGER:
                    // The expected value may be a Long, such as an id, so it goes through its
                    // string form. For example, 5L becomes "5" and then 5, which is compared with
                    // getInt.
                    assertEquals(Integer.parseInt(entry.getValue().toString()), valueCursor.getInt(idx));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    // The double read from the cursor is boxed, so the expected value must itself
                    // be a Double for the two objects to compare equal.
                    assertEquals(entry.getValue(), Double.valueOf(valueCursor.getDouble(idx)));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    assertEquals(entry.getValue(), valueCursor.getString(idx));
                    break;
                default:
                    // Other types, such as blob or null columns, are compared as strings. A null
                    // expected value would throw here.
                    assertEquals(entry.getValue().toString(), valueCursor.getString(idx));
                    break;
            }
        }
        valueCursor.close();
    }

}
