/*
 * Keeps the access token in a private SharedPreferences file, and GetToken returns null until a
 * token is first set. Writes use commit, so the value is stored when each method returns.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import my.com.calledor.fundproduct.interfaces.IToken;

public class TokenStore implements IToken
{
    private SharedPreferences prefs;
    Set<String> fundCompareSet;

    public TokenStore(Context appContext)
    {
        prefs = appContext.getSharedPreferences("PMBAgentTokenPref", Context.MODE_PRIVATE);
    }

    @Override
    public String GetToken()
    {
        return prefs.getString("PMBUtcConAccessToken", null);
    }

    @Override
    public void SetToken(String strToken)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PMBUtcConAccessToken", strToken);
        editor.commit();
    }

    @Override
    public void CleanToken()
    {
        if (prefs == null)
            return;

        // Blanks the token and the other keys with empty strings instead of removing them, so
        // GetToken returns "" rather than null afterwards.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PMBUtcConAccessToken", "");
        editor.putString("UserName", "");
        editor.putString("UserLastLogin", "");
        editor.putString("PMBAgentTokenPref", "");
        editor.putString("CurrentPage", "");
        editor.putStringSet("FundCompareDisplaySet" , fundCompareSet);
        editor.commit();
    }

}
