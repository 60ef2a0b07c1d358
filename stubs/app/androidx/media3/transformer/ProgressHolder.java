/* Replaces androidx.media3.transformer.ProgressHolder: the percentage Transformer.getProgress fills in. */
package androidx.media3.transformer;

public final class ProgressHolder { public int progress; }
