/* Replaces androidx.media3.common.MimeTypes: the two MIME names VideoEditorActivity passes. */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc", AUDIO_AAC = "audio/mp4a-latm";
}
