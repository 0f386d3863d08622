/*
 * Orders medications by name, ignoring case; a null name on either side throws.
 */
package com.dorrirel.AsthmaMD.ui.medications.utils;

import com.dorrirel.AsthmaMD.model.MDMedication;

import java.util.Comparator;

public class MedicationNameComparator implements Comparator<MDMedication> {

    @Override
    public int compare(MDMedication a, MDMedication b) {
        return a.name.compareToIgnoreCase(b.name);
    }
}
