/*
 * Sets up medications and hands them out split into rescue, control and other lists.
 */
package com.dorrirel.AsthmaMD.interfaces;

import com.dorrirel.AsthmaMD.model.MDMedication;

import java.util.ArrayList;

public interface IMedicationController {

    void setupMeds();
    ArrayList<MDMedication> getAsthmaMedsRescue();
    ArrayList<MDMedication> getAsthmaMedsControl();
    ArrayList<MDMedication> getOtherMeds();
}
