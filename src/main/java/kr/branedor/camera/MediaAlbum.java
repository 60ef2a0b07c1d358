/*
 * Lists and thumbnails the photos and videos kept in a private album directory under the app's
 * no-backup files. Album entries become Items carrying file URIs, and file() maps those URIs back
 * to album files for thumbnail(). Videos are recognised only by a ".mp4" name suffix, both when
 * listing and when thumbnailing. An optional signal is checked between steps so callers can
 * cancel.
 */
package kr.branedor.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class MediaAlbum {
    static final class Item {
        final Uri uri;
        final String name;
        final long date;
        final boolean video;
        final long duration;

        Item(Uri uri, String name, long date, boolean video, long duration) {
            this.uri = uri;
            this.name = name;
            this.date = date;
            this.video = video;
            this.duration = duration;
        }
    }

    static AlbumFiles files(Context context) throws IOException {
        return new AlbumFiles(new File(context.getNoBackupFilesDir(), "camera-album"));
    }

    /**
     * Rejects anything but a file-scheme URI with a path, so only URIs shaped like those query()
     * builds reach the album's resolve.
     */
    static File file(Context context, Uri uri) throws IOException {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            throw new IOException("Not a private file");
        }
        return files(context).resolve(uri.getPath());
    }

    static List<Item> query(Context context, boolean trashed, CancellationSignal signal) throws IOException {
        ArrayList<Item> items = new ArrayList<>();
        for (AlbumFiles.Entry entry : files(context).list(trashed)) {
            // Checked once per entry, so a cancelled query throws instead of building the whole
            // list.
            if (signal != null) signal.throwIfCanceled();
            items.add(new Item(Uri.fromFile(entry.file), entry.file.getName(), entry.date,
                    entry.file.getName().endsWith(".mp4"), entry.duration));
        }
        return items;
    }

    static Bitmap thumbnail(Context context, Uri uri, Size size, CancellationSignal signal) throws IOException {
        File source = file(context, uri);
        if (signal != null) signal.throwIfCanceled();
        if (source.getName().endsWith(".mp4")) return ThumbnailUtils.createVideoThumbnail(source, size, signal);
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), (decoder, info, imageSource) -> {
            // A software allocator makes a bitmap whose pixels can be read directly, unlike a
            // hardware bitmap.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            // Scale down so the longer side fits the requested size; never scale up
            float scale = Math.min(1f, (float) Math.max(size.getWidth(), size.getHeight()) / Math.max(width, height));
            // A 4000x3000 image with a 400x400 request gives scale 0.1 and a 400x300 target; the
            // max with 1 stops rounding from producing a zero dimension.
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        });
        // The decode itself ignores the signal, so cancellation is checked afterwards and the
        // bitmap is recycled before throwing, instead of being returned.
        if (signal != null && signal.isCanceled()) {
            bitmap.recycle();
            signal.throwIfCanceled();
        }
        return bitmap;
    }
}
