package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.util.clcurl.identifiers.ClcResourceIdentifier;

import java.util.ArrayList;

public abstract class ClcUrl<T> implements ClcResourceIdentifier<T> {
	public static final String PROTOCOLNAME = "clc://";
	public static final String PROTOCOLSCHEME = "clc";
	public static final String DELIMITER = "/";

	private String sourceString;//Keep the raw string from which this was derived

	protected ClcUrl(String source){
		this.sourceString=source;
	}

	/**
	 * Helper function for shrinking an ArrayList representing the clc url to a String with the specified starting index and adds the missing delimiters back in
	 * @param endsWithSlash if true, add the last delimiter back in, otherwise don't
	 */
	static public String getRestOfTokens(int fromToken, ArrayList<String> urlTokens, boolean endsWithSlash){
		// Tokens are joined from fromToken, e.g. ["a","b","c"] from 1 gives "b/c", or "b/c/" with
		// endsWithSlash. Without a trailing slash, at least one token must remain, or substring
		// throws.
		String res = "";
		for(int i = fromToken; i<urlTokens.size(); i++){
			res += urlTokens.get(i)+'/';
		}
		if (!endsWithSlash)
			res = res.substring(0, res.lastIndexOf("/"));
		return res;
	}

    @Override
    public abstract T getResource();

	/**
	 * Both return the raw source unchanged, so urls that compare equal may still print
	 * differently.
	 */
	@Override
	public String toString() {
		return sourceString;
	}

    public String asString() {
        return sourceString;
    }

    /**
	 * Create a specialized ClcUrl instance or throw a InvalidClcUrlException if the input is invalid.
	 * @param url a clc file/object url
	 * @throws InvalidClcUrlException if the url is invalid
	 */
	public static ClcUrl<?> valueOf(String url) throws InvalidClcUrlException{
		return ClcUrlFactory.createClcUrl(url);
	}

	public static String getProtocolName() {
		return PROTOCOLNAME;
	}
}
