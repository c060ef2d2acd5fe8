package com.quaratec.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * Base of fragments that open sub-screens in their own place in the host activity.
 */
public class FragmentBaseContainer extends Fragment {

    /**
     * Replaces this fragment, in the container it was added to, with the given one. With
     * addToBackStack the transaction goes on the activity's back stack, so Back or Up pops it.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
