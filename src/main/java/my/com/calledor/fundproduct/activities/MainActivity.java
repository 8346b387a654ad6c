/*
 * Hosts the app's screens after login: one activity swaps fragments in the frame container, driven
 * by a drawer list of seven fixed entries, toolbar buttons and navigateTo, which maps a visible
 * menu title to a fragment. It also enforces two session limits. One is a countdown timer set to
 * the token lifetime; the other is an idle check in onResume that compares the time since onPause
 * with the configured idle minutes, and either limit leads to LogoutActivity. isResumed and
 * sessionExpired tie the timer to the lifecycle, so an expiry that happens while paused is acted
 * on at the next resume. Fragments call back into it for the progress overlay, navigation and
 * error dialogs.
 */
package my.com.calledor.fundproduct.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import app.api.AuthManager;
import app.api.TokenStore;

import app.fund.list.NavMenuAdapter;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SwappedButtonDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import models.NavMenuItem;

import my.com.calledor.fundproduct.fragments.CompareFundFragment;
import my.com.calledor.fundproduct.fragments.DisclaimerFragment$OnFragmentInteractionListener;
import my.com.calledor.fundproduct.fragments.DisclaimerFromMenuFragment$OnFragmentInteractionListener;
import my.com.calledor.fundproduct.fragments.DisclaimerFundComparison2Fragment;
import my.com.calledor.fundproduct.fragments.DisclaimerFundComparisonFragment;
import my.com.calledor.fundproduct.fragments.DrawdownSimulatorLiqByAnnAmtFragment;
import my.com.calledor.fundproduct.fragments.DrawdownSimulatorLiqByYearFragment;
import my.com.calledor.fundproduct.fragments.DrawdownSimulatorPreFragment;
import my.com.calledor.fundproduct.fragments.FundAnalyzeListingFragment;
import my.com.calledor.fundproduct.fragments.FundCompareListingFragment;
import my.com.calledor.fundproduct.fragments.FundComparisonFragment;
import my.com.calledor.fundproduct.fragments.FundComparisonListPRSFragment;
import my.com.calledor.fundproduct.fragments.FundComparisonListUnitTrustFragment;
import my.com.calledor.fundproduct.fragments.FundComparisonSelectedFundFragment;
import my.com.calledor.fundproduct.fragments.FundDistributionFragment;
import my.com.calledor.fundproduct.fragments.FundOverviewFragment;
import my.com.calledor.fundproduct.fragments.FundPerformanceFragment;
import my.com.calledor.fundproduct.fragments.FundSearchFragment;
import my.com.calledor.fundproduct.fragments.FundSimulatorDisclaimerFragment$OnFragmentInteractionListener;
import my.com.calledor.fundproduct.fragments.FundSimulatorFragment;
import my.com.calledor.fundproduct.fragments.GlossaryFragment;
import my.com.calledor.fundproduct.fragments.InvestmentSimulatorFragment;
import my.com.calledor.fundproduct.fragments.InvestmentSimulatorFundPRSFragment;
import my.com.calledor.fundproduct.fragments.InvestmentSimulatorFundUTFragment;
import my.com.calledor.fundproduct.fragments.LicenseFragment;
import my.com.calledor.fundproduct.fragments.MainFragment;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

/**
 * Implements the interaction listener of each hosted fragment so those fragments can call back
 * into this activity; onFragmentInteraction(Uri) is implemented as a no-op.
 */
