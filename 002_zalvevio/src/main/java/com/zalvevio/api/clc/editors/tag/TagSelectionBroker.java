package com.zalvevio.api.clc.editors.tag;

/**
 * Interface for broking Selection changes for Tags, in decoupled way.
 */
public interface TagSelectionBroker {
	/**
	 * Always returns the same shared TagSelectionBrokerImpl instance.
	 */
	static TagSelectionBroker getInstance() {
		return TagSelectionBrokerImpl.INSTANCE;
	}
	public void addTagSelectionListener(TagSelectionListener l);
	public void removeTagSelectionListener(TagSelectionListener l);
	public void fireTagSelectionChangedEvent(TagSelectionChangedEvent e);
}
