/*
 * Lists the photos and videos that the app saved earlier under DCIM/PlannewCamera in the shared
 * MediaStore. query reads the image and video collections through read and merges them newest
 * first. Each Item holds a content URI, display name, date in milliseconds and, for videos, the
 * duration.
 */
package kr.branedor.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

final class LegacyAlbum {
    static final Uri IMAGES = MediaStore.Images.Media.getContentUri(
        MediaStore.VOLUME_EXTERNAL_PRIMARY);
    static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(
        MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /**
     * The two placeholders take the same folder with and without a trailing slash; pending rows
     * are excluded.
     */
    static final String SELECTION =
        "(relative_path = ? OR relative_path = ?) AND is_pending = 0";
    static final String NOT_TRASHED = " AND is_trashed = 0";
    static final String SORT = MediaStore.MediaColumns.DATE_TAKEN + " DESC, " +
        MediaStore.MediaColumns._ID + " DESC";

    /**
     * The is_trashed filter is added only on API 30+; older versions get the base selection alone.
     */
    static String selection() {
        return SELECTION + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? NOT_TRASHED : "");
    }

    static final class Item {
        final Uri uri; final String name; final long date, duration;
        final boolean video;
        Item(Uri uri, String name, long date, boolean video, long duration) {
            this.uri = uri; this.name = name; this.date = date;
            this.video = video; this.duration = duration;
        }
        /**
         * The type is taken from the video flag alone, not from the stored file.
         */
        String mime() { return video ? "video/mp4" : "image/jpeg"; }
    }

    static List<Item> query(ContentResolver resolver, CancellationSignal signal) {
        List<Item> items = new ArrayList<>();
        read(resolver, IMAGES, false, signal, items);
        read(resolver, VIDEOS, true, signal, items);
        // Each cursor is sorted only within its own collection, so the merged list is sorted
        // again: newest first, with ties broken by the larger ID, e.g. IDs 5 and 9 at the same
        // date give 9 first.
        items.sort((left, right) -> {
            int byDate = Long.compare(right.date, left.date);
            return byDate != 0 ? byDate : Long.compare(
                ContentUris.parseId(right.uri), ContentUris.parseId(left.uri));
        });
        return items;
    }

    private static void read(ContentResolver resolver, Uri base, boolean video,
                             CancellationSignal signal, List<Item> out) {
        String[] paths = new String[]{
            "DCIM/PlannewCamera/", "DCIM/PlannewCamera"
        };
        String[] projection = video ? new String[]{
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Video.Media.DURATION
        } : new String[]{
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED
        };
        try (Cursor c = resolver.query(base, projection, selection(), paths, SORT, signal)) {
            // A null cursor is thrown, so ImportActivity shows its read error instead of an empty
            // list.
            if (c == null) throw new IllegalStateException("No media cursor");
            while (c.moveToNext()) {
                // Column indices follow the projection order: 0 ID, 1 name, 2 date taken, 3 date
                // added, and 4 duration, which exists only for videos.
                long taken = c.getLong(2);
                // Fall back to date_added (seconds) when datetaken is missing
                if (taken == 0) taken = c.getLong(3) * 1000L;
                out.add(new Item(ContentUris.withAppendedId(base, c.getLong(0)),
                    c.getString(1), taken, video, video ? c.getLong(4) : 0));
            }
        }
    }
}
