/* Replaces androidx.media3.transformer.ExportException: the failure of an export, with its cause. */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(Throwable cause) { super(cause); }
}
