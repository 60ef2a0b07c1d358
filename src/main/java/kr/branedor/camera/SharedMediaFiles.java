/*
 * Maps a media file name to a file directly inside a folder; only letters, digits, underscore and
 * hyphen before .jpg or .mp4 are accepted, and the result must be an existing regular file.
 */
package kr.branedor.camera;

import java.io.File;
import java.io.IOException;

final class SharedMediaFiles {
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
}
