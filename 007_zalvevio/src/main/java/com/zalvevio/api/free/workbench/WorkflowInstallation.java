/*
 * Records the outcome of installing a workflow, built only through static factories because the
 * constructor is private. success stores the installed workflow. failed stores error messages.
 * duplicate stores the clashing workflow and whether its version matches. process stores only a
 * Location. The private Type is exposed only through isSuccess and isDuplicate, so a PROCESS
 * result and a FAILURE result both answer false to both.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collections;
import java.util.List;

public class WorkflowInstallation
{

    /**
     * PROCESS is created only by process(), the only factory that also sets a location.
     */
    private enum Type
    {
        SUCCESS,
        FAILURE,
        DUPLICATE_SAME_VERSION,
        DUPLICATE_DIFFERENT_VERSION,
        PROCESS;
    }

    /**
     * Each constant carries a human-readable phrase describing where the workflow was installed.
     */
    public enum Location
    {
        LOCAL( "in the workbench" ),
        SERVER( "on a server" ),
        REMOTE( "exported as file" );

        private String description;

        Location( String desc )
        {
            this.description = desc;
        }

        public String getDescription()
        {
            return description;
        }
    }

    private final Type type;

    /**
     * Held by reference as passed to the factory, so later changes by the caller to that list show
     * through errors().
     */
    private final List<String> errors;

    private final Workflow duplicate;

    /**
     * Set only by success(); null for every other outcome.
     */
    private InstallableWorkflow installedWorkflow;

    /**
     * Set only by process(); results from the other factories report null.
     */
    private Location location;

    private WorkflowInstallation( List<String> errors, Type type, Workflow workflow )
    {
        this.errors = errors;
        this.type = type;
        this.duplicate = workflow;
    }

    private void setLocation( Location location )
    {
        this.location = location;
    }

    public Location getLocation()
    {
        return location;
    }

    /**
     * A PROCESS result has an empty error list, no installed workflow and no duplicate.
     */
    public static WorkflowInstallation process( Location location )
    {
        List<String> empty = CreateList.of();
        WorkflowInstallation installation = new WorkflowInstallation( empty, Type.PROCESS, null );
        installation.setLocation( location );
        return installation;
    }

    public static WorkflowInstallation failed( String error )
    {
        // Wraps the single message in a one-element list and delegates to the list overload.
        return failed( CreateList.of( error ) );
    }

    public static WorkflowInstallation failed( List<String> errors )
    {
        return new WorkflowInstallation( errors, Type.FAILURE, null );
    }

    public static WorkflowInstallation success( InstallableWorkflow workflow )
    {
        WorkflowInstallation workflowInstallation = new WorkflowInstallation( CreateList.<String> of(), Type.SUCCESS, null );
        workflowInstallation.installedWorkflow = workflow;
        return workflowInstallation;
    }

    public boolean isSuccess()
    {
        return type == Type.SUCCESS;
    }

    /**
     * The view cannot be modified through this object, but it still reflects any changes made to
     * the underlying list.
     */
    public List<String> errors()
    {
        return Collections.unmodifiableList( errors );
    }

    public InstallableWorkflow getInstalledWorkflow()
    {
        return installedWorkflow;
    }

    public static WorkflowInstallation duplicate( List<String> list, boolean sameVersion, Workflow workflow )
    {
        // sameVersion only chooses between the two duplicate types; isDuplicate treats both alike.
        return new WorkflowInstallation( list, sameVersion ? Type.DUPLICATE_SAME_VERSION : Type.DUPLICATE_DIFFERENT_VERSION, workflow );
    }

    public boolean isDuplicate()
    {
        return type == Type.DUPLICATE_DIFFERENT_VERSION || type == Type.DUPLICATE_SAME_VERSION;
    }

    public Workflow getDuplicate()
    {
        return duplicate;
    }
}
