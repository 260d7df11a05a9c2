/*
 * Holds one change between two template command configurations: its kind, plus the command before
 * and after it.
 */
package com.zalvevio.server.model.command.template;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;

public class TemplateCommandDiff {

	public enum Dif {
		CREATED, UPDATED, DELETED
	}

	private Dif dif;
	/**
	 * In TemplateCommandComparator output, oldCommand is null for CREATED and newCommand is null
	 * for DELETED. Both are set for UPDATED.
	 */
	private InstalledTemplateCommand oldCommand;
	private InstalledTemplateCommand newCommand;

	public TemplateCommandDiff(Dif dif, InstalledTemplateCommand oldCommand, InstalledTemplateCommand newCommand) {
		this.dif = dif;
		this.oldCommand = oldCommand;
		this.newCommand = newCommand;
	}

	public Dif getDif() {
		return dif;
	}

	public InstalledTemplateCommand getOldCommand() {
		return oldCommand;
	}

	public InstalledTemplateCommand getNewCommand() {
		return newCommand;
	}
	
}
