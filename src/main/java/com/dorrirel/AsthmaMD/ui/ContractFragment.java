package com.dorrirel.AsthmaMD.ui;

import android.support.v4.app.Fragment;

/**
 * A fragment that talks to its host activity through the contract T the host implements.
 */
public class ContractFragment<T> extends Fragment {

    @SuppressWarnings("unchecked")
    public T getContract() {
        return (T) getActivity();
    }
}
