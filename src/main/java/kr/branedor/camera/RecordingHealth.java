/*
 * Builds a short warning for recording from the battery level, charging state and thermal status,
 * and returns an empty string when nothing needs attention.
 */
package kr.branedor.camera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

final class RecordingHealth {
    static String read(Context context) {
        int percent = -1;
        boolean charging = false;
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Long arithmetic keeps level×100 from overflowing, so level 37 of scale 200 gives
                // 18. Unreadable values leave −1, which message ignores.
                if (level >= 0 && scale > 0 && level <= scale) percent = (int) (level * 100L / scale);
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
            }
        } catch (Exception ignored) {
        }

        int thermal = -1;
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            if (power != null) thermal = power.getCurrentThermalStatus();
        } catch (Exception ignored) {
        }
        return message(percent, charging, thermal);
    }

    static String message(int percent, boolean charging, int thermal) {
        String problem = "";
        // Critical and every higher status take the stronger wording and severe takes the milder
        // one. Anything lower adds no heat warning.
        if (thermal >= PowerManager.THERMAL_STATUS_CRITICAL) {
            problem = "기기가 매우 뜨거워요. 촬영을 마치고 식혀 주세요.";
        } else if (thermal >= PowerManager.THERMAL_STATUS_SEVERE) {
            problem = "기기 발열이 높아요. 촬영을 마치고 식혀 주세요.";
        }

        String battery = "";
        // Only a battery that is neither charging nor full and at 15% or less gives a warning, so
        // 16% stays silent.
        if (!charging && percent >= 0 && percent <= 15) {
            battery = "배터리 " + percent + "% · 전원이 꺼지기 전에 촬영을 저장해 주세요.";
        }
        if (problem.isEmpty()) return battery;
        if (battery.isEmpty()) return problem;
        // When both warnings apply they go on two lines, heat first.
        return problem + "\n" + battery;
    }
}
