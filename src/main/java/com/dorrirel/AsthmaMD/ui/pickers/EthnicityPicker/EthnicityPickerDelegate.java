/*
 * Callback through which a picker reports the ethnicity a user chose.
 */
package com.dorrirel.AsthmaMD.ui.pickers.EthnicityPicker;

import com.dorrirel.AsthmaMD.model.MDUser.UserEthnicity;

public interface EthnicityPickerDelegate {
    void ethnicitySelected(UserEthnicity ethnicity);
}
