/*
 * Holds three strings for a glossary entry, each null until set; the glossary adapter shows the
 * header above the description.
 */
package app.fund.model;

/**
 * One glossary entry.
 */
public class GlossaryItem {
    private String code;
    private String header;
    private String description;

    public void setCode(String code) { this.code = code; }

    public void setHeader(String header) { this.header = header; }
    public String getHeader() { return header; }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }
}
