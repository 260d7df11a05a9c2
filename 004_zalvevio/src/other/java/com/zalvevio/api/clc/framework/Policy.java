package com.zalvevio.api.clc.framework;

import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.clc.actions.ActionsKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Class to control the policy features in the Workbench. 
 * 
 *
 */
public final class Policy {
	public final static String KEY_WORKBENCH_VERSION_CHECK = "workbench_version_check";
	public final static String KEY_WELCOME_CENTER = "welcome_center";
	public final static String KEY_PLUGIN_VERSION_CHECK = "plugin_version_check";
	public final static String KEY_PLUGIN_DOWNLOAD = "plugin_download";
	public final static String KEY_PLUGIN_WORKFLOW = "workflow_download";
	public final static String KEY_PLUGIN_FILE_INSTALL = "plugin_file_install";
	public final static String KEY_PLUGIN_MANAGE = "plugin_manage";
	public final static String KEY_WORKFLOW_DOWNLOAD = "workflow_download";
	public final static String KEY_WORKFLOW_FILE_INSTALL = "workflow_file_install";
	public final static String KEY_WORKFLOW_MANAGE = "workflow_manage";
	public final static String KEY_ONLINE_SEARCH = "online_search";
	public final static String KEY_ONLINE_NCBI_BLAST = "online_ncbi_blast";
	public final static String KEY_NCBI_BLAST_DOWNLOAD = "ncbi_blast_download";
    public final static String KEY_SEQUENCE_TO_STRUCTURE = "sequence_to_structure";
	public final static String KEY_USAGE_INFORMATION_COLLECTION = "usage_information_collection";
	public final static String KEY_PROFILE_MANAGE = "profile_manage";
	
	/**
	 * Created on the first getInstance call, so the policy properties are read once and later
	 * changes to the local settings are not picked up by this instance.
	 */
	private static Policy instance; 
	private final Properties policy;
	
	private Policy() {
		policy = PersistenceFactory.getLocalSettingsManager().getPolicy(); 
	}
	
	/**
	 * Lazy initialisation with no synchronisation; every caller after the first shares the same
	 * Properties object.
	 */
	public final static Policy getInstance() {
		if(instance == null) {
			instance = new Policy();
		}
		return instance;
	}

	/**
	 * Get whether the policy key is allowed in the workbench. 
	 * 
	 * @param key
	 * @return true if allowed, false otherwise
	 */
	public final boolean getPolicyEntryAllowed(String key) {
		// A key missing from the policy counts as allowed. Case and surrounding spaces are
		// ignored, so " Allow " passes, while any other value, such as "deny" or "", denies.
		String policyEntry = policy.getProperty(key, "allow");
		if(policyEntry.toLowerCase().trim().equals("allow")) {
			return true;
		}
		return false; 
	}
	
	/**
	 * Get the policy key denied message for the user interface. 
	 * @return the message. 
	 */
	public static String getPolicyDeniedMessage() {
		return "This feature has been disabled by the workbench policy";
	}
	
	/**
	 * Get the action keys by policy. 
	 * 
	 * @return List of the classkeys that are denied by policy.
	 */
	public List<String> getDeniedActionClassKeyList() {
		// Only these four policy keys map to action class keys here. The other KEY_ constants have
		// no effect on this list. The returned list is read-only.
		List<String> deniedKeyList = new ArrayList<String>();
		
		if(!getPolicyEntryAllowed(KEY_ONLINE_NCBI_BLAST)) {
			deniedKeyList.addAll(getNcbiBlastActionKeys());
		}
		if(!getPolicyEntryAllowed(KEY_ONLINE_SEARCH)) {
			deniedKeyList.addAll(getOnlineSearchActionKeys());
		}
		if(!getPolicyEntryAllowed(KEY_PLUGIN_MANAGE)) {
			// Denying plugin management removes both the menu entry and the toolbar entry.
			deniedKeyList.add("plugin_maintenance_menu");
			deniedKeyList.add("plugin_maintenance_toolbar");
		}
		if(!getPolicyEntryAllowed(KEY_SEQUENCE_TO_STRUCTURE)) {
			deniedKeyList.addAll(getSequenceToStructureActionKeys());
		}
		return Collections.unmodifiableList(deniedKeyList);
	}
		
	/**
	 * Get all share actionkeys related to the online search. 
	 * 
	 * @return the actionkeys to policy deny
	 */
	public List<String> getOnlineSearchActionKeys() {
		List<String> actionKeys = new ArrayList<String>();
		actionKeys.add(ActionsKeys.NCBI_SEARCH);
		actionKeys.add(ActionsKeys.NCBI_STRUCTURE_SEARCH);
		actionKeys.add(ActionsKeys.SWISSPROT_SEARCH);
		actionKeys.add(ActionsKeys.GENOME_SEARCH);
		return Collections.unmodifiableList(actionKeys);
	}

	/**
	 * Get all actionkeys related to the sequence to structure. 
	 * 
	 * @return the actionkeys to policy deny
	 */
    public List<String> getSequenceToStructureActionKeys() {
        List<String> actionKeys = new ArrayList<String>();
        actionKeys.add(ActionsKeys.LINK_VARIANTS_TO_STRUCTURE_ACTIONKEY);
        actionKeys.add(ActionsKeys.FIND_STRUCTURE_ACTIONKEY);
        actionKeys.add(ActionsKeys.DOWNLOAD_SEQUENCE_TO_STRUCTURE_DATABASE_ACTIONKEY);
        return Collections.unmodifiableList(actionKeys);
    }
	
	
	/**
	 * Get all share actionkeys related to the ncbi BLAST. 
	 * 
	 * @return the actionkeys to policy deny
	 */
	public List<String> getNcbiBlastActionKeys() {
		List<String> actionKeys = new ArrayList<String>();
		actionKeys.add(ActionsKeys.EXTERNAL_BLAST);
		actionKeys.add(ActionsKeys.SNP_BLAST);
		actionKeys.add(ActionsKeys.EXTERNAL_BLAST_ALGOACTION);
		actionKeys.add(ActionsKeys.EXTERNAL_BLAST_ALGOACTION_SELECTION);
		return Collections.unmodifiableList(actionKeys);
	}
	
	public List<String> getEditorKeys() {
		List<String> editorKeys = new ArrayList<String>();
		editorKeys.add(ActionsKeys.SEQDB_SEARCHEDITOR);
		return Collections.unmodifiableList(editorKeys);
	}
	
	/**
	 * Only online_search affects editors. When it is allowed, the result is an empty list.
	 */
	public List<String> getDeniedEditorClassList() {
		List<String> deniedEditors = new ArrayList<String>();
		if(!getPolicyEntryAllowed(KEY_ONLINE_SEARCH)) {
			deniedEditors.addAll(getEditorKeys());
		}
		return deniedEditors;
	}
}
