/*
 * When this listener is unbound from an HTTP session, as happens on session timeout, it asks
 * ProcessService to remove the terminated process with the stored id for the stored application
 * session.
 */
package com.zalvevio.server.tools.maintenance;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ProcessService;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class RemoveTerminatedProcAtSessionTimeout implements HttpSessionBindingListener {

	private String processId;
	private CLCServerApplicationSession session;
	
	public RemoveTerminatedProcAtSessionTimeout(String processId, CLCServerApplicationSession session){
            this.processId = processId;
            this.session = session;
	}
	
	public void valueBound(HttpSessionBindingEvent arg0) {}
	
	public void valueUnbound(HttpSessionBindingEvent arg0) {
		try {
				// A ServiceException from the removal is caught and dropped, so it does not stop
				// the unbinding.
				ProcessService.getInstance().doRemoveTerminatedProcess(session, processId);
			} catch (ServiceException e) {}
	}

}
