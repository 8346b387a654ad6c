/*
 * Holds a fund's detail as plain text fields, with a setter for each and a getter for most.
 * Nothing is parsed, checked or derived, so a getter returns exactly what its setter last stored,
 * or null if it was never called. Numbers, dates and flags all stay strings, so arithmetic,
 * comparison and formatting are the reader's job.
 */
package app.fund.model;

/**
 * A fund's detail as read for the overview screen.
 */
public class FundDetail {
    private String fundCode;
    private String fundAbbreviation;
    private String fundShortDesc;
    private String fundSize;
    /**
     * The price is text, so values must be parsed before comparing. A text compare ranks "10.5"
     * below "9.2".
     */
    private String nav;
    /**
     * The date is kept as text in the source's format, so sorting these strings gives date order
     * only if that format puts the year first.
     */
    private String navDate;
    private String serviceCharge;
    private String risk;
    private String riskCategory;
    private String distributionPolicy;
    private String launchDate;
    private String volatilityFactor;
    private String volatilityClass;
    private String financialYearEnd;
    private String foreignExposure;
    /**
     * A string rather than a boolean, so its yes/no spelling is whatever was stored, and readers
     * must match that exact text.
     */
    private String shariahCompliant;
    /**
     * Period returns kept as text. A missing value stays null rather than zero, so readers must
     * guard against null before display or parsing.
     */
    private String return1Year;
    private String return3Year;
    private String return5Year;
    private String return10Year;
    private String returnSinceInception;
    /**
     * The same null and text rules hold for the annual figures; nothing here links them to the
     * period returns above.
     */
    private String annualReturn1Year;
    private String annualReturn3Year;
    private String annualReturn5Year;
    private String annualReturn10Year;
    private String annualReturnSinceInception;
    private String indexShortDisplayName;
    private String indexFullDesc;
    private String fundCategoryName;
    private String fundPerformanceHeader;
    /**
     * Two free-text fields, with no order or link between them enforced here.
     */
    private String note1;
    private String note2;
    private String volatilityDateDescription;
    private String currentFundSizeDateDescription;
    private String rebrandName;
    private String rebrandDescription;
    private String indicesDisclosure;
    private String freeInsurance;
    private String salesCharge;

