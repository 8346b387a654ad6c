/*
 * Lists the funds from a FundListOutput so the user can sort them and mark up to maxCompare of
 * them for a side-by-side comparison. newInstance stores the output and filter criteria in the
 * arguments, onCreate reads them back, and onCreateView copies the funds into displayedFunds,
 * orders them, then wires the tabs, spinner, column headers and list through bindFundDetails. The
 * fields sortKey and ascending hold the current order: sortDisplayedFunds writes sortKey, its
 * comparators read it while sorting, and updateSortArrow draws the matching header arrow.
 * Selection is a flag on the FundItem objects themselves, and the compare button gathers the
 * flagged ones into rows for CompareFundFragment. When the selected funds do not share one risk
 * level, DisclaimerFetchTask first fetches a warning text, and showWarningDialog asks for
 * confirmation before the comparison opens.
 */
package my.com.calledor.fundproduct.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.fund.list.FundListingAdapter;
import app.fund.list.FundWarningAdapter;
import models.CompareItem;
import models.FilterItem;
import models.FundItem;
import models.FundListOutput;
import app.daldania.AgentTokenPreferenceStore;
import app.daldania.DialogHelper;
import app.daldania.GlobalPreferenceStore;
import app.daldania.SecureHttpClient;
import app.daldania.StringUtils;
import app.daldania.StringValidator;
import app.daldania.SwappedButtonDialogBuilder;
import app.daldania.SwipeNavigationListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import my.com.calledor.fundproduct.activities.MainActivity;
import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.fundproduct.interfaces.IGlobal;
import my.com.calledor.ubizz.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its activity to be a MainActivity, since it is cast to one for the progress overlay and
 * the error dialog, and to implement OnFragmentInteractionListener, which onAttach enforces.
 */
public class FundCompareListingFragment extends Fragment  {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener ;
    /**
     * Server result carrying the funds, sort options, notes and filter description; restored from
     * the arguments in onCreate, and null when no arguments were given.
     */
    private FundListOutput fundListOutput ;
    /**
     * Header column groups that the phone layout swaps between: yearLayout for the return columns,
     * and the other three for risk, volatility and performance date.
     */
    private LinearLayout volatilityLayout, performanceDateLayout, riskLayout, yearLayout;
    private View rootView;
    /**
     * Holds the text "true" or "false" from R.bool.isTab. It is compared with == against the
     * literal "true", which matches because both sides are the same interned literal.
     */
    private String isTablet ;
    private Button showMoreButton = null;
    private Button compareNowButton = null;
    private ListView listView;
    private String filterCriteria;
    private ImageButton previousButton, nextButton ;
    /**
     * Column set passed to each FundListingAdapter built here: "none" on tablets, and on phones
     * "left" for the return columns or "right" for risk, volatility and date. On phones it stays
     * null until the first swipe or arrow tap on this instance.
     */
    private String scrollDirection ;
    /**
     * Device ANDROID_ID read in onCreate and handed to the disclaimer request.
     */
    private String androidId;
    /**
     * Source of the web API base URL for the disclaimer request.
     */
    private IAppPreference appPreference;
    /**
     * Rows shown by the ListView and handed to each FundListingAdapter. The code sorts and refills
     * this list in place and then calls notifyDataSetChanged, rather than building a new adapter.
     * Selection is a flag on each FundItem in it.
     */
    private ArrayList<FundItem> displayedFunds ;
    /**
     * Every fund from the output. The return-based spinner options reorder this list in place, so
     * its order depends on the last such choice.
     */
    private ArrayList<FundItem> allFunds ;
    /**
     * Supplies the description shown when the note caption under the list is tapped.
     */
    private IGlobal globalSettings ;
    private String filterLabel;
    /**
     * Sort direction flag. For the year-return keys, true means highest value first; for the other
     * keys, true means A to Z, smaller values and earliest date first. toggleSortOrder flips it,
     * and sortFundsBy resets it to false.
     */
    private Boolean ascending = true;
    /**
     * Key of the current order, one of the header strings such as "FundShortDesc", "Risk" or
     * "10y", and null until the first sort. The comparators read this field while sorting, and
     * updateSortArrow uses it to pick the header.
     */
    private String sortKey;
    /**
     * Spinner entries. The position of a label decides the sort in sortFundsBy: 0 is name, and 1
     * to 4 are the 1, 3, 5 and 10-year returns.
     */
    private ArrayList<FilterItem> sortOptions = null;
    private Spinner sortSpinner = null;
    private Button sortFundNameButton = null, riskButton = null, volatilityButton = null, performanceDateButton = null, button1y = null, button3y = null, button5y = null, button10y = null;
    /**
     * Disclaimer dialog, kept in a field so that its Yes and No handlers can dismiss it.
     */
    private AlertDialog warningDialog;
    private ListView warningListView ;
    private TextView warningHeaderView ;
    private TextView warningMessageView ;
    /**
     * One entry per selected fund, rebuilt on each compare tap and listed in the disclaimer
     * dialog.
     */
    private ArrayList<CompareItem> warningItems ;
    /**
     * Header and message text from the disclaimer response. They keep their earlier values if a
     * response fails to parse.
     */
    private String warningHeader ;
    private String warningMessage ;
    /**
     * Selected funds as String[] rows, rebuilt on each compare tap and passed to
     * CompareFundFragment.
     */
    private ArrayList compareRows ;
    /**
     * Set when the selected funds carry differing risk levels; it decides whether the disclaimer
     * is fetched before comparing.
     */
    private Boolean hasDisclaimer = false;
    /**
     * Running disclaimer request, cleared in its onPostExecute.
     */
    private DisclaimerFetchTask disclaimerTask = null ;
    /**
     * Codes of the selected funds, each quoted and joined with commas.
     */
    private String compareIds ;
    /**
     * selectedCount is recounted on each row tap, and maxCompare caps how many rows can be marked.
     */
    private int selectedCount =  0, maxCompare =  10;

    /**
     * Tapping the current key again reverses the direction, while a new key starts at ascending =
     * true; for example, tapping Risk twice gives true and then false. This must run before
     * sortDisplayedFunds, which overwrites sortKey.
     */
    private void toggleSortOrder(String sortCriteria) {
        if (sortCriteria.equals(sortKey)) {
            ascending = !ascending;
        }else{
            ascending = true;
        }
    }

