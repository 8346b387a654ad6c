package my.com.calledor.fundproduct.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import list.CompareFundAdapter;

import models.CompareFund;
import models.FundComparisonItem;

import app.daldania.AgentTokenPreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import my.com.calledor.fundproduct.interfaces.IAppPreference;
import my.com.calledor.ubizz.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FundComparisonSelectedFundFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FundComparisonSelectedFundFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FundComparisonSelectedFundFragment extends Fragment {
    // ARG_PARAM1: params from Host activity
    private static final String ARG_PARAM1 = "param",
            ARG_PARAM2 = "param1", ARG_PARAM3 = "param2", ARG_PARAM4 = "param3", ARG_PARAM5 = "param4";

    private View rootView;

    private String [] fundCodes;
    private ListView listView;
    private ArrayList allFundEntries = new ArrayList();
    private ArrayList spareList = new ArrayList();
    private ArrayList selectedFundStrings = new ArrayList();
    private ArrayList compareStrings = new ArrayList();
    private ArrayList keptEntries = new ArrayList();
    private ArrayList displayEntries = new ArrayList();
    private ArrayList unusedFunds = new ArrayList();
    private ArrayList otherFunds = new ArrayList();
    private ArrayList firstFund = new ArrayList();

    ArrayList<CompareFund> fundObjects = new ArrayList<CompareFund>();
    private ArrayList chartColors = new ArrayList();

    private OnFragmentInteractionListener listener;
    private IAppPreference appPreference;

    public FundComparisonSelectedFundFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param fundCodes fund codes from the host screen
     * @return A new instance of fragment FundComparisonSelectedFundFragment.
     */
    public static FundComparisonSelectedFundFragment newInstance(String [] fundCodes, ArrayList selectedFunds, ArrayList removedFunds, ArrayList<CompareFund> compareFunds, ArrayList chartColors) {
        // The Bundle keys do not follow the parameter names: "param1" carries selectedFunds,
        // which onCreate reads back as selectedFundStrings. Each of its strings must hold at least
        // seven colon-separated fields.
        FundComparisonSelectedFundFragment fragment = new FundComparisonSelectedFundFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_PARAM1, fundCodes);
        args.putStringArrayList(ARG_PARAM2, selectedFunds);
        args.putStringArrayList(ARG_PARAM3, removedFunds);
        args.putSerializable(ARG_PARAM4, compareFunds);
        args.putSerializable(ARG_PARAM5, chartColors);

        fragment.setArguments(args);
        return fragment;
    }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fundCodes = getArguments().getStringArray(ARG_PARAM1);
            selectedFundStrings = getArguments().getStringArrayList(ARG_PARAM2);
            compareStrings = getArguments().getStringArrayList(ARG_PARAM3);
            fundObjects = (ArrayList) getArguments().getSerializable(ARG_PARAM4);
            chartColors = (ArrayList) getArguments().getSerializable(ARG_PARAM5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fund_comparison_selected_fund, container, false);

        // show Title Layout
        LinearLayout titleLayout = getActivity().findViewById(R.id.titleLayout);
        titleLayout.setVisibility(View.VISIBLE);

        appPreference = new AgentTokenPreferenceStore(getActivity().getBaseContext());

        Button btnLandAnotherFund = (Button) getActivity().findViewById(R.id.btnLandAnotherFund);
        Button btnCancelView = (Button) getActivity().findViewById(R.id.btnCancel);
        btnLandAnotherFund.setVisibility(View.VISIBLE);
        btnCancelView.setVisibility(View.GONE);

        // Each entry needs at least seven colon-separated fields, or split indexing throws
        // ArrayIndexOutOfBoundsException. Fields after the seventh are dropped, so
        // "A:B:C:D:E:F:G:H" is stored as "A:B:C:D:E:F:G". That matches the format the OK handler
        // builds for removeAll. These lists are fields, so they are cleared first: Back recreates
        // the view on this instance.
        firstFund.clear();
        otherFunds.clear();
        allFundEntries.clear();
        for(int i=0;i<selectedFundStrings.size();i++){
            FundComparisonItem item = new FundComparisonItem();
            String[] split = selectedFundStrings.get(i).toString().split(":");
            item.setFundCode(split[0]);
            item.setFundAbbr(split[1]);
            item.setFundName(split[2]);
            item.setRisk(split[3]);
            item.setRiskCategory(split[4]);
            item.setFundCategory(split[5]);
            item.setPeriod(split[6]);
            // The first entry is kept apart and never given to the adapter, so only the other
            // funds appear in the list.
            if(i == 0){
                firstFund.add(item);
            }else{
                otherFunds.add(item);
            }
            String fundString = split[0]+":"+split[1]+":"+split[2]+":"+split[3]+":"+split[4]+":"+split[5]+":"+split[6];
            allFundEntries.add(fundString);
        }

        listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter receives otherFunds itself. The OK handler reads otherFunds back at click
        // time and treats what remains in it as still selected.
        CompareFundAdapter adapter = new CompareFundAdapter(rootView.getContext(), otherFunds);
        listView.setAdapter(adapter);


        Button btnOK = (Button) rootView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the still-selected entries in the same seven-field format as
                // allFundEntries, because removeAll matches whole strings. If any field differs,
                // the entry counts as removed. An empty selection throws IndexOutOfBoundsException
                // on firstFund.get(0).
                keptEntries = new ArrayList();
                keptEntries.add(((FundComparisonItem) firstFund.get(0)).getFundCode()+":"+((FundComparisonItem) firstFund.get(0)).getFundAbbr()+":"+
                        ((FundComparisonItem) firstFund.get(0)).getFundName()+":"+
                        ((FundComparisonItem) firstFund.get(0)).getRisk()+":"+
                        ((FundComparisonItem) firstFund.get(0)).getRiskCategory()+":"+
                        ((FundComparisonItem) firstFund.get(0)).getFundCategory()+":"+
                        ((FundComparisonItem) firstFund.get(0)).getPeriod());
                for(int i=0;i<otherFunds.size();i++){
                    keptEntries.add(((FundComparisonItem) otherFunds.get(i)).getFundCode()+":"+
                            ((FundComparisonItem) otherFunds.get(i)).getFundAbbr()+":"+
                            ((FundComparisonItem) otherFunds.get(i)).getFundName()+":"+
                            ((FundComparisonItem) otherFunds.get(i)).getRisk()+":"+
                            ((FundComparisonItem) otherFunds.get(i)).getRiskCategory()+":"+
                            ((FundComparisonItem) otherFunds.get(i)).getFundCategory()+":"+
                            ((FundComparisonItem) otherFunds.get(i)).getPeriod());
                }

                // Which entries to remove
                ArrayList tempList = new ArrayList();
                tempList.addAll(allFundEntries);
                // tempList now holds only the entries that are no longer selected. If nothing
                // changed it is empty, and the later steps keep everything.
                tempList.removeAll(keptEntries);

                // Which entries to display
                displayEntries = new ArrayList();
                ArrayList allEntries = new ArrayList();
                // The stored set has no defined order, so the order of allEntries, and of
                // displayEntries built from it, can vary.
                allEntries.addAll(appPreference.GetFundCompareDisplaySet());
                Boolean isDisplay = true;
                // Entries are matched on fund code (field 0) only. isDisplay is reset after each
                // outer entry so one match does not hide the entries that follow.
                for(int i=0;i<allEntries.size();i++){
                    String[] split = allEntries.get(i).toString().split(":", -1);
                    String code = split[0];
                    for(int j=0;j<tempList.size();j++){
                        String string = tempList.get(j).toString();
                        String[] split1 = string.split(":");
                        if(split1[0].equals(code)){
                            isDisplay = false;
                        }
                    }
                    if(isDisplay){
                        // Display entries need at least eight fields. Field 5 is replaced by a
                        // single space and the rest are kept, e.g. "a:b:c:d:e:f:g:h" becomes
                        // "a:b:c:d:e: :g:h".
                        String displayEntryString = split[0].toString()+":"+
                                split[1].toString()+":"+
                                split[2].toString()+":"+
                                split[3].toString()+":"+
                                split[4].toString()+":"+
                                " "+":"+
                                split[6].toString()+":"+
                                split[7].toString();
                        displayEntries.add(displayEntryString);
                    }
                    isDisplay = true;
                }

                // Update fundObjects
                ArrayList allObjectEntries = new ArrayList();
                // Loops over a copy so removing from fundObjects does not shift the loop index.
                // remove uses equals and drops only the first matching object.
                allObjectEntries.addAll(fundObjects);
                CompareFund fundObject;
                Boolean removeObject = false;
                for(int i=0;i<allObjectEntries.size();i++){
                    fundObject = (CompareFund) allObjectEntries.get(i);
                    for(int j=0;j<tempList.size();j++){
                        String string = tempList.get(j).toString();
                        String[] split1 = string.split(":");
                        if(split1[0].equals(fundObject.getFundCode())){
                            removeObject = true;
                        }
                    }
                    if(removeObject) {
                        // The colour of each dropped fund is appended to chartColors, which
                        // travels to the comparison screen together with the reduced fundObjects.
                        chartColors.add(fundObject.getColor());
                        fundObjects.remove(fundObject);
                    }
                    removeObject = false;
                }


                // Store the array in the preference so they can be removed
                Set tempSet = new HashSet();
                // A HashSet drops duplicates and order. The removed list and the page marker are
                // stored before the comparison screen is created.
                tempSet.addAll(tempList);
                new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareRemoveSet("RemoveList", tempSet);
                new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareFilePage("RemovePage");

                // Build the table again
                Set disSet = new HashSet();
                disSet.addAll(displayEntries);
                new AgentTokenPreferenceStore(getActivity().getBaseContext()).SetFundCompareDisplaySet("DisplayList", disSet);

                // Go back to the fund comparison screen
                // The comparison screen replaces this one in R.id.frame and goes on the back
                // stack, so Back returns here.
                Fragment fragment = FundComparisonFragment.newInstance(fundCodes, fundObjects, chartColors);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, fragment);
                transaction.addToBackStack("FundComparisonFragment");
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
