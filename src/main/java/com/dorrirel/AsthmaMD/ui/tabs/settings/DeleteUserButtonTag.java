/*
 * Holds a share contact together with the row view that shows it, so both travel as one tag
 * object.
 */
package com.dorrirel.AsthmaMD.ui.tabs.settings;

import android.view.View;

import com.dorrirel.AsthmaMD.model.MDSharePerson;

/**
 * Small wrapper structure
 */
class DeleteUserButtonTag {
    public MDSharePerson person;
    public View itemRowView;

    public DeleteUserButtonTag(View itemRowView, MDSharePerson person) {
        this.person = person;
        this.itemRowView = itemRowView;
    }
}
