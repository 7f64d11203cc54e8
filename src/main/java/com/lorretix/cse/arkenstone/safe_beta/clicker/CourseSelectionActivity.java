/*
 * Lets a logged-in user pick a course and go on to its online quiz list, its offline quizzes or
 * previous submissions; the same layout also holds a change-password form. Courses come from the
 * cached list in PrefUtils. When that list is empty the user is asked to start
 * QuizZipSyncIntentService, and this activity, registered as the service's status listener,
 * reloads the list when the sync reports back. The spinner shows a placeholder entry,
 * noCourseMessage, which both quiz handlers reject. Both quiz buttons need a location provider to
 * be on, and the online one also needs network access.
 */
package com.lorretix.cse.arkenstone.safe_beta.clicker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.lorretix.cse.arkenstone.safe_beta.LoginActivity;
import com.lorretix.cse.arkenstone.safe_beta.PreviousSubmissionGroupActivity;
import com.lorretix.cse.arkenstone.safe_beta.network.HttpClient;
import com.lorretix.cse.arkenstone.safe_beta.offline.OfflineQuizListActivity;
import com.lorretix.cse.arkenstone.safe_beta.offline.QuizZipSyncIntentService;
import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_beta.prefs.Logger;
import com.lorretix.cse.arkenstone.safe_beta.prefs.NetworkUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefsManager;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

