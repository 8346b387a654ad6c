/*
 * Shows a list of funds from a serialized FundListOutput argument and lets the user reorder,
 * filter and open them. onCreate reads the arguments. onCreateView copies the funds into
 * displayedFunds, sorts them, wires the tab, the spinner and the sort buttons, and then calls
 * populateView to fill the notes and the list. The header buttons, the spinner and
 * showSortIndicator all share the sortKey and ascending fields. The spinner narrows displayedFunds
 * to a top slice of allFunds. On phones, swipes and arrow buttons switch which column group the
 * rows show, and a row click opens the fund overview.
 */
package my.com.calledor.fundproduct.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.fund.list.FundListAdapter;
import models.FilterItem;
import models.FundItem;
import models.FundListOutput;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.StringUtils;
import app.daldania.SwipeNavigationListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

public class FundAnalyzeListingFragment extends Fragment {

    /**
     * Set in onAttach from the host context and set back to null in onDetach.
     */
    private OnFragmentInteractionListener interactionListener;

    private ListView listView;
    /**
     * Read from the arguments in onCreate. If it is null, onCreateView builds no lists and
     * populateView leaves the screen unfilled.
     */
    private FundListOutput fundListOutput;
    /**
     * "ByCriteria" colors only the leading part of the description; any other value also colors a
     * trailing range. It is passed on unchanged to the comparison fragments.
     */
    private String filterType;

    /**
     * Filter items whose labels fill the spinner in order, so a label's index in this list is the
     * position filterByCategory acts on.
     */
    private ArrayList<FilterItem> categories = null;
    private Spinner ageSpinner = null;
    private IAppPreference appPreference;
    private View rootView;
    /**
     * The full fund list from fundListOutput. filterByCategory sorts it in place by the chosen
     * period before it takes a top slice.
     */
    private ArrayList<FundItem> allFunds;
    /**
     * The rows handed to each FundListAdapter. It is created once in onCreateView and afterwards
     * only cleared, refilled and sorted in place, never reassigned, and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<FundItem> displayedFunds;
    private Button shortDescButton = null;
    private Button riskButton = null;
    private Button volatilityButton = null;
    private Button performanceDateButton = null;
    private Button button1y =null;
    private Button button3y =null;
    private Button button5y =null;
    private Button button10y =null;
    /**
     * Direction flag read by sortList and showSortIndicator. It starts true, so the first click on
     * a new header uses the true branch of sortList.
     */
    private Boolean ascending = true;
    /**
     * Key of the most recent sort. sortList and filterByCategory set it, and toggleSortOrder
     * compares against it to decide whether a click repeats the current column.
     */
    private String sortKey;
    private IGlobal globalFundState;
    private Button showMoreButton= null;
    /**
     * Holds "true" or "false" from the isTab boolean resource. It is set in onCreateView before
     * populateView, which branches on it.
     */
    private String tabMode;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private LinearLayout volatilityLayout;
    private LinearLayout performanceDateLayout;
    private LinearLayout yearLayout;
    private LinearLayout riskLayout;
    /**
     * Passed to FundListAdapter as "left", "right" or "none". On phones it is still null when the
     * first adapter is built, and it changes only on a swipe or an arrow click.
     */
    private String scrollDirection;


    /**
     * A repeat click on the current key flips the direction, and any other key resets it to true.
     * Example: with sortKey "Risk" and ascending true, clicking Risk gives false, and clicking 1y
     * next gives true.
     */
    private void toggleSortOrder(String key) {
        ascending = (key.equals(sortKey)) ? !ascending : true;
    }

