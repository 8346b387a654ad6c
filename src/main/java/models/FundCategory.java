package models;

/**
 * A UT or PRS fund category. The name readers get the description; the id and fund type readers
 * get the code.
 */
public class FundCategory {
    private String code;
    private String description;

    public void setCode(String code) { this.code = code; }
    public String getCode() { return code; }
    public String getId() { return code; }
    public String getFundType() { return code; }

    public void setDescription(String description) { this.description = description; }
    public String getName() { return description; }
    public String getCategoryName() { return description; }
}