import okhttp3.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CourseSelectionActivity extends AppCompatActivity implements QuizZipSyncIntentService.SyncStatusCallback {

	/**
	 * Shown while a background course sync runs and hidden again in onSyncFinished.
	 */
	ProgressDialog progressDialog;
	/**
	 * Backing list for the spinner, wrapped in a HintAdapter; it holds either the placeholder
	 * alone or the cached course names.
	 */
	ArrayAdapter<String> courseAdapter;
	@BindView(R.id.no_course_error)
    TextView noCourseTv;
	@BindView(R.id.user_id)
    EditText userNameEt;
	@BindView(R.id.course_list)
	Spinner courseListSpinner;
	@BindView(R.id.submit_course_id)
    Button courseIdSubmit;
	private View quizIdForm;
	private View changePasswordForm;
	/**
	 * True while the change-password form is shown instead of the course form; only
	 * togglePasswordForm flips it.
	 */
	private Boolean isChangingPassword;
	private final int locationRequestCode = 1;
	private final int passwordRequestCode = 2;
	private TimeTracker presenter;

	/**
	 * Placeholder put into the spinner when there are no courses. The click handlers recognise it
	 * by identity, because the spinner returns the same String object that showNoCourseOnly added.
	 */
	String noCourseMessage= null;

	/**
	 * Must run after ButterKnife.bind, because it sets the adapter on the bound spinner. It must
	 * also run before anything that touches courseAdapter or progressDialog.
	 */
	private void setupViews() {
		presenter = new TimeTracker();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Loading... ");
		progressDialog.setCancelable(false);

		courseAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item);
		courseAdapter.setDropDownViewResource(R.layout.spinner_item);
		courseListSpinner.setAdapter(new HintAdapter(courseAdapter, R.layout.spinner_hint_row_item, getApplicationContext()));
	}

	/**
	 * True if either the GPS or the network location provider is enabled.
	 */
	private boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void openQuizList(String courseName) {
		QuizListActivity.startForCourse(this, courseName);
	}

	/**
	 * With no cached courses, shows only the placeholder and asks whether to sync; confirming
	 * starts the background sync and shows the progress dialog until onSyncFinished. Otherwise the
	 * spinner is refilled from the cached set, and a toast says the list comes from the cache.
	 */
	private void loadCourseList() {
		Set<String> courseSet = PrefUtils.getCourseList();

		if (courseSet == null || courseSet.size() == 0) {
			showNoCourseOnly();
			showConfirmDialog(getString(R.string.course_list_empty), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					QuizZipSyncIntentService.startBackgroundSync(getApplicationContext());
					progressDialog.show();
					dialog.dismiss();
				}
			});
		} else {
			courseAdapter.clear();
			Toast.makeText(this, R.string.course_from_cache, Toast.LENGTH_SHORT).show();

			courseAdapter.clear();
			courseAdapter.addAll(courseSet);
			courseAdapter.notifyDataSetChanged();
		}
	}

	private void showNoCourseOnly() {
		courseAdapter.clear();
		courseAdapter.add(noCourseMessage);
		courseAdapter.notifyDataSetChanged();
	}

	/**
	 * Joins the session key and the cached username; for example "abc" and "xyz" give "abc (xyz)".
	 */
	private void fillUserName() {
		String fullName = PrefsManager.getSessionKey() + " (" + PrefsManager.getCachedUsername() + ")";
		userNameEt.setText(fullName);
	}

	/**
	 * Opens this activity from another one; with isFinish true the caller is finished, so Back
	 * does not return to it.
	 */
	public static void start(AppCompatActivity context, boolean isFinish) {
		Intent starter = new Intent(context, CourseSelectionActivity.class);

		context.startActivity(starter);

		if (isFinish)
			context.finish();
	}

	/**
	 * Runs the same checks as onCourseIdSubmit except the network ones: location must be on and a
	 * real course must be selected. Otherwise the displayed spinner row is turned into a red
	 * error.
	 */
	@OnClick
	public void gotoOfflineQuiz(){
		if (!isLocationEnabled()) {
			Toast.makeText(this, R.string.turn_on_location_to_start_quiz, Toast.LENGTH_LONG).show();
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return;
		}if(courseListSpinner.getSelectedItem() != null && courseListSpinner.getSelectedItem() != noCourseMessage){
			OfflineQuizListActivity.launch(this,courseListSpinner.getSelectedItem().toString());
		}else{
			// getSelectedView is the row the spinner currently displays; the cast needs that row
			// to be a TextView.
			TextView errorText = (TextView)courseListSpinner.getSelectedView();
			errorText.setError( noCourseMessage);
			errorText.setTextColor(Color.RED);//just to highlight that this is an error
			errorText.setText(noCourseMessage);
		}
	}

	/**
	 * Results for request codes 124 and 125 lead back into PermissionUtils, which either requests
	 * permissions again or shows the overlay dialog. Other codes go only to the superclass.
	 */
	@Override
	protected  void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode == 124) {
			PermissionUtils.requestPermissions(this);
		}
		else if (requestCode == 125){
			PermissionUtils.showOverlayDialog(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: location on, a real course chosen, internet reachable, then
	 * NetworkUtils.checkNetworkState. A false result from any of them stops here, and only after
	 * all of them pass does the quiz list open.
	 */
	@OnClick
	public void onCourseIdSubmit() {
		if (!isLocationEnabled()) {
			Toast.makeText(this, R.string.turn_on_location_to_start_quiz, Toast.LENGTH_LONG).show();
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return;
		}if(courseListSpinner.getSelectedItem() != null && courseListSpinner.getSelectedItem() != noCourseMessage){

			if (!NetworkUtils.checkInternetAvailable()) {
				Toast.makeText(this, R.string.no_nw_connection, Toast.LENGTH_LONG).show();
				return;
			}
			if (!NetworkUtils.checkNetworkState(this, true)) {
				return;
			}
			openQuizList(courseListSpinner.getSelectedItem().toString());
		}else{
			TextView errorText = (TextView)courseListSpinner.getSelectedView();
			errorText.setError( noCourseMessage);
			errorText.setTextColor(Color.RED);//just to highlight that this is an error
			errorText.setText(noCourseMessage);
		}
	}

	/**
	 * The layout must be set and bound before fillUserName and setupViews use the bound views.
	 * Without a stored token the login screen is started, but setup here still continues.
	 */
	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_selection);
		ButterKnife.bind(this);
		noCourseMessage = getString(R.string.no_course_available);

		fillUserName();
		setTitle(R.string.course_selection_activity_title);

		isChangingPassword = false;
		quizIdForm = findViewById(R.id.quiz_id_form);
		changePasswordForm = findViewById(R.id.change_password_form);

		if (PrefsManager.getStoredToken() == null)
			LoginActivity.start(this, false);

		// Registers for sync results; onDestroy clears the listener again, so the service does not
		// call back into a destroyed activity.
		QuizZipSyncIntentService.setStatusListener(this);
		setupViews();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The placeholder is shown first, and loadCourseList replaces it if cached courses exist.
		showNoCourseOnly();
		loadCourseList();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the permission request is repeated each time the activity comes
		// back to the foreground.
		PermissionUtils.requestPermissions(this);
	}

	@Override
	protected void onDestroy() {
		QuizZipSyncIntentService.setStatusListener(null);
		super.onDestroy();
	}

	/**
	 * Wrapped in runOnUiThread because the callback may arrive off the main thread. The list is
	 * reloaded 100 ms after the dialog is hidden, whatever success says; if the cache is still
	 * empty, loadCourseList asks again whether to sync.
	 */
	@Override
	public void onSyncFinished(boolean success) {
		runOnUiThread(() -> {
		progressDialog.hide();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadCourseList();
			}
		}, 100);
		});
	}

	/**
	 * Checks that both fields are non-empty and equal, then posts {"newPassword": ...} as JSON to
	 * account/change-password/ in a background task. The form is toggled back straight away,
	 * before the request finishes, which also clears both fields.
	 */
	public void savePassword(View v) {
		EditText newPwdView=findViewById(R.id.new_password);
		EditText confirmPwdView=findViewById(R.id.confirm_password);

		final String newPassword=newPwdView.getText().toString();
		boolean hasError=false;

		// Check for a valid password, if the user entered one.
		if (newPwdView.getText().length()==0) {
			hasError=true;
			newPwdView.setError(getString(R.string.error_invalid_password));
		} else if (confirmPwdView.getText().length()==0) {
			hasError = true;
			confirmPwdView.setError(getString(R.string.error_invalid_password));
		} else if (!newPwdView.getText().toString().equals(confirmPwdView.getText().toString())) {
			hasError = true;
			Snackbar.make(findViewById(R.id.course_id),"Password Mismatch",Snackbar.LENGTH_LONG).show();
		}

		if (!hasError) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Map<String, String> request = new HashMap<String, String>();
					request.put("newPassword", newPassword);
					com.google.gson.Gson gson = new com.google.gson.Gson();
					String data = gson.toJson(request);
					// A null response means no reply; codes 400 and 200 each show a message, and
					// other codes are only logged. Every non-null response is closed.
					Response response = HttpClient.postAuthenticated(AppConstants.getApiUrl() + "account/change-password/", data, new TimeTracker());
					if (response == null) {
						Snackbar.make(findViewById(R.id.course_id),"No Response From Server- Password not updated",Snackbar.LENGTH_LONG).show();
						return null;
					} else if (response.code() == 400) {
						response.close();
						Snackbar.make(findViewById(R.id.course_id),"Network error- Password not updated",Snackbar.LENGTH_LONG).show();
						return null;
					} else if (response.code() == 200) {
						Snackbar.make(findViewById(R.id.course_id),"Password Successfully updated",Snackbar.LENGTH_LONG).show();
					}
					Logger.logDebug(Logger.getCallerLocation(), "ResponseCode:" + response.code());
					response.close();
					return null;
				}
			}.execute();
		 	togglePasswordForm();
		}
	}

	public void showChangePassword(View v) {
		togglePasswordForm();
	}

	@OnClick
	public void showPreviousSubmission() {
		// check for connection
		if (!NetworkUtils.checkInternetAvailable()) {
			Toast.makeText(this, R.string.no_nw_connection, Toast.LENGTH_LONG).show();
			return;
		}
		startActivity(new Intent(this, PreviousSubmissionGroupActivity.class));
	}

	/**
	 * Does nothing once the activity is finishing, so no dialog is shown over a closing window.
	 * Cancel only dismisses, and Back or an outside touch cannot dismiss the dialog.
	 */
	public void showConfirmDialog(String msg, final DialogInterface.OnClickListener onOk) {

		if (isFinishing())
			return;
		String course_title = (String)courseListSpinner.getSelectedItem();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg)

				.setPositiveButton(R.string.ok, onOk)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		builder.show();
	}

	/**
	 * Clears both password fields and their errors, then swaps which form is visible and sets the
	 * matching title.
	 */
	public void togglePasswordForm() {
		EditText newPwdView=findViewById(R.id.new_password);
		EditText confirmPwdView=findViewById(R.id.confirm_password);

		newPwdView.setText("");
		confirmPwdView.setText("");
		newPwdView.setError(null);
		confirmPwdView.setError(null);
		if (isChangingPassword) {
			isChangingPassword=false;
			changePasswordForm.setVisibility(View.GONE);
			quizIdForm.setVisibility(View.VISIBLE);
			setTitle(R.string.select_course);
		} else {
			isChangingPassword=true;
			quizIdForm.setVisibility(View.GONE);
			changePasswordForm.setVisibility(View.VISIBLE);
			setTitle("Change Password");
		}
	}
}
