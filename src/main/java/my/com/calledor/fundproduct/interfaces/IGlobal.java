/*
 * Declares a holder for the current fund's details, all as strings: identifiers and names,
 * category and risk values, charges, and display text such as footers, notes and disclosures. Each
 * value has a getter and setter pair; CleanPreference is the only other member.
 */
package my.com.calledor.fundproduct.interfaces;

public interface IGlobal {

    /**
     * Has the same signature as IAppPreference.CleanPreference, so a class implementing both
     * interfaces satisfies both with one method.
     */
    void CleanPreference();

    String getFundCode();

    void setFundCode(String strFundCode);

    String getFundName();

    void setFundName(String strFundName);

    String getFundAbbr();

    void setFundAbbr(String strFundAbbr);

    String getFundCategory();

    void setFundCategory(String strFundCategory);

    String getSalesCharge();

    void setSalesCharge(String strSalesCharge);

    String getHistoricalInformationNotAvailable();

    void setHistoricalInformationNotAvailable(String strHistoricalInfoNA);

    String getMMFundCategory();

    void setMMFundCategory(String strMMFundCategory);

    String getMMRiskLevel();

    void setMMRiskLevel(String strMMRiskLevel);

    String getChartFooter1();

    void setChartFooter1(String strChartFootNote1);

    /**
     * These three pairs use capitalised Get and Set, unlike the rest, and callers must match that
     * case exactly.
     */
    String GetIndexFullDesc();

    void SetIndexFullDesc(String strIndexFullDesc);

    String GetRebrandName();

    void SetRebrandName(String strRebrandName);

    String GetRebrandDesc();

    void SetRebrandDesc(String strRebrandDesc);

    String getScreenFooter();

    void setScreenFooter(String strScreenFooter);

    /**
     * Four numbered note slots, each its own getter and setter pair rather than an indexed list.
     */
    String getNote1();

    void setNote1(String strNote1);

    String getNote2();

    void setNote2(String strNote2);

    String getNote3();

    void setNote3(String strNote3);

    String getNote4();

    void setNote4(String strNote4);

    String getIndicesDisclosure();

    void setIndicesDisclosure(String strIndicesDisclosure);

    String getFundCategoyName();

    void setFundCategoyName(String strFundCategoyName);

    String getLipperDescription();

    void setLipperDescription(String strLipperDescription);

    String getRisk();

    void setRisk(String strRisk);

    String getShariahCompliant();

    void setShariahCompliant(String strShariahCompliant);

    String getVolatilityFactor();

    void setVolatilityFactor(String strVolatilityFactor);

    String getInvestmentSimulatorFootNote();

    void setInvestmentSimulatorFootNote(String strInvestmentSimulatorFootNote);

    String getRiskCategory();

    void setRiskCategory(String strRiskCategory);
}
