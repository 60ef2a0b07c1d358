/*
 * Turns an audio input's AudioDeviceInfo type into a short Korean label for recording.
 */
package kr.branedor.camera;

import android.media.AudioDeviceInfo;

final class RecordingInput {
    static final String UNKNOWN = "장치 확인 중";

    static String label(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "휴대폰 마이크";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "유선 마이크";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "블루투스";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB 마이크";
            // Like a null device, TYPE_UNKNOWN shows the placeholder label rather than a source
            // name.
            case AudioDeviceInfo.TYPE_UNKNOWN:
                return UNKNOWN;
            // Any other type, such as a dock or HDMI input, falls into one generic external label.
            default:
                return "외부 입력";
        }
    }

    static String label(AudioDeviceInfo device) {
        return device == null ? UNKNOWN : label(device.getType());
    }
}
