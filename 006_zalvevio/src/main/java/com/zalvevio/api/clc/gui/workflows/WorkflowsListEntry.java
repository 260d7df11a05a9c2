/*
 * Builds one read-only row of a styled list for an installable workflow, showing its name with
 * icon, a short id, then author, organization and version lines stacked in a single GridBagLayout
 * column. The static factory constructs the row and then calls init, which installs the layout and
 * adds the labels. All adds share one GridBagConstraints whose gridy is bumped after each label,
 * so labels appear top to bottom in call order. Selection is switched off because isSelectable
 * returns false.
 */
package com.zalvevio.api.clc.gui.workflows;

import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowInformation;
import com.zalvevio.api.free.workbench.WorkflowManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;

public class WorkflowsListEntry extends StyledListEntry {

    private static final long serialVersionUID = 1L;
    
    /**
     * Used in init to look up the WorkflowInformation shown in the author, organization and
     * version lines.
     */
    protected WorkbenchManager manager;
    /**
     * Shared placement cursor for every label; it is created in setDefaultConstraints and must
     * exist before any label is added.
     */
    protected GridBagConstraints gridConstraints;

    protected InstallableWorkflow workflow;

    /**
     * Runs init only after the constructor has stored manager and workflow, because init reads
     * both fields.
     */
    public static WorkflowsListEntry getListEntry(StyledList parentList, WorkbenchManager manager,
            InstallableWorkflow workflow) {
        WorkflowsListEntry newEntry = new WorkflowsListEntry(parentList, manager, workflow);
        newEntry.init();
        return newEntry;
    }
    
    protected WorkflowsListEntry(StyledList parentList, WorkbenchManager manager,
            InstallableWorkflow wf) {
        // The list entry is keyed by the workflow's unique id, the same id addWorkflowId shortens
        // for display.
        super(parentList, wf.getUniqueId());

        this.manager = manager;
        this.workflow = wf;
    }

    @Override
    protected void init() {
        setDefaultConstraints();
        addWorkflowMetaInformation(manager.getWorkflowManager());
    }
    
    
    protected void addLabel(String text) {
        JLabel versionLabel = new JLabel(text);
        versionLabel.setOpaque(false);
        versionLabel.setFont(CLCStyles.FONT_SMALL);
        versionLabel.setForeground(Color.BLACK);
        add(versionLabel, gridConstraints);
        // Moving to the next row keeps the next label from overlapping this one.
        gridConstraints.gridy++;
    }

    protected void setDefaultConstraints() {
        setLayout(new GridBagLayout());

        // Every label goes in column 1 and stretches across the row's width, left-aligned, with 5
        // pixels on each side and 2 below.
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 1;
        gridConstraints.gridheight = 1;
        gridConstraints.weightx = 1.0;
        gridConstraints.weighty = 0.0;
        gridConstraints.anchor = GridBagConstraints.WEST;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.insets = new Insets(0, 5, 2, 5);
        gridConstraints.ipadx = 0;
        gridConstraints.ipady = 0;
    }
    
    private void addWorkflowName(){
        JLabel nameLabel = new JLabel(workflow.getName());
        Icon workflowIcon = workflow.getIcon();
        nameLabel.setIcon(workflowIcon);
        nameLabel.setFont(CLCStyles.FONT_STRONG);
        nameLabel.setForeground(Color.BLACK);
        add(nameLabel, gridConstraints);
        gridConstraints.gridy++;
    }
    
    private void addWorkflowId(){
        String id = WorkflowIdClassification.getSimpleIdFromPluginId(workflow.getUniqueId());
        JLabel idLabel = new JLabel("Workflow id: "+id);
        idLabel.setForeground(Color.BLACK);
        add(idLabel, gridConstraints);
        gridConstraints.gridy++;
    }
    
    private void addWorkflowMetaInformation(WorkflowManager workflowManager){
        addWorkflowName();
        addWorkflowId();
        // Author, organization and version lines follow the name and id, in that order.
        WorkflowInformation infos = workflowManager.getWorkflowInformation(workflow);
        addLabel(infos.getAuthorInformation());
        addLabel(infos.getOrganizationInformation());
        addLabel(infos.getWorkflowVersion());
    }
    
    /**
     * With false, select and unselect below do nothing; a subclass that returns true gets the
     * inherited behaviour back.
     */
    public boolean isSelectable(){
        return false;
    }
    
    @Override
    public void select() {
        if(isSelectable()) {
            super.select();
        }
    }
    
    @Override
    public void unselect() {
        if(isSelectable()) {
            super.unselect();
        }
    }
}
