/*
 * Copies one album item into the shared gallery under DCIM and reports whether a new copy was
 * made. A private preference maps each source file name to the gallery Uri of its last export.
 * Before a new export, that earlier entry is reused when its content is identical, or deleted when
 * it was left pending. A new copy is inserted as pending, recorded, then written, checked and
 * published through the `VerifiedMediaCopy.Target` callbacks. Any failure deletes it. The method
 * is synchronized on the class, so only one save runs at a time.
 */
package kr.branedor.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class GalleryExporter {
    static final String ALBUM = "카메라 저장";

    static synchronized boolean save(Context context, MediaAlbum.Item item,
                                     VerifiedMediaCopy.Check cancelled) throws IOException {
        // Cancellation is checked before each expensive stage and again after an ignored failure.
        cancelled.run();
        File source = MediaAlbum.file(context, item.uri);
        // Only items whose file sits in a directory named "media" can be exported.
        if (!"media".equals(source.getParentFile().getName())) throw new IOException("Restore trash first");
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences copies = context.getSharedPreferences("gallery-exports", Context.MODE_PRIVATE);
        String fileName = source.getName();
        String remembered = copies.getString(fileName, null);
        if (remembered != null) {
            Uri existing = Uri.parse(remembered);
            try {
                if (ContentResolver.SCHEME_CONTENT.equals(existing.getScheme())
                        && MediaStore.AUTHORITY.equals(existing.getAuthority())) {
                    try (Cursor state = resolver.query(existing, new String[]{
                            MediaStore.MediaColumns.IS_PENDING,
                            MediaStore.MediaColumns.OWNER_PACKAGE_NAME}, null, null, null)) {
                        if (state != null && state.moveToFirst()
                                && context.getPackageName().equals(state.getString(1))) {
                            // A row still pending is an unfinished earlier export and is removed.
                            // A published row with different content leaves that row in place and
                            // leads to a new export.
                            if (state.getInt(0) != 0) {
                                resolver.delete(existing, null, null);
                            } else {
                                // An identical published copy already exists.
                                try (InputStream input = resolver.openInputStream(existing)) {
                                    if (VerifiedMediaCopy.sameContent(source, input, cancelled)) return false;
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable earlier copy is ignored and a new one is exported.
                cancelled.run();
            }
        }
        cancelled.run();

        ContentValues pending = new ContentValues();
        pending.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
        pending.put(MediaStore.MediaColumns.MIME_TYPE, item.video ? "video/mp4" : "image/jpeg");
        // All copies go into the single album folder under DCIM.
        pending.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + ALBUM + "/");
        pending.put(MediaStore.MediaColumns.DATE_TAKEN, item.date);
        // The row stays hidden from other apps until `publish()` clears this flag.
        pending.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri collection = item.video
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        final Uri target;
        try {
            target = resolver.insert(collection, pending);
        } catch (RuntimeException cannotCreate) {
            throw new IOException("Cannot create gallery copy", cannotCreate);
        }
        if (target == null) throw new IOException("Cannot create gallery copy");
        try {
            // The Uri is saved with a synchronous commit before any bytes are written. A copy left
            // pending by an interrupted run can then be found and deleted by the next call for the
            // same file.
            if (!copies.edit().putString(fileName, target.toString()).commit()) {
                throw new IOException("Cannot remember gallery copy");
            }
            VerifiedMediaCopy.export(source, new VerifiedMediaCopy.Target() {
                @Override public OutputStream write() throws IOException {
                    return resolver.openOutputStream(target, "w");
                }

                @Override public InputStream read() throws IOException {
                    return resolver.openInputStream(target);
                }

                @Override public void publish() throws IOException {
                    ContentValues published = new ContentValues();
                    published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // Exactly one updated row counts as success.
                    if (resolver.update(target, published, null, null) != 1) {
                        throw new IOException("Cannot publish copy");
                    }
                }

                @Override public void discard() throws IOException {
                    try {
                        resolver.delete(target, null, null);
                    } catch (RuntimeException cannotDelete) {
                        throw new IOException("Cannot clear incomplete copy", cannotDelete);
                    }
                }
            }, cancelled);
        } catch (IOException | RuntimeException failed) {
            try {
                resolver.delete(target, null, null);
            } catch (RuntimeException ignored) {
            }
            throw failed;
        }
        return true;
    }
}
