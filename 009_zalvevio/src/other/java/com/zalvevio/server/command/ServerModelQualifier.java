/*
 * Base for command qualifiers that check whether a workflow's server source and destination URLs
 * point to existing elements. sourceAndDestinationExists gathers the destination and every source
 * into one list, and createListOfNonExisting filters that list through exists. The check passes
 * only when nothing is left over.
 */
package com.zalvevio.server.command;

import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.services.UrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ServerModelQualifier implements CommandReferenceQualifier {

	protected boolean sourceAndDestinationExists(
			WorkflowCommandParameters parameters,
			CLCServerApplicationSession session) {

		ClcUrlParameter destinationParameter = parameters
				.getServerWorkflowDestination();

		boolean exists = false;

		List<ClcUrlParameter> sourceParameters = parameters
				.getServerWorkflowSource();

		// A null destination, a null source list or an empty source list all yield false, so a
		// workflow with no sources never qualifies.
		boolean destinationAndSourceNotNull = destinationParameter != null
				&& sourceParameters != null;

		if (destinationAndSourceNotNull) {
			if (!sourceParameters.isEmpty()) {
				// Destination first, then the sources; the order only affects the order of the
				// returned list.
				List<ClcUrlParameter> allParams = new ArrayList<ClcUrlParameter>();
				allParams.add(destinationParameter);
				allParams.addAll(sourceParameters);
				List<ClcUrlParameter> listOfNonExisting = createListOfNonExisting(
						allParams, session);
				exists = listOfNonExisting.isEmpty();
				return exists;
			}
				
		}
		return exists;
	}

	/**
	 * Returns a list of not existing parameters.
	 */
	protected List<ClcUrlParameter> createListOfNonExisting(
			List<ClcUrlParameter> parameters, CLCServerApplicationSession session) {

		boolean exists = false;

		List<ClcUrlParameter> notExisting = new ArrayList<ClcUrlParameter>();

		for (Iterator<ClcUrlParameter> iterator = parameters.iterator(); iterator
				.hasNext();) {
			ClcUrlParameter paramater = iterator.next();
			// Every parameter is checked, rather than stopping at the first missing one, so all
			// failing parameters are collected.
			exists = exists(paramater, session);
			if (!exists) {
				notExisting.add(paramater);
			}
		}

		return notExisting;
	}

	/**
	 * Checks whether the incoming parameter points to an existing element.
	 */
	protected boolean exists(ClcUrlParameter parameter,
			CLCServerApplicationSession session) {

		// A null or zero-length URL counts as not existing.
		if (parameter.getClcUrl() != null
				&& parameter.getClcUrl().length() > 0) {

			try {
				ClcUrl clcUrl = ClcUrlFactory.createClcUrl(parameter
						.getClcUrl());

				if (clcUrl instanceof ClcObjectUrl) {
					// An object URL counts as existing as soon as UrlHelper.getFrom returns
					// without throwing; the returned value is not inspected.
					ClcObjectUrl objUrl = (ClcObjectUrl) clcUrl;
					UrlHelper.getFrom(objUrl, session);
					return true;
				} else if (clcUrl instanceof ClcFileUrl) {

					// A file URL must resolve to a path that exists on disk.
					ClcFileUrl fileUrl = (ClcFileUrl) clcUrl;
					File fileDir = UrlHelper.getFrom(fileUrl, session);
					boolean exists = fileDir.exists();
					return exists;
				}

			} catch (Exception e) {
				// an unresolvable URL counts as not existing
			}
		}
		// Reached for blank URLs, for parse or lookup failures, and for URL kinds other than
		// object or file.
		return false;
	}
}
