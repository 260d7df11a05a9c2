/*
 * Turns a search expression into a Lucene query string, writing one field:term clause per
 * descriptor and joining the clauses with AND.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.util.StringTools;

import org.apache.lucene.queryparser.classic.QueryParser;

public class SearchExpressionHelper{
	/**
	 * Converts the given search expression to a Lucene query string.
	 * 
	 * @param expr The search expression. Must not be null.
	 * 
	 * @return The Lucene query string.
	 */
	public static String convertToQueryString( SearchExpression expr ){
		StringBuffer queryString = new StringBuffer();
		
		SearchDescriptor[] descriptors = expr.getSearchDescriptors();
		
		for( int i =0; i < descriptors.length; i++ ){
			SearchDescriptor d = descriptors[i];
			
			String value = d.getValue().getValue();
			
			// Descriptors with an empty or null value are skipped, so an expression with only
			// blank values gives an empty string.
			if( !StringTools.isEmptyOrNull( value ) ) {
				if( queryString.length() > 0 ){
					queryString.append( " AND " );
				}
		
				String operator = d.getComparator().getIdentifier();
				if( SearchDefinitions.OP_NOT_EQUALS.equals( operator ) ){
					// NOT goes before the field, so != on name with x gives NOT name:"x", with
					// surrounding spaces.
					queryString.append( " NOT ");
				}
				
				queryString.append( d.getAttribute().getIdentifier() );
				queryString.append( ":" );
				
				if( SearchDefinitions.OP_CONTAINS.equals( operator) ){
					// Contains is the only case that escapes the value: a-b on name gives
					// name:*a\-b*.
					queryString.append( "*" );
					queryString.append( QueryParser.escape(value) );
					queryString.append( "*" );
				}else if( SearchDefinitions.OP_LTE.equals( operator ) ){
					// Ranges are inclusive: <= 10 gives [0 TO 10] and >= 10 gives [10 TO
					// 2147483647].
					queryString.append( "[0 TO " );
					queryString.append( value  );
					queryString.append( ']' );
				}else if( SearchDefinitions.OP_GTE.equals( operator ) ){
					queryString.append( '[' );
					queryString.append( value );
					queryString.append( " TO " );
					queryString.append( Integer.toString(Integer.MAX_VALUE) );
					queryString.append( ']' );
				}else{
					queryString.append('"');
					queryString.append( value  );
					queryString.append('"');
				}
			}
		}
		
		return queryString.toString();
	}
}
