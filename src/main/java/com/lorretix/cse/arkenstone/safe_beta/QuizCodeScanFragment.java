/*
 * Gets a Quick Quiz Code from a scanned QR code or from typed input, picks the server it belongs
 * to, and asks that server for the quiz. A scan is reduced to a code by extractQqcFromUrl, while a
 * typed code chooses its server by its last two characters. Both paths end in submitQqc, which
 * either hands the code to the listener and closes the screen or calls fetchQuiz. The reply
 * arrives in onStatusResult, which opens a quiz already on the device or starts a DownloadQuizTask
 * whose outcome comes back through onResult. pendingQqc and zipPassword carry the current code and
 * archive password between these steps.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.DownloadQuizTask;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineItemCallback;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizItem;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizUser;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.Result;

import java.util.HashMap;
import java.util.Map;

public class QuizCodeScanFragment extends Fragment implements StatusCallback, OfflineItemCallback {

    CodeScannerView scannerView;
    TextView statusText;
    Button retryButton;
    /**
     * Created lazily by startScanner and null until then, so onPause and onResume check it before
     * use.
     */
    private CodeScanner scanner;
    TextInputLayout qqcInput;
    Button fetchButton;
    FrameLayout progressView;

    /**
     * Optional; when null, a code routed to the listener just closes the screen and nobody is
     * told.
     */
    QqcSelectListener listener;

    /**
     * Holds the code most recently submitted, or one preset through setPendingQqc before the view
     * exists; retry and onCreateView resend it.
     */
    String pendingQqc;
    /**
     * Taken from the last 200 reply and passed on by openOfflineQuiz; it is null until such a
     * reply, and a reply without the key sets it back to null.
     */
    String zipPassword = null;

    /**
     * Runs on a tap of the scanner view and starts the camera preview only when
     * PermissionUtils.requestCameraPermission reports true.
     */
    private void startScannerIfPermitted(Activity activity, View view) {
        if (PermissionUtils.requestCameraPermission(activity)) {
            scanner.startPreview();
        }
    }

    private void retryQuiz(View view) {
        if (pendingQqc != null) {
            submitQqc(pendingQqc);
            // Set after submitQqc, so it replaces the code text that submitQqc has just written.
            statusText.setText("Retrying");
        }
    }

    /**
     * Tests only the third character from the end. A lowercase letter or a digit 0 to 4 gives
     * false, and anything else (uppercase, 5 to 9, symbols) gives true. For example, "AB7xy" has
     * '7' there and yields true, while "ab3xy" has '3' and yields false.
     */
    public static boolean hasValidQqcChar(String qqc) {
        // Reads the third character from the end; a QQC shorter than three characters is false.
        if (qqc.length() < 3) return false;
        char c = qqc.charAt(qqc.length() - 3);
        if ( ('a' <= c && c<='z') || ('0' <=c && c<='4') ) {
            return false;
        }
        return true;
    }

    private void onFetchQuizClick(View view){
        try {
            String qqc = qqcInput.getEditText().getText().toString();
            // With fewer than two characters there is no server suffix to read.
            if (qqc.length()<2){
                qqcInput.setError("Please check QQC with instructor");
                return;
            } else{
                // The last two characters choose the server. For "AB7xy" the suffix "xy" is
                // compared with each server key ignoring case, and the first match becomes
                // current. If nothing matches, the previously selected server stays in place.
                String suffix = qqc.substring(qqc.length()-2);
                //set server as per QqC
                Map<String, String> serverList = AppUtils.getServerList();
                for (String k : serverList.keySet()) {
                    if (k.equalsIgnoreCase(suffix)) {
                        AppUtils.switchServer(serverList.get(k), k);
                        break;
                    }
                }
            }
            // A null base URL is treated as no usable server, so the code is not sent.
            String url = AppUtils.resolveBaseUrl();
            if (url==null){
                qqcInput.setError("Please check QQC with instructor");
            } else{
                // Stored before sending so the retry button can resend the same code.
                pendingQqc = qqc;
                submitQqc(qqc);
            }
        } catch (Exception e){
            e.printStackTrace();
            qqcInput.setError("Please check QQC with instructor");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        View rootView = inflater.inflate(R.layout.qr_code_frament, container, false);
        scannerView = rootView.findViewById(R.id.scanner_view);
        statusText = rootView.findViewById(R.id.tv_quizfound);
        retryButton = rootView.findViewById(R.id.btn_retry);
        qqcInput = rootView.findViewById(R.id.til_qqc);
        fetchButton = rootView.findViewById(R.id.btn_fetch_quiz);
        progressView = rootView.findViewById(R.id.spin_kit);

        // A code preset through setPendingQqc is sent at once, and in that case the scanner is not
        // created here.
        if (pendingQqc != null) {
            submitQqc(pendingQqc);
        } else if (PermissionUtils.requestCameraPermission(getActivity())) {
            startScanner();
        }
        fetchButton.setOnClickListener(this::onFetchQuizClick);

        // Tapping the scanner view tries to start the camera preview again.
        View.OnClickListener listener = view -> startScannerIfPermitted(activity, view);

        scannerView.setOnClickListener(listener);
        retryButton.setOnClickListener(view -> retryQuiz(view));
        qqcInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a previous error message.
                qqcInput.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    /**
     * Handles the reply to fetchQuiz and always hides the progress view first. A null status means
     * no response, 200 carries the quiz data, 400 carries a "detail" message, and any other status
     * shows the raw body.
     */
    @Override
    public void onStatusResult(String url, String result, Integer statusCode) {
        progressView.setVisibility(View.GONE);
        if (statusCode == null) {
            showError(AppUtils.getStringRes(R.string.no_network));
        } else if (statusCode == 200) {
            com.google.gson.Gson gobj = new com.google.gson.Gson();
            // The body is read as a flat string map. "safe_uuid" gives the quiz id, "zip_password"
            // is kept for openOfflineQuiz, and the presence of "token" attaches the anonymous user
            // constants to the item.
            Map<String, String> map = (Map<String, String>) gobj.fromJson(result, new TypeToken<Map<String, String>>() {}.getType());
            OfflineQuizItem ofl;
            String sid = map.get("safe_uuid");
            zipPassword = map.get("zip_password");
            if (map.containsKey("token")) {
                ofl = new OfflineQuizItem(sid,
                        new QuizUser(AppConstants.keyAnonUserId, AppConstants.keyAnonUserName, AppConstants.keyAnonCollegeName));
            } else {
                ofl = new OfflineQuizItem(sid);
            }
            // A quiz already on the device opens directly; otherwise the download runs and its
            // outcome arrives in onResult.
            if (ofl.isDownloaded()) {
                openOfflineQuiz(ofl);
            } else {
                DownloadQuizTask t = (DownloadQuizTask) new DownloadQuizTask(null, this, ofl);
                if (map.containsKey("token")) {
                    // The token reaches the download only when the reply contained one.
                    t.setToken(map.get("token"));
                }
                t.execute();
            }
        } else if (statusCode == 400) { // Bad request
            com.google.gson.Gson gobj = new com.google.gson.Gson();
            Map<String, String> resp = (Map<String, String>) gobj.fromJson(result, new TypeToken<Map<String, String>>() {}.getType());
            showError(resp.get("detail"));
        } else {
            showError(result.toString());
        }
    }

    /**
     * Frees the camera while the fragment is paused; onResume creates or restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.releaseResources();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This only happens when camera permission is already granted. startScanner creates the
        // scanner if needed, and the preview is then started here because startScanner does not
        // start it.
        if (PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA, getActivity())) {
            startScanner();
            if (scanner != null) {
                scanner.startPreview();
            }
        }
    }

    /**
     * Pops the host activity's fragment back stack, which closes this screen when it was added to
     * the back stack.
     */
    public void returnToPreviousScreen() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Turns scanned text into a code. If no server is selected yet, the first server whose URL
     * prefixes the text becomes current. For text that starts with the server URL, the server URL
     * and qqcPath are removed and every "/" is deleted, so the server URL followed by
     * "api/quiz/qqc/AB7xy/" gives "AB7xy". Text from another server, or text for which no server
     * was found, gives null.
     */
    public String extractQqcFromUrl(String url) {
        String serverUrl = AppUtils.resolveBaseUrl();
        if (serverUrl == null) {
            Map<String, String> serverList = AppUtils.getServerList();
            for (String k : serverList.keySet()) {
                if (url.startsWith(serverList.get(k))) {
                    serverUrl = serverList.get(k);
                    AppUtils.switchServer(serverList.get(k), k);
                    break;
                }
            }
        }
        String urls = null;
        if (serverUrl != null) {
            urls = url.replace(serverUrl, "");
            // When the URL does not start with the server URL, the text is rejected and null is
            // returned.
            if (url.startsWith(serverUrl)) {
                urls = url.replace(serverUrl, "").replace(qqcPath, "").replace("/", "");
            } else {
                urls = null;
            }
        }
        return urls;
    }

    /**
     * Creates the scanner once and installs its decode callback; later calls return at once. It
     * does not start the preview.
     */
    public void startScanner() {
        if (scanner != null) {
            return;
        }
        scanner = new CodeScanner(getActivity(), scannerView);
        scanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                // The decoded text is handled on the UI thread, since handling it updates views
                // and starts the request.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(">>>>>>>>", "urls is after scanner " + result.getText());
                        String ur = extractQqcFromUrl(result.getText());
                        // Rejects text that gave null and codes shorter than three characters,
                        // which hasValidQqcChar would always reject.
                        if (ur == null || ur.length() < 3) {
                            showError("QR Code invalid");
                            return;
                        }
                        Log.i(">>>>>>>>", "QQC is after scanner " + ur);
                        pendingQqc = ur;
                        submitQqc(ur);
                    }
                });
            }
        });
    }

    /**
     * Receives the DownloadQuizTask outcome: success opens the quiz, and failure shows the detail
     * message.
     */
    @Override
    public void onResult(OfflineQuizItem o, boolean status, String detail) {
        if (status) {
            openOfflineQuiz(o);
        } else {
            showError(detail);
        }

    }

    /**
     * Fades the status text in over 500 ms and then reverses, repeated 10 times. That makes eleven
     * runs, about 5.5 s in all, and because the last run goes forward the text ends fully visible.
     * The retry button is shown alongside it.
     */
    public void showError(String error) {
        Animation a = new AlphaAnimation(0.0f, 1.0f);
        a.setDuration(500);
        a.setStartOffset(5);
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(10);
        statusText.startAnimation(a);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(error);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the quiz with the password from the last 200 reply, then leaves this screen.
     */
    public void openOfflineQuiz(OfflineQuizItem ofl) {
        OfflineQuizListActivity.launchWithPassword(getActivity(),
                ofl.getId(),
                zipPassword,
                ofl.getUser()
        );
        returnToPreviousScreen();
    }

    /**
     * Path segment appended to the base URL for requests and stripped from scanned URLs.
     */
    String qqcPath = "api/quiz/qqc/";

    /**
     * Shows the code, then decides what to do with it. A code for which hasValidQqcChar is true
     * needs a stored token: without one, the code goes to the listener and the screen closes; with
     * one, the quiz is fetched. Any other code is fetched directly, with no token check.
     */
    public void submitQqc(String qqc) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Quick Quiz Code \n " + qqc);
        String qqc_api = AppUtils.resolveBaseUrl() + qqcPath + qqc;
        if (hasValidQqcChar(qqc)) {
            String token = PrefsManager.getStoredToken();
            if (token == null) {
                if (listener != null) {
                    listener.onQqcSelected(qqc);
                }
                returnToPreviousScreen();
            } else {
                fetchQuiz(qqc_api);
            }
        } else {
            fetchQuiz(qqc_api);
        }
    }

    /**
     * Sends an empty JSON object "{}" with tag QuickQuizCode, after ending the URL with "/"; the
     * reply comes back to onStatusResult. The progress view stays visible until then, and a toast
     * shows the URL.
     */
    public void fetchQuiz(String url) {
        Map<String,String> msgParams = new HashMap<>();
        com.google.gson.Gson gson=new com.google.gson.Gson();
        String json = gson.toJson(msgParams);
        if (!url.endsWith("/")) {
            url += "/";
        }
        StatusCallback l = this;
        new HttpClient.ServerRequestTask().execute(
                url,
                l,
                json,
                "QuickQuizCode"
        );
        progressView.setVisibility(View.VISIBLE);
        Toast.makeText(getContext(), url, Toast.LENGTH_SHORT).show();
    }

    public void setListener(QqcSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Call this before the view is created so onCreateView sends this code instead of starting the
     * scanner.
     */
    public void setPendingQqc(String qqc) {
        this.pendingQqc = qqc;
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }
}
