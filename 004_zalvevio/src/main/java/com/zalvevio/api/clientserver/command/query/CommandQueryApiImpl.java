/*
 * Answers a command query by filtering the server's loaded command references. It returns the
 * accepted ones as identifiers, optionally with the references themselves, and when the query
 * asks, a list of discarded ones with a cause. Each reference passes through a fixed chain: a type
 * match against the query's sample classes, then an optional server qualification against the
 * query threshold, and for workflow queries a further check by CommandQueryWorkflowValidator. The
 * first failed step ends processing of that reference, and all outcomes accumulate in one
 * CommandQueryResult built per call.
 */
package com.zalvevio.api.clientserver.command.query;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacadeProcessCommandQuery;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.query.CommandQuery;
import com.zalvevio.client.thin.model.command.query.CommandQueryResult;
import com.zalvevio.client.thin.model.command.query.CommandQueryResultDiscarded;
import com.zalvevio.client.thin.model.command.query.CommandQueryWorkflow;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.util.List;

public class CommandQueryApiImpl implements CLCServerFacadeProcessCommandQuery {

	
	/**
	 * Source of the loaded command references and of the qualification report for each one; it is
	 * set once in the constructor.
	 */
	private CLCServerFacade serverApi;

	public CommandQueryApiImpl(CLCServerFacade serverApi) {
		this.serverApi = serverApi;
	}
	
	@Override
	public CommandQueryResult getServerCommandRefsLoadedQuery(CommandQuery query) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
		final CommandQueryResult result = new CommandQueryResult();
		
		// Iterates the server's list in order, so the result lists keep that order; the raw list
		// is cast to its element type.
		for (ServerCommandReference serverCommandRef : (List<ServerCommandReference>) serverApi.getServerCommandRefsLoaded()) {
			if (!commandClassificationMatch(serverCommandRef, query)) {
				addTo(query, result, serverCommandRef, "commandClassificationMatch");
				continue;
			}
			// a disqualified threshold accepts every matching command without qualifying it
			if (skipQualification(query)) {
				addTo(serverCommandRef, query, result);
				continue;
			}
			// Qualification is requested only for references that passed the type match and only
			// when the threshold is not the disqualified level, so skipped references cost no
			// server call.
			final QualificationReport qualificationReport = serverApi.qualify(serverCommandRef);

			// Workflow queries must pass the threshold before validation runs, so a reference
			// discarded on either step gets exactly one discard cause.
			if (query instanceof CommandQueryWorkflow) {
				if (!qualifies(qualificationReport, serverCommandRef, query, result)) {
					continue;
				}
				CommandQueryWorkflow wfqry = (CommandQueryWorkflow) query;
				if (!validates(serverCommandRef, qualificationReport, wfqry, result)) {
					continue;
				}
				addTo(serverCommandRef, query, result);
			} else if (qualifies(qualificationReport, serverCommandRef, query, result)) {
				addTo(serverCommandRef, query, result);
			}
		}
		
		return result;
	}

	/**
	 * Records a rejected reference; it does nothing unless the query asked for discarded results,
	 * so a rejection never changes the accepted lists.
	 */
	private void addTo(CommandQuery query, CommandQueryResult result, ServerCommandReference serverCommandRef, String discardCause) {
		if (query.isIncludeCommandQueryResultDiscarded()) {
			ServerCommandIdentifier serverCommandId = new ServerCommandIdentifier(serverCommandRef);
			CommandQueryResultDiscarded discarded = new CommandQueryResultDiscarded(serverCommandId, discardCause);
			result.getCommandQueryResultDiscarded().add(discarded);
		}
	}

	private boolean skipQualification(CommandQuery q) {
		return QualificationClassification.LEVEL_00_DISQUALIFIED.equals(q.getQualificationThresHold());
	}

	private boolean validates(ServerCommandReference serverCommandRef, QualificationReport qualificationReport, CommandQueryWorkflow wfqry, CommandQueryResult result) {
		CommandQueryWorkflowValidator validator = new CommandQueryWorkflowValidator();
		return validator.validates(serverCommandRef, qualificationReport, wfqry, result);
	}

	/**
	 * Records an accepted reference: its identifier is always added, and the reference object is
	 * added only when the query asks for it.
	 */
	private void addTo(ServerCommandReference serverCommandRef, CommandQuery query, CommandQueryResult result) {
		result.getCommandQueryResultCommandIds().add(new ServerCommandIdentifier(serverCommandRef));
		if (query.isIncludeCommandReferencesInResult()) {
			result.getCommandQueryResultCommands().add(serverCommandRef);
		}
	}

	private boolean qualifies(QualificationReport qualificationReport, ServerCommandReference serverCommandRef, CommandQuery query, CommandQueryResult result) {
		final QualificationClassification qualificationThresHold = query.getQualificationThresHold(); 
		final QualificationClassification candidate = qualificationReport.getExecutionQualification();
		// Compares enum positions, so a later constant ranks higher. For example, a candidate with
		// ordinal 3 passes a threshold of ordinal 2 or 3 but fails one of ordinal 4, and the cause
		// text then names both constants.
		boolean qualifies = candidate.ordinal() >= qualificationThresHold.ordinal(); 
		
		if (!qualifies) {
			addTo(query, result, serverCommandRef, "qualificationThresHold: candidate = " + candidate + ", query = " + qualificationThresHold);
		}
		
		return qualifies;
	}

	
	private boolean commandClassificationMatch(ServerCommandReference serverCommandRef, CommandQuery query) {
		// The query carries sample instances rather than Class objects, so their runtime classes
		// are used; a reference passes only when it and its parameters are instances of those
		// classes, subclasses included.
		final Class<?> referenceType = ((Object) query.getCommandReferenceType()).getClass();
		final Class<?> parametersType = ((Object) query.getCommandParameterType()).getClass();
		return referenceType.isInstance(serverCommandRef) && parametersType.isInstance(serverCommandRef.getCommandParameters());
	}

	
} // end class CommandQueryApiImpl
