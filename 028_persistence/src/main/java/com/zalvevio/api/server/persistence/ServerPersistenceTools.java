/*
 * Static helpers that fold one server API call per persistence model into a single bulk request to
 * the facade, then unpack the results. Results are matched to inputs by position: the k-th
 * invocation result is taken to answer the k-th input. searchForPropertiesBulk flattens every
 * model's hits into one list of (model id, SearchResult) pairs. existsBulk returns one Boolean per
 * queried pair.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.SearchResultMetadataAssociation;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocation;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocationResult;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportSearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ServerPersistenceTools
{
	private ServerPersistenceTools() {}

	public static List< Pair<String,SearchResult> > searchForPropertiesBulk(CLCServerFacade facade, List<String> serverPersistenceIds, String query, int start, int max) throws ServiceException
	{
		List< Pair<String,SearchResult> > result = new ArrayList<>();

		List<ServerApiMethodInvocation> searchInvocations = new ArrayList<>();

		for(String pmId : serverPersistenceIds)
		{
			// Arguments are sent in the order pmId, query, start, max; start and max are boxed to
			// Integer, and each model receives the same paging values.
			searchInvocations.add( new ServerApiMethodInvocation("searchForProperties", Arrays.asList(new Object[]{pmId, query, start, max})) );
		}

		BulkInvocationRequest request = new BulkInvocationRequest( searchInvocations );

		// i walks serverPersistenceIds in step with the bulk results. For ids [A, B], the first
		// result's hits are tagged A and the second's B.
		int i = 0;
		for(ServerApiMethodInvocationResult invocationResult : facade.bulkServerApiInvocation(request).getServerApiMethodInvocationResults())
		{
			String id = serverPersistenceIds.get(i++);
			// Each invocation returns a collection of TransportSearchResult. A model with no hits
			// adds nothing, so the result list length need not equal the number of ids.
			for(Object searchResultObj : invocationResult.getMethodReturnValueCollection().getCollection())
			{
				TransportSearchResult searchResult = (TransportSearchResult) searchResultObj;
				// Transport associations are copied into SearchResultMetadataAssociation using
				// only their row reference and role strings.
				List<SearchResultMetadataAssociation> associations = searchResult.getMetadataAssociations().stream().map( a -> new SearchResultMetadataAssociation(a.getRowReferenceString(), a.getRoleString())).collect(Collectors.toList());

				result.add( Pair.of(id, new SearchResult(searchResult.getId(), searchResult.getSearchScore(), searchResult.getName(), searchResult.getPath(), associations)) );
			}
		}

		return result;
	}

	public static List<Boolean> existsBulk(CLCServerFacade facade, List< Pair<String, String> > persistenceIds) throws ServiceException
	{
		List<ServerApiMethodInvocation> searchInvocations = new ArrayList<>();

		for(Pair<String, String> persistenceId : persistenceIds)
		{
			// The pair's left and right values become the two arguments of the server's exists
			// call.
			searchInvocations.add( new ServerApiMethodInvocation("exists", Arrays.asList(new Object[]{persistenceId.left(), persistenceId.right()})) );
		}

		BulkInvocationRequest request = new BulkInvocationRequest( searchInvocations );

		List<Boolean> results = new ArrayList<>(persistenceIds.size());

		for(ServerApiMethodInvocationResult invocationResult : facade.bulkServerApiInvocation(request).getServerApiMethodInvocationResults())
		{
			// Each result's single return value holds the Boolean as its first element, so
			// results.get(k) answers persistenceIds.get(k).
			results.add ( (Boolean) invocationResult.getMethodReturnValueSingle().get(0) );
		}

		return results;
	}
}
