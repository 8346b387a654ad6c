/*
 * Extends FundItem2 with alias methods, so a search reply can fill it under its own member names
 * while the screens read it under theirs. Every alias reads or writes a parent field, and the
 * class has only three fields of its own.
 */
package models;

/**
 * One fund of a search reply (FundListItems): the same row as FundItem2, under the names the
 * analysis and compare-listing screens use. A missing value is the text "null".
 */
public class FundItem extends FundItem2 {
    /**
     * These start as the text "null" like the parent's fields, and have only setters here, so this
     * class stores them but never reads them back.
     */
    private String distributionPolicy = "null";
    private String fundSize = "null";
    private String sinceInception = "null";

    public String getFundAbbr() { return getFundAbbreviation(); }
    public String getRiskLevel() { return getRisk(); }
    public String getVolatilityClass() { return getVolatilityText(); }

    /**
     * Writes the parent's one-year field, so getOneYearPerformance and getReturn1y return the same
     * value.
     */
    public void setAnnualisedReturn1y(String value) { setAnnualisedReturn1Y(value); }
    public String getOneYearPerformance() { return getReturn1y(); }
    public void setAnnualisedReturn3y(String value) { setAnnualisedReturn3Y(value); }
    public String getThreeYearPerformance() { return getReturn3y(); }
    public void setAnnualisedReturn5y(String value) { setAnnualisedReturn5Y(value); }
    public String getFiveYearPerformance() { return getReturn5y(); }
    public void setAnnualisedReturn10y(String value) { setAnnualisedReturn10Y(value); }
    public String getTenYearPerformance() { return getReturn10y(); }

    public void setDistributionPolicy(String distributionPolicy) { this.distributionPolicy = distributionPolicy; }
    public void setFundSize(String fundSize) { this.fundSize = fundSize; }
    public void setSinceInception(String sinceInception) { this.sinceInception = sinceInception; }

    public void setMmRiskLevel(String mmRiskLevel) { setMMRiskLevel(mmRiskLevel); }
    public void setMmFundCategory(String mmFundCategory) { setMMFundCategory(mmFundCategory); }
}
