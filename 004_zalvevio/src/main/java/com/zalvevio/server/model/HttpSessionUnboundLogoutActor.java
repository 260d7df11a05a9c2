/*
 * Logs the session out through AdminHelper when this object is removed from an HTTP session, which
 * the servlet container also does when the session is invalidated or times out.
 */
package com.zalvevio.server.model;

import com.zalvevio.server.services.AdminHelper;

import java.io.Serializable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class HttpSessionUnboundLogoutActor implements HttpSessionBindingListener, Serializable {

	private static final long serialVersionUID = -7646412359631413953L;

	/**
	 * Binding needs no action; only the unbind triggers logout.
	 */
	@Override
	public void valueBound(HttpSessionBindingEvent event) {
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
		HttpSession session = httpSessionBindingEvent.getSession();
		AdminHelper.logout(session.getId(), session.getServletContext());
	}

}
