/*
 * Shows the terms agreement with header and footer text from the app preferences and asks the user
 * to agree or cancel. Agreeing runs a background task that sends the acceptance through
 * AuthManager when a network is available. Success marks the first run as done and opens
 * MainActivity; failure returns to LoginActivity, directly when there is no error text or after a
 * dialog showing the parsed error. Cancelling ends the whole task and kills the process.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.api.AuthManager;
import app.api.HttpWebApiCall;
import app.api.TokenStore;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

public class LicenseActivity extends AppCompatActivity {
    private IAppPreference preference;

    /**
     * Holds the running acceptance request and is set back to null when the task posts its result.
     */
    private AgreementTask agreementTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        preference = new AgentTokenPreferenceStore(getBaseContext());
        if (getResources().getBoolean(R.bool.isTab)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String agreementContent = preference.GetAgreementContent();
        // A stored agreement that is null or empty falls back to the text bundled in the string
        // resources.
        if (agreementContent == null || agreementContent.isEmpty()) {
            agreementContent = getResources().getString(R.string.agreement_content);
        }
        TextView textView = (TextView) findViewById(R.id.textView_agreement);
        textView.setText(agreementContent);

        // Header and footer are shown exactly as stored, with no fallback text.
        String tncHeader = preference.GetTNCHeader();
        String tncFooter = preference.GetTNCFooter();

        TextView tncTextHeader = (TextView)findViewById(R.id.textview_tncheader);
        tncTextHeader.setText(tncHeader);
        TextView tncTextFooter = (TextView)findViewById(R.id.textview_tncfooter);
        tncTextFooter.setText(tncFooter);

        final ActionBar abar = getSupportActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.actionbar_layout);
        TextView textviewTitle = (TextView) findViewById(R.id.action_title);
        // On tablets the title joins the app name and the terms label with an unspaced dash.
        String text = (getResources().getBoolean(R.bool.isTab))
                ? getString(R.string.title_app_name) + "-" + getString(R.string.nav_item_terms)
                : getString(R.string.nav_item_terms);
        textviewTitle.setText(text);

        Button btncancel = (Button)findViewById(R.id.btnCancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task moves to the background, every activity in this affinity is finished,
                // and then the process is killed, so declining leaves nothing of the app running.
                LicenseActivity.this.moveTaskToBack(true);
                LicenseActivity.this.finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        Button btnagree = (Button)findViewById(R.id.btnAgree);
        btnagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each click because an AsyncTask instance can only be
                // executed once.
                agreementTask = new AgreementTask();
                agreementTask.execute((Void) null);
            }
        });
    }

    /**
     * Returns FaultDescription, or else Message, from a JSON error body. Input that fails to parse,
     * or has neither key, comes back unchanged. For example, {"FaultDescription":"Bad"} gives
     * "Bad", and plain "timeout" stays "timeout".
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

    public class AgreementTask extends AsyncTask<Void, Void, Boolean> {

        private AuthManager apiClient;
        /**
         * Empty means no error text; onPostExecute uses that to choose between going to login
         * silently and showing a dialog first.
         */
        private String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts true and becomes false only on a non-200 reply, no connection, or an
            // exception.
            boolean bResult = true;
            try {
                apiClient = new AuthManager(getBaseContext(), new TokenStore(getBaseContext()), preference);
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    // Any HTTP status other than 200 counts as failure, and the client's
                    // errorMessage is carried over as it is, which may itself be empty.
                    if (apiClient.acceptTerms(new HttpWebApiCall()).intValue() != 200){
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
                // Exception text gets an ERROR: prefix, so it does not parse as JSON and
                // parseErrorMessage hands it back unchanged.
                errorMessage = "ERROR: " + ex.getMessage();
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            agreementTask = null;
            if (success) {
                // A new store instance over the base context writes the first-run flag; this local
                // shadows the activity field of the same name.
                AgentTokenPreferenceStore preference = new AgentTokenPreferenceStore(getBaseContext());
                preference.SetIsFirstRun(false);
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // Finishing before startActivity keeps this screen from staying under
                // MainActivity.
                finish();
                startActivity(i);
            } else {
                if (errorMessage.equals("")) {
                    finish();
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(i);
                }
                else {
                    // Server error bodies are reduced to their FaultDescription or Message text
                    // before display.
                    errorMessage = parseErrorMessage(errorMessage);

                    // Inflate custom view for dialog
                    LayoutInflater inflater = getLayoutInflater();
                    View alert = inflater.inflate(R.layout.confirmation_alert_layout, null);

                    // Set image and text
                    TextView text = (TextView) alert.findViewById(R.id.text);
                    text.setText(errorMessage);
                    ImageView image = (ImageView) alert.findViewById(R.id.image);
                    image.setImageResource(R.drawable.error);

                    // Build dialog
                    AlertDialog.Builder builder = new SwappedButtonDialogBuilder(LicenseActivity.this);
                    builder.setView(alert);
                    // The only button leads to LoginActivity, the same place the no-error path
                    // goes.
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(i);
                        }
                    });
                    builder.show();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
