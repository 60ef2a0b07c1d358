/* Placeholder for androidx.media3: the least that compiles until its issue is done. */
package androidx.media3.transformer;

public final class ExportResult {}
