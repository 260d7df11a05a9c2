/*
 * Builds a GWT tree item that describes the parameters a server command was started with. The
 * constructor sets the root caption and hands the command reference to `createFrom`. That method
 * adds children specific to the parameter type: algo, grid executer, importer, exporter or
 * workflow. It then adds, for any type, the generic parameter map and a text area holding the
 * parameters' full `toString()`. Grid executer parameters add their preset view and then recurse
 * into the wrapped command, so one root can hold nodes from several nesting levels. Captions come
 * from `TEXTS`, decoded once at class load.
 */
package com.zalvevio.client.thin.gui.views;

import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.client.thin.model.command.grid.GridExecuterParameters;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerCommandParametersView extends TreeItem {
    /**
     * `TEXTS` is filled once in the static initializer; its 17 entries are read by fixed index
     * throughout `createFrom` and `formatLogData`.
     */
    private static final String[] TEXTS = decode(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

    // the texts are stored scrambled, each char XORed with a repeating five-value key
    private static String[] decode(String[] encoded) {
        // This uses the same position-keyed XOR scheme as the output view, with its own five keys;
        // for example, character 12 uses the case-2 key because 12 % 5 = 2. The output keeps the
        // input's order, so indexes stay aligned.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 59;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 80;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public ServerCommandParametersView(ServerCommandReference value, ModelTree modelTree) {
        super(SafeHtmlUtils.fromTrustedString(TEXTS[0]));
        createFrom(value, modelTree);

    }

    /**
     * Every child goes onto this same item. The method expects a reference whose parameters object
     * it can query; only the algo branch checks its parameter map for null.
     */
    private void createFrom(ServerCommandReference scReference, ModelTree modelTree) {
        ServerCommandParameters parameters = scReference.getCommandParameters();

        if (parameters instanceof ServerCommandAlgoParameters) {
            ServerCommandAlgoParameters serverCommandAlgoParameters = (ServerCommandAlgoParameters) parameters;
            Map algoBeanParameters = serverCommandAlgoParameters.getAlgoBeanParameters();

            if (algoBeanParameters != null) {
                TreeItem independentParameters = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[10]));


                // Each map value is cast to `AlgoParameterBean`, so any other value type in this
                // map would fail the cast.
                for (Object o : algoBeanParameters.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    AlgoParameterBean parameterBean = (AlgoParameterBean) entry.getValue();


                    Object valueType = parameterBean.getValueType();
                    // Parameters whose value type is `ValueTypeClcUrl` hold object references, so
                    // their values appear in a references view captioned with the bean's short
                    // description. All other parameters use `AlgoParameterBeanView`.
                    if (valueType instanceof ValueTypeClcUrl) {

                        List values = parameterBean.getValues();
                        CLCObjectReferencesView refsView = new CLCObjectReferencesView(((AlgoParameterBean) entry.getValue()).getShortDescription(), values, modelTree);
                        independentParameters.addItem(refsView);
                    } else {
                        final AlgoParameterBeanView algoParameterBeanView = new AlgoParameterBeanView(parameterBean);
                        independentParameters.addItem(algoParameterBeanView);
                    }
                }

                this.addItem(independentParameters);
            }
            List<ServerAlgoChannelInput> serverAlgoInputChannels = serverCommandAlgoParameters.getServerAlgoInputChannels();
            // Null input channels are skipped. Each remaining channel becomes a references view
            // captioned `TEXTS[4]` plus the channel name.
            for (ServerAlgoChannelInput input : serverAlgoInputChannels) {
                if (input != null) {
                    CLCObjectReferencesView refsView = new CLCObjectReferencesView(TEXTS[4] + input.getName(), input.getChannelInputObjectReferences(), modelTree);
                    this.addItem(refsView);
                }
            }
            List<ServerAlgoDestination> destinations = serverCommandAlgoParameters.getServerAlgoDestinations();
            // Each destination gets a parent node captioned `TEXTS[12]` plus its channel, with a
            // references view of the destination beneath it.
            for (ServerAlgoDestination dest : destinations) {
                CLCObjectReferencesView dstView = new CLCObjectReferencesView((dest.getDestination()), modelTree);
                TreeItem parent = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[12] + dest.getChannel()));
                parent.addItem(dstView);
                this.addItem(parent);
            }

        } else if (parameters instanceof GridExecuterParameters) {
            GridExecuterParameters serverCommandAlgoParameters = (GridExecuterParameters) parameters;
            GridPreset gridPreset = serverCommandAlgoParameters.getGridPreset();
            // The grid preset view is added before the recursive call, so it sits above the
            // wrapped command's nodes.
            GridPresetView gridPresetView = new GridPresetView(gridPreset);
            this.addItem(gridPresetView);
            // The recursion adds the wrapped command's nodes to this same item. The `return` then
            // skips the generic map and text-area sections for the outer grid parameters, so only
            // the innermost non-grid command contributes them. Nested grid executers keep
            // recursing until a non-grid command is reached.
            createFrom(serverCommandAlgoParameters.getGridExcutedCommand(), modelTree);
            return;
        } else if (parameters instanceof ServerImporterParameters) {
            ServerImporterParameters serverImporterParameters = (ServerImporterParameters) parameters;
            // The importer key label is followed by a `TEXTS[3]` label, and then by a view of the
            // single insertion point.
            Label importerKey = new Label(TEXTS[2]  + serverImporterParameters.getImportPluginClassKey());
            this.addItem(importerKey);

            Label folderName = new Label(TEXTS[3]);
            this.addItem(folderName);

            CLCObjectReferencesView destinationView = new CLCObjectReferencesView(serverImporterParameters.getInsertionPoint(), modelTree);
            this.addItem(destinationView);

            TreeItem serverSideFiles = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[6]));
            List<ClcUrlParameter> filesToImport = serverImporterParameters.getFilesToImport();
            // Null file entries are skipped; each remaining file appears as a plain-text label
            // built from its `toString()`.
            for (ClcUrlParameter param : filesToImport) {
                if (param != null) {
                    Label fileRef = new Label(param.toString());
                    serverSideFiles.addItem(fileRef);
                }

            }
            this.addItem(serverSideFiles);

        } else if (parameters instanceof ServerExporterParameters) {
            ServerExporterParameters serverExporterParameters =
                    (ServerExporterParameters) parameters;

            Label exporterKey = new Label(TEXTS[8] + serverExporterParameters.getExportPluginClassKey());
            this.addItem(exporterKey);

            List<ClcUrlParameter> objectsToExport = serverExporterParameters.getObjectsToExport();

            // All objects to export share one references view captioned `TEXTS[14]`.
            CLCObjectReferencesView objectsToExportView = new CLCObjectReferencesView(TEXTS[14], objectsToExport, modelTree);

            this.addItem(objectsToExportView);
        }else if (parameters instanceof WorkflowCommandParameters) {
            WorkflowCommandParameters workflowCommandParameters=(WorkflowCommandParameters)parameters;



            // Source references come first under `TEXTS[15]`, followed by destination references
            // under `TEXTS[13]`.
            CLCObjectReferencesView sourceRefsView = new CLCObjectReferencesView(TEXTS[15],workflowCommandParameters.getServerWorkflowSource(), modelTree);
            this.addItem(sourceRefsView);

            CLCObjectReferencesView destRefsView = new CLCObjectReferencesView(TEXTS[13],workflowCommandParameters.getServerWorkflowDestination(), modelTree);
            this.addItem(destRefsView);

            TreeItem workflowBeanRoot=new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[9]));
            WorkflowBean workflowBean=workflowCommandParameters.getWorkflowBean();
            // The `TEXTS[9]` caption is always added, with a child only when a bean exists. Its
            // escaped text is wrapped in a `ScrollPanel` with height `TEXTS[11]`, so long content
            // scrolls inside that fixed height.
            if ( workflowBean!=null){
            final Widget WorkflowBeanView = formatLogData(workflowBean.toString());
            ScrollPanel scrollPanel = new ScrollPanel(WorkflowBeanView);
            scrollPanel.setHeight(TEXTS[11]);
            workflowBeanRoot.addItem(scrollPanel);
            }
            this.addItem(workflowBeanRoot);

        }

        // This section is reached for every parameter type except grid executer, including types
        // that match none of the branches above. Each entry becomes a row of two labels: the key's
        // text, then the value's text.
        HashMap commandParamMap = parameters.getParameters();
        if (commandParamMap != null) {
            TreeItem othersParameters = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[5]));
            for (Object o : commandParamMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                HorizontalPanel panel = new HorizontalPanel();
                panel.add(new Label(entry.getKey().toString() + ""));
                panel.add(new Label(entry.getValue().toString()));

                othersParameters.addItem(panel);
            }
            this.addItem(othersParameters);
        }
        // The raw `toString()` of the parameters is shown last, in a `TextArea` whose height is
        // set from `TEXTS[1]`.
        TreeItem realParameters = new TreeItem(SafeHtmlUtils.fromTrustedString(TEXTS[7]));
        TextArea prametersText = new TextArea();
        prametersText.setHeight(TEXTS[1]);
        prametersText.setText(parameters.toString());
        realParameters.addItem(prametersText);
        this.addItem(realParameters);
    }
    private Widget formatLogData(String csv) {

		// This works like `formatCSV` in the output view: the text is escaped first, then the
		// replacement inserts the raw `TEXTS[16]` markup, and the result is left-aligned.
		final HTML html = new HTML(SafeHtmlUtils.htmlEscape(csv).replaceAll("", TEXTS[16]));
		html.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		return html;
	}

}
