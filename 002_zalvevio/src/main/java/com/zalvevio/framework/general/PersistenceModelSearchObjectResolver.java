/*
 * Resolvable pairing PersistenceModelSearchObjectValue with PersistenceModelSearchObject; unlike
 * the other resolvers it holds state, a SearchExpression built once when the resolver is
 * constructed and passed into each object getReplaceable creates.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchType;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.data.search.PersistenceModelSearchObjectValue;
import com.zalvevio.datatypes.search.PersistenceModelSearchObject;

final class PersistenceModelSearchObjectResolver implements Resolvable {

    /**
     * Set by the instance initializer, so it is ready before getReplaceable can be called.
     */
    SearchExpression searchExpression;
    
    // Default expression built from the first search type and the default persistence model
    {
        // Construction requires SearchDefinitions to list at least one search type; the first
        // entry is cast to SearchType.
        SearchType searchType = (SearchType) SearchDefinitions.getSearchTypes().get(0);
        // The default persistence model is read once here, at construction, not on each
        // getReplaceable call.
        SearchExpressionBuilder builder = SearchExpressionBuilder.createBuilder(searchType, PersistenceModelManager.getInstance().getDefaultPersistenceModel());
        searchExpression = builder.getSearchExpression();
    }

    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return PersistenceModelSearchObjectValue.class;
    }

    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // The same searchExpression reference goes to every new object.
        return new PersistenceModelSearchObject(searchExpression);
    }


}
