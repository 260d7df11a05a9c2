/*
 * Collects diagnostics reports about the setup of this server and, on a master node, of its job
 * nodes. `typesFor` turns the requested check type into the list of types to run, where null means
 * every type. The local reports are built first, one per type that has a case in the switch. When
 * this server is a master node, each configured job node is asked in turn through the facade of a
 * `NodeAndFacadeToCheck` built with the session. Each job node's reports, or one failed report per
 * type when the node cannot be asked, get a bold heading naming the node and are appended after
 * the local ones.
 */
package com.zalvevio.server.tools.diagnostics;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks the setup of this server, and of its job nodes when it is a master node, on behalf of a
 * session whose credentials are used to reach the job nodes.
 */
public class ConsistencyCheck {

	private final CLCServerApplicationSession session;

	public ConsistencyCheck(CLCServerApplicationSession session) {
		this.session = session;
	}

	/**
	 * The reports of this server for the given check type, or for every type when it is null,
	 * followed by the reports of each job node when this server is a master node. A job node that
	 * cannot be asked gives a failed report instead.
	 */
	public List<DiagnosticsReport> generateLocalAndJobNodesSystemConsistencyReport(DiagnosticsCheckType checkType) throws ServiceException {
		// The local list is a fresh ArrayList, so the job node reports can be appended to it.
		List<DiagnosticsReport> reports = generateLocalSystemConsistencyReport(checkType);
		SlaveNodeManagerConfiguration clusterConfiguration = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
		// Job nodes are only asked when the cluster subsystem is configured, this server is the
		// master node, and a node list exists; otherwise only the local reports are returned.
		if (clusterConfiguration != null && clusterConfiguration.getServerState() == ServerState.MASTER_NODE && clusterConfiguration.getSlavenodes() != null) {
			for (Node node : clusterConfiguration.getSlavenodes()) {
				reports.addAll(generateJobNodeReports(new NodeAndFacadeToCheck(node, session), checkType));
			}
		}
		return reports;
	}

	/**
	 * The reports of this server alone.
	 */
	public List<DiagnosticsReport> generateLocalSystemConsistencyReport(DiagnosticsCheckType checkType) throws ServiceException {
		List<DiagnosticsReport> reports = new ArrayList<DiagnosticsReport>();
		for (DiagnosticsCheckType type : typesFor(checkType)) {
			// A type with no case here adds no report, so the list can be shorter than the types
			// requested.
			switch (type) {
			case GRID_SETUP_STATUS:
				reports.add(checkGridSetup());
				break;
			case INSTALLED_LICENSE_FILES:
				reports.add(ConsistencyCheckLicense.listInstalledLicenseFiles());
				break;
			}
		}
		return reports;
	}

	private List<DiagnosticsReport> generateJobNodeReports(NodeAndFacadeToCheck nodeToCheck, DiagnosticsCheckType checkType) {
		// The heading uses the display name, or the service host when no display name is set.
		String nodeName = nodeToCheck.node.getDisplayName() != null ? nodeToCheck.node.getDisplayName() : nodeToCheck.node.getServiceHost();
		List<DiagnosticsReport> reports = new ArrayList<DiagnosticsReport>();
		try {
			// The check type is passed on unchanged, including null, so the node itself expands
			// null to all of its types.
			List<DiagnosticsReport> nodeReports = nodeToCheck.getNodeFacade().generateSystemDiagnosticsReport(checkType);
			if (nodeReports != null) {
				reports.addAll(nodeReports);
			}
		} catch (Exception e) {
			// Any failure, including one while building the facade, gives one failed report per
			// requested type. With a null type that is one per value of DiagnosticsCheckType, so
			// the output lines up with what a successful answer would contain.
			for (DiagnosticsCheckType type : typesFor(checkType)) {
				DiagnosticsReport report = new DiagnosticsReport(type);
				report.setCheckOk(false);
				report.getTestResultDescriptionsHtml().add("Could not check the job node: " + e.getMessage());
				reports.add(report);
			}
		}
		for (DiagnosticsReport report : reports) {
			// Inserting at index 0 puts the node heading before every other line of each report,
			// whether the node answered or failed.
			report.getTestResultDescriptionsHtml().add(0, "<b>Job node " + nodeName + "</b>");
		}
		return reports;
	}

	/**
	 * Each grid preset needs its DRMAA library, a shared work directory that can be written, and
	 * the directory the grid worker is deployed to.
	 */
	private DiagnosticsReport checkGridSetup() throws ServiceException {
		DiagnosticsReport report = new DiagnosticsReport(DiagnosticsCheckType.GRID_SETUP_STATUS);
		List<String> results = report.getTestResultDescriptionsHtml();
		// The report starts as OK, and any preset with a problem turns it to failed; with no
		// presets it stays OK and only says so.
		report.setCheckOk(true);
		GridConfiguration gridConfiguration = (GridConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_GRID);
		// A missing grid configuration and a missing preset list are both treated as an empty
		// list.
		List<GridPreset> presets = gridConfiguration != null && gridConfiguration.getGridPresets() != null ? gridConfiguration.getGridPresets() : Collections.<GridPreset>emptyList();
		if (presets.isEmpty()) {
			results.add("No grid presets are configured");
			return report;
		}
		for (GridPreset preset : presets) {
			List<String> problems = new ArrayList<String>();
			if (!isReadableFile(preset.getDrmaaNativeLibPath())) {
				problems.add("the DRMAA library " + preset.getDrmaaNativeLibPath() + " cannot be read");
			}
			if (!isWritableDirectory(preset.getGridSharedWorkDir())) {
				problems.add("the shared work directory " + preset.getGridSharedWorkDir() + " is not a directory that can be written");
			}
			// A null executable path, or a path with no parent directory such as a bare file name,
			// counts as a missing worker directory.
			File executable = preset.getGridExecuteablePath() != null ? new File(preset.getGridExecuteablePath()) : null;
			if (executable == null || executable.getParentFile() == null || !executable.getParentFile().isDirectory()) {
				problems.add("the grid worker directory of " + preset.getGridExecuteablePath() + " does not exist");
			}
			if (problems.isEmpty()) {
				results.add("<b>" + preset.getPresetName() + ":</b> OK");
			} else {
				report.setCheckOk(false);
				// All problems of one preset are joined on one line, for example "the DRMAA
				// library x cannot be read; the shared work directory y is not a directory that
				// can be written".
				results.add("<b>" + preset.getPresetName() + ":</b> " + String.join("; ", problems));
			}
		}
		return report;
	}

	private static boolean isReadableFile(String path) {
		// isFile rejects directories, so a DRMAA path that names a folder fails this check even
		// when it can be read.
		return path != null && new File(path).isFile() && new File(path).canRead();
	}

	private static boolean isWritableDirectory(String path) {
		return path != null && new File(path).isDirectory() && new File(path).canWrite();
	}

	/**
	 * A null type expands to every enum value in declaration order; otherwise the result is a
	 * one-element list that cannot be modified, which is fine because callers only iterate over
	 * it.
	 */
	private static List<DiagnosticsCheckType> typesFor(DiagnosticsCheckType checkType) {
		if (checkType == null) {
			List<DiagnosticsCheckType> types = new ArrayList<DiagnosticsCheckType>();
			Collections.addAll(types, DiagnosticsCheckType.values());
			return types;
		}
		return Collections.singletonList(checkType);
	}
}
