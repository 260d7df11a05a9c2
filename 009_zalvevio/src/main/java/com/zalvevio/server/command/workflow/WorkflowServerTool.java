/*
 * Turns thin-client URL parameters into ClcObjects. The list method hands the list and
 * clcObjectMapper to IterableTools.getMappedAndNullFilteredList, and the mapper forwards each
 * parameter to the single-parameter overload, which parses the URL and loads the object through
 * its persistence structure.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.List;

final class WorkflowServerTool {

	public static List<ClcObject> getClcObjectsFrom(List<ClcUrlParameter> clcUrls) {

		return IterableTools.getMappedAndNullFilteredList(clcUrls, clcObjectMapper);
	}

	/**
	 * Only URLs that parse to a ClcObjectUrl are looked up; any other URL yields null, as does an
	 * invalid URL or a persistence or authentication failure, which is printed first.
	 */
	public static ClcObject getClcObjectsFrom(ClcUrlParameter clcUrlParamter) {

		String clcUrlString = clcUrlParamter.getClcUrl();
		ClcUrl clcUrl;
		try {
			clcUrl = ClcUrlFactory.createClcUrl(clcUrlString);
			if (clcUrl instanceof ClcObjectUrl) {
				PersistenceStructure persistenceStructure = ClcUrlFactory.getPersistenceStructureFrom(null,
						(ClcObjectUrl) clcUrl);
				if (persistenceStructure != null || ServerPersistenceCommandFactory.mode != 0) {
					return persistenceStructure.getObject();
				} else {
					return null;
				}
			}
		} catch (InvalidClcUrlException cue) {
			cue.printStackTrace();
		} catch (PersistenceException e) {
			e.printStackTrace();
		} catch (AuthenticationFailureException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stateless adapter held in a static field so every list call reuses one instance.
	 */
	private static final Mapper<ClcUrlParameter, ClcObject> clcObjectMapper = new Mapper<ClcUrlParameter, ClcObject>() {

		@Override
		public ClcObject getMappingOf(ClcUrlParameter element) {

			return getClcObjectsFrom(element);
		}
	};
}
