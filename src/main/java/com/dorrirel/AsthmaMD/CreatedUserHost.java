/*
 * Holds the user being built during account creation and carries it across recreation through a
 * Bundle under one key. A caller tries tryToRestoreFromBundle first and, on null, constructs a
 * fresh host whose user starts as a new MDUser; saveToBundleEditedUser writes the current user
 * back under the same key.
 */
package com.dorrirel.AsthmaMD;

import android.os.Bundle;

import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.ui.interfaces.ICreateUser;

public class CreatedUserHost implements ICreateUser{

    private final static String  CREATED_USER_PARAM = "CREATED_USER_PARAM";
    private MDUser createdUser = new MDUser();

    @Override
    public MDUser getCreatedUser() {
        return createdUser;
    }

    public static CreatedUserHost tryToRestoreFromBundle(Bundle savedInstanceState){
        // Returns null when the bundle is null or holds no user under the key, so the caller must
        // create a new host itself.
        if (savedInstanceState != null && savedInstanceState.getSerializable(CREATED_USER_PARAM)!=null) {
            CreatedUserHost host = new CreatedUserHost();
            host.restoreCreatedUser(savedInstanceState);
            return host;
        } else {
            return null;
        }
    }

    private void restoreCreatedUser(Bundle savedInstanceState){
        createdUser = (MDUser)savedInstanceState.getSerializable(CREATED_USER_PARAM);
    }

    public void saveToBundleEditedUser(Bundle outState){
        outState.putSerializable(CREATED_USER_PARAM, getCreatedUser());
    }

}
