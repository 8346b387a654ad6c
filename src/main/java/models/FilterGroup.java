/*
 * Holds a risk group's code and description with a list of FilterItem categories.
 */
package models;

import java.util.ArrayList;

/**
 * A risk group with its own fund category list.
 */
public class FilterGroup {
    private String code;
    private String description;
    private ArrayList<FilterItem> categories;

    public void setCode(String code) { this.code = code; }
    public String getCode() { return code; }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }

    public void setCategories(ArrayList<FilterItem> categories) { this.categories = categories; }
    /**
     * An alias of setCategories that writes the same field, so whichever is called last wins. The
     * list reference is kept, so later edits to that list show here.
     */
    public void setFilters(ArrayList<FilterItem> filters) { this.categories = filters; }
    public ArrayList<FilterItem> getCategories() { return categories; }
}
