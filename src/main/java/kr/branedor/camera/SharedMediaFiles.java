/*
 * Maps a media file name to a file directly inside a folder; only letters, digits, underscore and
 * hyphen before .jpg or .mp4 are accepted, and the result must be an existing regular file.
 * As the app's share provider it serves the album's media read-only by file name, the Uri's last
 * path segment, and answers the OpenableColumns name and size.
 */
package kr.branedor.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class SharedMediaFiles extends ContentProvider {
    static File resolve(File folder, String name) throws IOException {
        if (name == null || !name.matches("[A-Za-z0-9_-]+\\.(jpg|mp4)"))
            throw new IOException("Invalid media name");
        File canonicalFolder = folder.getCanonicalFile();
        File file = new File(canonicalFolder, name).getCanonicalFile();
        // Comparing canonical paths rejects names that resolve outside the folder, for example
        // through a symbolic link; "clip_1.mp4" passes the pattern, while "a.b.mp4" does not.
        if (!canonicalFolder.equals(file.getParentFile()) || !file.isFile())
            throw new IOException("Not an active album file");
        return file;
    }

    /**
     * Any name not ending in .mp4 is typed as JPEG; resolve's pattern allows only these two.
     */
    static String mime(String name) {
        return name.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            return resolve(MediaAlbum.files(getContext()).mediaFolder(), uri.getLastPathSegment());
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return mime(uri.getLastPathSegment());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * A name that resolve refuses gives no cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException error) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }
}
