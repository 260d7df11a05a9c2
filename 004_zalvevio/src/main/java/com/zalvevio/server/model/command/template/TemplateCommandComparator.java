/*
 * Compares the installed template commands of an old and a new configuration and returns one diff
 * per created, updated or deleted command. Commands are matched by the id of
 * getNewTemplateCommand(). A null configuration or a null command list counts as empty, so
 * comparing null with a configuration of two commands yields two CREATED diffs.
 */
package com.zalvevio.server.model.command.template;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.server.ServerLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateCommandComparator {

	public static List<TemplateCommandDiff> createDiff(TemplateCommandManagerConfiguration oldConfiguration,
			TemplateCommandManagerConfiguration newConfiguration) {
		List<TemplateCommandDiff> diffs = new ArrayList<>();
		List<InstalledTemplateCommand> oldCommands = null;
		List<InstalledTemplateCommand> newCommands = null;
		if(oldConfiguration != null && oldConfiguration.getInstalledTemplateCommands() != null){
			oldCommands = oldConfiguration.getInstalledTemplateCommands();
		} else {
			oldCommands = new ArrayList<>();
		}
		if(newConfiguration != null && newConfiguration.getInstalledTemplateCommands() != null){
			newCommands = newConfiguration.getInstalledTemplateCommands();
		} else {
			newCommands = new ArrayList<>();
		}
		Map<String, InstalledTemplateCommand> oldCommandMap = new HashMap<>();
		for (InstalledTemplateCommand template : oldCommands) {
			// With duplicate ids in the old list, the later entry replaces the earlier one, the
			// replaced one is logged, and only the later one is compared.
			InstalledTemplateCommand removed = oldCommandMap.put(template.getNewTemplateCommand().getId(), template);
			if (removed != null) {
				ServerLoggers.serverLogger.error("Inconsistent Template Command configuration. Non unique Template Command: " + removed);
			}
		}
		// Ids in the new list are not checked for duplicates. If one repeats, its first entry
		// removes the old match, so the second is reported as CREATED.
		for (InstalledTemplateCommand template : newCommands) {
			String id = template.getNewTemplateCommand().getId();
			if (oldCommandMap.containsKey(id)) {
				InstalledTemplateCommand oldTemplate = oldCommandMap.get(id);
				// Equality is decided by InstalledTemplateCommand.equals, and an unchanged pair
				// adds no diff.
				if (!template.equals(oldTemplate)) { // Template Command updated
					diffs.add(new TemplateCommandDiff(TemplateCommandDiff.Dif.UPDATED, oldTemplate, template));
				}
				oldCommandMap.remove(id); // We don't need it any more. Anything that is left in this Map afterwards, has been deleted
			} else { // Template Command has been created
				diffs.add(new TemplateCommandDiff(TemplateCommandDiff.Dif.CREATED, null, template));
			}
		}
		// DELETED diffs come last, in HashMap iteration order rather than old-list order.
		for (InstalledTemplateCommand templateCommand : oldCommandMap.values()) {
			diffs.add(new TemplateCommandDiff(TemplateCommandDiff.Dif.DELETED, templateCommand, null));
		}

		return diffs;
	}
}
