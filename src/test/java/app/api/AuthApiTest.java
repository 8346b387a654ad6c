/*
 * Runs the start-up, login, terms, logout and glossary calls under Robolectric against a local
 * server that is started once for the class. A glossary fetch serves as the probe for whether the
 * current token is still accepted. Each test builds its own stores and AuthManager.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.daldania.AgentTokenPreferenceStore;
import app.daldania.SecureHttpClient;
import my.com.calledor.ubizz.R;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthApiTest
{
    private static final String API = "https://mobileapp.fundservice.example/FPMobileWebAPI/api/";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AgentTokenPreferenceStore prefs = new AgentTokenPreferenceStore(ctx);
    private final TokenStore tokens = new TokenStore(ctx);
    /**
     * AuthManager writes the token into tokens and the terms flag into prefs, and the tests read
     * those stores directly.
     */
    private final AuthManager auth = new AuthManager(ctx, tokens, prefs);

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    private int init(String version)
    {
        // Returns the start-up result code for the given app version, with the client id read from
        // string resources.
        return new AppInit(ctx, prefs, version, "0", ctx.getString(R.string.client_id)).init(new HttpWebApiCall());
    }

    private int login(String user, String pwd)
    {
        return auth.authenticate(user, pwd, "Android", "15", "Robolectric", "UTC", new HttpWebApiCall());
    }

    private int glossary()
    {
        SecureHttpClient client = new SecureHttpClient();
        // The response code of the glossary endpoint shows whether the stored token is still
        // accepted.
        client.fetchForScreen(API + ctx.getString(R.string.url_fund_get_glossary), ctx, "AuthApiTest", "");
        return client.responseCode;
    }

    @Test
    public void initAnswersByVersion()
    {
        // Start-up answers by version: 1.7.10 gives 1 and also stores the contact-us address,
        // 1.6.0 gives 2, and 1.4.9 gives 4.
        assertEquals(1, init("1.7.10"));
        assertEquals("https://mobileapp.fundservice.example/UBissWeb/ContactUs", prefs.GetContactUsURL());
        assertEquals(2, init("1.6.0"));
        assertEquals(4, init("1.4.9"));
    }

    @Test
    public void callFailingBeforeAnyResponseKeepsNothingOfTheLastOne()
    {
        HttpWebApiCall call = new HttpWebApiCall();
        assertEquals(200, (int) call.GetMethodRequest("https://mobileauth.fundhouse.example/MobileAppMgmtWebApi/api/Users/Init", "{}", ctx));
        // nothing listens on port 444
        assertEquals(0, (int) call.GetMethodRequest("https://mobileauth.fundhouse.example:444/MobileAppMgmtWebApi/api/Users/Init", "{}", ctx));
        // After the failed second call the result string is empty and the error starts with
        // "[Exception]", so nothing from the first call's 200 answer carries over.
        assertEquals("", call.GetResultString());
        assertTrue(call.GetErrorMessage().startsWith("[Exception]"));
    }

    @Test
    public void authenticateChecksPassword()
    {
        assertEquals(200, login("demouser", "demo1234"));
        assertEquals("Demo User", auth.getUserName());
        assertEquals("https://mobileapp.fundservice.example/FPMobileWebAPI/", auth.getDemoWebApiUrl());
        assertEquals(60, (int) auth.getTokenExpiry());
        assertEquals(200, glossary());

        assertEquals(401, login("agent02", "wrong"));
        assertTrue(auth.errorMessage.contains("FaultDescription"));
    }

    @Test(expected = RuntimeException.class)
    public void blankUserThrows()
    {
        login("  ", "x");
    }

    @Test
    public void acceptedTermsAreRemembered()
    {
        assertEquals(200, login("agent01", "Secret#01"));
        // The first login reports newer terms; after acceptTerms a second login reports none, so
        // the acceptance is stored.
        assertTrue(prefs.HasLatestTNC());
        assertEquals(200, (int) auth.acceptTerms(new HttpWebApiCall()));
        assertEquals(200, login("agent01", "Secret#01"));
        assertFalse(prefs.HasLatestTNC());
    }

    @Test
    public void logoutForgetsToken()
    {
        assertEquals(200, login("agent02", "Secret#02"));
        String token = tokens.GetToken();
        assertEquals(200, (int) auth.logout(new HttpWebApiCall()));
        assertEquals("", tokens.GetToken());
        // Putting the old token back still gets 401, so logout ended the session on the server and
        // not only on the device.
        tokens.SetToken(token);
        assertEquals(401, glossary());
    }
}
