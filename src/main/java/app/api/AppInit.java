/*
 * Sends the client's version, client id and agreement version to the server's init endpoint and
 * turns the reply into a graded integer code. A user-facing text is kept in statusMessage for the
 * caller to read after init returns. Any contact URL in the reply goes to the preference store.
 * The web API object does the HTTP exchange; this class only builds the body and reads the parsed
 * fields.
 */
package app.api;

import android.content.Context;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IWebApiCall;

import org.json.JSONObject;

public class AppInit
{
    public String statusMessage;
    public Context context;

    private IAppPreference preferences;
    private String clientVersion, agreementVersion, clientId;

    public AppInit(Context inContext, IAppPreference inPreference, String inAppVersion, String inAgreementVersion, String inClientId)
    {
        this.statusMessage = "";
        this.preferences = inPreference;
        this.clientVersion = inAppVersion;
        this.clientId = inClientId;
        this.agreementVersion = inAgreementVersion;
        this.context = inContext;
    }

    // Returns 0 on failure, 1 when reached, 2 when a status message is set, 4 when an update is forced
    public Integer init(IWebApiCall webApi)
    {
        // The result grows as parsing succeeds, so an exception thrown midway keeps the last value
        // set. A missing StatusCode key leaves 1, and a missing ContactUsURL after a forced update
        // leaves 4; in both cases statusMessage is replaced by the exception text.
        Integer result = 0;
        String jsonString;
        String responseJson;

        try
        {
            jsonString = "{ClientVersion:\"" + clientVersion + "\", ClientId:\"" + clientId + "\",ClientOS:\"Android\", AgreementVersion:\"" + agreementVersion + "\"}";
            String baseURL = "https://mobileauth.fundhouse.example/MobileAppMgmtWebApi/api/Users/Init";
            Integer responseCode = webApi.GetMethodRequest(baseURL, jsonString, context);

            if (responseCode == 200)
            {
                result = 1;
                responseJson = webApi.GetResultString();

                if (responseJson != null && responseJson.length() > 0)
                {
                    JSONObject resultJsonObj = new JSONObject(responseJson);
                    // Any StatusCode other than 1 keeps result at 1 and leaves statusMessage as it
                    // was, which is empty for a fresh instance.
                    if (resultJsonObj.getInt("StatusCode") == 1)
                    {
                        result = 2;
                        statusMessage = resultJsonObj.getString("StatusMessage");

                        if (resultJsonObj.getString("ForceToUpdate").equalsIgnoreCase("Y"))
                        {
                            result = 4;
                        }
                    }

                    if(resultJsonObj.getString("ContactUsURL") != "" && resultJsonObj.getString("ContactUsURL").length() > 0){
                        preferences.SetContactUsURL(resultJsonObj.getString("ContactUsURL"));
                    }
                }
                else
                {
                    statusMessage = "No return value from init";
                }
            }
            else
            {
                if (webApi.GetErrorMessage() != "")
                {
                    statusMessage = webApi.GetErrorMessage();
                }
                else
                {
                    // Used when the call gave no error text. For example, a failure before any
                    // response yields code 0 and "[0]Can not connect WebApi".
                    statusMessage = "[" + responseCode + "]Can not connect WebApi";
                }
            }

        }
        catch (Exception myErr)
        {
            statusMessage = "Unknown error: " + myErr.getMessage();
        }

        return result;
    }
}
