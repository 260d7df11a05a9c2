/*
 * Checked exception signalling that a requested document is absent; its four constructors mirror
 * the standard Exception ones for message and cause.
 */
package com.zalvevio.api.clientserver.tools.persistence;

/**
 * Raised if Document Not Found
 *
 */
public class DocumentNotFoundException extends Exception {
	
	private static final long serialVersionUID = -2021505824566889074L;

	
	public DocumentNotFoundException(){
	}
	
	public DocumentNotFoundException(String m){
		super(m);
	}
	
	public DocumentNotFoundException(Throwable t){
		super(t);
	}

	public DocumentNotFoundException(String m, Throwable t){
		super(m, t);
	}

}
