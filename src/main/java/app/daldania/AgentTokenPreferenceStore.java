/*
 * Keeps app settings for the fund screens in one private SharedPreferences file: agreement,
 * disclaimer and terms text, server URLs, user and device details, session timing and
 * fund-comparison selections. Each getter reads one key with a fixed default, and each setter
 * opens an editor, puts one key and commits it. The object therefore holds no values of its own
 * beyond the preferences handle and the shared empty-set defaults. A getter and its setter must
 * use the identical literal key, which is not always the method name. CleanPreference wipes every
 * key at once, after which each getter falls back to its default.
 */
package app.daldania;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import my.com.calledor.fundproduct.interfaces.IAppPreference;

public class AgentTokenPreferenceStore implements IAppPreference {

    /**
     * Set once in the constructor; all stores opened on this file name read and write the same
     * stored values.
     */
    private SharedPreferences prefs;
    /**
     * Defaults returned by the two set getters when their key is absent. Being static, the same
     * HashSet object goes to every caller, so a caller that adds to a returned default changes
     * what every later miss returns.
     */
    private static final Set<String>    emptyDisplaySet = new HashSet<>();
    private static final Set<String>    emptyRemoveSet = new HashSet<>();
    private static final String[]   emptyStringArray = new String[]{};

    public AgentTokenPreferenceStore(Context context) {
        prefs = context.getSharedPreferences("PMBAgentTokenPref", Context.MODE_PRIVATE);
    }

    @Override
    public void CleanPreference()
    {
        if(prefs == null)
            return;

        // Clearing removes every key in this file, the first-run and disclaimer flags included, so
        // afterwards IsFirstRun, DisclaimerFirstRun and HasLatestTNC read true again and
        // AgreementVersion reads "0".
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        // commit writes to storage before returning and blocks the calling thread, unlike apply,
        // which writes in the background; every setter below uses commit as well.
        edit.commit();
    }

    //region PMBAgentToken Methods
    //get
    @Override
    public String GetAgreementContent() {
        return prefs.getString("AgreementContent", "");
    }
    @Override
    public String GetAgreementVersion() {
        // Unlike the text getters, a missing agreement version reads as "0" rather than an empty
        // string.
        return prefs.getString("AgreementVersion", "0");
    }
    @Override
    public String GetContactUsURL() {
        // This is the only string getter whose default is null, so callers must handle null here;
        // SetContactUsURL(null) removes the key and also leads back to null.
        return prefs.getString("PMBContactUsWebURL", null);
    }
    @Override
    public String GetDataProtectionStatement() {
        return prefs.getString("DataProtectionStatement", "");
    }
    @Override
    public String GetDisclaimerContent() {
        return prefs.getString("DisclaimerContent", "");
    }
    @Override
    public String GetFundCompareFilePage() {
        return prefs.getString("FundCompareFilePage", "");
    }
    @Override
    public ArrayList<String> GetFundCompareValue() {
        // Copies the stored set into a new list. An absent key gives an empty list, never null,
        // and element order follows the set's iteration order, not the order passed to
        // SetFundCompareValue.
        Set<String> strValues = prefs.getStringSet("FundCompareValue", null);
        ArrayList<String> valArray = new ArrayList<String>();

        if ( strValues != null)
            valArray .addAll(strValues);

        return valArray;
    }
    @Override
    public Set<String> GetFundCompareDisplaySet() {
        // Returns the framework's set directly, which must not be modified in place; copy it
        // before editing and pass the copy to SetFundCompareDisplaySet.
        return prefs.getStringSet("FundCompareDisplaySet",emptyDisplaySet);
    }
    @Override
    public Set<String> GetFundCompareRemoveSet() {
        return prefs.getStringSet("FundCompareRemoveSet",emptyRemoveSet);
    }

    @Override
    public Integer GetIdleTimeoutInMin()
    {
        return prefs.getInt("IdleTimeoutInMin", 0);
    }
    @Override
    public Integer GetTokenExpiredInMin()
    {
        return prefs.getInt("TokenExpiredInMin", 0);
    }
    @Override
    public long GetOnPauseTime() {
        return prefs.getLong("OnPauseTime", 0);
    }
    @Override
    public String GetTNCFooter() {
        return prefs.getString("TermNCondFooter", "");
    }
    @Override
    public String GetTNCHeader() {
        return prefs.getString("TermNCondHeader", "");
    }
    @Override
    public String GetUserLastLogin() {
        return prefs.getString("UserLastLogin", "");
    }
    @Override
    public String GetUserName() {
        return prefs.getString("UserName", "");
    }
    @Override
    public String GetWebAPIURL() {
        return prefs.getString("WebApiURL", "");
    }
    @Override
    public String GetWebViewURL() {
        return prefs.getString("WebViewURL", "");
    }

    @Override
    public boolean DisclaimerFirstRun() {
        // Boolean flags default to true, so on a fresh install or after CleanPreference each one
        // reads true until its setter stores false.
        return prefs.getBoolean("DisclaimerFirstRun", true);
    }
    @Override
    public boolean DisclaimerFundComparisonFirstRun() {
        return prefs.getBoolean("DisclaimerFundComparisonFirstRun", true);
    }
    @Override
    public boolean HasLatestTNC() {
        return prefs.getBoolean("HasLatestTNC", true);
    }
    @Override
    public boolean IsFirstRun() {
        return prefs.getBoolean("IsFirstRun", true);
    }

