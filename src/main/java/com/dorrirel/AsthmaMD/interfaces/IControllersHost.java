/*
 * Gives callers the action plan controller and the medication controller held by its implementer.
 */
package com.dorrirel.AsthmaMD.interfaces;

import com.dorrirel.AsthmaMD.ui.tabs.action_plan.ActionPlanController;

public interface IControllersHost {

    ActionPlanController getActionPlanController();
    IMedicationController getMedicationController();
}
