/*
 * Thread started by NeoSplashScreen.setMessage that immediately paints a fixed area of the splash
 * content panel, then the progress bar.
 */
package com.zalvevio.framework.components;

class RepaintThread extends Thread {

	final NeoSplashScreen owner;

	RepaintThread(final NeoSplashScreen owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		NeoSplashScreen.log.info("Paint thread");
		owner.contentPanel.paintImmediately(626 - 206, 225 - 35, 460, 100);
		owner.progressBar.paintImmediately(owner.progressBar.getBounds());
	}

}
