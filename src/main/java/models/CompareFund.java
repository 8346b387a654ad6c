package models;

import java.io.Serializable;

/**
 * A fund added to the comparison chart. Its colour comes from the chart colour pool; the list
 * screens set it as the fund id or slot code and hand it back to the pool as the extra value.
 */
public class CompareFund implements Serializable {
    private String fundCode;
    private String fundShortDesc;
    private String fundAbbreviation;
    private String risk;
    private String volatilityFactor;
    private String riskCategory;
    private String fundCategoryName;
    private String color;
    private String percentage = "0";

    public void setFundCode(String fundCode) { this.fundCode = fundCode; }
    public String getFundCode() { return fundCode; }

    public void setFundShortDesc(String fundShortDesc) { this.fundShortDesc = fundShortDesc; }
    public String getFundName() { return fundShortDesc; }

    public void setFundAbbreviation(String fundAbbreviation) { this.fundAbbreviation = fundAbbreviation; }
    public String getFundAbbr() { return fundAbbreviation; }

    public void setRisk(String risk) { this.risk = risk; }
    public String getRisk() { return risk; }

    public void setVolatility(String volatilityFactor) { this.volatilityFactor = volatilityFactor; }
    public void setVolatilityFactor(String volatilityFactor) { this.volatilityFactor = volatilityFactor; }
    public String getVolatilityFactor() { return volatilityFactor; }

    public void setRiskCategory(String riskCategory) { this.riskCategory = riskCategory; }
    public void setFundCategoryName(String fundCategoryName) { this.fundCategoryName = fundCategoryName; }

    public void setFundId(String color) { this.color = color; }
    public void setSlotCode(String color) { this.color = color; }
    public String getColor() { return color; }
    public String getExtraValue() { return color; }

    public String getPercentage() { return percentage; }
}
