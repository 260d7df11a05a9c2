package com.zalvevio.server.model;

import com.zalvevio.server.services.AdminHelper;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Logs the session out when this object is unbound from its HTTP session.
 */
public class HttpSessionUnboundLogoutActor implements HttpSessionBindingListener {

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		//ignore
	}
	

	
	@Override
	public void valueUnbound(HttpSessionBindingEvent hsbe) {
		final HttpSession httpSession = hsbe.getSession();
		AdminHelper.logout(httpSession.getId(), httpSession.getServletContext());
	}

}
