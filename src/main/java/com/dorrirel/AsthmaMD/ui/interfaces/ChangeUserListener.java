/*
 * Callback for when a user is switched to or chosen for editing.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

import android.support.annotation.NonNull;

import com.dorrirel.AsthmaMD.model.MDUser;

public interface ChangeUserListener {
    void userChanged(@NonNull MDUser mdUser);
    void userEditingSelected(@NonNull MDUser mdUser);
}
