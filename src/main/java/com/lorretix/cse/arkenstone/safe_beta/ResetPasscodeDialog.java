/*
 * Dialog for requesting a passcode reset. The last two characters of the registration code pick
 * the server, the email address is checked, and a JSON body with the lowercased email is sent to
 * the reset endpoint. While the request runs the send button is swapped for a spinner, and
 * onStatusResult turns the reply into a coloured message in the error text. A DismissListener, if
 * one is set, hears each dismissal.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class ResetPasscodeDialog extends DialogFragment implements StatusCallback {

    /**
     * These views are assigned in onCreateView; showLoading and onStatusResult use them, so they
     * depend on the view existing.
     */
    SpinKitView spinner;
    Button sendButton;
    TextView errorText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_reset_passcode, container, false);
        TextInputLayout emailInput = dialogView.findViewById(R.id.til_email_id);
        // Each edit clears the field's error.
        emailInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailInput.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextInputLayout codeInput = dialogView.findViewById(R.id.til_registration_code);
        codeInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                codeInput.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton =  dialogView.findViewById(R.id.btn_send);
        spinner = dialogView.findViewById(R.id.skv_send);
        // Checks run in order and stop at the first failure. The registration code fails if it is
        // empty, shorter than two characters, or has no server for its suffix; then the email
        // fails if it is empty or invalid.
        dialogView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout regInput = (TextInputLayout) dialogView.findViewById(R.id.til_registration_code);
                String regCode = regInput.getEditText().getText().toString();
                String serverUrl = "";
                String selectedServer = "";
                if (regCode.length() == 0) {
                    regInput.setError("Required for passcode reset");
                    return;
                } else if (regCode.length() < 2) {
                    regInput.setError("Registration Code Incorrect");
                    return;
                } else {
                    // The suffix is lowercased and looked up as an exact key, so "1234AB" looks up
                    // "ab"; a missing or empty server URL is rejected.
                    selectedServer = regCode.substring(regCode.length() - 2).toLowerCase();
                    Map<String, String> serverList = AppUtils.getServerList();
                    serverUrl = serverList.get(selectedServer);
                    if (serverUrl == null || serverUrl.length() == 0) {
                        regInput.setError("Registration Code Incorrect");
                        return;
                    }
                }
                TextInputLayout emailInput = (TextInputLayout) dialogView.findViewById(R.id.til_email_id);
                String emailld = emailInput.getEditText().getText().toString();
                if (emailld.length() == 0) {
                    emailInput.setError("Required email id");
                    return;
                } else if (!LoginPinActivity.isValidEmail(emailld)) {
                    emailInput.setError("Email id not valid");
                    return;
                } else {
                    // The server is switched only once both the code and the email are valid.
                    AppUtils.switchServer(serverUrl, selectedServer);

                    Map<String, String> msgParams = new HashMap<>();
                    // The email is lowercased, giving a body of the form {"email_id": ...}.
                    msgParams.put("email_id", (emailld.toLowerCase()));

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    String json = gson.toJson(msgParams);

                    // The URL is built after switchServer, and the reply goes to onStatusResult
                    // under the reset tag.
                    String qqcUrl = AppConstants.getRootUrl() + "account/passcode_reset/";
                    StatusCallback l = ResetPasscodeDialog.this;
                    new HttpClient.ServerRequestTask().execute(
                            qqcUrl,
                            l,
                            json,
                            LoginPinActivity.resetPasscodeTag
                    );
                    // The spinner stays until onStatusResult calls showLoading(false).
                    showLoading(true);
                }
            }
        });
        // Closing here also runs onDismiss, which notifies the listener.
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Only onStatusResult writes to this view.
        errorText = (TextView) dialogView.findViewById(R.id.tv_error_text);
        return dialogView;
    }

    @Override
    public void onStatusResult(String url, String result, Integer statusCode) {
        showLoading(false);
        if (statusCode == null) {
            String error_string = "<font color=#FF0000>Not connected to the internet</font>";
            errorText.setText(Html.fromHtml(error_string));
        } else if (statusCode == 200) {
            com.google.gson.Gson resp = new com.google.gson.Gson();
            // A body that does not parse, or a "success" value that is not a JSON boolean, throws
            // inside this block and is shown in red as the exception message.
            try {
                Map<String, Object> status = (Map<String, Object>) resp.fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());
                if (status.containsKey("success") ) {
                    if ((boolean) status.get("success")) {
                        String resp_success = "<font color=#101D6B> Passcode is sent via email. Kindly check your email. If not contact your instructor. </font>";
                        errorText.setText(Html.fromHtml(resp_success));
                    } else {
                        String error_string = "<font color=#FF0000>" + status.get("detail") + "</font>";
                        errorText.setText(Html.fromHtml(error_string));
                    }
                } else {
                    String error_string = "<font color=#FF0000>" + result + "</font>";
                    errorText.setText(Html.fromHtml(error_string));
                }
            } catch (Exception e) {
                String error_string = "<font color=#FF0000>" + e.getMessage() + "</font>";
                errorText.setText(Html.fromHtml(error_string));
            }
        } else {
            errorText.setText(result);
        }
    }

    @Override
    public void onResume() {
        // Sets the dialog window to full width, with height fitting its content, each time it
        // resumes.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private DismissListener dismissListener;
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * INVISIBLE rather than GONE keeps both views' space, so the layout does not shift when they
     * swap.
     */
    void showLoading(boolean s) {
        if (s) {
            sendButton.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (this.dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    /**
     * Notified whenever the dialog is dismissed, including through the cancel button.
     */
    public interface DismissListener {
        void onDismissed();
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }
}