public class MainActivity extends AppCompatActivity
        implements MainFragment.OnFragmentInteractionListener,
        FundSearchFragment.OnFragmentInteractionListener,
        CompareFundFragment.OnFragmentInteractionListener,
        FundOverviewFragment.OnFragmentInteractionListener,
        FundComparisonFragment.OnFragmentInteractionListener,
        FundComparisonSelectedFundFragment.OnFragmentInteractionListener,
        FundComparisonListPRSFragment.OnFragmentInteractionListener,
        DisclaimerFragment$OnFragmentInteractionListener,
        DisclaimerFromMenuFragment$OnFragmentInteractionListener,
        InvestmentSimulatorFragment.OnFragmentInteractionListener, //Investment Simulator Fragment
        InvestmentSimulatorFundUTFragment.OnFragmentInteractionListener, //Investment Simulator List UT Fund
        InvestmentSimulatorFundPRSFragment.OnFragmentInteractionListener, //Investment Simulator List PRS Fund
        FundSimulatorFragment.OnFragmentInteractionListener,
        FundSimulatorDisclaimerFragment$OnFragmentInteractionListener, // Disclaimer Investment Simulator
        FundPerformanceFragment.OnFragmentInteractionListener,
        FundComparisonListUnitTrustFragment.OnFragmentInteractionListener,
        FundDistributionFragment.OnFragmentInteractionListener,
        GlossaryFragment.OnFragmentInteractionListener,
        FundAnalyzeListingFragment.OnFragmentInteractionListener,
        FundCompareListingFragment.OnFragmentInteractionListener,
        DrawdownSimulatorLiqByYearFragment.OnFragmentInteractionListener,
        DrawdownSimulatorLiqByAnnAmtFragment.OnFragmentInteractionListener,
        DrawdownSimulatorPreFragment.OnFragmentInteractionListener,
        LicenseFragment.OnFragmentInteractionListener,
        DisclaimerFundComparisonFragment.OnFragmentInteractionListener,
        DisclaimerFundComparison2Fragment.OnFragmentInteractionListener
{
    // True between onResume and onPause; the timer's onFinish logs out at once only while this is
    // true.
    private boolean isResumed = false;

    ExpandableListView navigationMenuList;
    List<NavMenuItem> menuItems;
    HashMap<NavMenuItem, List<NavMenuItem>> menuChildren;
    NavMenuAdapter menuAdapter;

    public DrawerLayout drawerLayout;

    // Set when the session timer finishes; if that happens while paused, onResume performs the
    // logout.
    private boolean sessionExpired = false;
    private boolean hasPendingCheck = false;

    private View progressOverlay;
    private IAppPreference preferences;

    private AuthManager apiClient;

    // Wall-clock time of the last onPause; 0 means the activity has not been paused yet, which
    // skips the idle check.
    private long pauseTimeMillis = 0;

    // Set to null once cancelled, in onDestroy or on idle logout, and both of those paths check
    // for null first.
    CountDownTimer sessionTimer = null;

    // Looks the drawer up again rather than reading the field, so it works even before
    // setupNavigation assigns drawerLayout; it does nothing if the layout has no drawer.
    private void closeDrawer()
    {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    // Builds the seven top-level entries in display order. menuChildren stays empty, so no entry
    // has sub-items and each tap is handled as a group click. The titles come from the same
    // strings that navigateTo matches against.
    private void initMenuItems()
    {
        menuItems = new ArrayList<>();
        menuChildren = new HashMap<>();

        NavMenuItem menuItemPortfolio = new NavMenuItem();
        menuItemPortfolio.setTitle(getString(R.string.nav_menu_item_portfolio));
        menuItemPortfolio.setIcon(R.drawable.portfolio_builder);

        NavMenuItem menuItemFund = new NavMenuItem();
        menuItemFund.setTitle(getString(R.string.nav_menu_item_fund_ut));
        menuItemFund.setIcon(R.drawable.fund_analysis);

        NavMenuItem menuInvestmentSimulator = new NavMenuItem();
        menuInvestmentSimulator.setTitle(getString(R.string.nav_menu_item_investment_simulator));
        menuInvestmentSimulator.setIcon(R.drawable.investment_simulate);

        NavMenuItem menuFinancialCalculator = new NavMenuItem();
        menuFinancialCalculator.setTitle(getString(R.string.nav_menu_item_financial_calculator));
        menuFinancialCalculator.setIcon(R.drawable.financial);

        NavMenuItem menuItemGlossary = new NavMenuItem();
        menuItemGlossary.setTitle(getString(R.string.nav_menu_item_glossary));
        menuItemGlossary.setIcon(R.drawable.menu_icon_glossary);

        NavMenuItem menuItemTerms = new NavMenuItem();
        menuItemTerms.setTitle(getString(R.string.nav_menu_item_term));
        menuItemTerms.setIcon(R.drawable.menu_icon_agreement);

        NavMenuItem menuItemLogout = new NavMenuItem();
        menuItemLogout.setTitle(getString(R.string.nav_item_logout));
        menuItemLogout.setIcon(R.drawable.menu_icon_logout);

        menuItems.add(menuItemPortfolio);
        menuItems.add(menuItemFund);
        menuItems.add(menuInvestmentSimulator);
        menuItems.add(menuFinancialCalculator);

        menuItems.add(menuItemGlossary);
        menuItems.add(menuItemTerms);

        menuItems.add(menuItemLogout);
    }

    private void setupNavigation()
    {
        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.navigation);
        navigationMenuList = findViewById(R.id.navigationmenu);

        initMenuItems();

        if (navigationView != null)
        {

            // Created only when the NavigationView exists; without it the list gets no adapter and
            // no click handling.
            menuAdapter = new NavMenuAdapter(this, menuItems, menuChildren, navigationMenuList);
            navigationMenuList.setAdapter(menuAdapter);

            navigationMenuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                {
                    // The clicked row's title text decides the target, so it must equal one of the
                    // strings navigateTo compares.
                    LinearLayout linearLayout = (LinearLayout) v;
                    TextView tv = linearLayout.findViewById(R.id.txtMainMenu);

                    // On the portfolio suggestion or allocation pages, leaving goes through
                    // MainFragment's confirmation instead of navigating directly, while that page's
                    // MainFragment is the screen shown.
                    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame);
                    // The current page is read from preferences at click time, so it reflects
                    // whatever MainFragment last stored there.
                    if (shown instanceof MainFragment && (preferences.getCurrentPage().contains("PortfolioFundSuggested") || preferences.getCurrentPage().contains("PortfolioFundAllocation")))
                    {
                        MainFragment mainFragment = (MainFragment) shown;
                        mainFragment.showLeaveConfirmation(tv.getText().toString());

                        closeDrawer();
                    } else
                    {
                        navigateTo(tv.getText().toString());
                    }

                    // Returning false lets the list apply its default group-click handling after
                    // the navigation above.
                    return false;
                }
            });

            setupNavigationListener(navigationView);
        }
    }

    // Installs the toolbar as the action bar with the menu icon as home indicator, and wires the
    // home, land-another-fund and cancel buttons. It returns the toolbar so onCreate can re-id its
    // image buttons.
    private Toolbar setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setHomeAsUpIndicator(R.drawable.menu_icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_bg));
            actionBar.setTitle("");
        }

        ImageButton btnHome = findViewById(R.id.btnHome);

        btnHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragment;

                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame);
                // Same guard as the drawer: on a portfolio suggestion or allocation page shown by
                // MainFragment, leaving goes through its confirmation with "Home" as the target.
                if (shown instanceof MainFragment && (preferences.getCurrentPage().contains("PortfolioFundSuggested") || preferences.getCurrentPage().contains("PortfolioFundAllocation")))
                {
                    MainFragment mainFragment = (MainFragment) shown;
                    mainFragment.showLeaveConfirmation("Home");
                } else
                {
                    // Home pushes a fresh MainFragment onto the back stack, so back returns to the
                    // screen that was shown before.
                    fragment = MainFragment.newInstance("");
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
                }
            }
        });

        Button btnLandAnotherFund = findViewById(R.id.btnLandAnotherFund);

        btnLandAnotherFund.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Fragment fragment;
                TextView hiddenFundType = findViewById(R.id.hidden_main_title);

                // The hidden title holds the current fund type; any text other than the unit trust
                // string falls back to a PRS search.
                if (hiddenFundType.getText().equals(getString(R.string.UnitTrust)))
                {
                    fragment = FundSearchFragment.newInstance(getString(R.string.UnitTrust));
                } else
                {
                    fragment = FundSearchFragment.newInstance(getString(R.string.PRS));
                }

                // Unlike the home button, this replace is not added to the back stack.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
            }
        });

        Button btnCancel = findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel shares the back-button path, popping one fragment or closing the
                // activity.
                onBackPressed();
            }
        });

        return toolbar;
    }

    // The NavigationView's own items only get checked and close the drawer; screen changes come
    // from the expandable list's group clicks.
    private void setupNavigationListener(NavigationView navigationView)
    {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);

                drawerLayout.closeDrawers();

                return true;
            }
        });
    }

    // progressOverlay is assigned at the end of onCreate, so this method and hideProgressOverlay
    // work only after that point.
    public void showProgressOverlay()
    {
        progressOverlay.setVisibility(View.VISIBLE);
    }

    public void showGlossary()
    {
        Fragment fragment = new GlossaryFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
    }

    public void showLicense()
    {
        Fragment fragment = new LicenseFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
    }

    // Has the signature of an XML onClick handler; it opens the fund analysis listing and adds it
    // to the back stack.
    public void click_btn_year(View v)
    {
        FundAnalyzeListingFragment fragment = new FundAnalyzeListingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).addToBackStack(null).commit();
    }

    // When a touch starts outside the focused EditText, the field loses focus and the keyboard is
    // hidden. The event is always passed on to super, so the touched view still receives it.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                // Raw coordinates are screen-absolute, matching the global visible rect of the
                // focused field.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                {
                    Log.d("focus", "touchevent");
                    //remove focus from edit text
                    v.clearFocus();
                    //hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        // Fragment screens are popped one at a time; only with an empty back stack does the
        // default behaviour close the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = new AgentTokenPreferenceStore(this.getBaseContext());

        apiClient = new AuthManager(this.getBaseContext(), new TokenStore(this.getBaseContext()), preferences);

        // Token lifetime in minutes; for example, 30 gives 1,800,000 ms for both the timer length
        // and its tick interval below.
        final Integer tokenExpiredInMin = preferences.GetTokenExpiredInMin();

        // The tick interval equals the whole length, so the timer acts mainly as a single expiry
        // callback; onTick only keeps the flag false.
        sessionTimer = new CountDownTimer((tokenExpiredInMin * 60 * 1000), (tokenExpiredInMin * 60 * 1000))
        {
            public void onTick(long millisUntilFinished)
            {
                sessionExpired = false;
            }

            public void onFinish()
            {
                // session expired
                sessionExpired = true;
                // While paused, only the flag is set, and onResume sees it and logs out then.
                if (isResumed)
                {
                    Toast toast = Toast.makeText(MainActivity.this, "Login Session Expired", Toast.LENGTH_LONG);
                    toast.show();

                    startActivity(new Intent(MainActivity.this, LogoutActivity.class));
                    finish();
                }

            }
        };

        // Started here, so the lifetime counts from the creation of this activity.
        sessionTimer.start();

        // isTab is a boolean resource: landscape is requested when it is true, portrait otherwise.
        boolean tabBool = getResources().getBoolean(R.bool.isTab);
        if (tabBool)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The toolbar is set up before navigation, and the returned toolbar is scanned below after
        // the first fragment commit.
        Toolbar toolbar = setupToolbar();
        setupNavigation();

        // Create Main Fragment
        Fragment fragment = MainFragment.newInstance("");

        // The first screen is not added to the back stack, so back from it falls to the default
        // and closes the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();

        // Each ImageButton directly inside the toolbar gets the toolbar_menu_icon id so it can be
        // found by that id; if there are several, they all share it.
        int childcount = toolbar.getChildCount();
        for (int i = 0; i < childcount; i++)
        {
            if (toolbar.getChildAt(i) instanceof ImageButton)
            {
                ImageButton ib = (ImageButton) toolbar.getChildAt(i);
                ib.setId(R.id.toolbar_menu_icon);
            }
        }

        progressOverlay = this.findViewById(R.id.progress_overlay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling ensures onFinish never runs once the activity is destroyed.
        if (sessionTimer != null)
        {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    // Fragments that call this get no response from the activity.
    @Override
    public void onFragmentInteraction(Uri uri)
    {

    }

    // Returns true for every item, so unknown items are also reported as handled.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // menu_back from main_menu behaves like the system back button.
            case R.id.menu_back:
                onBackPressed();
                break;
            case android.R.id.home:
                // The home/up button opens the drawer instead of navigating up.
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        isResumed = false;

        // Same value as System.currentTimeMillis(); onResume reads it to measure the time away.
        pauseTimeMillis = (new Date(System.currentTimeMillis())).getTime();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        isResumed = true;

        // check inactivity session
        Integer idleMinuteTime = preferences.GetIdleTimeoutInMin();

        // Skipped on the first resume after creation, when no pause time exists yet.
        if (pauseTimeMillis > 0)
        {
            long nowResumeTimeMilis = (new Date(System.currentTimeMillis())).getTime();
            long timeDiffMilis = nowResumeTimeMilis - pauseTimeMillis;
            // Integer division floors to whole minutes, and the test is strict. With a 5-minute
            // idle limit, 5 min 59 s away gives 5 and keeps the session, while 6 min gives 6 and
            // logs out.
            long timeDiffMilisInMinute = timeDiffMilis / 60000;

            if (timeDiffMilisInMinute > idleMinuteTime)
            {
                if (sessionTimer != null)
                {
                    // Cancelled so onFinish cannot start a second logout for this activity.
                    sessionTimer.cancel();
                    sessionTimer = null;
                }

                Toast toast = Toast.makeText(this, "Login Session Expired", Toast.LENGTH_LONG);
                toast.show();

                startActivity(new Intent(MainActivity.this, LogoutActivity.class));
                finish();
                // The return skips the expiry check below, so the logout is started only once.
                return;
            }
        }

        // check if session expired
        if (this.sessionExpired)
        {
            Toast toast = Toast.makeText(this, "Login Session Expired", Toast.LENGTH_LONG);
            toast.show();

            startActivity(new Intent(this, LogoutActivity.class));
            finish();
        }

    }

    // Same JSON extraction as in LogoutActivity: FaultDescription first, then Message, otherwise
    // the input unchanged, including text that is not JSON.
    public String parseErrorMessage(String errorMessage)
    {
        String message = errorMessage;

        try
        {
            JSONObject jsonObj = new JSONObject(errorMessage);

            if (jsonObj.has("FaultDescription"))
            {
                message = jsonObj.getString("FaultDescription");
            } else if (jsonObj.getString("Message") != null)
            {
                message = jsonObj.getString("Message");
            }
        } catch (Exception e)
        {

        }

        return message;
    }

    // Has the same onCreate precondition as showProgressOverlay.
    public void hideProgressOverlay()
    {
        progressOverlay.setVisibility(View.GONE);
    }

    // Maps a visible menu title, or the literal "Home", to a screen. The comparison is exact
    // string equality against the same resources that initMenuItems uses for the titles.
    public void navigateTo(String tag)
    {
        String title = tag;
        String fragmentTag = "";
        Fragment fragment = null;

        // Portfolio reuses MainFragment with the PortfolioBuilder argument.
        if (title.equals(getString(R.string.nav_menu_item_portfolio)))
        {
            fragmentTag = "MainFragment";
            fragment = MainFragment.newInstance("PortfolioBuilder");
        } else if (title.equals("Home"))
        {
            fragment = MainFragment.newInstance("");
            // Home commits and returns here without closing the drawer.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment, "MainFragment").addToBackStack("MainFragment").commit();
            return;
        } else if (title.equals(getString(R.string.nav_menu_item_fund_ut)))
        {
            fragmentTag = "FundSearchFragment";
            fragment = FundSearchFragment.newInstance(getString(R.string.UnitTrust));
        } else if (title.equals(getString(R.string.nav_menu_item_investment_simulator)))
        {
            fragmentTag = "InvestmentSimulatorFundUTFragment";
            fragment = new InvestmentSimulatorFundUTFragment();
        } else if (title.equals(getString(R.string.nav_menu_item_financial_calculator)))
        {
            fragmentTag = "DrawdownSimulatorLiqByYearFragment";
            fragment = new DrawdownSimulatorLiqByYearFragment();
        } else if (title.equals(getString(R.string.nav_menu_item_glossary)))
        {
            // Glossary and terms use their own show methods, which add to the back stack, then
            // close the drawer.
            showGlossary();
            closeDrawer();
            return;
        } else if (title.equals(getString(R.string.nav_menu_item_term)))
        {
            showLicense();
            closeDrawer();
            return;
        } else if (title.equals(getString(R.string.nav_item_logout)))
        {
            // Logout finishes this activity; LogoutActivity then clears the token and the user
            // details.
            startActivity(new Intent(this, LogoutActivity.class));
            finish();

            return;
        }

        // A title that matches no branch leaves the screen and the drawer as they are.
        if (fragment == null) return;

        // fragmentTag serves as both the fragment tag and the back-stack entry name.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment, fragmentTag).addToBackStack(fragmentTag).commit();

        closeDrawer();
    }

    // The status chooses the dialog: 200 shows nothing, and 0, 406, -1 and -2 show the parsed
    // message with an OK that only dismisses. 401 shows it with an OK that closes this activity
    // and opens login, and any other status shows a fixed Network Error text and ignores result.
    // For example, status 401 with {"FaultDescription":"Token expired"} shows "Token expired".
    public void showErrorDialog(Integer status, String result)
    {
        Intent i = new Intent(MainActivity.this, LoginActivity.class);
        // Parsed before the status is checked, so a plain-text result is shown as it is.
        result = parseErrorMessage(result);

        LayoutInflater inflater = getLayoutInflater();
        View alertView = inflater.inflate(R.layout.confirmation_alert_layout, null);
        TextView textView = alertView.findViewById(R.id.text);

        AlertDialog.Builder builder = new SwappedButtonDialogBuilder(MainActivity.this);
        switch (status)
        {
            case 0:
                textView.setText(result);
                ImageView icon0 = alertView.findViewById(R.id.image);
                icon0.setImageResource(R.drawable.error);

                builder.setView(alertView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                // No dialog is shown while the activity is finishing, since its window is going
                // away.
                if (isFinishing())
                {
                    return;
                }
                break;
            case 200:
                return;
            case 406:
                textView.setText(result);
                ImageView icon3 = alertView.findViewById(R.id.image);
                icon3.setImageResource(R.drawable.error);

                builder.setView(alertView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                if (isFinishing())
                {
                    return;
                }
                break;
            case -1:
            case -2:
                textView.setText(result);
                ImageView icon1 = alertView.findViewById(R.id.image);
                icon1.setImageResource(R.drawable.error);

                builder.setView(alertView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                if (isFinishing())
                {
                    return;
                }
                break;
            case 401:

                // unable to verify token / invalid token / token expired
                textView.setText(result);
                ImageView icon2 = alertView.findViewById(R.id.image);
                icon2.setImageResource(R.drawable.error);

                builder.setView(alertView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                        // Closes this activity and opens login, so the user has to sign in again.
                        startActivity(i);
                    }
                });

                if (isFinishing())
                {
                    return;
                }
                break;
            default:
                //network error
                textView.setText("Network Error");
                ImageView icon4 = alertView.findViewById(R.id.image);
                icon4.setImageResource(R.drawable.error);

                builder.setView(alertView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                if (isFinishing())
                {
                    return;
                }
                break;
        }

        // Reached only by cases that break out of the switch without returning.
        builder.show();
    }
}
