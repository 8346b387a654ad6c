/*
 * Holds one product of a simulation result as display text plus a key and a checked flag. Amounts
 * and percentages stay strings as set, with no arithmetic here, and each value has one field even
 * where two setter names exist.
 */
package models;

/**
 * One product row of an investment simulation. Key IP1 is fixed deposit and IP3 money market; a
 * row that is not checked is not shown.
 */
public class InvestmentResult {
    private String product;
    private String totalInvestment;
    private String netTotalInvestment;
    private String currentMarketValue;
    private String totalReturnValue;
    private String totalReturnPercentage;
    private String key;
    /**
     * Starts false, so a row added without setChecked or setSelected counts as unchecked and is
     * left out of the shown list.
     */
    private boolean checked;

    public void setProduct(String product) { this.product = product; }
    /**
     * An alias of setProduct, so the later of the two calls decides the product text.
     */
    public void setInvestmentProduct(String product) { this.product = product; }
    public String getProduct() { return product; }

    public void setTotalInvestment(String totalInvestment) { this.totalInvestment = totalInvestment; }
    public String getTotalInvestment() { return totalInvestment; }

    public void setNetTotalInvestment(String netTotalInvestment) { this.netTotalInvestment = netTotalInvestment; }
    public String getNetTotalInvestment() { return netTotalInvestment; }

    public void setCurrentMarketValue(String currentMarketValue) { this.currentMarketValue = currentMarketValue; }
    public String getCurrentMarketValue() { return currentMarketValue; }

    public void setTotalReturnValue(String totalReturnValue) { this.totalReturnValue = totalReturnValue; }
    public String getTotalReturnValue() { return totalReturnValue; }

    public void setTotalReturnPercentage(String totalReturnPercentage) { this.totalReturnPercentage = totalReturnPercentage; }
    public String getTotalReturnPercentage() { return totalReturnPercentage; }

    public void setKey(String key) { this.key = key; }
    public String getKey() { return key; }

    public void setChecked(boolean checked) { this.checked = checked; }
    /**
     * setSelected writes the same checked flag; the result-list test uses this name.
     */
    public void setSelected(boolean checked) { this.checked = checked; }
    public boolean isChecked() { return checked; }
}
