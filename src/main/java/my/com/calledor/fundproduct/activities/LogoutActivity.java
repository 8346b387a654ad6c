/*
 * Logs the user out. On creation it clears WebView cookies, shows a progress overlay and runs a
 * background task that calls the server logout when a network is connected. Whatever the server
 * answers, the task then clears the stored token, the saved user name, the last-login value and
 * the pause time, and moves on to LoginActivity. When the task has recorded an error message, it
 * first shows that message in a dialog. parseErrorMessage turns a JSON error body into its
 * readable text for that dialog.
 */
package my.com.calledor.fundproduct.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.AuthManager;
import app.api.HttpWebApiCall;
import app.api.TokenStore;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

public class LogoutActivity extends AppCompatActivity {
    private IAppPreference preferences;
    private View progressOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login layout is reused here; only its progress_overlay is looked up, to cover the
        // screen while logout runs.
        setContentView(R.layout.activity_login);

        // clear the cookies
        CookieManager.getInstance().removeAllCookies(null);
        // flush writes the emptied cookie store to storage, so the removal persists even if the
        // process stops soon after.
        CookieManager.getInstance().flush();

        preferences = new AgentTokenPreferenceStore(getBaseContext());

        progressOverlay = findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.VISIBLE);

        // The cast to Void selects the varargs call with one null element; doInBackground ignores
        // its parameters.
        new LogoutTask().execute((Void) null);
    }

    /**
     * A true result means the server logout returned status 200. A false result carries its reason
     * in errorMessage, which stays empty only when no branch set one.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        private AuthManager api;
        private String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Built on the background thread and kept in a field so onPostExecute clears the
                // token through this same instance.
                api = new AuthManager(getBaseContext(), new TokenStore(getBaseContext()), preferences);

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // With no active network, or one that is not connected, the server call is
                // skipped; the local cleanup in onPostExecute still happens.
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (api.logout(new HttpWebApiCall()) == 200) {
                        return true;
                    } else {
                        // Any status other than 200 takes the manager's own error text, which may
                        // be a JSON body that is parsed later for display.
                        errorMessage = api.errorMessage;
                        return false;
                    }
                } else {
                    errorMessage = "ERROR: " + getResources().getString(R.string.conn_fail);
                    return false;
                }
            } catch (Exception ex) {
                // Any exception, including one from building the manager, ends the task with false
                // and the exception text.
                errorMessage = "ERROR: " + ex.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Local credentials are wiped whatever the result, so a failed server logout still
            // leaves the device logged out.
            api.clearToken();

            preferences.SetUserName("");
            preferences.SetUserLastLogin("");
            preferences.ResetOnPauseTime();

            if (result) {
                progressOverlay.setVisibility(View.GONE);
                finish();
                startActivity(new Intent(LogoutActivity.this, LoginActivity.class));
            } else {
                progressOverlay.setVisibility(View.GONE);
                // An empty message goes straight to login without a dialog; otherwise the dialog's
                // OK button does the same navigation.
                if (!errorMessage.equals("")) {

                    // A JSON server body yields its FaultDescription or Message; the locally built
                    // "ERROR: ..." texts are not JSON and are shown as they are.
                    errorMessage = parseErrorMessage(errorMessage);

                    LayoutInflater inflater = getLayoutInflater();
                    View alertView = inflater.inflate(R.layout.confirmation_alert_layout, null);
                    TextView textView = alertView.findViewById(R.id.text);
                    textView.setText(errorMessage);
                    ImageView icon = alertView.findViewById(R.id.image);
                    icon.setImageResource(R.drawable.error);

                    // Pressing OK closes this activity and opens login.
                    android.app.AlertDialog.Builder builder = new SwappedButtonDialogBuilder(LogoutActivity.this);
                    builder.setView(alertView);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                            startActivity(new Intent(LogoutActivity.this, LoginActivity.class));
                        }
                    });
                    builder.show();
                } else {
                    finish();
                    startActivity(new Intent(LogoutActivity.this, LoginActivity.class));
                }

            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only hides the overlay: no credentials are cleared and the activity
            // stays open.
            progressOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Returns FaultDescription if the text is a JSON object with that key, else Message; for
     * example {"Message":"Bad token"} gives "Bad token". Text that is not JSON, or JSON with
     * neither key (getString throws for a missing key), lands in the empty catch and comes back
     * unchanged.
     */
    public String parseErrorMessage(String errorMessage) {
        String message = errorMessage;

        try {
            JSONObject jsonObj = new JSONObject(errorMessage);

            if (jsonObj.has("FaultDescription")) {
                message = jsonObj.getString("FaultDescription");
            } else if (jsonObj.getString("Message") != null) {
                message = jsonObj.getString("Message");
            }
        } catch (Exception e) {

        }

        return message;
    }
}
