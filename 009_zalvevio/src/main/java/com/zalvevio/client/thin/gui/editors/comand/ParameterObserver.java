package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.client.thin.model.qualification.QualificationReport;

public interface ParameterObserver {

	/**
	 * Called when a child in a parameter hierarchy has changed, with the child's new qualification report.
	 */
	void parametersUpdated(final QualificationReport qReport);
}
