/*
 * Receives the active step index from the action plan adapters, or -1, -2 or Integer.MAX_VALUE for
 * stop, start or finish.
 */
package com.dorrirel.AsthmaMD.ui.actionPlan;

public interface ActiveRowChangeListener {
	void OnActiveRowChanged(int newActiveRow);	
}
