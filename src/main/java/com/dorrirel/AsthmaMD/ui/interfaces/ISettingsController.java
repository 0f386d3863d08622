/*
 * Gives settings screens the user being edited, lets them set the FEV and PEF formulas by
 * calculation type and age, and gives the edited user a new PSP code.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import com.dorrirel.AsthmaMD.model.MDUser;
import com.dorrirel.AsthmaMD.model.MDUser.ZoneCalculationType;

public interface ISettingsController {
    MDUser getEditedUser();

    void setFEVFormula(ZoneCalculationType type, int age);
    void setPEFFormula(ZoneCalculationType type, int age);
    void setNewPSPCodeToEditedUser(String code);
}
