package models;

import java.io.Serializable;

/**
 * One fund of a search reply (FundListItems). A missing value is the text "null". The listing
 * screens read the same fields under other names: risk level is Risk and volatility class is
 * VolatilityFactorFVC_SHORT_EN.
 */
public class FundItem implements Serializable {
    private String fundCode = "null";
    private String fundShortDesc = "null";
    private String fundAbbreviation = "null";
    private String risk = "null";
    private String volatilityFactorFvf = "null";
    private String volatilityFactorFvcShortEn = "null";
    private String performanceDate = "null";
    private String annualisedReturn1y = "null";
    private String annualisedReturn3y = "null";
    private String annualisedReturn5y = "null";
    private String annualisedReturn10y = "null";
    private String shariahCompliant = "null";
    private String distributionPolicy = "null";
    private String fundSize = "null";
    private String sinceInception = "null";
    private String fundCategory = "null";
    private String fundCategoryName = "null";
    private String riskCategory = "null";
    private String mmRiskLevel = "null";
    private String mmFundCategory = "null";
    private boolean selected;

    public void setFundCode(String fundCode) { this.fundCode = fundCode; }
    public String getFundCode() { return fundCode; }

    public void setFundShortDesc(String fundShortDesc) { this.fundShortDesc = fundShortDesc; }
    public String getFundShortDesc() { return fundShortDesc; }
    public String getFundName() { return fundShortDesc; }

    public void setFundAbbreviation(String fundAbbreviation) { this.fundAbbreviation = fundAbbreviation; }
    public String getFundAbbr() { return fundAbbreviation; }

    public void setRisk(String risk) { this.risk = risk; }
    public String getRisk() { return risk; }
    public String getRiskLevel() { return risk; }

    public void setVolatilityFactorFvf(String volatility) { this.volatilityFactorFvf = volatility; }
    public String getVolatility() { return volatilityFactorFvf; }

    public void setVolatilityFactorFvcShortEn(String volatilityText) { this.volatilityFactorFvcShortEn = volatilityText; }
    public String getVolatilityText() { return volatilityFactorFvcShortEn; }
    public String getVolatilityClass() { return volatilityFactorFvcShortEn; }

    public void setPerformanceDate(String performanceDate) { this.performanceDate = performanceDate; }
    public String getPerformanceDate() { return performanceDate; }

    public void setAnnualisedReturn1y(String value) { this.annualisedReturn1y = value; }
    public String getOneYearPerformance() { return annualisedReturn1y; }
    public String getReturn1y() { return annualisedReturn1y; }
    public void setAnnualisedReturn3y(String value) { this.annualisedReturn3y = value; }
    public String getThreeYearPerformance() { return annualisedReturn3y; }
    public String getReturn3y() { return annualisedReturn3y; }
    public void setAnnualisedReturn5y(String value) { this.annualisedReturn5y = value; }
    public String getFiveYearPerformance() { return annualisedReturn5y; }
    public String getReturn5y() { return annualisedReturn5y; }
    public void setAnnualisedReturn10y(String value) { this.annualisedReturn10y = value; }
    public String getTenYearPerformance() { return annualisedReturn10y; }
    public String getReturn10y() { return annualisedReturn10y; }

    public void setShariahCompliant(String shariahCompliant) { this.shariahCompliant = shariahCompliant; }
    public void setDistributionPolicy(String distributionPolicy) { this.distributionPolicy = distributionPolicy; }
    public void setFundSize(String fundSize) { this.fundSize = fundSize; }
    public void setSinceInception(String sinceInception) { this.sinceInception = sinceInception; }

    public void setFundCategory(String fundCategory) { this.fundCategory = fundCategory; }
    public String getFundCategory() { return fundCategory; }

    public void setFundCategoryName(String fundCategoryName) { this.fundCategoryName = fundCategoryName; }
    public String getFundCategoryName() { return fundCategoryName; }

    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public String getRiskCategory() { return riskCategory; }

    public void setMmRiskLevel(String mmRiskLevel) { this.mmRiskLevel = mmRiskLevel; }
    public String getMMRiskLevel() { return mmRiskLevel; }

    public void setMmFundCategory(String mmFundCategory) { this.mmFundCategory = mmFundCategory; }
    public String getMMFundCategory() { return mmFundCategory; }

    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isSelected() { return selected; }
}
