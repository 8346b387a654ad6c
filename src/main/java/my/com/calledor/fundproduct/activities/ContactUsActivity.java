/*
 * Shows a contact page in a WebView, loading the address kept in the app preferences, under a
 * custom action bar title. The screen is locked to landscape on tablets and portrait otherwise, an
 * optional header button opens LoginActivity, and the back menu item clears the WebView cache
 * before leaving.
 */
package my.com.calledor.fundproduct.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.daldania.AgentTokenPreferenceStore;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

public class ContactUsActivity extends AppCompatActivity {
    private IAppPreference preference;
    private WebView webView;

    /**
     * The client is installed before loading, so its callback applies to this first page and to
     * any page the WebView moves to afterwards.
     */
    private void loadContactUrl(String url) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page load resets the view to the top left.
                webView.scrollTo(0, 0);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false leaves the touch unconsumed, so the WebView still
                        // handles scrolling and taps itself.
                        return false;
                    }
                });
            }
        });
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_us);
        // R.bool.isTab selects landscape for tablets and portrait for other devices; the same flag
        // picks the title format below.
        if (getResources().getBoolean(R.bool.isTab)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        webView = findViewById(R.id.webView);

        preference = new AgentTokenPreferenceStore(getBaseContext());
        String url = preference.GetContactUsURL();

        loadContactUrl(url);

        final ActionBar abar = getSupportActionBar();
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.actionbar_layout);
        TextView textviewTitle = findViewById(R.id.action_title);
        // On tablets the title is the app name, a spaced dash, then the contact label; phones show
        // the label alone.
        String text = (getResources().getBoolean(R.bool.isTab))
                ? getString(R.string.title_app_name) + " - " + getString(R.string.nav_item_contactus)
                : getString(R.string.nav_item_contactus);
        textviewTitle.setText(text);

        ImageButton btn = findViewById(R.id.imageButtonLogin);
        // The button may be absent from the inflated layouts, so the listener is attached only
        // when it is found.
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContactUsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_back)
        {
            // Passing true also deletes the cache's disk files, so the next visit loads the page
            // again from the network.
            webView.clearCache(true);
            onBackPressed();
        }
        // Every item is reported as handled, including items other than back.
        return true;
    }
}
