/*
 * Holds four strings for a fund in the warning list. The getters use other names: getFundName
 * returns the short description, getCategory returns the category name and getRiskLevel returns
 * the risk category.
 */
package models;

/**
 * One row of the mixed-risk warning: fund name, category and risk level.
 */
public class CompareItem {
    private String fundCode;
    private String fundShortDesc;
    private String fundCategoryName;
    private String riskCategory;

    public void setFundCode(String fundCode) { this.fundCode = fundCode; }

    public void setFundShortDesc(String fundShortDesc) { this.fundShortDesc = fundShortDesc; }
    public String getFundName() { return fundShortDesc; }

    public void setFundCategoryName(String fundCategoryName) { this.fundCategoryName = fundCategoryName; }
    public String getCategory() { return fundCategoryName; }

    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public String getRiskLevel() { return riskCategory; }
}
