/*
 * Callback asked to open the given record for editing.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import com.dorrirel.AsthmaMD.model.MDRecord;

public interface EditRecordDelegate {
    void editRecord(MDRecord record);
}
