/* Replaces androidx.media3.transformer.ExportResult: only passed to the listener, which ignores it. */
package androidx.media3.transformer;

public final class ExportResult {}
