package com.zalvevio.client.thin.gui.editors.comand.algo;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.interpretation.QualificationInterpreter;

import java.util.Map;

public class ParameterRoleActor {

	Map<String, WorkflowRole> parameterRoles;
	private String parameterKey;
	private WorkflowRole currentRole;
	private boolean enabled;
	private boolean visible;

	public ParameterRoleActor(final String parameterKey, final Map<String, WorkflowRole> parameterRolesOrNull, final WorkflowRole currentRole) {
		this.parameterRoles = parameterRolesOrNull;
		this.parameterKey = parameterKey;
		this.currentRole = currentRole;
		enabled = parameterRolesOrNull != null;
		visible = currentRole != null && QualificationInterpreter.parameterRoleVisibleTo(currentRole);
	}

	public void setLocked(final boolean locked) {
		if (isEditable()) {
			if (locked) {
				setToThisStage();
			} else {
				setToExecutionStage();
			}
		}
	}

	private void setToExecutionStage() {
		if (isEnabled())
			parameterRoles.put(parameterKey, WorkflowRole.ENDUSER);
	}

	private void setToThisStage() {
		if (isEnabled())
			parameterRoles.put(parameterKey, currentRole);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The parameter is unlocked only when roles are enabled, the current role may edit it and its
	 * assigned role is the end user. In every other case it is locked.
	 */
	public boolean isLocked() {
		if (isEnabled()) {
			if (isEditable()) {
				if (parameterRoles.containsKey(parameterKey)) {
					WorkflowRole role = parameterRoles.get(parameterKey);
					return !WorkflowRole.ENDUSER.equals(role);
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isEditable() {
		if (isEnabled()) {
			if (parameterRoles.containsKey(parameterKey)) {
				WorkflowRole parameterRole = parameterRoles.get(parameterKey);
				return currentRole.overrule(parameterRole);
			} else {
				return false;
			}
		} else {
			return true; // nothing is locked. All can be edited. We are on the algorithm-level.
		}
	}

}
