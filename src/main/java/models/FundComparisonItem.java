package models;

/**
 * A fund on the remove-funds screen, split from the comparison's colon-separated entry. The
 * setters follow the entry's field order, so FundAbbr holds the name, FundName the abbreviation,
 * RiskCategory the volatility text, FundCategory the chart colour and Period the last value.
 */
public class FundComparisonItem {
    private String fundCode;
    private String fundAbbr;
    private String fundName;
    private String risk;
    private String riskCategory;
    private String fundCategory;
    private String period;

    public void setFundCode(String fundCode) { this.fundCode = fundCode; }
    public String getFundCode() { return fundCode; }

    public void setFundAbbr(String fundAbbr) { this.fundAbbr = fundAbbr; }
    public String getFundAbbr() { return fundAbbr; }

    public void setFundName(String fundName) { this.fundName = fundName; }
    public String getFundName() { return fundName; }

    public void setRisk(String risk) { this.risk = risk; }
    public String getRisk() { return risk; }

    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public String getRiskCategory() { return riskCategory; }

    public void setFundCategory(String fundCategory) { this.fundCategory = fundCategory; }
    public String getFundCategory() { return fundCategory; }

    public void setPeriod(String period) { this.period = period; }
    public String getPeriod() { return period; }
}
