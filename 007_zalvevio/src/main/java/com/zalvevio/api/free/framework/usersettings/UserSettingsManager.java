package com.zalvevio.api.free.framework.usersettings;

import com.zalvevio.api.free.framework.workspace.Workspace;

import java.util.Set;

/**
 * Settings manager enables querying of a user specific save-point for dialog settings and the such
 */

public interface UserSettingsManager {
    /**
     * Add a user settings support object. One can read and write settings throug this object.
     * 
     * @param support
     *            object on which one can set settings and ask for iconsettings
     */
    public void addUserSettingsSupportObj(UserSettingsSupport support);

    
    
    /**
     * store all workspace information
     * @param workspace
     */
    public void storeWorkspace(Workspace workspace);
    
    /**
     * load all information about a workspace from disk
     * @param workspace
     */
    public void loadWorkspace(Workspace workspace);
    
    
    /**
     * remove all data about this workspace on disk
     * @param workspace
     */
    public void removeWorkspace(Workspace workspace);
    
    
    /**
     * Get all saved keys for workspaces
     * 
     * @return a set of keys
     */
    public Set<String> getWorkspaceKeys();
    
    
    /**
     * Write settings from the manager to disk
     */
    public void writeSettings();

    /**
     * reads settings from disk
     */
    public void readSettings();

    /**
     * flushes the user settings to disk
     */
    public void flush();




    /**
     * asks a question about a dialog setting
     *
     * @param key
     *            a key that is saved at the current point in the traversal if it is set from previous settings.
     * @return get the dialog show setting (or the default value)
     */
    public boolean shouldDialogShow(String key);


    /**
     * sets whether a dialog should be shown or not
     *
     * @param key
     *            the key questioned, is both for reading and setting
     *
     * @param value
     *            whether it should be shown
     */
    public void setDialogShouldShow(String key, boolean value);

    /**
     * sets all dialogs to be shown
     */
    public void resetAllDialogShowings();



    /**
     * Set am object. May be not supported. Should only be used for storing stuff in the proximity of the current object.
     * 
     * @param key
     *            the name
     * @param data
     *            the data
     */
    public void putObject(String key, Object data);

    /**
     * Get et object. May be not supported. Should only be used for reading stuff depending on the proximity of the current object.
     * 
     * @param key
     *            the name
     * @return the data current data
     */
    public Object getObject(String key);



}
