/* Placeholder for androidx.media3: the least that compiles until its issue is done. */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc", AUDIO_AAC = "audio/mp4a-latm";
}
