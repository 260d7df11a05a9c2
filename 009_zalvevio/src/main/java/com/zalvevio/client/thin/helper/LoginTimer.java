/*
 * Counts down the client side of a session once per second and drives a ContinueSessionDialog as
 * the end nears. LoginListener takes the session length from a successful login and starts the
 * countdown, and LogoutListener stops it on either logout outcome. LoginManager registers both
 * listeners and calls resetTimer each time the session id is read while logged in.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.gui.login.ContinueSessionDialog;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.google.gwt.user.client.Timer;

public class LoginTimer {

	private ContinueSessionDialog continueSessionDialog;
	/**
	 * Seconds remaining; resetTimer restores it from originalServerSessionLenghtSeconds.
	 */
	private int clientSessionSecondsLeft;
	private int originalServerSessionLenghtSeconds;
	private Timer countDownTimer;
	
	public LogoutListener logoutListener;
	public LoginListener loginListener;
	
	public LoginTimer(LoginManager manager){
		continueSessionDialog = new ContinueSessionDialog(manager);
		countDownTimer = createCountDownTimer();
		logoutListener = new LogoutListener();
		loginListener = new LoginListener();
	}

	public void resetTimer(){
		clientSessionSecondsLeft=originalServerSessionLenghtSeconds;
		countDownTimer.scheduleRepeating(1000);
	}
	public class LoginListener implements ILoginListener{
		public void loginFailedNotAuthorized(NotAuthorizedException ex) {
		}
		public void loginFailedServiceException(Throwable ex) {
		}
		public void loginSucceeded(CLCClientSession sessionContainer) {
			originalServerSessionLenghtSeconds = sessionContainer.getUserSessionTimeOutSeconds();
			// Sessions shorter than 60 seconds do not start the countdown here; the dialog appears
			// at 60 seconds left.
			if(originalServerSessionLenghtSeconds >= 60)
				resetTimer();
		}
	}
	
	public class LogoutListener implements ILogoutListener{
		public void logoutFailed(Throwable ex) {
			countDownTimer.cancel();
		}
		public void logoutSucceeded() {
			countDownTimer.cancel();
		}
		public boolean logoutImminent(CLCClientSession session) {
			// Never blocks a logout.
			return true;
		}
	}
	
	private Timer createCountDownTimer(){
		return new Timer(){
			// With a 300-second session, tick 240 leaves 60 and shows the dialog, the status text
			// then shows 59 down to 0, and from tick 301 on every tick calls selectCancel until
			// the timer is cancelled.
			public void run() {
				clientSessionSecondsLeft--;
				if(clientSessionSecondsLeft==60)
					continueSessionDialog.showContinueSessionDialog();
				else if(clientSessionSecondsLeft<0)
					continueSessionDialog.selectCancel();
				else if(clientSessionSecondsLeft<=60)
					continueSessionDialog.setStatusText(clientSessionSecondsLeft+"");
			}
		};
	}
}
