package com.zalvevio.framework;

class HideContactingDialog implements Runnable {

	final LicenseResolver resolver;

	HideContactingDialog(LicenseResolver R) {
		resolver = R;
	}

	@Override
	public void run() {
		// Only hides the window. handleServerCheckoutBegin must have stored one first.
		resolver.waitDialog.setVisible(false);
	}
}
