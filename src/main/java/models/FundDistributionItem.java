/*
 * Carries one payout of a fund as text fields; the getters use other names than the setters, so
 * the declare date is read back as the distribution date and the gross distribution in sen as
 * gross sen.
 */
package models;

/**
 * One distribution payout of a fund.
 */
public class FundDistributionItem {
    private String fundCode;
    private String distributionType;
    private String declareDate;
    private String grossDistributionSen;
    private String financialYear;

    public void setFundCode(String fundCode) { this.fundCode = fundCode; }

    public void setDistributionType(String distributionType) { this.distributionType = distributionType; }
    public String getDistributionType() { return distributionType; }

    public void setDeclareDate(String declareDate) { this.declareDate = declareDate; }
    public String getDistributionDate() { return declareDate; }

    public void setGrossDistributionSen(String grossDistributionSen) { this.grossDistributionSen = grossDistributionSen; }
    /**
     * Returns the amount exactly as set; nothing here parses or converts it.
     */
    public String getGrossSen() { return grossDistributionSen; }

    public void setFinancialYear(String financialYear) { this.financialYear = financialYear; }
    public String getFinancialYear() { return financialYear; }
}
