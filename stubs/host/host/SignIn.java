// Stands in for Google's sign-in service (Play services): grants drive tokens "token-<n>" with no consent step.
package host;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Identity.class)
public class SignIn {
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    /** The account email a granted token belongs to; null for an unknown or cleared token. */
    public static String account(String token) {
        return ACCOUNTS.get(token);
    }

    @Implementation
    protected static AuthorizationClient getAuthorizationClient(Context context) {
        return new Client();
    }

    static final class Client implements AuthorizationClient {
        @Override public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            String token = "token-" + NEXT.incrementAndGet();
            // The request must name an account or this throws, while Play services also takes a
            // request without one and asks the user to choose.
            ACCOUNTS.put(token, request.getAccount().name);
            List<String> scopes = new ArrayList<>();
            for (Scope s : request.getRequestedScopes()) scopes.add(s.getScopeUri());
            return Tasks.forResult(new AuthorizationResult(null, token, null, scopes, null, null));
        }
        @Override public Task<Void> clearToken(ClearTokenRequest request) {
            ACCOUNTS.remove(request.getToken());
            return Tasks.forResult(null);
        }
        /**
         * Throws here, where Play services reads the result of its consent screen from this
         * intent.
         */
        @Override public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> revokeAccess(RevokeAccessRequest request) { throw new UnsupportedOperationException(); }
        @SuppressWarnings("rawtypes") @Override public ApiKey getApiKey() { throw new UnsupportedOperationException(); }
    }
}
