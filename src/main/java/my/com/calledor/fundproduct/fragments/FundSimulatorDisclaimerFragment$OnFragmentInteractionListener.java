/*
 * Callback contract with a single onFragmentInteraction method taking a Uri.
 */
package my.com.calledor.fundproduct.fragments;

import android.net.Uri;

public interface FundSimulatorDisclaimerFragment$OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
