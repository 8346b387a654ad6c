/*
 * Runs the startup checks on a splash screen before login: a background task tests the device
 * security check, then network connectivity, then asks an AppInit client to initialise against the
 * server. The task yields a numeric status plus a message; an empty message sends the user
 * straight to LoginActivity, while a non-empty one opens a non-cancelable dialog whose buttons
 * depend on the status. Status 0 and 5 can only exit the app, 4 offers an update, and 2 offers an
 * update or going on to login.
 */
package my.com.calledor.fundproduct.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.AppInit;
import app.api.HttpWebApiCall;

import app.daldania.AgentTokenPreferenceStore;
import util.SecurityCheck;
import app.daldania.SwappedButtonDialogBuilder;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

public class InitApplicationActivity extends AppCompatActivity {

    private IAppPreference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar feature has to be requested before setContentView; it is then hidden so
        // the splash fills the screen.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_preload);

        if (getResources().getBoolean(R.bool.isTab)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        preference = new AgentTokenPreferenceStore(getBaseContext());

        // The task is an inner class that reads preference and calls goToLogin on this activity,
        // so preference must be set before it starts.
        StartupCheckTask task = new StartupCheckTask();
        task.execute((Void) null);
    }
    /**
     * Finishing after starting LoginActivity removes the splash from the back stack.
     */
    private void goToLogin() {
        startActivity(new Intent(InitApplicationActivity.this, LoginActivity.class));
        finish();
    }

    public class StartupCheckTask extends AsyncTask<Void, Void, Integer> {

        private AppInit apiClient;
        /**
         * Stays empty unless a check fails or the server returns a status message; onPostExecute
         * branches on whether it is empty, not on the result code.
         */
        private String message = "";

        @Override
        protected Integer doInBackground(Void... params) {
            // Status 0 survives the offline and exception paths, which pairs it with an ERROR
            // message and so with the exit dialog.
            Integer app_started = 0;
            try {

                // The security check runs first and returns early, so a flagged device never
                // reaches the network code.
                if (SecurityCheck.isCompromised()) {
                    app_started = 5;
                    message = getString(R.string.security_alert);
                    return app_started;
                }

                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    String disclaimerVer = preference.GetAgreementVersion();
                    apiClient = new AppInit(getBaseContext(), preference, "1.7.10", disclaimerVer, getResources().getString(R.string.client_id));
                    // The status comes from server initialisation; a blank statusMessage leaves
                    // message empty, and the user then goes to login whatever the code.
                    app_started = apiClient.init(new HttpWebApiCall());
                    if (apiClient.statusMessage != null && apiClient.statusMessage.length() > 0) {
                        message = apiClient.statusMessage;
                    }
                } else {
                    message = "ERROR: " + getResources().getString(R.string.conn_fail);
                }
            }
            catch (Exception ex) {
                message = "ERROR: " + ex.getMessage();
            }
            return app_started;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // For example, offline gives result 0 with ERROR: plus the connection text, showing an
            // OK button that finishes and exits the process.
            if (!"".equals(message)) {
                // Inflate custom view for dialog
                LayoutInflater inflater = getLayoutInflater();
                View alert = inflater.inflate(R.layout.confirmation_alert_layout, null);

                // Set image and text
                TextView text = (TextView) alert.findViewById(R.id.text);
                text.setText(message);
                ImageView image = (ImageView) alert.findViewById(R.id.image);
                image.setImageResource(R.drawable.error);
                // Build dialog
                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(InitApplicationActivity.this);
                builder.setView(alert);
                builder.setCancelable(false);
                if (result == 0) {
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            System.exit(0);
                        }
                    });
                } else if (result == 4 || result == 2) {
                    builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName()));
                            startActivity(intent);
                            finish();
                            System.exit(0);
                        }
                    });
                    if (result == 2) {
                        builder.setNeutralButton("IGNORE",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                goToLogin();
                            }
                        });
                    }
                } else if (result == 5) {
                    builder.setPositiveButton("CLOSE",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            System.exit(0);
                        }
                    });
                } else {
                    // Any other code with a message returns here, so no dialog is shown and the
                    // splash stays on screen.
                    return;
                }
                builder.show();

            } else {
                goToLogin();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
