package com.dorrirel.AsthmaMD.ui.tabs.action_plan.interfaces;

public interface EnterDataDelegate {
	/**
	 * Callback made after data is saved, telling whether the action plan stopped and whether the
	 * current record is red.
	 */
	public void dataSaved(boolean actionPlanStopped, boolean currentRecordRed);
}
