/*
 * Holds the settings for one import: the plugin, local or server files, where results are stored,
 * whether the import runs locally, on a server or on a grid, and a few wizard flags. The
 * environment type acts as a switch. The general import-type and importer-index accessors read and
 * write either a local or a server copy depending on isExecuteOnServer, so the environment should
 * be set before they are used. Some getters fill in defaults lazily rather than returning null:
 * the import types, the local files and the server files.
 */
package com.zalvevio.api.free.actions;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ImporterData {

    /**
     * Kept apart from environmentType; nothing in this class links the two.
     */
    private boolean remoteFiles = false;

    /**
     * The numbers 1 to 3 match the cases accepted by the int overloads of the import-type setters.
     */
    public enum IMPORTTYPE {
        AUTO(1), MANUAL(2), EXTERNAL(3);

        private int value;

        IMPORTTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ENVIRONMENTTYPE {
        LOCAL(1), SERVER(2), GRID(3);

        private int value;

        ENVIRONMENTTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private ImportPlugin importer;
    private File[] localFiles;
    private List<ClcUrlBean> serverFiles;

    private boolean skipEnvironment;
    private boolean optionsOpen;
    private boolean finished;
    private boolean canFinish;

    /**
     * A separate index for each environment lets switching between local and server keep each
     * side's selection.
     */
    private int localImporterIndex;
    private int serverImporterIndex;
    private ENVIRONMENTTYPE environmentType;
    private ClcObject storePosition;
    private PersistenceStructure[] storePersistenceStructures;
    private String gridPresetName;
    private IMPORTTYPE serverImportType;
    private IMPORTTYPE localImportType;

    /**
     * Boxed so that null means unset, in which case createExternalFileOnFailure() derives its
     * answer.
     */
    private Boolean createExternalFileOnFailure;


    /**
     * Starting in LOCAL means the switch-dependent accessors use the local fields until the
     * environment changes.
     */
    public ImporterData() {
        setEnvironmentType(ENVIRONMENTTYPE.LOCAL);
    }

    public void setGridPresetName(String name) {
        this.gridPresetName = name;
    }

    public String getGridPresetName() {
        return gridPresetName;
    }

    /**
     * Only 2 and 3 map to SERVER and GRID; every other number, including 1, 0 or 7, falls to
     * LOCAL.
     */
    public void setEnvironmentType(int type) {
        switch (type) {
            default:
                environmentType = ENVIRONMENTTYPE.LOCAL;
                break;
            case 2:
                environmentType = ENVIRONMENTTYPE.SERVER;
                break;
            case 3:
                environmentType = ENVIRONMENTTYPE.GRID;
                break;
        }
    }

    /**
     * A null type makes isExecuteOnServer false, so the local fields are then used.
     */
    public void setEnvironmentType(ENVIRONMENTTYPE type) {
        this.environmentType = type;
    }

    public ENVIRONMENTTYPE getEnvironmentType() {
        return environmentType;
    }

    public boolean isRemoteFiles() {
        return remoteFiles;
    }

    public void setRemoteFiles(boolean remoteFiles) {
        this.remoteFiles = remoteFiles;
    }

    /**
     * Whether the user wants the import to run on the Server
     */
    public boolean isExecuteOnServer() {
        // GRID counts as server execution as well, so both share the server-side import type and
        // index.
        if (getEnvironmentType() == ENVIRONMENTTYPE.SERVER ||
                getEnvironmentType() == ENVIRONMENTTYPE.GRID) {
            return true;
        }
        return false;
    }

    public IMPORTTYPE getImportType() {
        // For example, with environment GRID and a server type never set, this returns AUTO.
        return (isExecuteOnServer()) ? getServerImportType() : getLocalImportType();
    }

    /**
     * Only the copy for the current environment changes; switching environment afterwards exposes
     * the other, untouched value.
     */
    public void setImportType(IMPORTTYPE value) {
        if (isExecuteOnServer()) {
            serverImportType = value;
        } else {
            localImportType = value;
        }
    }

    public IMPORTTYPE getServerImportType() {
        // The lazy default means this never returns null; a null stored through the setter becomes
        // AUTO on the next read.
        if (serverImportType == null) {
            serverImportType = IMPORTTYPE.AUTO;
        }
        return serverImportType;
    }

    public void setServerImportType(IMPORTTYPE value) {
        serverImportType = value;
    }

    /**
     * Unknown numbers are treated like 1 and give AUTO.
     */
    public void setServerImportType(int type) {
        switch (type) {
            case 1:
            default:
                serverImportType = IMPORTTYPE.AUTO;
                break;
            case 2:
                serverImportType = IMPORTTYPE.MANUAL;
                break;
            case 3:
                serverImportType = IMPORTTYPE.EXTERNAL;
                break;
        }
    }

    public IMPORTTYPE getLocalImportType() {
        if (localImportType == null) {
            localImportType = IMPORTTYPE.AUTO;
        }
        return localImportType;
    }

    /**
     * Same mapping as the server overload: 2 gives MANUAL, 3 gives EXTERNAL, anything else AUTO.
     */
    public void setLocalImportType(int type) {
        switch (type) {
            case 1:
                localImportType = IMPORTTYPE.AUTO;
                break;
            case 2:
                localImportType = IMPORTTYPE.MANUAL;
                break;
            case 3:
                localImportType = IMPORTTYPE.EXTERNAL;
                break;
            default:
                localImportType = IMPORTTYPE.AUTO;
        }
    }

    public void setLocalImportType(IMPORTTYPE value) {
        localImportType = value;
    }

    public ImportPlugin getImporter() {
        return importer;
    }

    public void setImporter(ImportPlugin importer) {
        this.importer = importer;
    }

    public File[] getLocalFiles() {
        // The empty array is cached, so later calls return the same instance until a new array is
        // set.
        if (localFiles == null) {
            localFiles = new File[]{};
        }
        return localFiles;
    }

    public void setLocalFiles(File[] localFile) {
        this.localFiles = localFile;
    }

    public List<ClcUrlBean> getServerFiles() {
        // The created list is stored and returned directly, so a caller adding URLs to it changes
        // this object's server files.
        if (serverFiles == null) {
            serverFiles = new LinkedList<ClcUrlBean>();
        }
        return serverFiles;
    }

    public void setServerFiles(List<ClcUrlBean> serverFiles) {
        this.serverFiles = serverFiles;
    }

    public void setStorePosition(ClcObject parent) {
        this.storePosition = parent;
    }

    public ClcObject getStorePosition() {
        return storePosition;
    }

    /**
     * There is no default here, so this returns null until a setter is called.
     */
    public PersistenceStructure[] getStorePersistenceStructures() {
        return storePersistenceStructures;
    }

    public void setStorePersistenceStructures(PersistenceStructure[] persistenceStruct) {
        this.storePersistenceStructures = persistenceStruct;
    }

    /**
     * The Integer is unboxed into an int field, so passing null throws NullPointerException.
     */
    public void setLocalImporterIndex(Integer index) {
        this.localImporterIndex = index;
    }

    public int getLocalImporterIndex() {
        return this.localImporterIndex;
    }

    public int getServerImporterIndex() {
        return this.serverImporterIndex;
    }

    public void setServerImporterIndex(Integer index) {
        this.serverImporterIndex = index;
    }

    public int getImporterIndex() {
        return (isExecuteOnServer()) ? this.serverImporterIndex : this.localImporterIndex;
    }

    public void setImporterIndex(int selectedIndex) {
        if (isExecuteOnServer()) {
            this.serverImporterIndex = selectedIndex;
        } else {
            this.localImporterIndex = selectedIndex;
        }
    }

    public void setOptionsOpen(boolean open) {
        this.optionsOpen = open;
    }

    public boolean getOptionOpen() {
        return optionsOpen;
    }

    public void setSkipEnvrionment(boolean selected) {
        this.skipEnvironment = selected;
    }

    public boolean getSkipEnvironment() {
        return skipEnvironment;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean canFinish() {
        return canFinish;
    }

    public void setCanFinish(boolean finish) {
        this.canFinish = finish;
    }

    public void setCreateExternalFileOnFailure(Boolean createExternalFileOnFailure) {
        this.createExternalFileOnFailure = createExternalFileOnFailure;
    }

    public boolean createExternalFileOnFailure() {
        // When nothing was set, the answer is true only if the local import type is AUTO, whatever
        // the environment. For example, with local type MANUAL this returns false. Reading the
        // local type here also initialises it to AUTO if it was null.
        return (createExternalFileOnFailure != null) ? createExternalFileOnFailure : getLocalImportType() == IMPORTTYPE.AUTO;
    }

}
