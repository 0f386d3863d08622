/*
 * Sorts medications into three categories: asthma control, asthma rescue and other. After
 * setupMeds, each category holds the built-in known medications in comparator order, followed by
 * the current user's custom ones in their stored order. The getters return the live list objects,
 * and setupMeds clears and refills those same objects, so any reference handed out earlier shows
 * the new contents. Until setupMeds runs, every list is empty.
 */
package com.dorrirel.AsthmaMD.ui;

import com.dorrirel.AsthmaMD.AppClass;
import com.dorrirel.AsthmaMD.interfaces.IMedicationController;
import com.dorrirel.AsthmaMD.model.MDMedication;
import com.dorrirel.AsthmaMD.model.MDModel;
import com.dorrirel.AsthmaMD.model.MDMedication.MedicationType;
import com.dorrirel.AsthmaMD.ui.medications.utils.MedicationNameComparator;

import java.util.ArrayList;
import java.util.Collections;

public class MedicationController implements IMedicationController {
    /**
     * After setupMeds, each main list holds its known medications followed by its custom ones.
     * Each custom list holds only the custom entries.
     */
    protected ArrayList<MDMedication> asthmaMedsControl, asthmaMedsControlCustom;
    protected ArrayList<MDMedication> asthmaMedsRescue, asthmaMedsRescueCustom;
    protected ArrayList<MDMedication> otherMeds, otherMedsCustom;

    public MedicationController() {
        asthmaMedsControl = new ArrayList<MDMedication>();
        asthmaMedsControlCustom = new ArrayList<MDMedication>();
        asthmaMedsRescue = new ArrayList<MDMedication>();
        asthmaMedsRescueCustom = new ArrayList<MDMedication>();
        otherMeds = new ArrayList<MDMedication>();
        otherMedsCustom = new ArrayList<MDMedication>();
    }

    @Override
    public ArrayList<MDMedication> getAsthmaMedsControl() {
        return asthmaMedsControl;
    }

    public ArrayList<MDMedication> getAsthmaMedsControlCustom() {
        return asthmaMedsControlCustom;
    }

    @Override
    public ArrayList<MDMedication> getAsthmaMedsRescue() {
        return asthmaMedsRescue;
    }

    public ArrayList<MDMedication> getAsthmaMedsRescueCustom() {
        return asthmaMedsRescueCustom;
    }

    @Override
    public ArrayList<MDMedication> getOtherMeds() {
        return otherMeds;
    }

    public ArrayList<MDMedication> getOtherMedsCustom() {
        return otherMedsCustom;
    }


    @Override
    public void setupMeds() {
        // Clearing first lets setupMeds be called again without duplicating entries.
        cleanMedicationsArrays();
        // A medication whose type matches none of the three categories, including a null type,
        // lands in no list.
        for (MDMedication med : MDModel.getInstance(AppClass.applicationContext).knownMedications()) {
            if(med.medicationType == MedicationType.ASTHMA_RESCUE){
                asthmaMedsRescue.add(med);
            } else if (med.medicationType == MedicationType.ASTHMA_CONTROL) {
                asthmaMedsControl.add(med);
            } else if(med.medicationType == MedicationType.OTHER){
                otherMeds.add(med);
            }
        }
        // This loop requires the model's current user and its customMedications list to be
        // non-null.
        for (MDMedication med : MDModel.getInstance(AppClass.applicationContext).user.customMedications) {
            if(med.medicationType == MedicationType.ASTHMA_RESCUE){
                asthmaMedsRescueCustom.add(med);
            } else if (med.medicationType == MedicationType.ASTHMA_CONTROL) {
                asthmaMedsControlCustom.add(med);
            } else if(med.medicationType == MedicationType.OTHER){
                otherMedsCustom.add(med);
            }
        }

        // Only the known medications are sorted, and the sort happens before the append. So known
        // [K2, K1] with custom [C1, C2] becomes [K1, K2, C1, C2], assuming the comparator puts K1
        // before K2.
        MedicationNameComparator comparator = new MedicationNameComparator();
        Collections.sort(asthmaMedsRescue, comparator);
        Collections.sort(asthmaMedsControl, comparator);
        Collections.sort(otherMeds, comparator);

        asthmaMedsRescue.addAll(asthmaMedsRescueCustom);
        asthmaMedsControl.addAll(asthmaMedsControlCustom);
        otherMeds.addAll(otherMedsCustom);
    }

    /**
     * The custom lists are cleared along with the main ones, because setupMeds rebuilds both.
     */
    private void cleanMedicationsArrays() {
        asthmaMedsControlCustom.clear();
        asthmaMedsRescueCustom.clear();
        otherMedsCustom.clear();
        asthmaMedsRescue.clear();
        asthmaMedsControl.clear();
        otherMeds.clear();
    }

}