    /**
     * Does nothing when fundListOutput is null. Otherwise it fills the description, the three
     * notes and the list, or shows the no-record layout when displayedFunds is empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void populateView() {
        if (fundListOutput != null) {
            if ("ByCriteria".equals(filterType)) {

                TextView txtFilterDescription = (TextView) rootView.findViewById(R.id.txtFilterDescription);


                // setSpan throws IndexOutOfBoundsException if the highlight end is past the
                // description length, so the output must keep its offsets within the text.
                Spannable spanText = new SpannableString(fundListOutput.getFilterDescription());
                spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)),
                        0, fundListOutput.getLeadingHighlightEnd(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtFilterDescription.setText(spanText);

            } else {
                TextView txtFilterDescription = (TextView) rootView.findViewById(R.id.txtFilterDescription);
                Spannable spanText = new SpannableString(fundListOutput.getFilterDescription());
                // Color the leading part black
                spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)),
                        0, fundListOutput.getLeadingHighlightEnd(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtFilterDescription.setText(spanText);
                // Building the copy from spanText keeps the leading span, so the text set on the
                // next lines shows both colored ranges. The setText just above is replaced at
                // once.
                Spannable spanText2 = new SpannableString(spanText);
                // Color the trailing part black
                spanText2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)), fundListOutput.getTrailingHighlightStart(), spanText2.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtFilterDescription.setText(spanText2);
            }

            TextView txtNote2 = (TextView) rootView.findViewById(R.id.txtNote2);
            // Each note is shown with its number and a space in front, and the span that starts at
            // index 0 raises that number as a superscript footnote mark.
            Spannable spanText2 = new SpannableString("1 "+fundListOutput.getNote1());
            spanText2.setSpan(new SuperscriptSpan(), 0, 1, 0);
            txtNote2.setText(spanText2);

            TextView txtNote3 = (TextView) rootView.findViewById(R.id.txtNote3);
            Spannable spanText3 = new SpannableString("2 "+fundListOutput.getNote2());
            spanText3.setSpan(new SuperscriptSpan(), 0, 2, 0);
            txtNote3.setText(spanText3);

            TextView txtNote4 = (TextView) rootView.findViewById(R.id.txtNote4);
            Spannable spanText4 = new SpannableString("3 "+fundListOutput.getNote3());
            spanText4.setSpan(new SuperscriptSpan(), 0, 2, 0);
            txtNote4.setText(spanText4);


            listView = (ListView) rootView.findViewById(R.id.listView);


            if (displayedFunds != null && displayedFunds.size() > 0) {

                // Hides the show-more button when the last row is visible and its bottom fits
                // within the list's height, which means the whole list fits on screen.
                Runnable scrollChecker = new Runnable() {
                    public void run() {
                        if (
                                listView.getLastVisiblePosition() == (listView.getCount() - 1) &&
                                        listView.getChildAt(listView.getLastVisiblePosition()).getBottom() <= listView.getHeight()
                        ) {


                            showMoreButton.setVisibility(View.INVISIBLE);

                        }
                        else
                        {

                            showMoreButton.setVisibility(View.VISIBLE);


                        }
                    }
                };

                // Posting defers the check until after layout, when the visible positions and
                // child heights have real values.
                listView.post(scrollChecker);


                // In tab mode every column fits, so "none" tells the adapter not to split the
                // columns, and no swipe or arrow handling is set up.
                if (tabMode == "true") {
                    scrollDirection = "none";

                } else {
                    // Phones show one column group at a time: either the year columns, or risk,
                    // volatility and performance date. The arrow buttons and swipes switch between
                    // the two.
                    nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                    previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);


                    volatilityLayout = (LinearLayout) rootView.findViewById(R.id.hdVolatilityLayout);
                    performanceDateLayout = (LinearLayout) rootView.findViewById(R.id.hdPerformanceDateLayout);
                    yearLayout = (LinearLayout) rootView.findViewById(R.id.hdYearLayout);
                    riskLayout = (LinearLayout) rootView.findViewById(R.id.hdRiskLayout);


                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);
                    // A swipe right does the same as the next button, and a swipe left does the
                    // same as the previous button. Each builds a new adapter because the direction
                    // is only given at construction.
                    listView.setOnTouchListener(new SwipeNavigationListener(rootView.getContext()) {
                        @Override
                        public void onSwipeRight() {

                            yearLayout.setVisibility(View.VISIBLE);
                            riskLayout.setVisibility(View.GONE);
                            volatilityLayout.setVisibility(View.GONE);
                            performanceDateLayout.setVisibility(View.GONE);
                            scrollDirection = "left";
                            listView = (ListView) rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListAdapter(rootView.getContext(), displayedFunds, scrollDirection, tabMode));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();


                        }

                        @Override
                        public void onSwipeLeft() {

                            yearLayout.setVisibility(View.GONE);
                            riskLayout.setVisibility(View.VISIBLE);
                            volatilityLayout.setVisibility(View.VISIBLE);
                            performanceDateLayout.setVisibility(View.VISIBLE);
                            scrollDirection = "right";
                            listView = (ListView) rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListAdapter(rootView.getContext(), displayedFunds, scrollDirection, tabMode));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                        }
                    });
                    // Shows the year columns and tells the adapter "left", the same state a right
                    // swipe produces.
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            yearLayout.setVisibility(View.VISIBLE);
                            riskLayout.setVisibility(View.GONE);
                            volatilityLayout.setVisibility(View.GONE);
                            performanceDateLayout.setVisibility(View.GONE);

                            scrollDirection = "left";
                            listView = (ListView) rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListAdapter(rootView.getContext(), displayedFunds, scrollDirection, tabMode));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                    // Shows risk, volatility and performance date and tells the adapter "right",
                    // the same state a left swipe produces.
                    previousButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            yearLayout.setVisibility(View.GONE);
                            riskLayout.setVisibility(View.VISIBLE);
                            volatilityLayout.setVisibility(View.VISIBLE);
                            performanceDateLayout.setVisibility(View.VISIBLE);
                            scrollDirection = "right";
                            listView = (ListView) rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListAdapter(rootView.getContext(), displayedFunds, scrollDirection, tabMode));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }

                // The first adapter for this view. On phones scrollDirection is still null here
                // unless it was set earlier.
                listView.setAdapter(new FundListAdapter(rootView.getContext(), displayedFunds, scrollDirection, tabMode));

                // Copies the clicked fund's fields into globalFundState before opening the
                // overview. The overview gets an empty argument array, so the selected fund
                // reaches it only through that store.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        FundItem fundItem = (FundItem) listView.getItemAtPosition(position);
                        String[] args = {};

                        globalFundState.setFundCode(fundItem.getFundCode());
                        globalFundState.setFundAbbr(fundItem.getFundAbbr());
                        globalFundState.setFundName(fundItem.getFundName());
                        globalFundState.setMMRiskLevel(fundItem.getMMRiskLevel());
                        globalFundState.setMMFundCategory(fundItem.getMMFundCategory());
                        globalFundState.setFundCategory(fundItem.getFundCategory());
                        globalFundState.setFundCategoyName(fundItem.getFundCategoryName());
                        Fragment newFragment = FundOverviewFragment.newInstance(args);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame, newFragment);
                        // The back-stack entry lets Back return to this list.
                        transaction.addToBackStack("FundOverviewFragment");
                        transaction.commit();
                    }
                });

                // Hides the show-more button once the last row is visible. Example: first 5 plus 6
                // visible equals a total of 11, so it is hidden; with a total of 20 it stays
                // visible.
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        showMoreButton.setVisibility(firstVisibleItem + visibleItemCount == totalItemCount ?
                                View.INVISIBLE : View.VISIBLE);

                    }

                });

            } else {
                // With no funds the list gets no adapter, and the no-record layout replaces it.
                LinearLayout layoutNoRecord = (LinearLayout) rootView.findViewById(R.id.layoutNoRecord);
                layoutNoRecord.setVisibility(View.VISIBLE);
                if (tabMode != "true") {
                    nextButton = (ImageButton) rootView.findViewById(R.id.imageButton_next);
                    previousButton = (ImageButton) rootView.findViewById(R.id.imageButton_previous);
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }
                showMoreButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets ascending to false and finds the spinner label's index. Position 0 restores all funds.
     * Positions 1 to 4 sort allFunds largest first by the 1, 3, 5 or 10 year figure and keep the
     * first getTopCount funds. For a label not found, or past 4, the slice comes from allFunds in
     * its current order and sortKey is unchanged.
     */
    private void filterByCategory(String selectedCategory) {
        // The reset direction affects the sortList calls below, so a later click on the same
        // header flips the direction back to true.
        ascending = false;
        int topLength = fundListOutput.getTopCount();
        List<String> categoryStrings = new ArrayList<String>();
        for (int i = 0; i < categories.size(); i++) {
            categoryStrings.add(categories.get(i).getLabel());
        }
        // indexOf returns the first match, so duplicate labels all act as the first position that
        // has them.
        int pos = categoryStrings.indexOf(selectedCategory);
        displayedFunds.clear();
        // Position 0 shows every fund, sorted by name so that the list matches the name column's
        // arrow, whatever order an earlier pick left in allFunds.
        if (pos == 0) {
            displayedFunds.addAll(allFunds);
            sortKey = "FundShortDesc";
            sortList(sortKey);
        } else {
            if (pos == 1) {
                Collections.sort(allFunds, new Comparator<FundItem>(){
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        return Double.compare(parseAmount(funds2.getOneYearPerformance()), parseAmount(funds1.getOneYearPerformance()));
                    }
                });
                sortKey = "1y";
            } else if (pos == 2) {
                Collections.sort(allFunds, new Comparator<FundItem>(){
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        return Double.compare(parseAmount(funds2.getThreeYearPerformance()), parseAmount(funds1.getThreeYearPerformance()));
                    }
                });
                sortKey = "3y";
            } else if (pos == 3) {
                Collections.sort(allFunds, new Comparator<FundItem>(){
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        return Double.compare(parseAmount(funds2.getFiveYearPerformance()), parseAmount(funds1.getFiveYearPerformance()));
                    }
                });
                sortKey = "5y";
            } else if (pos == 4) {
                Collections.sort(allFunds, new Comparator<FundItem>(){
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        return Double.compare(parseAmount(funds2.getTenYearPerformance()), parseAmount(funds1.getTenYearPerformance()));
                    }
                });
                sortKey = "10y";
            }

            // subList is a view backed by allFunds. addAll copies its elements into
            // displayedFunds, so later sorts of allFunds do not reorder the shown rows. A top
            // count of 0 leaves the list empty.
            List<FundItem> displayedFundsTemp = allFunds.subList( 0, java.lang.Math.min(allFunds.size(), topLength));
            displayedFunds.addAll(displayedFundsTemp);
            // With ascending false, the year keys use the smallest-first branch. Example: 1y
            // figures 12, 8, 5, 3 with a top count of 3 give 12, 8, 5, which are then shown as 5,
            // 8, 12.
            sortList(sortKey);
        }
    }

    /**
     * Each header button passes its key string to onSortButtonClick. Those strings must match the
     * cases in sortList and showSortIndicator, or the list falls back to name order and no arrow
     * is drawn.
     */
    private void bindSortButtons() {
        shortDescButton = (Button) rootView.findViewById(R.id.hdFundShortDesc);
        riskButton = (Button) rootView.findViewById(R.id.hdRisk);
        volatilityButton = (Button) rootView.findViewById(R.id.hdVolatility);
        performanceDateButton = (Button) rootView.findViewById(R.id.hdPerformanceDate);
        button1y = (Button) rootView.findViewById(R.id.hd1y);
        button3y = (Button) rootView.findViewById(R.id.hd3y);
        button5y = (Button) rootView.findViewById(R.id.hd5y);
        button10y = (Button) rootView.findViewById(R.id.hd10y);

        shortDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSortButtonClick("FundShortDesc");
            }
        });

        riskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSortButtonClick("Risk");
            }
        });

        volatilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortButtonClick("Volatility");
            }
        });

        performanceDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortButtonClick("PerformanceDate");
            }
        });
        button1y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortButtonClick("1y");
            }
        });
        button3y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortButtonClick("3y");
            }
        });
        button5y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortButtonClick("5y");
            }
        });
        button10y.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortButtonClick("10y");
            }
        });
    }

    /**
     * The labels are added in category order so the spinner positions match the indices
     * filterByCategory derives from the label text.
     */
    private void setupAgeSpinner() {
        ageSpinner = (Spinner) rootView.findViewById(R.id.SpinnerTopFundAge);
        List<String> categoryStrings = new ArrayList<String>();

        for (int i = 0; i < categories.size(); i++) {
            categoryStrings.add(categories.get(i).getLabel());
        }


        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.spinner_item_text, categoryStrings);
        spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ageSpinner.setAdapter(spinAdapter);

        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The counter belongs to this listener instance, so every call to setupAgeSpinner
            // starts skipping afresh.
            int selectionCount = 0;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first call comes from the initial selection and is skipped
                if (selectionCount >= 1) {
                    if (allFunds != null && allFunds.size() > 0) {
                        // The selected row view is cast to TextView, and its label text, not the
                        // position i, is what filterByCategory matches against.
                        TextView txtView = (TextView) view;
                        filterByCategory(txtView.getText().toString());
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        // sortKey holds the key filterByCategory chose, so the arrow moves to that
                        // column.
                        showSortIndicator(sortKey);
                    }
                }
                selectionCount++;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Marks the analyze tab as selected. A tap on the compare tab opens the disclaimer while the
     * preference reports a first run, and the comparison list otherwise, both with the same output
     * and filter type.
     */
    private void setupCompareTab() {
        LinearLayout layoutAnalyzeFund = (LinearLayout) rootView.findViewById(R.id.lLayoutAnalyzeFund);
        layoutAnalyzeFund.setBackgroundResource(R.drawable.tab_right_red_line_round_corner_left_selected);
        TextView analyzeFundTextView = (TextView) rootView.findViewById(R.id.txtAnalyzeFund);
        analyzeFundTextView.setTextColor(getContext().getResources().getColor(R.color.colorWhite));
        LinearLayout layoutCompareFund = (LinearLayout) rootView.findViewById(R.id.lLayoutCompareFund);

        layoutCompareFund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment newFragment;
                if (appPreference.DisclaimerFundComparisonFirstRun()) {
                    newFragment = DisclaimerFundComparisonFragment.newInstance(fundListOutput, filterType);
                } else {
                    newFragment = FundCompareListingFragment.newInstance(fundListOutput, filterType);
                }
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The tag names the comparison fragment even when the disclaimer is the one shown,
                // and the back-stack entry returns here.
                transaction.replace(R.id.frame, newFragment, "FundCompareListingFragment").addToBackStack(null).commit();

            }
        });


    }

    /**
     * The bundle keys must match the ones read in onCreate. The filter type
     * "ByCriteria" changes how the description is highlighted.
     */
    public static FundAnalyzeListingFragment newInstance(FundListOutput fundListOutput, String filterType) {
        FundAnalyzeListingFragment fragment = new FundAnalyzeListingFragment();
        Bundle args = new Bundle();
        // putSerializable stores the output under the same key that onCreate reads with
        // getSerializable.
        args.putSerializable("getFundListOutput", fundListOutput);
        args.putString("ARG_PARAM1", filterType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ignored when there are no rows. The toggle must run before sortList because sortList
     * overwrites sortKey, which toggleSortOrder compares against. The arrow is then drawn and the
     * adapter refreshed.
     */
    private void onSortButtonClick(String key) {
        if (displayedFunds != null && displayedFunds.size() > 0) {
            toggleSortOrder(key);
            sortList(key);
            showSortIndicator(key);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Zero resource ids remove any drawable, so only one header shows an arrow at a time.
     */
    private void clearSortIndicators() {
        shortDescButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        riskButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        volatilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        performanceDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button1y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button3y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button5y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button10y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

    }

    /**
     * Clears every arrow and then sets one on the matching header: a down arrow when ascending is
     * true and an up arrow when it is false. A key that matches no branch leaves every header
     * without an arrow.
     */
    private void showSortIndicator(String key) {
        Button button = null;
        int resourceId = ascending ? R.drawable.arrow_down_yellow : R.drawable.arrow_up_yellow;
        clearSortIndicators();
        if (key.equals("FundShortDesc")) {
            button = shortDescButton;
        } else if (key.equals("Risk")) {
            button = riskButton;
        } else if (sortKey.equals("Volatility")) {
            button = volatilityButton;
        } else if (sortKey.equals("PerformanceDate")) {
            button = performanceDateButton;
        } else if (sortKey.equals("1y")) {
            button = button1y;
        } else if (sortKey.equals("3y")) {
            button = button3y;
        } else if (sortKey.equals("5y")) {
            button = button5y;
        } else if (sortKey.equals("10y")) {
            button = button10y;
        }
        if (button != null) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, resourceId, 0);
        }
    }

    // Year columns are reversed when the flag is set, the other columns when it is cleared
    private void sortList(String key) {
        // Assigned first because each comparator switches on the sortKey field, not on the key
        // parameter.
        sortKey = key;
        if (key == "3y" || key == "5y" || key == "1y" || key == "10y") {
            // For year keys, a true flag orders the largest first. Example: 1y figures 4.2, -1.0
            // and 7.5 give 7.5, 4.2, -1.0.
            if (ascending) {
                Collections.sort(displayedFunds, new Comparator<FundItem>() {
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        switch (sortKey) {
                            case "1y":
                                return Double.compare(parseAmount(funds2.getOneYearPerformance()), parseAmount(funds1.getOneYearPerformance()));
                            case "3y":
                                return Double.compare(parseAmount(funds2.getThreeYearPerformance()), parseAmount(funds1.getThreeYearPerformance()));
                            case "5y":
                                return Double.compare(parseAmount(funds2.getFiveYearPerformance()), parseAmount(funds1.getFiveYearPerformance()));
                            case "10y":
                                return Double.compare(parseAmount(funds2.getTenYearPerformance()), parseAmount(funds1.getTenYearPerformance()));
                            case "FundShortDesc":
                                return funds2.getFundName().compareTo(funds1.getFundName());
                            case "Risk":
                                return funds2.getRisk().compareTo(funds1.getRisk());
                            case "Volatility":
                                return Double.compare(parseAmount(funds2.getVolatility()), parseAmount(funds1.getVolatility()));
                            case "PerformanceDate":
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    if ("null".equals(funds1.getPerformanceDate()) && "null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                    if ("null".equals(funds1.getPerformanceDate()))
                                        return sdf.parse(funds2.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                    if ("null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse(funds1.getPerformanceDate()));
                                    return sdf.parse(funds2.getPerformanceDate()).compareTo(sdf.parse(funds1.getPerformanceDate()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(funds2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(funds1.getPerformanceDate()));
                                }
                            default:
                                return funds2.getFundName().compareTo(funds1.getFundName());
                        }
                    }
                });
            } else {

                // For year keys, a false flag orders the smallest first. With the figures above,
                // that gives -1.0, 4.2, 7.5.
                Collections.sort(displayedFunds, new Comparator<FundItem>() {
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        switch (sortKey) {
                            case "1y":
                                return Double.compare(parseAmount(funds1.getOneYearPerformance()), parseAmount(funds2.getOneYearPerformance()));
                            case "3y":
                                return Double.compare(parseAmount(funds1.getThreeYearPerformance()), parseAmount(funds2.getThreeYearPerformance()));
                            case "5y":
                                return Double.compare(parseAmount(funds1.getFiveYearPerformance()), parseAmount(funds2.getFiveYearPerformance()));
                            case "10y":
                                return Double.compare(parseAmount(funds1.getTenYearPerformance()), parseAmount(funds2.getTenYearPerformance()));
                            case "FundShortDesc":
                                return funds1.getFundName().compareTo(funds2.getFundName());
                            case "Risk":
                                return funds1.getRisk().compareTo(funds2.getRisk());
                            case "Volatility":
                                return Double.compare(parseAmount(funds1.getVolatility()), parseAmount(funds2.getVolatility()));
                            case "PerformanceDate":
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    if ("null".equals(funds1.getPerformanceDate()) && "null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                    if ("null".equals(funds1.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse(funds2.getPerformanceDate()));
                                    if ("null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse(funds1.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                    return sdf.parse(funds1.getPerformanceDate()).compareTo(sdf.parse(funds2.getPerformanceDate()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(funds1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(funds2.getPerformanceDate()));
                                }
                            default:
                                return funds1.getFundName().compareTo(funds2.getFundName());
                        }

                    }
                });
            }
        } else {
            // For the other columns, a false flag compares funds2 against funds1, so the order is
            // descending. Example: names Alpha and Beta give Beta, Alpha.
            if (!ascending) {
                Collections.sort(displayedFunds, new Comparator<FundItem>() {
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        switch (sortKey) {
                            case "1y":
                                return Double.compare(parseAmount(funds2.getOneYearPerformance()), parseAmount(funds1.getOneYearPerformance()));
                            case "3y":
                                return Double.compare(parseAmount(funds2.getThreeYearPerformance()), parseAmount(funds1.getThreeYearPerformance()));
                            case "5y":
                                return Double.compare(parseAmount(funds2.getFiveYearPerformance()), parseAmount(funds1.getFiveYearPerformance()));
                            case "10y":
                                return Double.compare(parseAmount(funds2.getTenYearPerformance()), parseAmount(funds1.getTenYearPerformance()));
                            case "FundShortDesc":
                                return funds2.getFundName().compareTo(funds1.getFundName());
                            case "Risk":
                                return funds2.getRisk().compareTo(funds1.getRisk());
                            case "Volatility":
                                return Double.compare(parseAmount(funds2.getVolatility()), parseAmount(funds1.getVolatility()));
                            case "PerformanceDate":
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                // The literal string "null" counts as 01/01/1900, so undated funds
                                // end up last in this descending order. Dates use the dd/MM/yyyy
                                // pattern.
                                try {
                                    if ("null".equals(funds1.getPerformanceDate()) && "null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                    if ("null".equals(funds1.getPerformanceDate()))
                                        return sdf.parse(funds2.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                    if ("null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse(funds1.getPerformanceDate()));
                                    return sdf.parse(funds2.getPerformanceDate()).compareTo(sdf.parse(funds1.getPerformanceDate()));
                                } catch (ParseException e) {
                                    // If either date fails to parse, the comparison falls back to
                                    // StringUtils.parseDateOrOldest for both values, keeping the
                                    // same funds2-first direction.
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(funds2.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(funds1.getPerformanceDate()));
                                }
                            default:
                                return funds2.getFundName().compareTo(funds1.getFundName());
                        }
                    }
                });
            } else {
                // For the other columns, a true flag gives natural order. Example: volatility
                // figures 3.1, 0.8 and 2.0 give 0.8, 2.0, 3.1.
                Collections.sort(displayedFunds, new Comparator<FundItem>() {
                    @Override
                    public int compare(FundItem funds1, FundItem funds2) {
                        switch (sortKey) {
                            case "1y":
                                return Double.compare(parseAmount(funds1.getOneYearPerformance()), parseAmount(funds2.getOneYearPerformance()));
                            case "3y":
                                return Double.compare(parseAmount(funds1.getThreeYearPerformance()), parseAmount(funds2.getThreeYearPerformance()));
                            case "5y":
                                return Double.compare(parseAmount(funds1.getFiveYearPerformance()), parseAmount(funds2.getFiveYearPerformance()));
                            case "10y":
                                return Double.compare(parseAmount(funds1.getTenYearPerformance()), parseAmount(funds2.getTenYearPerformance()));
                            case "FundShortDesc":
                                return funds1.getFundName().compareTo(funds2.getFundName());
                            case "Risk":
                                return funds1.getRisk().compareTo(funds2.getRisk());
                            case "Volatility":
                                return Double.compare(parseAmount(funds1.getVolatility()), parseAmount(funds2.getVolatility()));
                            case "PerformanceDate":
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    // Here a "null" date counts as 01/01/1900, so undated funds
                                    // come first in this ascending order.
                                    if ("null".equals(funds1.getPerformanceDate()) && "null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse("01/01/1900"));
                                    if ("null".equals(funds1.getPerformanceDate()))
                                        return sdf.parse("01/01/1900").compareTo(sdf.parse(funds2.getPerformanceDate()));
                                    if ("null".equals(funds2.getPerformanceDate()))
                                        return sdf.parse(funds1.getPerformanceDate()).compareTo(sdf.parse("01/01/1900"));
                                    return sdf.parse(funds1.getPerformanceDate()).compareTo(sdf.parse(funds2.getPerformanceDate()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    return StringUtils.parseDateOrOldest(funds1.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(funds2.getPerformanceDate()));
                                }
                            default:
                                return funds1.getFundName().compareTo(funds2.getFundName());
                        }

                    }
                });
            }

        }
    }

    /**
     * Turns a figure string into a sort value. A null or empty string gives 0, and text that
     * Double.parseDouble rejects gives -1. Example: "12.5" gives 12.5, "" gives 0 and "abc" gives
     * -1, so in a largest-first sort the unreadable figure falls below the empty one.
     */
    private double parseAmount(String val) {
        try {

            if (val != null) {
                if (val.length() > 0) {
                    return Double.parseDouble(val);
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; otherwise attaching throws a
     * RuntimeException that names the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            interactionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the two values that newInstance stores and builds both preference stores from the
     * activity's base context. setHasOptionsMenu makes the menu callbacks, including
     * onPrepareOptionsMenu, run for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fundListOutput = (FundListOutput) getArguments().getSerializable("getFundListOutput");
            filterType = getArguments().getString("ARG_PARAM1");
        }
        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());
        setHasOptionsMenu(true);
        globalFundState = new GlobalPreferenceStore(getActivity().getBaseContext());
    }

    /**
     * Sets up the shared activity title and buttons, prepares the lists, then wires the tabs,
     * spinner and headers before populateView. The activity must contain the title views and
     * buttons looked up here, or the calls on them fail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fund_analyze_listing, container, false);
        TextView hiddentitle = (TextView) getActivity().findViewById(R.id.hidden_main_title);
        String strShortDesc = hiddentitle.getText().toString();
        LinearLayout llTitle = (LinearLayout) getActivity().findViewById(R.id.titleLayout);
        llTitle.setVisibility(View.VISIBLE);

        TextView title = (TextView) getActivity().findViewById(R.id.main_title);
        // On tablets the title is the app name followed by the hidden title text in parentheses.
        // On phones it is a fixed menu string.
        title.setText((getResources().getBoolean(R.bool.isTab)) ? (getString(R.string.title_app_name) + " (" + strShortDesc + ")") : getString(R.string.nav_menu_item_fund_ut));


        if (fundListOutput != null) {
            allFunds = fundListOutput.getFunds();
            displayedFunds = new ArrayList<>();
            if (allFunds != null && allFunds.size() > 0) {
                displayedFunds.addAll(allFunds);
                // Collections.sort is stable, so sorting by name and then by 10 years keeps funds
                // with equal 10-year figures in name order. With ascending true, names go A to Z
                // first, and then the 10-year figures go largest first.
                sortList("FundShortDesc");
                sortList("10y");
            }
            // Assigned after the fund lists and before setupAgeSpinner, which reads it.
            categories = fundListOutput.getFilterItems();
        }


        Button btnLandAnotherFund = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
        btnLandAnotherFund.setVisibility(View.VISIBLE);
        Button btnCancel = (Button) getActivity().findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);
        // Must be found before populateView, which changes its visibility in every branch that has
        // funds or none.
        showMoreButton=(Button) rootView.findViewById(R.id.btnShowmore);
        setupCompareTab();
        setupAgeSpinner();
        bindSortButtons();
        // Must be set before populateView, which decides between tab mode and the phone column
        // switching.
        tabMode = (getResources().getBoolean(R.bool.isTab)) ? "true" : "false";
        populateView();


        // Scrolls forward by a step taken from an integer resource. Example: a first visible row
        // of 3 with a step of 5 scrolls to position 8.
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int firstVisible = listView.getFirstVisiblePosition();
                int step = getContext().getResources().getInteger(R.integer.incrementindex);
                listView.smoothScrollToPosition(firstVisible+step);
            }
        });

        // Tapping this note opens a dialog whose text comes from globalFundState.
        TextView textViewLipperRemark = (TextView) rootView.findViewById(R.id.txtNote3Lipper);

        textViewLipperRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showLipperDialog(getActivity(),0,0,globalFundState.getLipperDescription());

            }
        });
        // The host must be a MainActivity for this cast. Its progress overlay is hidden once the
        // view is built.
        MainActivity activity = (MainActivity) getActivity();
        activity.hideProgressOverlay();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer points at the detached host.
        interactionListener = null;
    }

    /**
     * Hides the back menu item while this list is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_back);
        item.setVisible(false);
    }

    /**
     * Type the host activity must implement, as checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
