/*
 * Obtains an OAuth access token limited to the drive.file scope for one account through the Google
 * Play services authorization client, and can clear a token from its cache. token blocks for up to
 * 45 seconds, so it must not run on the main thread. When user consent is still needed, token
 * throws AuthorizationNeeded, an IOException, instead of returning a token. clear does nothing for
 * a null token.
 */
package kr.branedor.camera;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

final class DriveAuth {
    static AuthorizationRequest request(String email) {
        return AuthorizationRequest.builder().setAccount(new Account(email, "com.google"))
                .setRequestedScopes(Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.file"))).build();
    }
    static String token(Context context, String email) throws Exception {
        AuthorizationResult r = Tasks.await(Identity.getAuthorizationClient(context).authorize(request(email)), 45, TimeUnit.SECONDS);
        if (r.hasResolution() || r.getAccessToken() == null) throw new AuthorizationNeeded();
        return r.getAccessToken();
    }
    static void clear(Context context, String token) {
        if (token != null) Identity.getAuthorizationClient(context).clearToken(ClearTokenRequest.builder().setToken(token).build());
    }
    static final class AuthorizationNeeded extends IOException { AuthorizationNeeded() { super("Authorization needed"); } }
}
