/*
 * Carries the parameters of a request to copy an item. Those are the item and original ids, the
 * target container, a recycle-bin flag, a structure id and a reference, all set through a
 * constructor or setters. CopyServerPersistence.insertCopyBefore takes it as input.
 */
package com.zalvevio.api.clc.commands.direct.modelapi;

import com.zalvevio.baseimplementation.Resolver;

public class CopyRequest {
	private String pmId;
	private String containerId;
	private String origPmId;
	/**
	 * Boxed Boolean, so it can be null as well as true or false; unboxing a null value would
	 * throw.
	 */
	private Boolean isInRecycleBin;
	private String structId;
	private String reference;

	public String getPmId() {
		return pmId;
	}

	public void setPmId(String pmId) {
		this.pmId = pmId;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getOrigPmId() {
		return origPmId;
	}

	public void setOrigPmId(String origPmId) {
		this.origPmId = origPmId;
	}

	public Boolean getIsInRecycleBin() {
		return isInRecycleBin;
	}

	public void setIsInRecycleBin(Boolean isInRecycleBin) {
		this.isInRecycleBin = isInRecycleBin;
	}

	public String getStructId() {
		return structId;
	}

	public void setStructId(String structId) {
		this.structId = structId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * Leaves every field null, for callers that fill the request through the setters.
	 */
	public CopyRequest() {
	}

	/**
	 * Shared static flag read only by the six-argument constructor.
	 */
	public static boolean debugEnabled;
	/**
	 * Stores the six arguments as given, without null checks. When debugEnabled is set, each
	 * construction also raises Resolver.counter.
	 */
	public CopyRequest(String pmId, String containerId, String origPmId, Boolean isInRecycleBin, String structId,
			String reference) {
		boolean debug = CopyRequest.debugEnabled;
		this.pmId = pmId;
		this.containerId = containerId;
		this.origPmId = origPmId;
		this.isInRecycleBin = isInRecycleBin;
		this.structId = structId;
		this.reference = reference;
		if(debug) Resolver.counter = Resolver.counter+1;
	}
}
