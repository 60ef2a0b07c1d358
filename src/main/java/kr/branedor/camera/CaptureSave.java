/*
 * Saves a captured photo, first passing the bytes through the supplied processor. If processing
 * throws, runs out of memory or returns nothing, it falls back to saving the unprocessed capture,
 * and the result records that in original.
 */
package kr.branedor.camera;

import java.io.File;
import java.io.IOException;

final class CaptureSave {
    interface Processor { byte[] apply(byte[] data) throws Exception; }
    static final class Result {
        final File file; final boolean original;
        Result(File file, boolean original) { this.file=file; this.original=original; }
    }
    static Result save(AlbumFiles files, byte[] captured, Processor processor) throws IOException {
        if (captured == null || captured.length == 0) throw new IOException("Empty capture");
        boolean fallback = false; byte[] bytes = captured;
        try {
            byte[] processed = processor.apply(captured);
            if (processed == null || processed.length == 0) throw new IOException("Empty processed photo");
            bytes = processed;
        } catch (Exception | OutOfMemoryError error) { fallback = true; }
        return new Result(files.savePhoto(bytes), fallback);
    }
}