    /**
     * The setters do no trimming and no null check, so an empty string and null stay distinct, and
     * the last call wins.
     */
    public void setFundCode(String fundCode) { this.fundCode = fundCode; }
    public void setFundAbbreviation(String fundAbbreviation) { this.fundAbbreviation = fundAbbreviation; }
    public void setFundShortDesc(String fundShortDesc) { this.fundShortDesc = fundShortDesc; }
    public void setFundSize(String fundSize) { this.fundSize = fundSize; }
    public String getFundSize() { return fundSize; }
    public void setNav(String nav) { this.nav = nav; }
    public String getNav() { return nav; }
    public void setNavDate(String navDate) { this.navDate = navDate; }
    public String getNavDate() { return navDate; }
    public void setServiceCharge(String serviceCharge) { this.serviceCharge = serviceCharge; }
    public String getServiceCharge() { return serviceCharge; }
    public void setRisk(String risk) { this.risk = risk; }
    public String getRisk() { return risk; }
    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public String getRiskCategory() { return riskCategory; }
    public void setDistributionPolicy(String distributionPolicy) { this.distributionPolicy = distributionPolicy; }
    public String getDistributionPolicy() { return distributionPolicy; }
    public void setLaunchDate(String launchDate) { this.launchDate = launchDate; }
    public String getLaunchDate() { return launchDate; }
    public void setVolatilityFactor(String volatilityFactor) { this.volatilityFactor = volatilityFactor; }
    public String getVolatilityFactor() { return volatilityFactor; }
    public void setVolatilityClass(String volatilityClass) { this.volatilityClass = volatilityClass; }
    public String getVolatilityClass() { return volatilityClass; }
    public void setFinancialYearEnd(String financialYearEnd) { this.financialYearEnd = financialYearEnd; }
    public String getFinancialYearEnd() { return financialYearEnd; }
    public void setForeignExposure(String foreignExposure) { this.foreignExposure = foreignExposure; }
    public String getForeignExposure() { return foreignExposure; }
    public void setShariahCompliant(String shariahCompliant) { this.shariahCompliant = shariahCompliant; }
    public String getShariahCompliant() { return shariahCompliant; }
    public void setReturn1Year(String return1Year) { this.return1Year = return1Year; }
    public String getReturn1Year() { return return1Year; }
    public void setReturn3Year(String return3Year) { this.return3Year = return3Year; }
    public String getReturn3Year() { return return3Year; }
    public void setReturn5Year(String return5Year) { this.return5Year = return5Year; }
    public String getReturn5Year() { return return5Year; }
    public void setReturn10Year(String return10Year) { this.return10Year = return10Year; }
    public String getReturn10Year() { return return10Year; }
    public void setReturnSinceInception(String returnSinceInception) { this.returnSinceInception = returnSinceInception; }
    public String getReturnSinceInception() { return returnSinceInception; }
    public void setAnnualReturn1Year(String annualReturn1Year) { this.annualReturn1Year = annualReturn1Year; }
    public String getAnnualReturn1Year() { return annualReturn1Year; }
    public void setAnnualReturn3Year(String annualReturn3Year) { this.annualReturn3Year = annualReturn3Year; }
    public String getAnnualReturn3Year() { return annualReturn3Year; }
    public void setAnnualReturn5Year(String annualReturn5Year) { this.annualReturn5Year = annualReturn5Year; }
    public String getAnnualReturn5Year() { return annualReturn5Year; }
    public void setAnnualReturn10Year(String annualReturn10Year) { this.annualReturn10Year = annualReturn10Year; }
    public String getAnnualReturn10Year() { return annualReturn10Year; }
    public void setAnnualReturnSinceInception(String annualReturnSinceInception) { this.annualReturnSinceInception = annualReturnSinceInception; }
    public String getAnnualReturnSinceInception() { return annualReturnSinceInception; }
    public void setIndexShortDisplayName(String indexShortDisplayName) { this.indexShortDisplayName = indexShortDisplayName; }
    public void setIndexFullDesc(String indexFullDesc) { this.indexFullDesc = indexFullDesc; }
    public String getIndexFullDesc() { return indexFullDesc; }
    public void setFundCategoryName(String fundCategoryName) { this.fundCategoryName = fundCategoryName; }
    public void setFundPerformanceHeader(String fundPerformanceHeader) { this.fundPerformanceHeader = fundPerformanceHeader; }
    public String getFundPerformanceHeader() { return fundPerformanceHeader; }
    public void setNote1(String note1) { this.note1 = note1; }
    public String getNote1() { return note1; }
    public void setNote2(String note2) { this.note2 = note2; }
    public String getNote2() { return note2; }
    public void setVolatilityDateDescription(String volatilityDateDescription) { this.volatilityDateDescription = volatilityDateDescription; }
    public String getVolatilityDateDescription() { return volatilityDateDescription; }
    public void setCurrentFundSizeDateDescription(String currentFundSizeDateDescription) { this.currentFundSizeDateDescription = currentFundSizeDateDescription; }
    public String getCurrentFundSizeDateDescription() { return currentFundSizeDateDescription; }
    public void setRebrandName(String rebrandName) { this.rebrandName = rebrandName; }
    public String getRebrandName() { return rebrandName; }
    public void setRebrandDescription(String rebrandDescription) { this.rebrandDescription = rebrandDescription; }
    public String getRebrandDescription() { return rebrandDescription; }
    public void setIndicesDisclosure(String indicesDisclosure) { this.indicesDisclosure = indicesDisclosure; }
    public String getIndicesDisclosure() { return indicesDisclosure; }
    public void setFreeInsurance(String freeInsurance) { this.freeInsurance = freeInsurance; }
    public String getFreeInsurance() { return freeInsurance; }
    public void setSalesCharge(String salesCharge) { this.salesCharge = salesCharge; }
    public String getSalesCharge() { return salesCharge; }
}
