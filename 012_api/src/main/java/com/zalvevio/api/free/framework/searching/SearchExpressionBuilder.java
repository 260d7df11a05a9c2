/*
 * Builds a search expression step by step. createBuilder makes an empty expression for a search
 * type and container, and addSearchDescriptor appends conditions in call order.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;

public final class SearchExpressionBuilder {
    private SearchExpressionImpl se;
    
    private SearchExpressionBuilder(SearchType expressionType, PersistenceContainer container) {
        this.se = new SearchExpressionImpl(expressionType, container);
    }    
    
    public static SearchExpressionBuilder createBuilder(SearchType expressionType, PersistenceContainer container) {
        return new SearchExpressionBuilder(expressionType, container);
    }
    
    public void addSearchDescriptor(SearchDescriptor searchDescriptor) {
        this.se.addDescriptor(searchDescriptor);
    }
    
    /**
     * Returns the same live object each time, so descriptors added later still appear in an
     * expression already handed out.
     */
    public SearchExpression getSearchExpression() {
        return this.se;
    }
}
