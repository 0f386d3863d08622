package com.dorrirel.AsthmaMD.ui.medications.interfaces;

import com.dorrirel.AsthmaMD.ui.medications.MedicationListAdapter;

/**
 * Interface for interaction between Medication List Adapter and Activity
 */
public interface MedicationListListener {
    /**
     * Both callbacks pass the adapter so the receiver can resolve the row at position.
     */
    void editMedication(MedicationListAdapter adapter, int position);

    void deleteMedication(MedicationListAdapter adapter, int position);
}
