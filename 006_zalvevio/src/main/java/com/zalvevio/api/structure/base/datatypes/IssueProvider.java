/*
 * Contract for objects that own an IssueList. It covers replacing, adding and removing issues,
 * announcing issue selection to listeners, and supplying the ReferenceUpdater that IssueList.add
 * applies to each new issue. It also holds the selection event type and a State enum that keeps a
 * session state per provider id in a static map.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IssueProvider extends ClcObject {

	IssueList getIssueList();

	void setIssueList(IssueList issueList);

	void removeIssues(List<Issue> issues);

	void safeRemoveIssues(List<Issue> issues, ApplicationContext context, PermissionController pc)
		throws ProjectFacade.PermissionException;
	
	void addIssues(List<Issue> issues);

	void sendIssueSelectedEvent(List<Issue> singletonList, boolean b);

	void addIssueListener(EventListener<? super IssueSelectedEvent> eventIssueListener);

	void removeIssueListener(EventListener<? super IssueSelectedEvent> eventIssueListener);

	Issue.ReferenceUpdater getReferenceUpdater();

	static class IssueSelectedEvent {

		private List<Issue> issues;
		private boolean autoZoom;

		public IssueSelectedEvent(List<Issue> issues, boolean autoZoom) {
			this.issues = issues;
			this.autoZoom = autoZoom;
		}

		public List<Issue> getIssues() {
			return issues;
		}

		public boolean doAutoZoom() {
			return this.autoZoom;
		}

		@Override
		public String toString() {
			return String.format("IssueSelectedEvent [issues=%s]", this.issues);
		}

	}

	static enum State {
		CREATED_EARLIER_SESSION, CREATED_THIS_SESSION, SHOWN_THIS_SESSION;
	
		/**
		 * Static and keyed by provider id, so the state is shared by all providers with the same
		 * id and lasts as long as the class stays loaded.
		 */
		private static Map<String, State> issueProviderState = new HashMap<String, State>();
		
		public static State get(IssueProvider ip) {
			State state = issueProviderState.get(ip.getId());
			// Providers never given a state count as created in an earlier session.
			if(state == null) // Default to this.
				return State.CREATED_EARLIER_SESSION;
			return state;
		}
		
		public static void set(IssueProvider ip, State state) {
			issueProviderState.put(ip.getId(), state);
		}
	
		/**
		 * Moves a recorded state to a new id, and does nothing if the old id had none.
		 */
		public static void updateId(String idBefore, String id) {
			if(issueProviderState.containsKey(idBefore)) {
				State s = issueProviderState.get(idBefore);
				issueProviderState.remove(idBefore);
				issueProviderState.put(id, s);
			}
		}
	}

}
