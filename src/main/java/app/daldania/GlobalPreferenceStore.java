/*
 * Holds fund details and screen texts (names, codes, category, risk, charges, notes, footers,
 * disclosures) in a private SharedPreferences file, exposing them through IGlobal. Each getter
 * reads one string key defaulting to an empty string, and each setter writes one key and commits
 * it synchronously. Values therefore survive process restarts and are shared by every instance
 * opened on the same file. CleanPreference empties this file only.
 */
package app.daldania;

import android.content.Context;
import android.content.SharedPreferences;

import my.com.calledor.fundproduct.interfaces.IGlobal;

public class GlobalPreferenceStore implements IGlobal {
    private SharedPreferences prefs;
    private Context context;

    public GlobalPreferenceStore(Context context) {
        // "GLOBAL_VARIABLE" names a different file from AgentTokenPreferenceStore's, so clearing
        // either store leaves the other's keys in place.
        prefs = context.getSharedPreferences("GLOBAL_VARIABLE", Context.MODE_PRIVATE);
        this.context = context;
    }

    @Override
    public void CleanPreference()
    {
        if(prefs == null)
            return;

        // Removes every fund and text key at once; each getter then returns an empty string until
        // its setter runs again.
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    @Override
    public String GetIndexFullDesc() {
        // An empty string comes back both when the key was never set and when an empty string was
        // stored, so callers cannot tell the two apart.
        return prefs.getString("IndexFullDesc", "");
    }

    @Override
    public String GetRebrandDesc() {
        return prefs.getString("RebrandDesc", "");
    }

    @Override
    public String GetRebrandName() {
        return prefs.getString("RebrandName", "");
    }

    @Override
    public void SetIndexFullDesc(String value) {
        // commit blocks until the write reaches storage. Passing null as value removes the key,
        // after which the getter returns the empty default again.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("IndexFullDesc", value);
        edit.commit();
    }

    @Override
    public void SetRebrandDesc(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("RebrandDesc", value);
        edit.commit();
    }

    @Override
    public void SetRebrandName(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("RebrandName", value);
        edit.commit();
    }


    //region Global Variable Set and Get
    @Override
    public String getChartFooter1(){
        // Each getter in this region maps to one literal key. A getter and its setter must share
        // that key exactly, and changing a key's spelling leaves earlier stored values unread.
        return prefs.getString("ChartFooter1", "");
    }
    @Override
    public String getFundAbbr(){
        return prefs.getString("FundAbbr", "");
    }
    @Override
    public String getFundCategory(){
        return prefs.getString("FundCategory", "");
    }
    @Override
    public String getFundCategoyName(){
        // The key is FundCategoyName, matching the method names; setFundCategoyName writes the
        // same literal, so both must stay identical.
        return prefs.getString("FundCategoyName", "");
    }
    @Override
    public String getFundCode(){
        // FundCode and FundName are separate keys written by separate setters, so nothing here
        // keeps them consistent; each changes only when its own setter runs.
        return prefs.getString("FundCode", "");
    }
    @Override
    public String getFundName(){
        return prefs.getString("FundName", "");
    }
    @Override
    public String getHistoricalInformationNotAvailable(){
        return prefs.getString("HistoricalInformationNotAvailable", "");
    }
    @Override
    public String getIndicesDisclosure(){
        return prefs.getString("IndicesDisclosure", "");
    }
    @Override
    public String getInvestmentSimulatorFootNote(){
        return prefs.getString("InvestmentSimulatorFootNote", "");
    }
    @Override
    public String getLipperDescription(){
        return prefs.getString("LipperDescription", "");
    }
    @Override
    public String getMMFundCategory(){
        return prefs.getString("MMFundCategory", "");
    }
    @Override
    public String getMMRiskLevel(){
        return prefs.getString("MMRiskLevel", "");
    }
    @Override
    public String getNote1(){
        // Note1 to Note4 are four independent keys with no list form, so adding a fifth note needs
        // its own key, getter, setter and interface method.
        return prefs.getString("Note1", "");
    }
    @Override
    public String getNote2(){
        return prefs.getString("Note2", "");
    }
    @Override
    public String getNote3(){
        return prefs.getString("Note3", "");
    }
    @Override
    public String getNote4(){
        return prefs.getString("Note4", "");
    }
    @Override
    public String getRisk(){
        // Risk, RiskCategory and MMRiskLevel are three distinct keys, read independently.
        return prefs.getString("Risk", "");
    }
    @Override
    public String getRiskCategory(){
        return prefs.getString("RiskCategory", "");
    }
    @Override
    public String getSalesCharge(){
        return prefs.getString("SalesCharge", "");
    }
    @Override
    public String getScreenFooter(){
        return prefs.getString("ScreenFooter", "");
    }
    @Override
    public String getShariahCompliant(){
        return prefs.getString("ShariahCompliant", "");
    }
    @Override
    public String getVolatilityFactor(){
        return prefs.getString("VolatilityFactor", "");
    }


    /**
     * Setters mirror the getters above key for key. Each opens its own editor, so several fields
     * set in a row are written as separate commits rather than one.
     */
    @Override
    public void setChartFooter1(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ChartFooter1", value);
        edit.commit();
    }

    @Override
    public void setFundAbbr(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("FundAbbr", value);
        edit.commit();
    }

    @Override
    public void setFundCategory(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("FundCategory", value);
        edit.commit();
    }

    @Override
    public void setFundCategoyName(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("FundCategoyName", value);
        edit.commit();
    }

    @Override
    public void setFundCode(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("FundCode", value);
        edit.commit();
    }

    @Override
    public void setFundName(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("FundName", value);
        edit.commit();
    }

    @Override
    public void setHistoricalInformationNotAvailable(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("HistoricalInformationNotAvailable", value);
        edit.commit();
    }

    @Override
    public void setIndicesDisclosure(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("IndicesDisclosure", value);
        edit.commit();
    }

    @Override
    public void setInvestmentSimulatorFootNote(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("InvestmentSimulatorFootNote", value);
        edit.commit();
    }

    @Override
    public void setLipperDescription(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("LipperDescription", value);
        edit.commit();
    }

    @Override
    public void setMMFundCategory(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("MMFundCategory", value);
        edit.commit();
    }

    @Override
    public void setMMRiskLevel(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("MMRiskLevel", value);
        edit.commit();
    }

    @Override
    public void setNote1(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Note1", value);
        edit.commit();
    }

    @Override
    public void setNote2(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Note2", value);
        edit.commit();
    }

    @Override
    public void setNote3(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Note3", value);
        edit.commit();
    }

    @Override
    public void setNote4(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Note4", value);
        edit.commit();
    }

    @Override
    public void setRisk(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Risk", value);
        edit.commit();
    }

    @Override
    public void setRiskCategory(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("RiskCategory", value);
        edit.commit();
    }

    @Override
    public void setSalesCharge(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("SalesCharge", value);
        edit.commit();
    }

    @Override
    public void setScreenFooter(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ScreenFooter", value);
        edit.commit();
    }

    @Override
    public void setShariahCompliant(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        // The value is stored as text under ShariahCompliant with no conversion to a boolean, so
        // callers compare the string themselves.
        edit.putString("ShariahCompliant", value);
        edit.commit();
    }

    @Override
    public void setVolatilityFactor(String value) {
        SharedPreferences.Editor edit = prefs.edit();
        // As with the other setters, the value is stored exactly as passed, with no trimming or
        // validation.
        edit.putString("VolatilityFactor", value);
        edit.commit();
    }
    //endregion
}