    // Set
    @Override
    public void ResetOnPauseTime() {
        SharedPreferences.Editor edit = prefs.edit();
        // Writing 0 makes a reset indistinguishable from a pause time that was never stored, since
        // GetOnPauseTime also defaults to 0.
        edit.putLong("OnPauseTime", 0);
        edit.commit();
    }
    @Override
    public void SetAgreementContent(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("AgreementContent", value);
        edit.commit();
    }
    @Override
    public void SetAgreementVersion(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("AgreementVersion", value);
        edit.commit();
    }
    @Override
    public void SetContactUsURL(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        // The stored key differs from the method name; GetContactUsURL reads this same literal, so
        // both must change together.
        edit.putString("PMBContactUsWebURL", value);
        edit.commit();
    }
    @Override
    public void SetDataProtectionStatement(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("DataProtectionStatement", value);
        edit.commit();
    }
    @Override
    public void SetDisclaimerContent(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("DisclaimerContent", value);
        edit.commit();
    }

    @Override
    public void SetFundCompareFilePage(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("FundCompareFilePage", value);
        edit.commit();
    }

    @Override
    public void SetFundCompareDisplaySet(String key, Set<String> value) {
        SharedPreferences.Editor edit = prefs.edit();
        // putStringSet keeps the values without order or duplicates. Passing null removes the key,
        // and GetFundCompareDisplaySet then returns the static empty default.
        edit.putStringSet("FundCompareDisplaySet", value);
        edit.commit();
    }

    @Override
    public void SetFundCompareRemoveSet(String key, Set<String> value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putStringSet("FundCompareRemoveSet", value);
        edit.commit();
    }

    @Override
    public void SetIdleTimeoutInMin(Integer value)
    {
        SharedPreferences.Editor edit = prefs.edit();
        // putInt takes an int, so the Integer is unboxed and a null value throws
        // NullPointerException before anything is written.
        edit.putInt("IdleTimeoutInMin", value);
        edit.commit();
    }
    @Override
    public void SetTokenExpiredInMin(Integer value)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("TokenExpiredInMin", value);
        edit.commit();
    }

    @Override
    public void SetFundCompareValue(ArrayList value) {
        SharedPreferences.Editor edit = prefs.edit();

        // Copying into a HashSet drops duplicates and order: a list of A, B, A is stored as {A,
        // B}, and GetFundCompareValue later returns two elements in any order.
        Set<String> set = new HashSet<>();
        set.addAll(value);
        edit.putStringSet("FundCompareValue",set);
        edit.commit();
    }
    @Override
    public void SetOnPauseTime() {
        // The stored value equals System.currentTimeMillis(), wall-clock milliseconds since the
        // epoch, which shift if the device clock is changed; GetOnPauseTime returns it for
        // comparison with a later time.
        Date now = new Date(System.currentTimeMillis());
        long timeInMillis = now.getTime();

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("OnPauseTime", timeInMillis);
        edit.commit();
    }
    @Override
    public void SetTNCFooter(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        // Stored under the TermNCond keys rather than the method names; GetTNCFooter and
        // GetTNCHeader read the same literals.
        edit.putString("TermNCondFooter", value);
        edit.commit();
    }
    @Override
    public void SetTNCHeader(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("TermNCondHeader", value);
        edit.commit();
    }
    @Override
    public void SetUserLastLogin(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UserLastLogin", value);
        edit.commit();
    }
    @Override
    public void SetUserName(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UserName", value);
        edit.commit();
    }
    @Override
    public void SetWebAPIURL(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("WebApiURL", value);
        edit.commit();
    }
    @Override
    public void SetWebViewURL(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("WebViewURL", value);
        edit.commit();
    }

    @Override
    public void SetDisclaimerFirstRun(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("DisclaimerFirstRun", value);
        edit.commit();
    }
    @Override
    public void SetDisclaimerFundComparisonFirstRun(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("DisclaimerFundComparisonFirstRun", value);
        edit.commit();
    }
    @Override
    public void SetHasLatestTNC(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("HasLatestTNC", value);
        edit.commit();
    }
    @Override
    public void SetIsFirstRun(boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("IsFirstRun", value);
        edit.commit();
    }
    //endregion


    //region Device and User Type
    @Override
    public String getDeviceType() {
        return prefs.getString("DeviceType", "");
    }
    @Override
    public String getUserType() {
        return prefs.getString("UserType", "");
    }
    @Override
    public void setDeviceType(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("DeviceType", value);
        edit.commit();
    }
    @Override
    public void setUserType(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UserType", value);
        edit.commit();
    }
    //endregion

    //region Device Display Size
    @Override
    public Float getdiagonalInches() {
        // Stored as a float and boxed to Float on read; 0 means no size has been saved.
        return prefs.getFloat("DiagonalInches", 0);
    }
    @Override
    public void setdiagonalInches(float value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("DiagonalInches", value);
        edit.commit();
    }
    //endregion

    //region Current Page Type
    @Override
    public String getCurrentPage() {
        return prefs.getString("CurrentPage", "");
    }
    @Override
    public void setCurrentPage(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("CurrentPage", value);
        edit.commit();
    }
    //endregion
}
