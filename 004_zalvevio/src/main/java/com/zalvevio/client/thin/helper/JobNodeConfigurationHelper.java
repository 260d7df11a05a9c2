package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A helper class for calculating the orphan commands for a list of job nodes, given the total
 * set of job commands.
 */
public class JobNodeConfigurationHelper {

	
	/**
	 * Given a list of job nodes and all the job commands fetched in the server, calculates which commands
	 * are orphane, i.e. not supported by any job nodes.
	 */
	public static List<ServerCommandReference> getOrphaneCommands(List<Node> nodes, ServerCommandReference[] allJobCommands) {
		List<NodeInfo> infos = new ArrayList<JobNodeConfigurationHelper.NodeInfo>();
		
		for (Node node : nodes) {
			NodeInfo ni = new NodeInfo(node.getSupportedCommandIds(), node.isSupportedCommandIdsEnabled());
			infos.add(ni);
		}
		return getOrphaneCommandsFromNodeInfo(infos, allJobCommands);
	}
	
	public static List<ServerCommandReference> getOrphaneCommandsFromNodeInfo(List<NodeInfo> infos, ServerCommandReference[] allJobCommands) {

		List<ServerCommandReference> orphaneCommands = new ArrayList<ServerCommandReference>();
		
		Set<String> commandsSupportedByAnyNode = new HashSet<String>();
		for (NodeInfo info: infos) {
			if (info.isSupportedCommandIdsEnabled() == false) {
				// A node that allows all commands leaves no command orphane
				return orphaneCommands;
			}
			commandsSupportedByAnyNode.addAll(info.getSupportedCommandIds());
		}
			
		for (int index = 0; index < allJobCommands.length; ++index) {
			ServerCommandReference cmdRef = allJobCommands[index];
			if (commandsSupportedByAnyNode.contains(cmdRef.getId())) {
				continue;
			}
			if (cmdRef.isMasterCommand())
				continue;
			orphaneCommands.add(cmdRef);
		}
		
		return orphaneCommands;
	}
	
	public static class NodeInfo {
		private List<String> supportedCommandIds;
		private boolean isSupportedCommandIdsEnabled;
		
		public NodeInfo(List<String> supportedCommandIds, boolean isSupportedCommandIdsEnabled) {
			this.supportedCommandIds = supportedCommandIds;
			this.isSupportedCommandIdsEnabled = isSupportedCommandIdsEnabled;
		}
		public List<String> getSupportedCommandIds() {
			return supportedCommandIds;
		}
		public boolean isSupportedCommandIdsEnabled() {
			return isSupportedCommandIdsEnabled;
		}
		
	}
}
