/*
 * Collects the parts of a fund search reply: the fund list, notes and footer texts, the filter
 * description with its two highlight positions, the top count and the filter options. Several
 * values have two getter names that return one field.
 */
package models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The whole reply of a fund search. FilterIndex ends the leading highlight of the description,
 * FilterFundIndex starts the trailing one, and TopPerformanceFund is the top-N count.
 */
public class FundListOutput implements Serializable {
    /**
     * The object fields start as Java null, unlike the "null" text defaults of the fund items.
     */
    private ArrayList<FundItem> funds;
    private String note1;
    private String note2;
    private String note3;
    private String note4;
    private String filterDescription;
    private String filterLabel;
    /**
     * The int fields start at 0, so if their setters are never called they read as highlight
     * positions of 0 and a top count of 0.
     */
    private int filterIndex;
    private int filterFundIndex;
    private int topPerformanceFund;
    private String chartFooter1;
    private String historicalInformationNotAvailable;
    private ArrayList<FilterItem> topFundFilters;

    public void setFunds(ArrayList<FundItem> funds) { this.funds = funds; }
    public ArrayList<FundItem> getFunds() { return funds; }

    public void setNote1(String note1) { this.note1 = note1; }
    public String getNote1() { return note1; }
    public void setNote2(String note2) { this.note2 = note2; }
    public String getNote2() { return note2; }
    public void setNote3(String note3) { this.note3 = note3; }
    public String getNote3() { return note3; }
    public void setNote4(String note4) { this.note4 = note4; }
    public String getNote4() { return note4; }

    public void setFilterDescription(String filterDescription) { this.filterDescription = filterDescription; }
    public String getFilterDescription() { return filterDescription; }
    public String getFilterLabel() { return filterLabel; }

    public void setFilterIndex(int filterIndex) { this.filterIndex = filterIndex; }
    /**
     * getLeadingHighlightEnd and getHighlightEnd return the same value, so changing filterIndex
     * moves both.
     */
    public int getLeadingHighlightEnd() { return filterIndex; }
    public int getHighlightEnd() { return filterIndex; }

    public void setFilterFundIndex(int filterFundIndex) { this.filterFundIndex = filterFundIndex; }
    /**
     * Likewise, getTrailingHighlightStart and getHighlightStart both return filterFundIndex, so
     * getHighlightStart and getHighlightEnd come from different fields.
     */
    public int getTrailingHighlightStart() { return filterFundIndex; }
    public int getHighlightStart() { return filterFundIndex; }

    public void setTopPerformanceFund(int topPerformanceFund) { this.topPerformanceFund = topPerformanceFund; }
    public int getTopCount() { return topPerformanceFund; }
    /**
     * getTopCount and getMaxRecords both give the top-N count, for example 5 for a top-five list.
     */
    public int getMaxRecords() { return topPerformanceFund; }

    public void setChartFooter1(String chartFooter1) { this.chartFooter1 = chartFooter1; }
    public String getChartFooter1() { return chartFooter1; }

    public void setHistoricalInformationNotAvailable(String text) { this.historicalInformationNotAvailable = text; }
    public String getHistoricalInformationNotAvailable() { return historicalInformationNotAvailable; }

    public void setTopFundFilters(ArrayList<FilterItem> topFundFilters) { this.topFundFilters = topFundFilters; }
    /**
     * The filter options are set as top fund filters and read back as filter items or sort
     * options; both getters return the same list object.
     */
    public ArrayList<FilterItem> getFilterItems() { return topFundFilters; }
    public ArrayList<FilterItem> getSortOptions() { return topFundFilters; }
}
