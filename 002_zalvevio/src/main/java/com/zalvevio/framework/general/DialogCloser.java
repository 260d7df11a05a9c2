/*
 * Listens on the reading dialog's OK button. On a click it detaches the text-area observer from
 * the observable, so later text updates no longer reach the closed dialog, and then disposes the
 * dialog.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.misc.ClcObserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogCloser implements ActionListener{
	final TextObservable observable;
	final ClcObserver observer;
	final BusyDialog dialog;

	DialogCloser(TextObservable observable, ClcObserver observer, BusyDialog dialog) {
		this.observable = observable;
		this.observer = observer;
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		observable.removeObserver(observer);
		dialog.dispose();
	}
}
