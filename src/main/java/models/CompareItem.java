package models;

/**
 * One row of the mixed-risk warning: fund name, category and risk level. The listing screen sets
 * the category as the fund type and the risk level as the benchmark.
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
    public void setFundType(String fundType) { this.fundCategoryName = fundType; }
    public String getCategory() { return fundCategoryName; }

    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public void setBenchmark(String benchmark) { this.riskCategory = benchmark; }
    public String getRiskLevel() { return riskCategory; }
}
