/*
 * Camera widget variant that reports kind 2 to CameraWidget.
 */
package kr.branedor.camera;

public final class VideoWidget extends CameraWidget {
    @Override
    int kind() {
        return 2;
    }
}