    /**
     * Fills the notes and filter description. It then either attaches the adapter with its click,
     * scroll and swipe handlers or, when there are no funds, shows the empty layout. It relies on
     * rootView, isTablet, showMoreButton and compareNowButton being set first, as onCreateView
     * does.
     */
    @SuppressLint("ClickableViewAccessibility") private void bindFundDetails(){
        if (fundListOutput!=null) {

            if("ByCriteria".equals(filterCriteria)){
                TextView txtFilterDescription = rootView.findViewById(R.id.txtFilterDescription);
                // Characters from 0 up to getHighlightEnd() are drawn in black; the rest keep the
                // view's own color.
                SpannableString txt1 = new SpannableString(fundListOutput.getFilterDescription());

                txt1.setSpan(new ForegroundColorSpan(getResources()
                                .getColor(R.color.colorBlack)),
                        0, fundListOutput.getHighlightEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                txtFilterDescription.setText(txt1);
            }else{
                TextView txtFilterDescription = rootView.findViewById(R.id.txtFilterDescription);
                SpannableString txt1 = new SpannableString(fundListOutput.getFilterDescription());

                txt1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)), 0, fundListOutput.getHighlightEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                txtFilterDescription.setText(txt1);

                // Copies txt1 with its span and adds a second black span from getHighlightStart()
                // to the end. The ranges at both ends are then black, and anything between them
                // keeps the default color; this text replaces the one set just above.
                SpannableString txt2 = new SpannableString(txt1);

                txt2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlack)), fundListOutput.getHighlightStart(), txt2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtFilterDescription.setText(txt2);
            }

            TextView txtNote2 = rootView.findViewById(R.id.txtNote2);
            // Each note gets a numeral prefix in superscript. The first span covers just the
            // digit, while the next two cover the digit and its following space.
            SpannableString ss = new SpannableString("1 " + fundListOutput.getNote1());
            ss.setSpan(new SuperscriptSpan(), 0, 1, 0);
            txtNote2.setText(ss);

            TextView txtNote3 = rootView.findViewById(R.id.txtNote3);
            SpannableString ss2 = new SpannableString("2 " + fundListOutput.getNote2());
            ss2.setSpan(new SuperscriptSpan(), 0, 2, 0);
            txtNote3.setText(ss2);

            TextView txtNote4 = rootView.findViewById(R.id.txtNote4);
            SpannableString ss3 = new SpannableString("3 " + fundListOutput.getNote3());
            ss3.setSpan(new SuperscriptSpan(), 0, 2, 0);
            txtNote4.setText(ss3);
            filterLabel = fundListOutput.getFilterLabel();

            // listView is looked up here and reassigned to the same view by the swipe and arrow
            // handlers. The spinner listener and the show-more button read it later.
            listView = rootView.findViewById(R.id.listView);

            if (displayedFunds!=null && displayedFunds.size() > 0) {

                /*Shows more button */
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The button is hidden when the last row is visible and its bottom fits
                        // inside the list height, that is, when all rows fit on screen; otherwise
                        // it stays visible.
                        int position = listView.getLastVisiblePosition();
                        if (position == listView.getCount()-1 &&  listView.getChildAt(position).getBottom() <= listView.getHeight())
                            showMoreButton.setVisibility(View.INVISIBLE);
                        else
                            showMoreButton.setVisibility(View.VISIBLE);
                    }
                };
                // Posted so that the check runs after the list has laid out its rows and their
                // heights are known.
                listView.post(r);

                // Tablets get no paging, and the adapter receives "none".
                if (isTablet == "true") {
                    scrollDirection = "none";
                } else {
                    //Initializes next and back buttons

                    nextButton = rootView.findViewById(R.id.imageButton_next);
                    previousButton = rootView.findViewById(R.id.imageButton_previous);

                    // The four header groups are swapped together with the row columns, so the
                    // headers stay aligned with the adapter's scrollDirection.
                    volatilityLayout = rootView.findViewById(R.id.hdVolatilityLayout);
                    performanceDateLayout = rootView.findViewById(R.id.hdPerformanceDateLayout);
                    yearLayout = rootView.findViewById(R.id.hdYearLayout);
                    riskLayout = rootView.findViewById(R.id.hdRiskLayout);

                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);

                    //Swipe right, to left
                    listView.setOnTouchListener(new SwipeNavigationListener(rootView.getContext()) {
                        @Override
                        public void onSwipeLeft() {
                            // Swiping left, like the next arrow, shows the return columns and sets
                            // a new adapter built with "left", so the rows are rebuilt with that
                            // column set.
                            yearLayout.setVisibility(View.VISIBLE);
                            riskLayout.setVisibility(View.GONE);
                            volatilityLayout.setVisibility(View.GONE);
                            performanceDateLayout.setVisibility(View.GONE);
                            scrollDirection = "left";
                            listView = rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListingAdapter(getActivity(),  rootView.getContext(), displayedFunds, scrollDirection, isTablet));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }

                        @Override
                        public void onSwipeRight() {
                            // Swiping right, like the previous arrow, shows the risk, volatility
                            // and date columns and sets a new adapter built with "right".
                            yearLayout.setVisibility(View.GONE);
                            riskLayout.setVisibility(View.VISIBLE);
                            volatilityLayout.setVisibility(View.VISIBLE);
                            performanceDateLayout.setVisibility(View.VISIBLE);
                            scrollDirection = "right";
                            listView = rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListingAdapter(getActivity(),  rootView.getContext(), displayedFunds, scrollDirection, isTablet));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    });

                    //Scroll on next button
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Same effect as onSwipeLeft.
                            yearLayout.setVisibility(View.VISIBLE);
                            riskLayout.setVisibility(View.GONE);
                            volatilityLayout.setVisibility(View.GONE);
                            performanceDateLayout.setVisibility(View.GONE);
                            scrollDirection = "left";
                            listView = rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListingAdapter(getActivity(),  rootView.getContext(), displayedFunds, scrollDirection, isTablet));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    });

                    //Scroll on back button
                    previousButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Same effect as onSwipeRight.
                            yearLayout.setVisibility(View.GONE);
                            riskLayout.setVisibility(View.VISIBLE);
                            volatilityLayout.setVisibility(View.VISIBLE);
                            performanceDateLayout.setVisibility(View.VISIBLE);
                            scrollDirection = "right";
                            listView = rootView.findViewById(R.id.listView);
                            listView.setAdapter(new FundListingAdapter(getActivity(),  rootView.getContext(), displayedFunds, scrollDirection, isTablet));
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }

                // Initial adapter. On phones, scrollDirection is still null here unless an earlier
                // swipe or arrow tap on this instance set it.
                listView.setAdapter(new FundListingAdapter(getActivity(), rootView.getContext(), displayedFunds, scrollDirection, isTablet));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        ImageView imageView = view.findViewById(R.id.selectedIcon);

                        // A row counts as selected when its background is exactly colorLightGreen.
                        // getViewBackgroundColor returns 0 for backgrounds that are not plain
                        // colors, so such rows read as unselected.
                        if(getViewBackgroundColor(view) == ContextCompat.getColor(rootView.getContext(), R.color.colorLightGreen)){
                            // Color.alpha(0) is 0, a fully transparent color int, so this clears
                            // the highlight.
                            view.setBackgroundColor(Color.alpha(0));
                            imageView.setVisibility(View.INVISIBLE);
                            // The FundItem is read from the icon's tag, and its flag is cleared;
                            // that flag is what the count below and the compare button look at.
                            FundItem item = (FundItem) imageView.getTag();
                            item.setSelected(false);
                        } else {

                            // Counts the selected funds: at maxCompare a warning dialog is shown instead
                            selectedCount =  0;
                            for(int i = 0; i < displayedFunds.size(); i++){
                                if(displayedFunds.get(i).isSelected() == true){
                                    selectedCount = selectedCount + 1;
                                }
                            }

                            // For example, with nine rows flagged the count is 9, below
                            // maxCompare, so a tenth row can be marked; with ten flagged, the
                            // limit dialog appears instead.
                            if(selectedCount < maxCompare) {
                                view.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.colorLightGreen));
                                imageView.setVisibility(View.VISIBLE);
                                FundItem item = (FundItem) imageView.getTag();
                                item.setSelected(true);
                            }else{
                                // The limit dialog uses the generic confirmation layout, and its
                                // OK handler does nothing itself.
                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                                TextView text = dialoglayout.findViewById(R.id.text);
                                ImageView image = dialoglayout.findViewById(R.id.image);
                                text.setText("You can only compare up to 10 funds.");
                                image.setImageResource(R.drawable.warning);
                                SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(rootView.getContext());
                                builder.setView(dialoglayout);
                                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // The button hides once the last row is in view; for example, 5 as the
                        // first visible row plus 10 visible rows equals a total of 15.
                        if (firstVisibleItem + visibleItemCount == totalItemCount)
                            showMoreButton.setVisibility(View.INVISIBLE);
                        else
                            showMoreButton.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                // Empty case: shows the no-record layout and hides the paging arrows, show-more
                // and compare-now, because there is nothing to page or select.
                LinearLayout layout = rootView.findViewById(R.id.layoutNoRecord) ;
                layout.setVisibility(View.VISIBLE);

                // Tablets skip the arrows, as in the populated branch.
                if(isTablet != "true"){
                    nextButton = rootView.findViewById(R.id.imageButton_next);
                    previousButton = rootView.findViewById(R.id.imageButton_previous);

                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                }
                showMoreButton.setVisibility(View.INVISIBLE);
                compareNowButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies a spinner choice. It finds the label's position among sortOptions, rebuilds
     * displayedFunds from allFunds, and sorts it with ascending forced to false. The return
     * options first rank allFunds by that return, highest first, and keep the top maxRecords.
     */
    private void sortFundsBy(String sortCriteria) {
        // Forcing false makes the name choice list funds Z to A with a down arrow. The return
        // choices list the kept funds lowest first with an up arrow, as updateSortArrow explains.
        ascending = false;
        int maxRecords = fundListOutput.getMaxRecords();

        //Labels of the sort options
        List<String> optionLabels = new ArrayList();

        for(int i = 0; i < sortOptions.size(); i++){
            optionLabels.add(sortOptions.get(i).getLabel());
        }

        // An unknown label gives -1. That skips all four branches and falls into the trimming
        // step, with allFunds in its current order and sortKey unchanged.
        int position = optionLabels.indexOf(sortCriteria);

        // displayedFunds must already exist here. It does whenever allFunds was non-empty in
        // onCreateView, and that is the only case in which the spinner listener calls this.
        displayedFunds.clear();

        if(position == 0){
            // Copies all of allFunds without the maxRecords limit and sorts the copy by name, so
            // the list matches the name column's arrow whatever order allFunds currently has.
            displayedFunds.addAll(allFunds);
            sortKey = "FundShortDesc";
            sortDisplayedFunds(sortKey);
        }else if(position == 1){
            // Ranks allFunds itself by 1-year return, highest first, because rhs is compared
            // before lhs; empty returns count as 0 and unparsable ones as -1. The three branches
            // below do the same for 3, 5 and 10 years.
            Collections.sort(allFunds, new Comparator<FundItem>() {
                @Override
                public int compare(FundItem lhs, FundItem rhs) {
                    return Double.compare(parseDoubleOrDefault(rhs.getReturn1y()), parseDoubleOrDefault(lhs.getReturn1y()));
                }
            });
            sortKey = "1y";
        }else if(position == 2) {
            Collections.sort(allFunds, new Comparator<FundItem>() {
                @Override
                public int compare(FundItem lhs, FundItem rhs) {
                    return Double.compare(parseDoubleOrDefault(rhs.getReturn3y()), parseDoubleOrDefault(lhs.getReturn3y()));
                }
            });
            sortKey = "3y";
        }else if(position == 3) {
            Collections.sort(allFunds, new Comparator<FundItem>() {
                @Override
                public int compare(FundItem lhs, FundItem rhs) {
                    return Double.compare(parseDoubleOrDefault(rhs.getReturn5y()), parseDoubleOrDefault(lhs.getReturn5y()));
                }
            });
            sortKey = "5y";
        }else if(position == 4) {
            Collections.sort(allFunds, new Comparator<FundItem>() {
                @Override
                public int compare(FundItem lhs, FundItem rhs) {
                    return Double.compare(parseDoubleOrDefault(rhs.getReturn10y()), parseDoubleOrDefault(lhs.getReturn10y()));
                }
            });
            sortKey = "10y";
        }

        // The name option was already filled above without trimming.
        if (position != 0) {
            // Keeps the first maxRecords ranked funds, or all of them when fewer exist. For
            // example, with maxRecords 3 and 1y returns 5, 9, 2, 7, the ranking is 9, 7, 5, 2 and
            // keeps 9, 7, 5; sortDisplayedFunds then shows them as 5, 7, 9. subList is a view of
            // allFunds, so addAll copies its elements.
            List<FundItem> tempList = allFunds.subList(0, Math.min(allFunds.size(), maxRecords));

            displayedFunds.addAll(tempList);

            sortDisplayedFunds(sortKey);
        }
    }

    /**
     * Reads a view's solid background color. Any other background, including none, yields 0, the
     * same value used to clear a selected row.
     */
    public static int getViewBackgroundColor(View v) {
        Drawable background = v.getBackground();
        int color = Color.alpha(0);

        if (background instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) background;
            color = cd.getColor();
        }
        return color;
    }

    /**
     * Binds the eight column headers to their sort keys. These strings must match the case labels
     * in sortDisplayedFunds and the names tested in updateSortArrow.
     */
    private void bindSortButtons() {
        sortFundNameButton = rootView.findViewById(R.id.hdFundShortDesc);
        riskButton = rootView.findViewById(R.id.hdRisk);
        volatilityButton = rootView.findViewById(R.id.hdVolatility);
        performanceDateButton = rootView.findViewById(R.id.hdPerformanceDate);
        button1y = rootView.findViewById(R.id.hd1y);
        button3y = rootView.findViewById(R.id.hd3y);
        button5y = rootView.findViewById(R.id.hd5y);
        button10y = rootView.findViewById(R.id.hd10y);

        sortFundNameButton.setOnClickListener(v -> onSortButtonClick("FundShortDesc"));
        riskButton.setOnClickListener(v -> onSortButtonClick("Risk"));
        volatilityButton.setOnClickListener(v -> onSortButtonClick("Volatility"));
        performanceDateButton.setOnClickListener(v -> onSortButtonClick("PerformanceDate"));
        button1y.setOnClickListener(v -> onSortButtonClick("1y"));
        button3y.setOnClickListener(v -> onSortButtonClick("3y"));
        button5y.setOnClickListener(v -> onSortButtonClick("5y"));
        button10y.setOnClickListener(v -> onSortButtonClick("10y"));
    }

    /**
     * Fills the spinner with the sortOptions labels. A choice is passed by its displayed text to
     * sortFundsBy, which maps it back to a position.
     */
    private void setupSpinner() {
        sortSpinner = rootView.findViewById(R.id.SpinnerTopFundAge);

        List<String> sortCriteria = new ArrayList();

        for(int i = 0; i < sortOptions.size(); i++){
            sortCriteria.add(sortOptions.get(i).getLabel());
        }

        //Initializes the adapter and layout
        ArrayAdapter sortOptionAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_text, sortCriteria);
        sortOptionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sortSpinner.setAdapter(sortOptionAdapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Counts callbacks so that the first one is ignored. Spinner reports its initial
            // selection once the adapter is set, and sorting then would replace the default order
            // set in onCreateView.
            int selectionCount = 0;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (selectionCount >= 1) {

                    if (allFunds != null && allFunds.size() > 0) {

                        // The row view is cast to TextView, and its text is the label that
                        // sortFundsBy looks up.
                        TextView textView = (TextView) view;
                        String selectedText = textView.getText().toString();

                        // After sorting, the existing adapter is notified and the arrow is redrawn
                        // for the key that sortFundsBy stored.
                        sortFundsBy(selectedText);
                        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        updateSortArrow(sortKey);
                    }
                }
                selectionCount++;
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    /**
     * Marks the compare tab as selected. Tapping the analyze tab replaces this fragment with
     * FundAnalyzeListingFragment for the same output and criteria, and addToBackStack lets Back
     * return here.
     */
    private void setupAnalyzeTab() {
        // Highlight the compare tab
        LinearLayout CompareFundLayout = rootView.findViewById(R.id.lLayoutCompareFund);
        CompareFundLayout.setBackgroundResource(R.drawable.tab_right_red_line_round_corner_right_selected);

        // Set text color to white
        TextView btnCompareFundText = rootView.findViewById(R.id.txtCompareFund);
        btnCompareFundText.setTextColor(getResources().getColor(R.color.colorWhite));

        LinearLayout AnalyzeFundLayout = rootView.findViewById(R.id.lLayoutAnalyzeFund);

        AnalyzeFundLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FundAnalyzeListingFragment fundAnalyzeListingFragment = FundAnalyzeListingFragment.newInstance(fundListOutput, filterCriteria);
                getFragmentManager().beginTransaction().replace(R.id.frame, fundAnalyzeListingFragment, "FundAnalyzeListingFragment").addToBackStack(null).commit();
            }
        });
    }

    /**
     * Stores the output as a Serializable and the criteria under "ARG_PARAM1". onCreate reads back
     * the same two keys, so they must change together.
     */
    public static FundCompareListingFragment newInstance(FundListOutput fundListOutput, String filterCriteria) {
        FundCompareListingFragment fragment = new FundCompareListingFragment();
        Bundle args = new Bundle();
        args.putSerializable("getFundListOutput", fundListOutput);
        args.putString("ARG_PARAM1", filterCriteria);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Header taps do nothing when there are no rows. Order matters: toggleSortOrder compares
     * against the old sortKey before sortDisplayedFunds replaces it, and then the arrow is drawn
     * and the list refreshed.
     */
    private void onSortButtonClick(String key) {
        if (displayedFunds != null && displayedFunds.size() > 0){
            toggleSortOrder(key);
            sortDisplayedFunds(key);
            updateSortArrow(key);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Removes the arrow drawable from all eight headers, so that only the header set afterwards
     * carries one.
     */
    private void clearSortDrawables() {
        sortFundNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        riskButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        volatilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        performanceDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button1y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button3y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button5y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button10y.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Builds the disclaimer dialog from warningItems, warningHeader and warningMessage, which the
     * compare tap and DisclaimerFetchTask set before this runs. Yes replaces this fragment with
     * CompareFundFragment using compareRows, and No just closes the dialog.
     */
    private void showWarningDialog()
    {
        AlertDialog.Builder dialogBuilder = new SwappedButtonDialogBuilder(getContext());

        dialogBuilder.setCancelable(true);

        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_warning_comparison, null);

        warningListView = (ListView)dialogView.findViewById(R.id.dialoglistView);
        warningListView.setAdapter(new FundWarningAdapter(getContext(), warningItems));

        warningHeaderView = (TextView)dialogView.findViewById(R.id.textview_warningheader);
        warningMessageView = (TextView)dialogView.findViewById(R.id.textview_warningmessage);

        warningHeaderView.setText(warningHeader);
        warningMessageView.setText(warningMessage);

        dialogBuilder.setView(dialogView);

        Button Yes = (Button) dialogView.findViewById(R.id.btnYes);
        Button No = (Button) dialogView.findViewById(R.id.btnNo);

        // Created before the button handlers are attached, so that they can dismiss this instance.
        warningDialog = dialogBuilder.create();

        Yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns to this list because of addToBackStack.
                CompareFundFragment compareFundFragment = CompareFundFragment.newInstance("", compareRows);
                getFragmentManager().beginTransaction().replace(R.id.frame, compareFundFragment).addToBackStack(null).commit();
                warningDialog.dismiss();
            }
        });
        No.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                warningDialog.dismiss();
            }
        });

        warningDialog.show();
        // After show(), the dialog window is resized to the parent's width and a wrapped height.
        warningDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Chooses the arrow direction from ascending, inverted for the year keys because their
     * comparators treat ascending as highest first. For example, Risk with ascending true gets an
     * up arrow, and 1y with ascending true a down arrow. Callers pass the key that
     * sortDisplayedFunds has just stored, so the parameter and the this.sortKey tested in later
     * branches agree.
     */
    private void updateSortArrow(String sortKey) {
        boolean desc = (sortKey == "3y" || sortKey == "5y" || sortKey == "1y" || sortKey == "10y") ? ascending : !ascending;
        int drawableId = desc ? R.drawable.arrow_down_yellow : R.drawable.arrow_up_yellow;

        clearSortDrawables(); // reset all

        // The name and risk branches test the parameter, and the rest test the field; both hold
        // the same key.
        if (sortKey.equals("FundShortDesc")) {
            sortFundNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (sortKey.equals("Risk")) {
            riskButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (this.sortKey.equals("Volatility")) {
            volatilityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (this.sortKey.equals("PerformanceDate")) {
            performanceDateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (this.sortKey.equals("1y")) {
            button1y.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (this.sortKey.equals("3y")) {
            button3y.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (this.sortKey.equals("5y")) {
            button5y.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else if (this.sortKey.equals("10y")) {
            button10y.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        }
    }

    /**
     * Turns a return or volatility string into a number for sorting. Null or empty gives 0, and
     * text that fails to parse gives -1, so "abc" ranks below "", and "" below "0.5".
     */
    private double parseDoubleOrDefault(String str) {
        if (str != null && str.length() > 0) {
            try {
                return Double.parseDouble(str);
            } catch (Exception e) {
                return -1;
            }
        } else return 0;
    }

    /**
     * Stores the key in the field and sorts displayedFunds in place with one of four comparators,
     * chosen by key group and by ascending. Each comparator reads the sortKey field during
     * comparison, so the field is set before sorting starts.
     */
    private void sortDisplayedFunds(String sortKey) {
        this.sortKey = sortKey;
        // The year keys are compared with ==. This matches because callers pass string literals,
        // or the field that holds one.
        if (sortKey == "3y" || sortKey == "5y" || sortKey == "1y" || sortKey == "10y") {
            if (!ascending) {
                // Year key with ascending false: smallest return first, for example 2, 5, 9.
                Collections.sort(displayedFunds, new Comparator<FundItem>() {
                    @Override
                    public int compare(FundItem lhs, FundItem rhs) {
                        switch (FundCompareListingFragment.this.sortKey) {
                            case "1y":
                                return Double.compare(parseDoubleOrDefault(lhs.getReturn1y()), parseDoubleOrDefault(rhs.getReturn1y()));
                            case "3y":
                                return Double.compare(parseDoubleOrDefault(lhs.getReturn3y()), parseDoubleOrDefault(rhs.getReturn3y()));
                            case "5y":
                                return Double.compare(parseDoubleOrDefault(lhs.getReturn5y()), parseDoubleOrDefault(rhs.getReturn5y()));
                            case "10y":
                                return Double.compare(parseDoubleOrDefault(lhs.getReturn10y()), parseDoubleOrDefault(rhs.getReturn10y()));
                            case "Risk":
                                return lhs.getRiskLevel().compareTo(rhs.getRiskLevel());
                            case "Volatility":
                                return Double.compare(parseDoubleOrDefault(lhs.getVolatility()), parseDoubleOrDefault(rhs.getVolatility()));
                            case "PerformanceDate":
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                                try {
                                    if ("null".equals(lhs.getPerformanceDate()) && "null".equals(rhs.getPerformanceDate())) {
                                        Date defaultDate = dateFormat.parse("01/01/1900");
                                        return defaultDate.compareTo(defaultDate);
                                    } else if ("null".equals(lhs.getPerformanceDate())) {
                                        Date defaultDate = dateFormat.parse("01/01/1900");
                                        Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                        return defaultDate.compareTo(date2);
                                    } else if ("null".equals(rhs.getPerformanceDate())) {
                                        Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                        Date defaultDate = dateFormat.parse("01/01/1900");
                                        return date1.compareTo(defaultDate);
                                    } else {
                                        Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                        Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                        return date1.compareTo(date2);
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            case "FundShortDesc":
                                return lhs.getFundShortDesc().compareTo(rhs.getFundShortDesc());
                            default:
                                return lhs.getFundShortDesc().compareTo(rhs.getFundShortDesc());
                        }
                        // Reached only when a PerformanceDate fails to parse. The break leaves the
                        // switch, and an empty or unparsable date then sorts as "null" does.
                        return StringUtils.parseDateOrOldest(lhs.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(rhs.getPerformanceDate()));
                    }
                });
            } else {
                // Year key with ascending true: highest return first. This is the default order
                // that onCreateView builds.
                Collections.sort(displayedFunds, new Comparator<FundItem>() {
                    @Override
                    public int compare(FundItem lhs, FundItem rhs) {
                        switch (FundCompareListingFragment.this.sortKey) {
                            case "1y":
                                return Double.compare(parseDoubleOrDefault(rhs.getReturn1y()), parseDoubleOrDefault(lhs.getReturn1y()));
                            case "3y":
                                return Double.compare(parseDoubleOrDefault(rhs.getReturn3y()), parseDoubleOrDefault(lhs.getReturn3y()));
                            case "5y":
                                return Double.compare(parseDoubleOrDefault(rhs.getReturn5y()), parseDoubleOrDefault(lhs.getReturn5y()));
                            case "10y":
                                return Double.compare(parseDoubleOrDefault(rhs.getReturn10y()), parseDoubleOrDefault(lhs.getReturn10y()));
                            case "Risk":
                                return rhs.getRiskLevel().compareTo(lhs.getRiskLevel());
                            case "Volatility":
                                return Double.compare(parseDoubleOrDefault(rhs.getVolatility()), parseDoubleOrDefault(lhs.getVolatility()));
                            case "PerformanceDate":
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                                try {
                                    if ("null".equals(lhs.getPerformanceDate()) && "null".equals(rhs.getPerformanceDate())) {

                                        Date defaultDate = dateFormat.parse("01/01/1900");
                                        return defaultDate.compareTo(defaultDate);

                                    } else if ("null".equals(lhs.getPerformanceDate())) {
                                        Date defaultDate = dateFormat.parse("01/01/1900");
                                        Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                        return date2.compareTo(defaultDate);
                                    } else if ("null".equals(rhs.getPerformanceDate())) {
                                        Date defaultDate = dateFormat.parse("01/01/1900");
                                        Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                        return defaultDate.compareTo(date1);
                                    } else {
                                        Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                        Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                        return date2.compareTo(date1);
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            case "FundShortDesc":
                                return rhs.getFundShortDesc().compareTo(lhs.getFundShortDesc());
                            default:
                                return rhs.getFundShortDesc().compareTo(lhs.getFundShortDesc());
                        }
                        return StringUtils.parseDateOrOldest(rhs.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(lhs.getPerformanceDate()));
                    }
                });
            }
        } else if (!ascending) {
            // Non-year key with ascending false: names Z to A, larger risk strings and volatility
            // first, and latest dates first with "null" dates last.
            Collections.sort(displayedFunds, new Comparator<FundItem>() {
                @Override
                public int compare(FundItem lhs, FundItem rhs) {
                    switch (FundCompareListingFragment.this.sortKey) {
                        case "1y":
                            return Double.compare(parseDoubleOrDefault(rhs.getReturn1y()), parseDoubleOrDefault(lhs.getReturn1y()));
                        case "3y":
                            return Double.compare(parseDoubleOrDefault(rhs.getReturn3y()), parseDoubleOrDefault(lhs.getReturn3y()));
                        case "5y":
                            return Double.compare(parseDoubleOrDefault(rhs.getReturn5y()), parseDoubleOrDefault(lhs.getReturn5y()));
                        case "10y":
                            return Double.compare(parseDoubleOrDefault(rhs.getReturn10y()), parseDoubleOrDefault(lhs.getReturn10y()));
                        case "Risk":
                            return rhs.getRiskLevel().compareTo(lhs.getRiskLevel());
                        case "Volatility":
                            return Double.compare(parseDoubleOrDefault(rhs.getVolatility()), parseDoubleOrDefault(lhs.getVolatility()));
                        case "PerformanceDate":
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                            try {
                                if ("null".equals(lhs.getPerformanceDate()) && "null".equals(rhs.getPerformanceDate())) {
                                    Date defaultDate = dateFormat.parse("01/01/1900");
                                    return defaultDate.compareTo(defaultDate);
                                } else if ("null".equals(lhs.getPerformanceDate())) {
                                    Date defaultDate = dateFormat.parse("01/01/1900");
                                    Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                    return date2.compareTo(defaultDate);
                                } else if ("null".equals(rhs.getPerformanceDate())) {
                                    Date defaultDate = dateFormat.parse("01/01/1900");
                                    Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                    return defaultDate.compareTo(date1);
                                } else {
                                    Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                    Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                    return date2.compareTo(date1);
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                                break;
                            }
                        case "FundShortDesc":
                            return rhs.getFundShortDesc().compareTo(lhs.getFundShortDesc());
                        default:
                            return rhs.getFundShortDesc().compareTo(lhs.getFundShortDesc());
                    }
                    // Fallback for an unparsable date, reversed to match this comparator's
                    // newest-first order.
                    return StringUtils.parseDateOrOldest(rhs.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(lhs.getPerformanceDate()));
                }
            });
        } else {
            // Non-year key with ascending true, the state after a first tap on a new header: A to
            // Z, smaller values first and earlier dates first. Risk levels are compared as
            // strings.
            Collections.sort(displayedFunds, new Comparator<FundItem>() {
                @Override
                public int compare(FundItem lhs, FundItem rhs) {
                    switch (FundCompareListingFragment.this.sortKey) {
                        case "1y":
                            return Double.compare(parseDoubleOrDefault(lhs.getReturn1y()), parseDoubleOrDefault(rhs.getReturn1y()));
                        case "3y":
                            return Double.compare(parseDoubleOrDefault(lhs.getReturn3y()), parseDoubleOrDefault(rhs.getReturn3y()));
                        case "5y":
                            return Double.compare(parseDoubleOrDefault(lhs.getReturn5y()), parseDoubleOrDefault(rhs.getReturn5y()));
                        case "10y":
                            return Double.compare(parseDoubleOrDefault(lhs.getReturn10y()), parseDoubleOrDefault(rhs.getReturn10y()));
                        case "Risk":
                            return lhs.getRiskLevel().compareTo(rhs.getRiskLevel());
                        case "Volatility":
                            return Double.compare(parseDoubleOrDefault(lhs.getVolatility()), parseDoubleOrDefault(rhs.getVolatility()));
                        case "PerformanceDate":
                            // Dates are read as day/month/year. The literal text "null" is treated
                            // as 01/01/1900, so such funds come before any real date in this
                            // order.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                            try {
                                // Two "null" dates compare as equal.
                                if ("null".equals(lhs.getPerformanceDate()) && "null".equals(rhs.getPerformanceDate())) {
                                    Date defaultDate = dateFormat.parse("01/01/1900");
                                    return defaultDate.compareTo(defaultDate);
                                } else if ("null".equals(lhs.getPerformanceDate())) {
                                    Date defaultDate = dateFormat.parse("01/01/1900");
                                    Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                    return defaultDate.compareTo(date2);
                                } else if ("null".equals(rhs.getPerformanceDate())) {
                                    Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                    Date defaultDate = dateFormat.parse("01/01/1900");
                                    return date1.compareTo(defaultDate);
                                } else {
                                    Date date1 = dateFormat.parse(lhs.getPerformanceDate());
                                    Date date2 = dateFormat.parse(rhs.getPerformanceDate());
                                    return date1.compareTo(date2);
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                                break;
                            }
                        case "FundShortDesc":
                            return lhs.getFundShortDesc().compareTo(rhs.getFundShortDesc());
                        default:
                            return lhs.getFundShortDesc().compareTo(rhs.getFundShortDesc());
                    }
                    // Same fallback as in the first comparator, in this comparator's oldest-first
                    // order.
                    return StringUtils.parseDateOrOldest(lhs.getPerformanceDate()).compareTo(StringUtils.parseDateOrOldest(rhs.getPerformanceDate()));
                }
            });
        }
    }

    /**
     * A host that does not implement OnFragmentInteractionListener makes attaching throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the device id, the preference stores and the two arguments written by newInstance.
     * setHasOptionsMenu lets onPrepareOptionsMenu hide the back item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidId = Settings.Secure.getString(getContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        appPreference = new AgentTokenPreferenceStore(getContext());

        Bundle arguments = getArguments();

        if (arguments != null) {
            //Deserialize
            fundListOutput = (FundListOutput) getArguments().getSerializable("getFundListOutput");
            filterCriteria = getArguments().getString("ARG_PARAM1");
        }

        setHasOptionsMenu(true);

        globalSettings = new GlobalPreferenceStore(getActivity().getBaseContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fund_compare_listing, container, false);

        // On tablets, the title combines the app name with the text in the activity's hidden title
        // view; phones show the nav_menu_item_fund_ut string.
        String purpose = ((TextView) getActivity()
                .findViewById(R.id.hidden_main_title)).getText().toString();
        LinearLayout layout = getActivity().findViewById(R.id.titleLayout);
        layout.setVisibility(View.VISIBLE);
        TextView title = getActivity().findViewById(R.id.main_title);
        title.setText(getResources().getBoolean(R.bool.isTab)?getString(R.string.title_app_name)
                + " (" + purpose + ")":
                getContext().getResources().getString(R.string.nav_menu_item_fund_ut));

        if(fundListOutput != null){

            // displayedFunds is created only for a non-empty fund list. Otherwise it stays null,
            // and bindFundDetails shows the empty layout.
            allFunds = fundListOutput.getFunds();

            if(allFunds != null && allFunds.size() > 0) {
                displayedFunds = new ArrayList<>();
                displayedFunds.addAll(allFunds);

                // Two passes build the default order: names A to Z, then 10-year return highest
                // first. Collections.sort is stable, so funds with equal 10y returns stay in name
                // order; for example, Alpha comes before Beta when both show 5.0. No header arrow
                // is drawn for this order.
                sortDisplayedFunds("FundShortDesc");
                sortDisplayedFunds("10y");
            }

            // setupSpinner reads these options below.
            sortOptions = fundListOutput.getSortOptions();
        }

        // These buttons belong to the activity layout, not to rootView.
        Button buttonNewComparison = getActivity().findViewById(R.id.btnLandAnotherFund);
        buttonNewComparison.setVisibility(View.VISIBLE);
        Button buttonCancel = getActivity().findViewById(R.id.btnCancel);
        buttonCancel.setVisibility(View.GONE);

        // Both buttons must be found before bindFundDetails, which changes their visibility.
        showMoreButton = rootView.findViewById(R.id.btnShowmore);
        compareNowButton = rootView.findViewById(R.id.btnCompareNow);
        compareNowButton.setVisibility(View.VISIBLE);

        TextView lipperCaption = rootView.findViewById(R.id.txtNote3Lipper);
        lipperCaption.setOnClickListener(view ->
                DialogHelper.showLipperDialog(getActivity(), 0, 0, globalSettings.getLipperDescription()));

        setupAnalyzeTab();

        setupSpinner();

        bindSortButtons();

        // isTablet must be set before bindFundDetails reads it. bindFundDetails assigns listView,
        // which the spinner and show-more handlers use later.
        isTablet = getResources().getBoolean(R.bool.isTab) ? "true" : "false";

        bindFundDetails();

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls forward from the first visible row by the number of rows in
                // R.integer.incrementindex.
                int currentFirstVisibleItem = listView.getFirstVisiblePosition();
                listView.smoothScrollToPosition(currentFirstVisibleItem + getContext().getResources()
                        .getInteger(R.integer.incrementindex));
            }
        });

        // Collects the selected funds into compareRows, compareIds and warningItems, and sets
        // hasDisclaimer when their risk levels differ. If nothing is selected, a prompt appears;
        // differing levels fetch the disclaimer first; otherwise CompareFundFragment opens at
        // once.
        compareNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(displayedFunds!=null) {


                    //Calls compare fund fragment and pass the list of fund items selected

                    compareIds = "";
                    // State from an earlier tap is reset, so each tap starts from the current
                    // selection.
                    hasDisclaimer = false;

                    compareRows = new ArrayList();

                    warningItems = new ArrayList<>();

                    // The first selected fund's risk level becomes the baseline, and any later
                    // level that differs sets hasDisclaimer. For example, levels 3, 3, 5 need the
                    // disclaimer, while 4, 4 do not.
                    String riskLevelSelected = "0";
                    for (int i = 0; i < displayedFunds.size(); i++) {

                        FundItem fund = displayedFunds.get(i);
                        if (fund.isSelected()) {

                            String volatility = "-";
                            Boolean volatilityFilled = StringValidator.isNotEmpty(fund.getVolatility());
                            if (volatilityFilled) {
                                volatility = fund.getVolatility() + "(" + fund.getVolatilityClass() + ")";
                            }

                            // Each compare row holds {code, short name, abbreviation (the chart's
                            // series name), risk level, volatility}. Volatility is "-" when empty,
                            // otherwise the value followed by its class, e.g. "12.5(High)".
                            String[] row = {fund.getFundCode(), fund.getFundShortDesc(), fund.getFundAbbr(), fund.getRiskLevel(), volatility};

                            // The first code is written without a leading comma, and later ones
                            // are appended after a comma.
                            if (compareIds.equals("")) {
                                compareIds = compareIds + "'" + fund.getFundCode() + "'";
                            } else {
                                compareIds = compareIds + "," + "'" + fund.getFundCode() + "'";
                            }

                            compareRows.add(row);

                            CompareItem warningItem = new CompareItem();

                            warningItem.setFundCode(fund.getFundCode());
                            warningItem.setFundShortDesc(fund.getFundShortDesc());
                            warningItem.setFundCategoryName(fund.getFundCategoryName());
                            // Risk levels must be integer text, since Integer.parseInt throws on
                            // anything else and this handler does not catch it.
                            Integer currentRiskLevel = Integer.parseInt(fund.getRiskLevel());
                            // A baseline of 0 counts as unset and is replaced by the current
                            // level. So levels 0, 3 need no disclaimer, while 3, 0 do.
                            if (Integer.parseInt(riskLevelSelected) == 0) {
                                riskLevelSelected = fund.getRiskLevel();
                            }
                            if (Integer.parseInt(riskLevelSelected) != currentRiskLevel) {
                                hasDisclaimer = true;
                            }

                            // Parentheses in the risk category are rewritten, so "Moderate(3)"
                            // becomes "Moderate-3 ".
                            String riskCategory = fund.getRiskCategory().replace("(", "-").replace(")", " ");
                            warningItem.setRiskCategory(riskCategory);
                            warningItems.add(warningItem);
                        }
                    }

                    // compareRows is empty when no row was flagged.
                    if (compareRows.size() < 1) {

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View dialoglayout = inflater.inflate(R.layout.confirmation_alert_layout, null);
                        TextView text = dialoglayout.findViewById(R.id.text);
                        ImageView image = dialoglayout.findViewById(R.id.image);
                        text.setText("No fund selected. Please select fund to compare.");
                        image.setImageResource(R.drawable.warning);
                        SwappedButtonDialogBuilder builder = new SwappedButtonDialogBuilder(getContext());
                        builder.setView(dialoglayout);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();

                    } else {

                        // The overlay shown here is hidden in onPostExecute while the fragment is
                        // still attached.
                        if (hasDisclaimer) {
                            // Disclaimer endpoint: the preference store's base URL followed by the
                            // path from the string resource.
                            final String myURL = appPreference.GetWebAPIURL() + getString(R.string.url_fund_get_fund_comparison_disclaimer);
                            ((MainActivity) getActivity()).showProgressOverlay();
                            disclaimerTask = new DisclaimerFetchTask();
                            disclaimerTask.execute(myURL);

                        } else {
                            // Same-risk selections go straight to the comparison, and Back returns
                            // to this list because of addToBackStack.
                            CompareFundFragment compareFundFragment = CompareFundFragment.newInstance("", compareRows);
                            getFragmentManager().beginTransaction().replace(R.id.frame, compareFundFragment).addToBackStack(null).commit();
                        }
                    }
                }
            }

        });
        ((MainActivity) getActivity()).hideProgressOverlay();
        return rootView;
    }

    /**
     * Drops the listener reference taken in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Hides the menu's back item while this list is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_back);
        menuItem.setVisible(false);
    }

    /**
     * Contract that onAttach requires of the host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //                                  Params            Progress        Result
    public class DisclaimerFetchTask extends AsyncTask<String, Void, Integer> {
        /**
         * A new client per task; its responseCode and errorMessage are read after the request.
         */
        SecureHttpClient webService = new SecureHttpClient();
        String response = "";

        /**
         * Runs off the main thread, keeps the body in response and returns the client's response
         * code.
         */
        @Override
        protected Integer doInBackground(String... params) {
            String myURL = params[0];
            response = webService.fetchForScreen(myURL, rootView.getContext(), getClass().getName(), androidId);
            return webService.responseCode;
        }

        /**
         * Runs on the main thread once the request finishes.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {
            // Stops before any UI work when getContext() returns null.
            if (getContext() == null) {
                return;
            }
            ((MainActivity) getActivity()).showErrorDialog(responseCode, webService.errorMessage);
            // The code and error message go to showErrorDialog before parsing. A non-empty body is
            // parsed for WarningHeader and WarningMessage, and the dialog opens even when parsing
            // fails, using whatever those fields held before.
            if (response != null && response.length() > 0){
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    warningHeader = jsonObject.getString("WarningHeader");
                    warningMessage = jsonObject.getString("WarningMessage");
                } catch (JSONException ex) {
                    ex.getMessage();
                }
                showWarningDialog();
            }
            ((MainActivity) getActivity()).hideProgressOverlay();
            // Both references are dropped; the next compare tap creates a fresh task, because an
            // AsyncTask can be executed only once.
            webService = null;
            disclaimerTask = null;
        }
    }
}
