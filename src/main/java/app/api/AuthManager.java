/*
 * Talks to the authentication endpoints for login, terms acceptance and logout, keeping the token
 * in the IToken store and the terms data in the IAppPreference store. Login id, user name, last
 * login time, timeouts and demo URLs sit in static fields, so every instance shares them and the
 * getters return whatever the latest authenticate stored. acceptTerms sends the login id that
 * authenticate saved, so it belongs after a login in the same process. Each request method returns
 * the HTTP status, or 0 when none was reached, and leaves any error text in errorMessage.
 */
package app.api;

import android.content.Context;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IToken;
import my.com.calledor.fundproduct.interfaces.IWebApiCall;
import my.com.calledor.ubizz.R;

import org.json.JSONObject;

public class AuthManager
{
    public String clientId = "";
    public String errorMessage;
    public Context context;

    private String apiVersion = "";
    private String appVersion = "";

    private IToken tokenStore;
    private IAppPreference preferences;
    private static String lastLoginId = "";
    private static String userName = "";
    private static String lastLogin = "";
    private static Integer idleTimeout = 0;
    private static Integer tokenExpiry = 0;
    private static String demoMarker = "";
    private static String demoUbizzUrl = "";
    private static String demoWebApiUrl = "";

    public AuthManager(Context appContext, IToken inToken, IAppPreference inPreference)
    {
        context = appContext;
        tokenStore = inToken;
        errorMessage = "";
        // The client id comes from a string resource and is sent in every request body.
        clientId = context.getResources().getString(R.string.client_id);
        preferences = inPreference;
    }

    public Integer acceptTerms(IWebApiCall webApi)
    {
        Integer result = 0;
        try
        {
            errorMessage = "";

            String jsonString = "{\"EncryptedToken\":\"" + tokenStore.GetToken() + "\""
                    + ",\"ClientId\":\"" + clientId + "\""
                    + ",\"ApplicationVersion\":\"1.7.10\""
                    + ",\"TermCondDisclaimerVersion\":\"" + preferences.GetAgreementVersion() + "\""
                    + ",\"LoginID\":" + JSONObject.quote(lastLoginId) + " }";

            String baseURL = "https://mobileauth.fundhouse.example/MobileAppMgmtWebApi/api/Users/AcceptTermNCondition";
            // result holds the HTTP status here, not a success flag; only 200 counts as success,
            // and the response body is read but not used.
            result = webApi.GetMethodRequest(baseURL, jsonString, context);

            if (result == 200)
            {
                webApi.GetResultString();
            }
            else
            {
                errorMessage = webApi.GetErrorMessage();
            }
        }
        catch (Exception myErr)
        {
            errorMessage = "AuthErr:" + myErr.getMessage();
        }

        return result;
    }

