/*
 * Keeps the Drive backup settings and a sealed data key in private preferences, and schedules the
 * backup job through JobScheduler. connected stores the account details and a key sealed with an
 * AndroidKeyStore AES-GCM key, then turns on both the hourly job and an immediate job; key later
 * unseals that data key. Unless a vault is recorded and "enabled" is set, request does nothing
 * and schedule cancels both jobs. working and dirty are shared with the running job, so a request made during a
 * pass is only recorded rather than queued again. readable turns a failure into a user-facing
 * status message.
 */
package kr.branedor.camera;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class BackupState {
    /**
     * Static-only holder; working and dirty are volatile because the job and callers of request
     * read them from different threads.
     */
    static final Object LOCK = new Object();
    static final String ALIAS = "camera-drive-master-v1";
    static final int NOW = 7311, PERIODIC = 7312;
    static volatile boolean working;
    static volatile boolean dirty;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("drive-backup", Context.MODE_PRIVATE);
    }

    /**
     * Files live under getNoBackupFilesDir, which Android's own auto backup skips; creation
     * failure surfaces as IOException rather than a missing folder.
     */
    static File folder(Context c) throws IOException {
        File d = new File(c.getNoBackupFilesDir(), "drive-backup");
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Backup storage unavailable");
        return d;
    }

    /**
     * A setup counts as configured only when a non-empty vault id has been stored.
     */
    static boolean configured(Context c) {
        return !prefs(c).getString("vault", "").isEmpty();
    }

    /**
     * Creates the keystore key on first use only, so later calls reuse the same alias and
     * everything sealed earlier stays readable.
     */
    static String sealKey(Context c, byte[] key) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            g.generateKey();
        }
        Cipher k = Cipher.getInstance("AES/GCM/NoPadding");
        k.init(Cipher.ENCRYPT_MODE, ks.getKey(ALIAS, null));
        byte[] cipher = k.doFinal(key);
        // Sealed form is the IV followed by the ciphertext
        byte[] iv = k.getIV(), out = new byte[iv.length + cipher.length];
        System.arraycopy(iv, 0, out, 0, iv.length); System.arraycopy(cipher, 0, out, iv.length, cipher.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * The unseal layout assumes a 12-byte IV and a 128-bit (16-byte) tag, so 60 bytes total leaves
     * exactly 32 bytes of ciphertext, meaning only a 32-byte key is accepted; a missing preference
     * decodes to 0 bytes and fails here.
     */
    static byte[] key(Context c) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        byte[] b = Base64.decode(prefs(c).getString("sealedKey", ""), Base64.NO_WRAP);
        if (b.length != 60) throw new IOException("Unlock backup again");
        Cipher k = Cipher.getInstance("AES/GCM/NoPadding");
        k.init(Cipher.DECRYPT_MODE, ks.getKey(ALIAS, null),
                new GCMParameterSpec(128, Arrays.copyOf(b, 12)));
        return k.doFinal(b, 12, b.length - 12);
    }

    static void status(Context c, String s) {
        prefs(c).edit().putString("status", s).apply();
    }

    static void connected(Context c, String account, String vault, String folder,
                          String md5, byte[] key) throws Exception {
        String sealed = sealKey(c, key);
        // commit is used instead of apply so a write failure is known before any job is scheduled;
        // lastComplete and verified are reset for the new vault.
        boolean saved = prefs(c).edit().putString("sealedKey", sealed)
                .putString("account", account).putString("vault", vault).putString("folder", folder)
                .putString("vaultMd5", md5).putBoolean("enabled", true).putLong("lastComplete", 0L)
                .putInt("verified", 0).putString("status", "연결됨 · 자동 백업 대기").commit();
        if (!saved) throw new IOException("Cannot save backup settings");
        schedule(c); request(c);
    }

    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Disabling or clearing the setup cancels both the pending one-shot and the periodic
            // job.
            if (!configured(c) || !prefs(c).getBoolean("enabled", false)) {
                js.cancel(NOW); js.cancel(PERIODIC); return;
            }
            // Runs about hourly (3,600,000 ms) within a 15-minute (900,000 ms) flex window, and
            // survives reboot via setPersisted.
            js.schedule(base(c, PERIODIC).setPersisted(true).setPeriodic(3_600_000L, 900_000L).build());
        } catch (RuntimeException e) { status(c, "자동 백업 예약 실패 · 백업 화면에서 다시 시도해 주세요."); }
    }

    /**
     * Shared job settings: unmetered network when wifiOnly (default true), 30 s exponential
     * backoff, and no run while storage is low.
     */
    static JobInfo.Builder base(Context c, int id) {
        return new JobInfo.Builder(id, new ComponentName(c, BackupJob.class))
                .setRequiredNetworkType(prefs(c).getBoolean("wifiOnly", true)
                        ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiresStorageNotLow(true);
    }

    static synchronized void request(Context c) {
        try {
            if (!configured(c) || !prefs(c).getBoolean("enabled", false)) return;
            // While a pass runs, no new job is scheduled; dirty records that another pass was
            // asked for.
            if (working) { dirty = true; return; }
            status(c, "자동 백업 대기 · " + (prefs(c).getBoolean("wifiOnly", true) ? "Wi-Fi 연결 후 진행" : "인터넷 연결 후 진행"));
            // Reusing the NOW id replaces any pending one-shot job, so rapid requests collapse
            // into one run at least 2 s later.
            if (((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                    .schedule(base(c, NOW).setMinimumLatency(2_000).build()) != JobScheduler.RESULT_SUCCESS)
                status(c, "자동 백업 대기 · 예약 제한으로 나중에 다시 시도해 주세요.");
        } catch (RuntimeException e) { status(c, "자동 백업 예약 실패 · 사진은 앱 앨범에 저장되어 있어요."); }
    }

    /**
     * Walks the cause chain to the root, stopping early at a DriveError so its code and reason can
     * be inspected; ApiException status 10 and HTTP 401/403/404 each get their own message, with a
     * generic retry message otherwise.
     */
    static String readable(Exception e) {
        Throwable cause = e;
        while (cause.getCause() != null && !(cause instanceof DriveStore.DriveError)) cause = cause.getCause();
        if (cause instanceof DriveAuth.AuthorizationNeeded)
            return "구글 권한 확인이 필요해요. 계정 다시 연결을 눌러 주세요.";
        if (cause instanceof ApiException && ((ApiException) cause).getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR)
            return "Google 앱 인증 등록이 필요해요. 연결 설정 안내를 확인해 주세요.";
        if (cause instanceof DriveStore.DriveError) {
            DriveStore.DriveError d = (DriveStore.DriveError) cause;
            if (d.code == 401) return "구글 계정 다시 연결이 필요해요.";
            if (d.reason.equals("storageQuotaExceeded"))
                return "구글 드라이브 용량이 부족해요. 공간을 비운 뒤 다시 시도해 주세요.";
            if (d.code == 403) return "드라이브 권한 또는 앱 등록 설정을 확인해 주세요.";
            if (d.code == 404) return "드라이브에서 백업을 찾지 못했어요. 계정과 백업 파일을 확인해 주세요.";
        }
        return "백업 미완료 · 인터넷·저장 공간·계정 연결을 확인해 주세요. 다시 시도합니다.";
    }
}
