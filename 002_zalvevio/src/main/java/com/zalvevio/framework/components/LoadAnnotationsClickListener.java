/*
 * Starts an annotation load when Load Annotations is clicked. It creates a progress measurer set
 * to 0.1 and hands the busy dialog the child activity taken with 0.9 to display. It then runs an
 * AnnotationLoadTask bound to the owner panel, which reports to the parent measurer.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.gui.dialog.BusyDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoadAnnotationsClickListener implements ActionListener {
	final GuidanceVariantCriteriaPanel owner;

	LoadAnnotationsClickListener(final GuidanceVariantCriteriaPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent arg0) {
		final Activity childActivity = new ProgressMeasurer();
		childActivity.setProgress(0.1);
		final Activity progress = childActivity.getChildActivity(0.9);

		BusyDialog.showBusyMessageWithProgress("Loading Annotations",
				owner.workbenchManager.getCurrentMainFrame(), progress, owner.new AnnotationLoadTask(childActivity));
	}
}
