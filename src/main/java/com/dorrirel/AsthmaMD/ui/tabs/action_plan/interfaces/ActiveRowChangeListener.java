/*
 * Callback interface that reports the position of the newly active row.
 */
package com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces;

public interface ActiveRowChangeListener {
	public void OnActiveRowChanged(int position);
}
