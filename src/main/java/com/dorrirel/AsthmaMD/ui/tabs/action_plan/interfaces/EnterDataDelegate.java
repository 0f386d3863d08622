package com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces;

public interface EnterDataDelegate {
	/**
	 * Callback made after data is saved, with two flags set by the caller.
	 */
	public void dataSaved(boolean first, boolean second);
}
