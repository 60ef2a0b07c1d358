/* Replaces androidx.media3.transformer.Composition: only passed to the listener, which ignores it. */
package androidx.media3.transformer;

public final class Composition {}
