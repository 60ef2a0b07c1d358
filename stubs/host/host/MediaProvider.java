// Stands in for the phone's MediaStore: the "media" provider's image and video collections of external_primary.
package host;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private static final String CONFIRMED = "host.media.DELETE_CONFIRMED";
    private SQLiteDatabase db;
    private int requests;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) db.execSQL("CREATE TABLE " + table
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT,"
                + " datetaken INTEGER, date_added INTEGER, duration INTEGER, is_pending INTEGER DEFAULT 0,"
                + " is_trashed INTEGER DEFAULT 0, owner_package_name TEXT)");
        // The user's "allow" in the phone's delete dialog sends this broadcast; it deletes the requested rows.
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                ClipData uris = intent.getClipData();
                for (int i = 0; i < uris.getItemCount(); i++) delete(uris.getItemAt(i).getUri(), null, null);
            }
        }, new IntentFilter(CONFIRMED), Context.RECEIVER_NOT_EXPORTED);
        return true;
    }

    // content://media/external_primary/{images|video}/media[/id]
    private static String table(Uri uri) { return uri.getPathSegments().get(1); }
    private static boolean item(Uri uri) { return uri.getPathSegments().size() > 3; }
    private static String where(Uri uri, String selection) {
        return item(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }
    private static String[] args(Uri uri, String[] args) {
        return item(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()}) : args;
    }
    private File file(Uri uri, long id) {
        return new File(getContext().getDir("host-mediastore", 0), table(uri) + "-" + id);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Rows with is_trashed set are returned like any other, while MediaStore leaves trashed
        // items out of a query unless it asks for them.
        return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Under Robolectric the only caller is the app itself.
        row.put("owner_package_name", getContext().getPackageName());
        row.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args(uri, args));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try (Cursor rows = query(uri, new String[]{"_id"}, selection, args, null)) {
            while (rows.moveToNext()) file(uri, rows.getLong(0)).delete();
        }
        return db.delete(table(uri), where(uri, selection), args(uri, args));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_id"}, null, null, null)) {
            if (!item(uri) || !row.moveToFirst()) throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file(uri, ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    // MediaStore.createDeleteRequest asks this; the answer is the request the phone shows for confirmation.
    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        Intent confirmed = new Intent(CONFIRMED).setPackage(getContext().getPackageName());
        confirmed.setClipData(extras.getParcelable("clip_data", ClipData.class));
        Bundle result = new Bundle();
        // Sending this PendingIntent deletes the rows at once with no dialog, where the real
        // request opens the system's confirmation screen and the rows stay if the user declines.
        result.putParcelable("result", PendingIntent.getBroadcast(getContext(), ++requests, confirmed, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * Always null here, where MediaStore answers with the item's MIME type.
     */
    @Override public String getType(Uri uri) { return null; }
}
