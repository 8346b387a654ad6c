/*
 * Callback contract a host can implement to receive a Uri from a fragment.
 */
package my.com.calledor.fundproduct.fragments;

import android.net.Uri;

public interface DisclaimerFragment$OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
