/*
 * A user argument that describes an export of a command's output. It holds the export plugin class
 * key, default parameters for the export algorithm command, the clc url references fed to the
 * export command, and a map from user argument ids to export algorithm parameter ids. The
 * constructor tags it TYPE_EXPORT_COMMAND_OUTPUT. The list and the map start empty, so their
 * getters on a fresh instance never return null; the setters swap in the caller's own collections.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeExportCommandOutput extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private ServerCommandReference exportAlgoCommandDefaultParameters;
    /**
     * The getter returns this live list, so callers can add references by mutating it directly.
     */
    private List<ClcUrlParameter> exportCmdInputclcRefs = new ArrayList<>();
    private String exportPluginClassKey;
    private Map<String, String> userArgIdToExportAlgoParamIdMap = new HashMap<>();

    public TypeExportCommandOutput() {
        setArgumentType(UserArgumentType.TYPE_EXPORT_COMMAND_OUTPUT);
    }

    public ServerCommandReference getExportAlgoCommandDefaultParameters() {
        return exportAlgoCommandDefaultParameters;
    }

    public List<ClcUrlParameter> getExportCmdInputclcRefs() {
        return exportCmdInputclcRefs;
    }

    public String getExportPluginClassKey() {
        return exportPluginClassKey;
    }

    public Map<String, String> getUserArgIdToExportAlgoParamIdMap() {
        return userArgIdToExportAlgoParamIdMap;
    }

    public void setExportAlgoCommandDefaultParameters(ServerCommandReference exportAlgoCommandDefaultParameters) {
        this.exportAlgoCommandDefaultParameters = exportAlgoCommandDefaultParameters;
    }

    public void setExportCmdInputclcRefs(List<ClcUrlParameter> exportCmdInputclcRefs) {
        this.exportCmdInputclcRefs = exportCmdInputclcRefs;
    }

    public void setExportPluginClassKey(String exportPluginClassKey) {
        this.exportPluginClassKey = exportPluginClassKey;
    }

    public void setUserArgIdToExportAlgoParamIdMap(Map<String, String> userArgIdToExportAlgoParamIdMap) {
        this.userArgIdToExportAlgoParamIdMap = userArgIdToExportAlgoParamIdMap;
    }
}
