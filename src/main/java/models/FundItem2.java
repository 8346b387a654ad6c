/*
 * Holds one fund row as strings, each starting as the text "null", so no getter returns Java null
 * unless a setter was given null. Many fields have several setters and getters with different
 * spellings that all read or write one single field, so a reply or screen may use any spelling and
 * the last write wins. The selected flag starts false. Serializable covers every field, since each
 * is a String or a boolean.
 */
package models;

import java.io.Serializable;

/**
 * One row of the fund lists of the comparison and simulator screens. A missing value is the text
 * "null". The screens spell the volatility members several ways; FVF is the volatility value and
 * FVC (short, English) its class text. The checked status is ShariahCompliant.
 */
public class FundItem2 implements Serializable {
    /**
     * A caller testing for a missing value must compare with the string "null", since a Java null
     * check never catches this default.
     */
    private String fundCode = "null";
    private String fundShortDesc = "null";
    private String fundAbbreviation = "null";
    private String annualisedReturn = "null";
    private String risk = "null";
    private String riskCategory = "null";
    private String shariahCompliant = "null";
    private String volatilityFactorFvf = "null";
    private String volatilityFactorFvc = "null";
    private String performanceDate = "null";
    private String annualisedReturn1Y = "null";
    private String annualisedReturn3Y = "null";
    private String annualisedReturn5Y = "null";
    private String annualisedReturn10Y = "null";
    private String fundCategory = "null";
    private String fundCategoryName = "null";
    private String mMRiskLevel = "null";
    private String mMFundCategory = "null";
    private String salesCharge = "null";
    private String fundClass = "null";
    /**
     * A plain boolean, false until setSelected is called; unlike the text fields it has no "null"
     * state.
     */
    private boolean selected;

    public void setFundCode(String fundCode) { this.fundCode = fundCode; }
    public String getFundCode() { return fundCode; }

    public void setFundShortDesc(String fundShortDesc) { this.fundShortDesc = fundShortDesc; }
    public String getFundShortDesc() { return fundShortDesc; }
    /**
     * Same field as getFundShortDesc, so the short description doubles as the fund name.
     */
    public String getFundName() { return fundShortDesc; }

    public void setFundAbbreviation(String fundAbbreviation) { this.fundAbbreviation = fundAbbreviation; }
    public String getFundAbbreviation() { return fundAbbreviation; }
    public String getAbbreviation() { return fundAbbreviation; }

    public void setAnnualisedReturn(String annualisedReturn) { this.annualisedReturn = annualisedReturn; }
    public String getAnnualisedReturn() { return annualisedReturn; }

    public void setRisk(String risk) { this.risk = risk; }
    public String getRisk() { return risk; }

    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public String getRiskCategory() { return riskCategory; }

    public void setShariahCompliant(String shariahCompliant) { this.shariahCompliant = shariahCompliant; }
    public String getShariahCompliant() { return shariahCompliant; }
    /**
     * Returns the Shariah value itself, for example "YES" or "null", not a boolean, so callers
     * compare text.
     */
    public String getCheckedStatus() { return shariahCompliant; }

    /**
     * All three setters write volatilityFactorFvf; after setVolatilityFactorFVF("9.1") and then
     * setVolatilityFactor("8.0"), every volatility getter below returns "8.0".
     */
    public void setVolatilityFactorFvf(String value) { this.volatilityFactorFvf = value; }
    public void setVolatilityFactorFVF(String value) { this.volatilityFactorFvf = value; }
    public void setVolatilityFactor(String value) { this.volatilityFactorFvf = value; }
    public String getVolatilityFactorFvf() { return volatilityFactorFvf; }
    public String getVolatilityFactorFVF() { return volatilityFactorFvf; }
    public String getVolatilityFactor() { return volatilityFactorFvf; }
    /**
     * getVolatility is a fourth reader of the FVF value; none of these getters converts the text
     * to a number.
     */
    public String getVolatility() { return volatilityFactorFvf; }

    /**
     * Four setters share the class-text field, and the getters return it bare, for example
     * "Moderate", so any brackets must be added by whatever displays it.
     */
    public void setVolatilityFactorFvcShortEn(String value) { this.volatilityFactorFvc = value; }
    public void setVolatilityFactorFVCShortEn(String value) { this.volatilityFactorFvc = value; }
    public void setVolatilityFactorFVC(String value) { this.volatilityFactorFvc = value; }
    public void setVolatilityClass(String value) { this.volatilityFactorFvc = value; }
    public String getVolatilityFactorFvcShortEn() { return volatilityFactorFvc; }
    public String getVolatilityFactorFVC() { return volatilityFactorFvc; }
    public String getVolatilityText() { return volatilityFactorFvc; }

    public void setPerformanceDate(String performanceDate) { this.performanceDate = performanceDate; }
    public String getPerformanceDate() { return performanceDate; }

    /**
     * Each period has one field with a setter and two getters, so setAnnualisedReturn3Y("4.1")
     * makes both getAnnualisedReturn3Y and getReturn3y return "4.1".
     */
    public void setAnnualisedReturn1Y(String value) { this.annualisedReturn1Y = value; }
    public String getAnnualisedReturn1Y() { return annualisedReturn1Y; }
    public String getReturn1y() { return annualisedReturn1Y; }
    public void setAnnualisedReturn3Y(String value) { this.annualisedReturn3Y = value; }
    public String getAnnualisedReturn3Y() { return annualisedReturn3Y; }
    public String getReturn3y() { return annualisedReturn3Y; }
    public void setAnnualisedReturn5Y(String value) { this.annualisedReturn5Y = value; }
    public String getAnnualisedReturn5Y() { return annualisedReturn5Y; }
    public String getReturn5y() { return annualisedReturn5Y; }
    public void setAnnualisedReturn10Y(String value) { this.annualisedReturn10Y = value; }
    public String getAnnualisedReturn10Y() { return annualisedReturn10Y; }
    public String getReturn10y() { return annualisedReturn10Y; }

    public void setFundCategory(String fundCategory) { this.fundCategory = fundCategory; }
    public String getFundCategory() { return fundCategory; }

    public void setFundCategoryName(String fundCategoryName) { this.fundCategoryName = fundCategoryName; }
    public String getFundCategoryName() { return fundCategoryName; }

    /**
     * The capital M in these field and accessor names is kept as is; FundItem's setMmRiskLevel and
     * setMmFundCategory forward here.
     */
    public void setMMRiskLevel(String mMRiskLevel) { this.mMRiskLevel = mMRiskLevel; }
    public String getMMRiskLevel() { return mMRiskLevel; }

    public void setMMFundCategory(String mMFundCategory) { this.mMFundCategory = mMFundCategory; }
    public String getMMFundCategory() { return mMFundCategory; }

    public void setSalesCharge(String salesCharge) { this.salesCharge = salesCharge; }
    public String getSalesCharge() { return salesCharge; }

    public String getFundClass() { return fundClass; }

    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isSelected() { return selected; }
}
