/*
 * A widget subclass that differs from CameraWidget only by reporting kind 1.
 */
package kr.branedor.camera;

public final class PhotoWidget extends CameraWidget {
    @Override
    int kind() { return 1; }
}
