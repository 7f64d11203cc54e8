package com.lorretix.cse.arkenstone.safe_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizStore;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_v2.R;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The sign-in jobs against the in-process quiz server replacement, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    @Rule
    public ServerRule rule = new ServerRule();

    // ---------------------------------------------------------------- jobs

    @Test
    public void emailAndPasscodeLoginStoresSessionAndReturnsToCaller() {
        LoginPinActivity login = pinScreen();
        type(login, R.id.til_email_id, "Student1@Example.com");
        type(login, R.id.til_code, "4821lo");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("student1", PrefsManager.getUsername());
        assertEquals("student1", OfflineQuizStore.getCurrentUser().getUserId());
        assertTrue(PrefsManager.getStoredToken().length() > 0);
        assertTrue(rule.server.user("student1").has("device_reg_token"));
    }

    @Test
    public void organisationLoginPicksOrganisationAndLogsIn() {
        LoginActivity login = organisationScreen();
        TextView organisation = login.findViewById(R.id.organization_spinner);

        organisation.performClick();
        idle();
        DialogFragment picker = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        View dialog = picker.getDialog().findViewById(R.id.lv_orgList).getRootView();
        ((EditText) dialog.findViewById(R.id.et_search_organisation)).setText("demo");
        idle();
        RecyclerView list = dialog.findViewById(R.id.lv_orgList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) dialog.findViewById(R.id.et_search_organisation)).setText("iit");
        idle();
        list.layout(0, 0, 1000, 1000);
        assertEquals("IITB", ((TextView) list.getChildAt(0).findViewById(R.id.spinner_id)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        assertEquals("IITB", organisation.getText().toString());

        signIn(login, "student1pass");
        waitFor(login::isFinishing);
        assertEquals("student1", PrefsManager.getUsername());
        assertEquals("IITB", PrefsManager.getSelectedOrganisation());
        assertTrue(PrefsManager.getStoredToken().length() > 0);
    }

    @Test
    public void googleSignInOnBothScreensSendsTheReturnedAccount() {
        LoginPinActivity pin = pinScreen();
        pin.findViewById(R.id.google_login).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(pin).getNextStartedActivityForResult();
        assertEquals(875, picker.requestCode);
        assertTrue(picker.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        shadowOf(pin).receiveResult(picker.intent, Activity.RESULT_OK, googleAccount("google-token-student2"));
        waitFor(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("student2", PrefsManager.getUsername());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.google_sign_in).performClick();
        idle();
        picker = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(875, picker.requestCode);
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, googleAccount("google-token-prof1"));
        waitFor(login::isFinishing);
        assertEquals("prof1", PrefsManager.getUsername());
        assertTrue(PrefsManager.refreshInstructorFlag());
    }

    @Test
    public void signUpForCourseShowsRegistrationAndReturnsToLogin() {
        LoginPinActivity pin = pinScreen();
        pin.findViewById(R.id.Sign_up).performClick();
        Intent next = shadowOf(pin).getNextStartedActivity();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();

        ((EditText) signup.findViewById(R.id.til_email)).setText("new.student@example.com");
        ((EditText) signup.findViewById(R.id.reg_code)).setText("NOSUCHCODElo");
        signup.findViewById(R.id.signup_btn).performClick();
        waitFor(() -> Screens.visibleTexts(signup).contains("Invalid course registration code"));

        ((EditText) signup.findViewById(R.id.reg_code)).setText("PH102REGlo");
        signup.findViewById(R.id.signup_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginPinActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signup.isFinishing());
        assertTrue(rule.server.user("new.student@example.com").getAsJsonArray("courses").toString().contains("PH102"));
    }

    @Test
    public void resetPasscodeShowsServerReply() {
        LoginPinActivity pin = pinScreen();
        String oldPasscode = rule.server.user("student1").get("passcode").getAsString();
        View dialog = resetDialog(pin);
        type(dialog, R.id.til_registration_code, "CS101REGlo");
        type(dialog, R.id.til_email_id, "student1@example.com");
        dialog.findViewById(R.id.btn_send).performClick();
        TextView reply = dialog.findViewById(R.id.tv_error_text);
        waitFor(() -> reply.getText().length() > 0);
        assertTrue(reply.getText().toString(), reply.getText().toString().contains("Passcode is sent via email"));
        assertNotEquals(oldPasscode, rule.server.user("student1").get("passcode").getAsString());

        type(dialog, R.id.til_email_id, "nobody@example.com");
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor(() -> reply.getText().toString().contains("No account is registered"));
    }

    @Test
    public void settingsAppendSlashKeepPersistentModeAndRereadTheServer() {
        LoginPinActivity pin = pinScreen();
        shadowOf(pin).getNextStartedActivity();
        pin.findViewById(R.id.settings_button2).performLongClick();
        Intent next = shadowOf(pin).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNull(fragment.findPreference("pref_show_instructions"));

        PrefsManager.removePref("some-token");
        String url = rule.server.url();
        ((EditTextPreference) fragment.findPreference("server_url")).setText(url.substring(0, url.length() - 1));
        ((CheckBoxPreference) fragment.findPreference("persistent_mode")).setChecked(true);
        idle();
        assertEquals(url, PreferenceManager.getDefaultSharedPreferences(settings).getString("server_url", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("persistent_mode", false));
        assertEquals(url + "api/", AppConstants.getApiUrl());
        assertNull(PrefsManager.getStoredToken());
    }

    // ---------------------------------------------------------------- rules and branches

    @Test
    public void emailLoginRefusesEmptyFieldsUnknownSuffixAndWrongPasscode() {
        LoginPinActivity login = pinScreen();
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Enter your email id", error(login, R.id.til_email_id));
        type(login, R.id.til_email_id, "student1@example.com");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Enter your passcode", error(login, R.id.til_code));
        type(login, R.id.til_code, "4821zz");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Passcode incorrect", error(login, R.id.til_code));
        assertEquals(View.GONE, login.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(rule.server.url(), AppConstants.getRootUrl());

        type(login, R.id.til_code, "0000lo");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> Screens.visibleTexts(login).contains("Incorrect passcode"));
        assertFalse(login.isFinishing());
        assertNull(PrefsManager.getStoredToken());
    }

    @Test
    public void organisationLoginShowsWrongCredentials() {
        LoginActivity login = organisationScreen();
        TextView organisation = login.findViewById(R.id.organization_spinner);
        organisation.setText("IITB");
        signIn(login, "wrong");
        waitFor(() -> Screens.visibleTexts(login).contains("Please check your credentials and try again."));
        assertFalse(login.isFinishing());
        assertNull(PrefsManager.getStoredToken());
    }

    @Test
    public void refusedAppVersionShowsUpdateMessageOnBothScreens() {
        LoginActivity login = organisationScreen();
        rule.server.appVersion = "a2.9.40";
        ((TextView) login.findViewById(R.id.organization_spinner)).setText("IITB");
        signIn(login, "student1pass");
        waitFor(() -> Screens.visibleTexts(login).contains("Please update your app to take exam"));
        assertFalse(login.isFinishing());

        LoginPinActivity pin = pinScreen();
        type(pin, R.id.til_email_id, "student1@example.com");
        type(pin, R.id.til_code, "4821lo");
        pin.findViewById(R.id.login_btn).performClick();
        waitFor(() -> Screens.visibleTexts(pin).contains("Please update your app to take exam"));
        assertFalse(pin.isFinishing());
        assertNull(PrefsManager.getStoredToken());
    }

    @Test
    public void registrationCodeSuffixPicksTheServer() {
        LoginPinActivity pin = pinScreen();
        View dialog = resetDialog(pin);
        type(dialog, R.id.til_registration_code, "CS101REGlo");
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals("Required email id", error(dialog, R.id.til_email_id));
        assertEquals(rule.server.url(), AppConstants.getRootUrl());

        type(dialog, R.id.til_registration_code, "CS101REGzz");
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals("Registration Code Incorrect", error(dialog, R.id.til_registration_code));
        assertEquals(rule.server.url(), AppConstants.getRootUrl());

        type(dialog, R.id.til_registration_code, "CS101REGGU");
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals("Required email id", error(dialog, R.id.til_email_id));
        assertEquals(rule.server.url(), AppConstants.getRootUrl());

        type(dialog, R.id.til_email_id, "student1@example.com");
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals("https://gu.quizserver.example/", AppConstants.getRootUrl());
        assertEquals("https://gu.quizserver.example/api/", AppConstants.getApiUrl());
        assertEquals("gu", PrefsManager.getServerSuffix());
    }

    // ---------------------------------------------------------------- helpers

    private static LoginPinActivity pinScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginPinActivity.class);
        return Robolectric.buildActivity(LoginPinActivity.class, intent).setup().get();
    }

    /** The organisation login screen once its organisation list has loaded. */
    /** Signs student1 in on the organisation screen with this password. */
    private static void signIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.userid)).setText("student1");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    private static LoginActivity organisationScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        return login;
    }

    private static View resetDialog(LoginPinActivity pin) {
        pin.findViewById(R.id.resetpasscode).performClick();
        idle();
        DialogFragment f = (DialogFragment) pin.getSupportFragmentManager().findFragmentByTag("reset_passcode_frag");
        return f.requireView();
    }

    private static Intent googleAccount(String idToken) {
        try {
            GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-" + idToken + "\",\"tokenId\":\"" + idToken
                    + "\",\"email\":\"someone@gmail.example\",\"photoUrl\":\"https://photos.example/p.png\",\"expirationTime\":\""
                    + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\"]}");
            return new Intent().putExtra("googleSignInAccount", account);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(Activity activity, int layoutId, String text) {
        type(activity.getWindow().getDecorView(), layoutId, text);
    }

    private static void type(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    private static String error(Activity activity, int layoutId) {
        return error(activity.getWindow().getDecorView(), layoutId);
    }

    private static String error(View root, int layoutId) {
        CharSequence e = ((TextInputLayout) root.findViewById(layoutId)).getError();
        return e == null ? null : e.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies come back on background threads). */
    private static void waitFor(BooleanSupplier condition) {
        HomeJobsTest.await("condition", condition);
    }
}
