/*
 * Tracks the recorder's phase from IDLE through PREPARING, then RECORDING or PAUSED, then STOPPING
 * and back to IDLE. Each transition method returns false and changes nothing when called from a
 * phase that does not allow it.
 */
package kr.branedor.camera;

final class RecordingState {
    enum Phase { IDLE, PREPARING, RECORDING, PAUSED, STOPPING }

    private Phase phase = Phase.IDLE;

    Phase phase() {
        return phase;
    }

    boolean running() {
        return phase != Phase.IDLE;
    }

    boolean capturing() {
        return phase == Phase.RECORDING || phase == Phase.PAUSED;
    }

    boolean begin() {
        if (running()) return false;
        phase = Phase.PREPARING;
        return true;
    }

    boolean started() {
        if (phase != Phase.PREPARING) return false;
        phase = Phase.RECORDING;
        return true;
    }

    boolean pause(boolean paused) {
        if (!capturing()) return false;
        phase = paused ? Phase.PAUSED : Phase.RECORDING;
        return true;
    }

    boolean stop() {
        // Stop is accepted from PREPARING, RECORDING and PAUSED, but a second stop while STOPPING
        // is refused.
        if (!running() || phase == Phase.STOPPING) return false;
        phase = Phase.STOPPING;
        return true;
    }

    void finished() {
        // Resets from any phase without checking, so it also ends a start that never reached
        // RECORDING.
        phase = Phase.IDLE;
    }
}
