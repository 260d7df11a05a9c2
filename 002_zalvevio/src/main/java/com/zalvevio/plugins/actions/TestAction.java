/*
 * Defines a debug action that appears in menus, prints a line when it is initialised, and adds
 * itself to the debug action group. Executing it does nothing.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * A debug action that does nothing when executed.
 */
public class TestAction extends DefaultClcAction
{
    private static final long serialVersionUID = -7820833183274358414L;

    @Override
    public double getVersion()
    {
        return 1.0;
    }

    @Override
    public String getClassKey()
    {
        return "void";
    }

    @Override
    public String getName()
    {
        return "Test action";
    }

    @Override
    public boolean isInMenu()
    {

        return true;
    }

    @Override
    public void init( WorkbenchManager manager )
    {
        // The base initialisation runs first. The console message and the group registration
        // follow it on every call to init.
        super.init( manager );
        System.out.println( "Test action inited" );
        StaticActionGroupDefinitions.DEBUG_GROUP.addAction( this );
    }

    /**
     * The body is empty, so triggering this action has no effect of its own.
     */
    @Override
    protected void execute( ActionEvent event ) throws Exception
    {
    }
}
