/*
 * Declares a single no-argument callback, medicationsUpdated, for implementers to receive.
 */
package com.dorrirel.AsthmaMD.ui.medications.interfaces;

public interface MedicationUpdateDelegate {

    void medicationsUpdated();
}
