/*
 * Gives the application one shared Policy object that reads allow or deny settings from the local
 * settings manager and turns them into lists of action and editor keys to turn off.
 * getPolicyEntryAllowed decides each setting, treating an absent key as allowed. The deny-list
 * methods call it once per setting and add a fixed group of ActionsKeys constants (or literal
 * keys) for each denied setting.
 */
package com.zalvevio.api.clc.framework;

import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.clc.actions.ActionsKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class Policy {
   
   public static final String KEY_WORKBENCH_VERSION_CHECK = "workbench_version_check";
   public static final String KEY_WELCOME_CENTER = "welcome_center";
   
   public static final String KEY_PLUGIN_VERSION_CHECK = "plugin_version_check";
   
   public static final String KEY_PLUGIN_DOWNLOAD = "plugin_download";

   public static final String KEY_PLUGIN_WORKFLOW = "workflow_download";
   public static final String KEY_PLUGIN_FILE_INSTALL = "plugin_file_install";
   public static final String KEY_PLUGIN_MANAGE = "plugin_manage";
   
   public static final String KEY_WORKFLOW_DOWNLOAD = "workflow_download";
   public static final String KEY_WORKFLOW_FILE_INSTALL = "workflow_file_install";
   public static final String KEY_WORKFLOW_MANAGE = "workflow_manage";

   public static final String KEY_ONLINE_SEARCH = "online_search";
   public static final String KEY_ONLINE_NCBI_BLAST = "online_ncbi_blast";
   public static final String KEY_NCBI_BLAST_DOWNLOAD = "ncbi_blast_download";
   public static final String KEY_SEQUENCE_TO_STRUCTURE = "sequence_to_structure";
   public static final String KEY_USAGE_INFORMATION_COLLECTION = "usage_information_collection";
   public static final String KEY_PROFILE_MANAGE = "profile_manage";
   public static final String KEY_RUN_ON_WB_WHEN_SERVER_AVAILABLE ="run_on_workbench_when_server_is_available";

	private static Policy instance;
	/**
	 * Read once when the single instance is built; every later lookup uses this same Properties
	 * reference.
	 */
	private  final Properties policy = PersistenceFactory.getLocalSettingsManager().getPolicy();
	
	
	private Policy()
	{
	}
	
	public static final Policy getInstance()
	{
	  // Created lazily on the first call; later calls return the same instance.
	  if(instance == null)
	  {
	    instance = new Policy();
	  }
	  return instance;
	}
	
	public final boolean getPolicyEntryAllowed(String key)
	{
	  
	  // A missing key defaults to "allow". The value is lowercased and trimmed before comparing,
	  // so " Allow " permits; any other value, such as "deny", denies.
	  if(policy.getProperty(key, "allow").toLowerCase().trim().equals("allow"))
	  {
	    return true;
	  }
	  else
	  {
	    return false;
	  }
	}
	
	public static String getPolicyDeniedMessage()
	{
	  return "This feature has been disabled by the workbench policy";
	}
	
	/**
	 * Each denied setting adds its whole key group; settings left allowed add nothing, so with no
	 * denials the list is empty. The result is wrapped as unmodifiable.
	 */
	public List<String> getDeniedActionClassKeyList()
	{
	   List<String> policyDeniedActions = new ArrayList<String>();
	   if(!getPolicyEntryAllowed(KEY_ONLINE_NCBI_BLAST)){
	      policyDeniedActions.addAll(getNcbiBlastActionKeys());
	   }
	   if(!getPolicyEntryAllowed(KEY_ONLINE_SEARCH)){
	      policyDeniedActions.addAll(getOnlineSearchActionKeys());
	   }
	   if(!getPolicyEntryAllowed(KEY_PLUGIN_MANAGE)){
	      // Plugin management uses literal action keys here instead of ActionsKeys constants.
	      policyDeniedActions.add("plugin_maintenance_menu");
	      policyDeniedActions.add("plugin_maintenance_toolbar");
	   }
      if(!getPolicyEntryAllowed(KEY_SEQUENCE_TO_STRUCTURE))
      {
        policyDeniedActions.addAll(getSequenceToStructureActionKeys());
      }
	   return Collections.unmodifiableList(policyDeniedActions);
	}
	
   public List<String> getOnlineSearchActionKeys()
   {
      List<String> keys = new ArrayList<String>();
      keys.add(ActionsKeys.NCBI_SEARCH);
      keys.add(ActionsKeys.NCBI_STRUCTURE_SEARCH);
      keys.add(ActionsKeys.SWISSPROT_SEARCH);
      keys.add(ActionsKeys.GENOME_SEARCH);
      return Collections.unmodifiableList(keys);
   }
   
   public List<String> getSequenceToStructureActionKeys()
   {
     List<String> keys = new ArrayList<String>();
     keys.add(ActionsKeys.LINK_VARIANTS_TO_STRUCTURE_ACTIONKEY);
     keys.add(ActionsKeys.FIND_STRUCTURE_ACTIONKEY);
     keys.add(ActionsKeys.DOWNLOAD_SEQUENCE_TO_STRUCTURE_DATABASE_ACTIONKEY);
     return Collections.unmodifiableList(keys);
   }
	
	public List<String> getNcbiBlastActionKeys()
	{
	   List<String> keys = new ArrayList<String>();
	   keys.add(ActionsKeys.EXTERNAL_BLAST);
	   keys.add(ActionsKeys.SNP_BLAST);
      keys.add(ActionsKeys.EXTERNAL_BLAST_ALGOACTION);
      keys.add(ActionsKeys.EXTERNAL_BLAST_ALGOACTION_SELECTION);
	   return Collections.unmodifiableList(keys);
	}
	
	   
   public List<String> getEditorKeys()
   {
      List<String> keys = new ArrayList<String>();
      keys.add(ActionsKeys.SEQDB_SEARCHEDITOR);
      return Collections.unmodifiableList(keys);
   }
   
   /**
    * Only the online search setting affects editors; when it is denied, the editor keys from
    * getEditorKeys are returned.
    */
   public List<String> getDeniedEditorClassList()
   {
      List<String> policyDeniedEditors = new ArrayList<String>();
      if(!getPolicyEntryAllowed(KEY_ONLINE_SEARCH))
      {
         policyDeniedEditors.addAll(getEditorKeys());
      }
      return policyDeniedEditors;
   }
}
