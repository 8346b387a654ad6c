package models;

import java.io.Serializable;

/**
 * Code and label pair from the server's filter lists. The label is the description.
 */
public class FilterItem implements Serializable {
    private String code;
    private String description;

    public void setCode(String code) { this.code = code; }
    public String getCode() { return code; }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }
    public String getLabel() { return description; }
}
