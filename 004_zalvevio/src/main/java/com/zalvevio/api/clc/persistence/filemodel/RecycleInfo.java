/*
 * Immutable serializable record of three values fixed at construction: a container string, a long
 * time value and a user string.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import java.io.Serializable;

class RecycleInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public final String origContainer;
	public final long deleteTime;
	public final String user;
	
	public RecycleInfo(String origContainer, long deleteTime , String user) {
		this.origContainer = origContainer;
		this.deleteTime = deleteTime;
		this.user = user;
	}
}
