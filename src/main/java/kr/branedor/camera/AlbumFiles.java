/*
 * Keeps a private album of JPEG and MP4 captures under three folders: pending for captures still
 * being written, media for the live album and trash for removed items. A capture is written to a
 * temp file in pending. commit then writes a sidecar ".meta" file into media and renames the
 * capture beside it. list reads those sidecars back, and move and deleteForever carry each sidecar
 * along with its item. Every path from outside is canonicalized and checked by allowed, so only
 * album files directly inside media or trash are returned, moved or deleted.
 */
package kr.branedor.camera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AlbumFiles {
    private final File media;
    private final File trash;
    private final File staging;
    /**
     * One lock shared by every instance, so two moves never interleave their paired renames.
     */
    private static final Object MOVES = new Object();

    public AlbumFiles(File root) throws IOException {
        // Canonical forms are stored because allowed compares them with the canonical parent of
        // each candidate.
        media = new File(root, "media").getCanonicalFile();
        trash = new File(root, "trash").getCanonicalFile();
        staging = new File(root, "pending").getCanonicalFile();
        for (File folder : new File[] { media, trash, staging }) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot open private album");
            }
        }
    }

    public File pending() throws IOException {
        // Names look like "capture-<random>.pending"; the caller fills the file and then passes it
        // to commit.
        return File.createTempFile("capture-", ".pending", staging);
    }

    File pendingFolder() {
        return staging;
    }

    File mediaFolder() {
        return media;
    }

    private boolean allowed(File file, File folder) throws IOException {
        String name = file.getName();
        // Requires the resolved parent to equal the folder exactly, so files in subfolders or
        // reached through links elsewhere fail. The extension check also rules out the ".meta"
        // sidecars.
        return file.getCanonicalFile().getParentFile().equals(folder)
            && (name.endsWith(".jpg") || name.endsWith(".mp4"))
            && file.isFile();
    }

    public File resolve(String path) throws IOException {
        // Canonicalizing first means a path such as "media/../x.jpg" is judged by where it really
        // points.
        File requested = new File(path).getCanonicalFile();
        if (allowed(requested, media) || allowed(requested, trash)) return requested;
        throw new IOException("Not an album item");
    }

    public File commit(File pending, boolean video, long date, long duration,
            String module, String digest) throws IOException {
        // Only a non-empty regular file directly inside pending can be committed.
        if (!pending.getCanonicalFile().getParentFile().equals(staging)
                || !pending.isFile() || pending.length() == 0) {
            throw new IOException("Invalid pending capture");
        }
        // Example: a video dated 1000 becomes "VID_1000_<uuid>.mp4"; the random UUID keeps names
        // unique when two captures share a timestamp.
        String name = (video ? "VID_" : "IMG_") + date + "_"
            + UUID.randomUUID() + (video ? ".mp4" : ".jpg");
        File destination = new File(media, name);
        File meta = new File(media, name + ".meta");
        // The sidecar is written and synced before the rename, so a visible item normally already
        // has its metadata; if the rename fails, the sidecar is removed. Layout: schema int, date,
        // duration, module and digest, with null strings stored as empty.
        try (FileOutputStream stream = new FileOutputStream(meta);
                DataOutputStream output = new DataOutputStream(stream)) {
            output.writeInt(1); // schema
            output.writeLong(date);
            output.writeLong(duration);
            output.writeUTF(module == null ? "" : module);
            output.writeUTF(digest == null ? "" : digest);
            output.flush();
            stream.getFD().sync();
        }
        if (!pending.renameTo(destination)) {
            meta.delete();
            throw new IOException("Cannot finalize capture");
        }
        // The file time mirrors the capture date, so list still has a date if the sidecar is
        // missing.
        destination.setLastModified(date);
        return destination;
    }

    public File savePhoto(byte[] data) throws IOException {
        File pending = pending();
        try {
            try (FileOutputStream out = new FileOutputStream(pending)) {
                out.write(data);
                out.flush();
                out.getFD().sync();
            }
            return commit(pending, false, System.currentTimeMillis(), 0, "", "");
        } finally {
            // After a successful commit the pending file has already been renamed away, so this
            // only removes it when writing or committing failed.
            if (pending.exists()) pending.delete();
        }
    }

    public List<Entry> list(boolean trashed) throws IOException {
        File folder = trashed ? trash : media;
        File[] listed = folder.listFiles();
        // listFiles returns null on an I/O error, which is raised here instead of showing an empty
        // album.
        if (listed == null) throw new IOException("Cannot read album");
        ArrayList<Entry> entries = new ArrayList<>();
        for (File file : listed) {
            if (allowed(file, folder)) {
                long date = file.lastModified();
                long duration = 0;
                String module = "";
                String digest = "";
                // A missing or unreadable sidecar, or one with another schema number, leaves the
                // file-time date and empty strings rather than dropping the item.
                try (DataInputStream input = new DataInputStream(
                        new FileInputStream(new File(folder, file.getName() + ".meta")))) {
                    int schema = input.readInt();
                    if (schema == 1) {
                        date = input.readLong();
                        duration = input.readLong();
                        module = input.readUTF();
                        digest = input.readUTF();
                    }
                } catch (IOException ignored) {
                }
                entries.add(new Entry(file, date, duration, module, digest));
            }
        }
        entries.sort((left, right) -> {
            // Newest first; equal dates fall back to name in descending order, so the order is the
            // same across calls.
            int newest = Long.compare(right.date, left.date);
            return newest != 0 ? newest : right.file.getName().compareTo(left.file.getName());
        });
        return entries;
    }

    public File move(File source, boolean trashDestination) throws IOException {
        synchronized (MOVES) {
            // trashDestination true moves an item from media to trash, and false restores it from
            // trash to media.
            File origin = trashDestination ? media : trash;
            File destination = trashDestination ? trash : media;
            File item = source.getCanonicalFile();
            if (!allowed(item, origin)) throw new IOException("Invalid move source");
            File target = new File(destination, item.getName());
            File originMeta = new File(origin, item.getName() + ".meta");
            File targetMeta = new File(destination, item.getName() + ".meta");
            // Refuses to overwrite either the item or its sidecar at the destination.
            if (target.exists() || targetMeta.exists()) {
                throw new IOException("Album destination already exists");
            }
            boolean hadMeta = originMeta.exists();
            // The sidecar moves first. If the item's rename then fails, the sidecar is moved back
            // so both stay together in the origin folder.
            if (hadMeta && (!originMeta.isFile() || !originMeta.renameTo(targetMeta))) {
                throw new IOException("Cannot preserve album metadata");
            }
            if (!item.renameTo(target)) {
                if (hadMeta && !targetMeta.renameTo(originMeta)) {
                    throw new IOException("Cannot restore album metadata");
                }
                throw new IOException("Cannot move album item");
            }
            return target;
        }
    }

    public void deleteForever(File selected) throws IOException {
        File item = selected.getCanonicalFile();
        if (!allowed(item, trash)) {
            throw new IOException("Only trash can be permanently removed");
        }
        // The item is removed before its sidecar, and a sidecar that cannot be deleted is left
        // behind without error.
        if (!item.delete()) throw new IOException("Cannot delete album item");
        new File(trash, item.getName() + ".meta").delete();
    }

    public static String digest(File file) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            // Reads in 64 KiB blocks so large videos are never held in memory at once; the result
            // is 64 lowercase hex characters.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) hash.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : hash.digest()) hex.append(String.format(
            Locale.US, "%02x", value & 0xff));
        return hex.toString();
    }

    public static final class Entry {
        public final File file;
        public final long date;
        public final long duration;
        /**
         * Holds the module string written at commit time.
         */
        public final String source;
        public final String digest;
        Entry(File file, long date, long duration, String source, String digest) {
            this.file = file;
            this.date = date;
            this.duration = duration;
            this.source = source;
            this.digest = digest;
        }
    }
}
