/*
 * Stand-in for Google's SafetyNet attestation service under Robolectric (the test host): the served client asks
 * Google Play services, which the host lacks, so every attestation would fail. This shadow answers attest() as the
 * service does, with a signed-statement (JWS) string whose payload carries the nonce it is given (base64) and a
 * passed basic-integrity check; it signs nothing ("alg":"none"). Registered for every test in
 * robolectric.properties.
 */
package hostshadows;

import android.util.Base64;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {
    @Implementation
    protected Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        String payload = "{\"nonce\":\"" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "\",\"basicIntegrity\":true}";
        String jws = b64("{\"alg\":\"none\"}") + "." + b64(payload) + ".";
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
        response.setResult(new SafetyNetApi.zza() {
            public String getJwsResult() { return jws; }
            public Status getStatus() { return Status.RESULT_SUCCESS; }
        });
        return Tasks.forResult(response);
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
