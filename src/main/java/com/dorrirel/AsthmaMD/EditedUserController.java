/*
 * Keeps a working user for the settings screens, taken lazily from copyUser() on the model's
 * current user, and saves or restores it through a Bundle. Every setter and the save path go
 * through getEditedUser, so the working user is created on first use. resetEditedUser drops it, so
 * the next access takes a fresh one from the model.
 */
package com.dorrirel.AsthmaMD;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDUser.ZoneCalculationType;
import com.dorrirel.AsthmaMD.ui.interfaces.ISettingsController;

public class EditedUserController implements ISettingsController {

    private final static String  EDITED_USER_PARAM = "EDITED_USER_PARAM";
    private MDUser editedUser;

    @Override
    public void setNewPSPCodeToEditedUser(String pspCode) {
        getEditedUser().pspCode = pspCode;
    }

    @Override
    public void setPEFFormula(ZoneCalculationType pefZoneCalculation, int maxPEF) {
        getEditedUser().zoneCalculationTypePef = pefZoneCalculation;
        getEditedUser().maxPef = maxPEF;
    }

    @Override
    public void setFEVFormula(ZoneCalculationType zoneCalculationMax, int maxFev) {
        getEditedUser().zoneCalculationTypeFev1 = zoneCalculationMax;
        getEditedUser().maxFev = maxFev;
    }

    @Override
    @NonNull
    public MDUser getEditedUser() {
        // Null after construction or resetEditedUser, so a setter called first still has a user to
        // change.
        if(editedUser == null)
            editedUser = MDModel.getInstance(AppClass.applicationContext).user.copyUser();
        return editedUser;
    }

    public static EditedUserController tryToRestoreFromBundle(Bundle savedInstanceState){
        // Returns null when there is no bundle or no user under the key; the caller then builds a
        // controller whose user is loaded from the model on demand.
        if (savedInstanceState != null && savedInstanceState.getSerializable(EDITED_USER_PARAM)!=null) {
            EditedUserController controller = new EditedUserController();
            controller.restoreEditedUser(savedInstanceState);
            return controller;
        } else {
            return null;
        }
    }

    public void restoreEditedUser(@NonNull Bundle savedInstanceState){
        editedUser = (MDUser)savedInstanceState.getSerializable(EDITED_USER_PARAM);
    }

    public void resetEditedUser(){
        editedUser = null;
    }

    public void saveToBundleEditedUser(Bundle outState){
        // Going through getEditedUser means a controller that was never touched still stores a
        // user, loading it from the model if needed.
        outState.putSerializable(EDITED_USER_PARAM, getEditedUser());
    }
}
