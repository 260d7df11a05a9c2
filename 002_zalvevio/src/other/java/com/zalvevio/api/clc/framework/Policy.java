package com.zalvevio.api.clc.framework;

import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.clc.actions.ActionsKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Wraps the workbench policy properties from the local settings. An entry that is absent counts as
 * allowed.
 */
public final class Policy {

    /**
     * Known keys.
     */
    public static final String KEY_WORKBENCH_VERSION_CHECK = "workbench_version_check";
    public static final String KEY_PLUGIN_VERSION_CHECK = "plugin_version_check";
    public static final String KEY_PLUGIN_DOWNLOAD = "plugin_download";
    public static final String KEY_PLUGIN_WORKFLOW = "workflow_download";
    public static final String KEY_PLUGIN_FILE_INSTALL = "plugin_file_install";
    public static final String KEY_PLUGIN_MANAGE = "plugin_manage";
    public static final String KEY_WORKFLOW_DOWNLOAD = "workflow_download";
    public static final String KEY_WORKFLOW_FILE_INSTALL = "workflow_file_install";
    public static final String KEY_WORKFLOW_MANAGE = "workflow_manage";
    public static final String KEY_LOCAL_PERSISTENCE = "local_persistence";
    public static final String KEY_ONLINE_SEARCH = "online_search";
    public static final String KEY_ONLINE_NCBI_BLAST = "online_ncbi_blast";
    public static final String KEY_NCBI_BLAST_DOWNLOAD = "ncbi_blast_download";
    public static final String KEY_PFAM_SANGER_LINKS = "pfam_sanger_links";
    public static final String KEY_SEQUENCE_TO_STRUCTURE = "sequence_to_structure";
    /**
     * Created on the first call to getInstance. The properties object is fetched once, in the
     * constructor, and then held.
     */
    private static Policy instance;

    private final Properties policy;

    private Policy() {
        policy = PersistenceFactory.getLocalSettingsManager().getPolicy();
    }

    /**
     * Gets the shared policy instance, creating it on first use.
     *
     * @return the shared policy instance
     */
    public static final Policy getInstance() {
        if (instance == null) {
            instance = new Policy();
        }
        return instance;
    }

    /**
     * Returns true if the specified entry has no restrictions, false
     * otherwise.
     *
     * @param entry the entry, not null
     * @return true if the specified entry has no restrictions, false otherwise.
     */
    public final boolean getPolicyEntryAllowed(final String entry) {
        // A missing entry defaults to "allow", so only an explicit other value restricts a
        // feature. The match ignores case and surrounding spaces: " Allow " allows, while "deny",
        // "no" or an empty value denies.
        final String value = policy.getProperty(entry, "allow");
        if (value.toLowerCase().trim().equals("allow")) {
            return true;
        }
        return false;
    }

    /**
     * Returns a message to use when denying actions because they were
     * disabled in the current policy.
     *
     * @return a message to use when denying actions
     */
    public static String getPolicyDeniedMessage() {
        return "This feature has been disabled by the workbench policy";
    }

    /**
     * Gets a list of action class keys that are denied according to this policy
     * file.
     *
     * @return a list of action class keys that are denied
     */
    public List<String> getDeniedActionClassKeyList() {
        // Only the four entries checked below affect the result. When all of them are allowed, the
        // list is empty and read-only.
        final List<String> deniedKeys = new ArrayList<>();
        if (!getPolicyEntryAllowed(KEY_ONLINE_NCBI_BLAST)) {
            deniedKeys.addAll(getNcbiBlastActionKeys());
        }

        if (!getPolicyEntryAllowed(KEY_ONLINE_SEARCH)) {
            deniedKeys.addAll(getOnlineSearchActionKeys());
        }

        if (!getPolicyEntryAllowed(KEY_PLUGIN_MANAGE)) {
            // Plugin management is denied through these menu and toolbar action keys, not through
            // a list from ActionsKeys.
            deniedKeys.add("plugin_maintenance_menu");
            deniedKeys.add("plugin_maintenance_toolbar");
        }

        if (!getPolicyEntryAllowed(KEY_SEQUENCE_TO_STRUCTURE)) {
            deniedKeys.addAll(getSequenceToStructureActionKeys());
        }
        return Collections.unmodifiableList(deniedKeys);
    }

    /**
     * Returns a list of action class names that require online search
     * capabilities
     *
     * @return a list of action class names that require online search
     * capabilities
     */
    public List<String> getOnlineSearchActionKeys() {
        // Builds a new read-only list on every call.
        final List<String> onlineSearchActions = new ArrayList<>();
        onlineSearchActions.add(ActionsKeys.NCBI_SEARCH);
        onlineSearchActions.add(ActionsKeys.NCBI_STRUCTURE_SEARCH);
        onlineSearchActions.add(ActionsKeys.SWISSPROT_SEARCH);
        onlineSearchActions.add(ActionsKeys.GENOME_SEARCH);
        return Collections.unmodifiableList(onlineSearchActions);
    }

    /**
     * Returns a list of action class names that require sequence to structure
     * capabilities
     *
     * @return a list of action class names that require sequence to structure
     * capabilities
     */
    public List<String> getSequenceToStructureActionKeys() {
        final List<String> sequenceToStructureActions = new ArrayList<>();
        sequenceToStructureActions.add(ActionsKeys.LINK_VARIANTS_TO_STRUCTURE_ACTIONKEY);
        sequenceToStructureActions.add(ActionsKeys.FIND_STRUCTURE_ACTIONKEY);
        sequenceToStructureActions.add(ActionsKeys.DOWNLOAD_SEQUENCE_TO_STRUCTURE_DATABASE_ACTIONKEY);
        return Collections.unmodifiableList(sequenceToStructureActions);
    }

    /**
     * Returns a list of action class names that require online NCBI BLAST
     * capabilities
     *
     * @return a list of action class names that require online NCBI BLAST
     * capabilities
     */
    public List<String> getNcbiBlastActionKeys() {
        final List<String> ncbiBlastActions = new ArrayList<>();
        ncbiBlastActions.add(ActionsKeys.EXTERNAL_BLAST);
        ncbiBlastActions.add(ActionsKeys.SNP_BLAST);
        ncbiBlastActions.add(ActionsKeys.EXTERNAL_BLAST_ALGOACTION);
        ncbiBlastActions.add(ActionsKeys.EXTERNAL_BLAST_ALGOACTION_SELECTION);
        return Collections.unmodifiableList(ncbiBlastActions);
    }

    /**
     * Returns a list of action class names that contain an editor
     *
     * @return a list of action class names that contain an editor
     */
    public List<String> getEditorKeys() {
        // A new list is built on every call; it currently holds the one search editor key.
        final List<String> editorKeys = new ArrayList<>();
        editorKeys.add(ActionsKeys.SEQDB_SEARCHEDITOR);
        return Collections.unmodifiableList(editorKeys);
    }

    /**
     * Returns a list of editor class names that are denied according to this
     * policy because they require online search capabilities
     *
     * @return a list of denied editor class names
     */
    public List<String> getDeniedEditorClassList() {
        final List<String> keys = new ArrayList<>();
        // Editors are denied by the same online_search entry that denies the search actions.
        if (!getPolicyEntryAllowed(KEY_ONLINE_SEARCH)) {
            keys.addAll(getEditorKeys());
        }
        return keys;
    }
}
