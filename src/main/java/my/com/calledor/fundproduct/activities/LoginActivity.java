/*
 * Provides the sign-in form: attemptLogin checks the user ID and password, shows a progress
 * overlay and starts one LoginTask, which calls AuthManager.authenticate off the main thread after
 * a connectivity check. On success the task stores the user's name, last login, idle timeout and
 * token expiry, picks the web API and web view addresses, resets the pause time and opens either
 * the terms screen or MainActivity. On failure it clears the token and shows the parsed error in a
 * dialog. The loginTask field blocks overlapping attempts and is cleared when the task ends or is
 * cancelled.
 */
package my.com.calledor.fundproduct.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.AuthManager;
import api.DeviceInfo;
import app.api.HttpWebApiCall;
import app.api.TokenStore;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IDeviceInfo;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    // UI references
    private EditText userIdField;
    private EditText passwordField;
    private View progressOverlay;

    private String defaultText = "";
    /**
     * Sent with each authentication request; loaded from preferences in onCreate and given a
     * default there when empty.
     */
    private String userType = "";
    private String androidId;

    /**
     * Non-null while a request is running; attemptLogin returns early until onPostExecute or
     * onCancelled resets it.
     */
    private LoginTask loginTask = null;
    private IAppPreference preference;

    private void attemptLogin() {
        // If a request is in progress return
        if (loginTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String userId = userIdField.getText().toString();
        String password = passwordField.getText().toString();
        // Device details are gathered on the main thread and passed to the task as fixed values.
        String deviceOs = getResources().getString(R.string.device_os);
        IDeviceInfo deviceInfo = new DeviceInfo();
        String androidVersion = deviceInfo.getAndroidVersion();
        String deviceName = deviceInfo.getDeviceName();

        boolean cancel = false;
        View focusView = null;

        // Password is checked before user ID, so when both are empty the later check wins and the
        // user ID field takes focus.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(userId)) {
            userIdField.setError(getString(R.string.error_field_required));
            focusView = userIdField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            progressOverlay.setVisibility(View.VISIBLE);
            // The task keeps the strings read above, so editing the fields while it runs does not
            // change the request.
            loginTask = new LoginTask(userId, password, deviceOs, androidVersion, deviceName);
            loginTask.execute((Void) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // requestFeature has to come before setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_login);

        if (getResources().getBoolean(R.bool.isTab)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        preference = new AgentTokenPreferenceStore(getBaseContext());

        progressOverlay = findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.GONE);
        // Each time this screen is created, the fund comparison disclaimer is marked as a first
        // run again.
        preference.SetDisclaimerFundComparisonFirstRun(true);

        // Set up the login form.
        Button btnlogin = findViewById(R.id.btnLogin);

        userIdField = findViewById(R.id.txtUserID);
        passwordField = findViewById(R.id.txtPwd);

        // An empty stored user type becomes UTC and is written back, so later reads find a value.
        userType = preference.getUserType().toString();
        if ("".equals(userType)){
            userType = "UTC";
        }
        preference.setUserType(userType);

        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type is stored again on every press, just before the attempt.
                preference.setUserType(userType);
                attemptLogin();
            }
        });

        TextView link = findViewById(R.id.txtContactUs);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ContactUsActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * FaultDescription wins, then Message; text that is not JSON, or JSON with neither key, comes
     * back as given, because getString throws and the catch returns the input. For example,
     * {"Message":"Locked"} gives Locked.
     */
    public String parseErrorMessage(String errorMessage) {
        String message = "";
        try {
            JSONObject obj = new JSONObject(errorMessage);
            if (obj.has("FaultDescription")) {
                message = obj.getString("FaultDescription");
            } else if (obj.getString("Message") != null) {
                message = obj.getString("Message");
            }
        } catch (Exception e) {
            message = errorMessage;
        }
        return message;
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private AuthManager apiClient;
        private String errorMessage = "";
        private final String userId;
        private final String password;
        private final String deviceOs;
        private final String androidVersion;
        private final String deviceName;

        LoginTask(String userId, String password, String deviceOs, String androidVersion, String deviceName) {
            this.userId = userId;
            this.password = password;
            this.deviceOs = deviceOs;
            this.androidVersion = androidVersion;
            this.deviceName = deviceName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bResult = true;
            try {
                // The client is built before the connectivity check, so the offline path still has
                // one for onPostExecute to clear.
                apiClient = new AuthManager(getBaseContext(), new TokenStore(getBaseContext()), preference);

                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    // Only status 200 counts as success; any other code copies the client's
                    // errorMessage.
                    if (apiClient.authenticate(userId, password, deviceOs, androidVersion, deviceName, userType, new HttpWebApiCall()).intValue() != 200){
                        bResult = false;
                        errorMessage = apiClient.errorMessage;
                    }
                } else {
                    bResult = false;
                    errorMessage = "ERROR: " + getResources().getString(R.string.conn_fail);
                }
            }
            catch (Exception ex) {
                bResult = false;
                errorMessage = "ERROR: " + ex.getMessage();
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loginTask = null;

            if (success) {
                preference.SetUserName(apiClient.getUserName());
                preference.SetUserLastLogin(apiClient.getLastLoginTime());
                preference.SetIdleTimeoutInMin(apiClient.getIdleTimeout());
                preference.SetTokenExpiredInMin(apiClient.getTokenExpiry());

                // The literal demouser ID takes its addresses from the client's demo values, with
                // api/ appended to the API base; every other ID gets the fixed addresses below.
                if (userId.equals("demouser")) {
                    preference.SetWebAPIURL(apiClient.getDemoWebApiUrl() + "api/");
                    preference.SetWebViewURL(apiClient.getDemoUbizzUrl());
                } else {
                    preference.SetWebAPIURL("https://mobileapp.fundservice.example/FPMobileWebAPI/api/");
                    preference.SetWebViewURL("https://mobileapp.fundservice.example/UBissWeb/");
                }

                preference.ResetOnPauseTime();

                Intent intent;
                // When HasLatestTNC is true the user sees the terms screen first; otherwise they
                // go straight to MainActivity.
                if (preference.HasLatestTNC())
                    intent = new Intent(LoginActivity.this, LicenseActivity.class);
                else
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                finish();
                startActivity(intent);
            } else {
                // The client's token is cleared on every failure before the error is shown.
                apiClient.clearToken();
                errorMessage = parseErrorMessage(errorMessage);

                // Inflate custom view for dialog
                LayoutInflater inflater = getLayoutInflater();
                View alert = inflater.inflate(R.layout.confirmation_alert_layout, null);

                // Set image and text
                TextView text = alert.findViewById(R.id.text);
                text.setText(errorMessage);
                ImageView image = alert.findViewById(R.id.image);
                image.setImageResource(R.drawable.error);

                // Build dialog
                AlertDialog.Builder builder = new SwappedButtonDialogBuilder(LoginActivity.this);
                builder.setView(alert);
                // OK only dismisses the dialog, leaving the form open for another try.
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.show();
            }
            // The overlay is hidden on both paths, and loginTask was already cleared above, so a
            // new attempt can start.
            progressOverlay.setVisibility(View.GONE);
        }


        @Override
        protected void onCancelled() {
            // Clearing the field here lets the user retry after a cancelled attempt.
            loginTask = null;
            progressOverlay.setVisibility(View.GONE);
        }
    }


}