    public Integer authenticate(String userId, String pwd, String appOS, String clientOsVer, String deviceModel, String userType, IWebApiCall webApi)
    {
        Integer result = 0;
        errorMessage = "";
        // These checks run before the try, so callers get a RuntimeException instead of a 0 return
        // with errorMessage set.
        if (userId == null || userId.isEmpty() || userId.trim().length() <= 0)
        {
            throw new RuntimeException("User Name is mandatory");
        }

        if (pwd == null || pwd.isEmpty() || pwd.trim().length() <= 0)
        {
            throw new RuntimeException("Password is mandatory");
        }

        try
        {
            // Stored before the request, so a failed login still changes the id that a later
            // acceptTerms sends.
            lastLoginId = userId;
            String jsonString;

            // JSONObject.quote escapes the user id and password, so quotes or backslashes in them
            // keep the body valid; the other fields are concatenated as they are.
            jsonString = "{\"UserID\":" + JSONObject.quote(userId) + ",\"Password\":" + JSONObject.quote(pwd) + ",\"ClientId\":\"" + clientId + "\",\"ClientOS\":\"" + appOS + "\",\"ClientOSVersion\":\"" + clientOsVer + "\",\"ClientDeviceModel\":\"" + deviceModel + "\",\"UserType\":\"" + userType + "\"}";

            String agrVersion = preferences.GetAgreementVersion();
            String baseURL = "https://mobileauth.fundhouse.example/MobileAppMgmtWebApi/api/Users/Authenticate";

            result = webApi.GetMethodRequest(baseURL, jsonString, context);

            if (result == 200)
            {
                String responseJson = webApi.GetResultString();
                if (responseJson != null && responseJson.length() > 0)
                {
                    // A missing key in the reply throws JSONException, which is caught below. The
                    // method then returns 200 with errorMessage set, and fields stored before the
                    // missing key stay changed, so callers should check errorMessage as well as
                    // the code.
                    JSONObject resultJsonObj = new JSONObject(responseJson);
                    tokenStore.SetToken(resultJsonObj.getString("Token"));
                    userName = resultJsonObj.getString("name");
                    lastLogin = resultJsonObj.getString("LastLoginTime");
                    idleTimeout = resultJsonObj.getInt("IdleTimeoutInMin");
                    tokenExpiry = resultJsonObj.getInt("TokenExpiredInMin");
                    // Only the literal id demouser reads the two demo URLs; for other users they
                    // keep their previous values.
                    if (userId.equals("demouser"))
                    {
                        demoUbizzUrl = resultJsonObj.getString("DemoUBissWebUrl");
                        demoWebApiUrl = resultJsonObj.getString("DemoClientConnectWebAPIUrl");
                    }

                    Boolean tncLatest = resultJsonObj.getBoolean("HasLatestTNC");
                    preferences.SetHasLatestTNC(tncLatest);

                    String tncVersion = resultJsonObj.getString("TermNConditionVersion");
                    preferences.SetAgreementVersion(tncVersion);

                    // An empty header, footer or description leaves the previously stored text in
                    // place rather than blanking it.
                    if(!resultJsonObj.getString("TNCHeader").equals("")){
                        preferences.SetTNCHeader(resultJsonObj.getString("TNCHeader"));
                    }

                    if(!resultJsonObj.getString("TNCFooter").equals("")){
                        preferences.SetTNCFooter(resultJsonObj.getString("TNCFooter"));
                    }

                    if(!resultJsonObj.getString("TNCDescription").equals("")){
                        preferences.SetAgreementContent(resultJsonObj.getString("TNCDescription"));
                    }
                }
            }
            else
            {
                errorMessage = webApi.GetErrorMessage();
            }
        }
        catch (Exception myErr)
        {
            errorMessage = "AuthErr:" + myErr.getMessage();
        }

        return result;
    }

    public void clearToken()
    {
        tokenStore.CleanToken();
    }

    public Integer logout(IWebApiCall webApi)
    {
        Integer result = 0;
        errorMessage = "";
        // With no token, nothing is sent and 0 is returned with errorMessage empty. CleanToken in
        // TokenStore writes an empty string, so a second logout also takes this path.
        if ( tokenStore != null && !tokenStore.GetToken().trim().equals("") )
        {
            try
            {
                String jsonString = "{\"EncryptedToken\":\"" + tokenStore.GetToken() + "\",\"ClientId\":\"" + clientId + "\"}";
                String strUrl = "https://mobileauth.fundhouse.example/MobileAppMgmtWebApi/api/Users/Logout";
                result = webApi.GetMethodRequest(strUrl, jsonString, context);

                if (result != 200)
                {
                    errorMessage = webApi.GetErrorMessage();
                }
                // The token is cleared whatever status the server returned, so a failed logout
                // still logs the user out locally.
                clearToken();
            }
            catch (Exception myErr)
            {
                errorMessage = "AuthErr:" + myErr.getMessage();
            }
        }

        return result;
    }

    public Integer getIdleTimeout()
    {
        return idleTimeout;
    }

    public String getLastLoginTime()
    {
        return lastLogin;
    }

    public String getUserName()
    {
        return userName;
    }

    public Integer getTokenExpiry() {
        return tokenExpiry;
    }

    public String getDemoWebApiUrl()
    {
        return demoWebApiUrl;
    }

    public String getDemoUbizzUrl()
    {
        return demoUbizzUrl;
    }
}
