/*
 * Wraps a workflow's Properties object and the workflow itself. The constructor fixes a sorted
 * list of visible keys once: it drops keys in IGNORE_INFORMATION and adds the synthetic
 * referenced_data key for installable workflows. The iterator walks that list and builds read-only
 * entries whose values are computed on each getValue call, either through the static VALUE_MAPPERS
 * table or, for referenced_data, from the workflow's reference objects. The plain accessors read
 * selected properties directly and supply defaults when a property is missing.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * Gives iteration access to the information properties of a workflow, with values mapped to a readable form,
 * and easy access to selected properties such as icon, help, toolbox group, vendor and version.
 */
public class WorkflowInformation implements Iterable<Entry<String, Object>>
{
    /**
     * Synthetic key that is never read from the properties; the constructor adds it only when the
     * workflow is an InstallableWorkflow.
     */
    public static final String REFERENCED_DATA = "referenced_data";

    public final static String WORKFLOW_ICON_KEY = "workflow_icon";

    public final static String WORKFLOW_TOOLBOX_GROUP_KEY = "workflow_toolbox_group";

    public final static String WORKFLOW_PREFERRED_LOCATION_KEY = "workflow_preferred_menu_location";

    public final static String WORKFLOW_API_VERSION_KEY = "workflow_api_version";

    public final static String WORKFLOW_HELP_ID = "workflow_help_id";

    public final static String WORKFLOW_HELP_SET_NAME = "workflow_help_set_name";

    /**
     * Has the same value as WORKFLOW_ICON_KEY, so listing it in IGNORE_INFORMATION also hides the
     * icon key from iteration while getIconPath can still read it.
     */
    public final static String WORKFLOW_WORKBENCH_ICON_KEY = "workflow_icon";

    /**
     * Filled once by the static block below and only read afterwards. Keys without a mapper are
     * shown as their raw property string.
     */
    private static final Map<String, Mapper<String, Object>> VALUE_MAPPERS = new HashMap<String, Mapper<String, Object>>();

    /**
     * Keys hidden from iteration; the help id, icon and preferred location among them remain
     * available through their dedicated getters.
     */
    private final static List<String> IGNORE_INFORMATION = CreateList.of( "description", "workbench_featureset",
        WORKFLOW_WORKBENCH_ICON_KEY, WORKFLOW_HELP_ID, "major_version", "minor_version", WORKFLOW_PREFERRED_LOCATION_KEY );

    /**
     * Resolves a group key through the shared WorkbenchManager. It throws NullPointerException if
     * getSharedInstance has not been set when a value is read.
     */
    private static final Mapper<String, Object> TO_ACTIONGROUP = new Mapper<String, Object>() {
        @Override
        public Object getMappingOf( String source )
        {
            return WorkbenchManager.getSharedInstance().getActionManager().findActionGroup( source );
        }

    };

    static
    {
        VALUE_MAPPERS.put( "id", new Mapper<String, Object>() {
            @Override
            public Object getMappingOf( String source )
            {
                return WorkflowIdClassification.getSimpleIdFromPluginId( source );
            }
        } );

        VALUE_MAPPERS.put( WORKFLOW_TOOLBOX_GROUP_KEY, TO_ACTIONGROUP );

        // Double.parseDouble accepts surrounding whitespace but throws NumberFormatException for a
        // non-numeric value, and that exception surfaces from Entry.getValue.
        final Mapper<String, Object> versionMapper = new Mapper<String, Object>() {

            @Override
            public Object getMappingOf( String source )
            {
                return WorkflowTool.adjustVersion( Double.parseDouble( source ) );
            }

        };
        VALUE_MAPPERS.put( WORKFLOW_API_VERSION_KEY, versionMapper );

        // Support for old style workbench key: "workbench_api_version"
        Mapper<String, Object> oldStyleApiVersionMapper = new Mapper<String, Object>()
        {

            @Override
            public Object getMappingOf( String source )
            {
                return ProgramInfo.versionNumberToObject( source );
            }

        };
        // The old key is parsed with ProgramInfo.versionNumberToObject rather than as a double, so
        // both key styles stay readable.
        VALUE_MAPPERS.put( "workbench_api_version", oldStyleApiVersionMapper );
    }

    private final Properties informations;

    private final Workflow workflow;

    private final List<String> sortedKeys;

    /**
     * The Properties object is kept by reference: keys added to it later never appear in the
     * iteration because sortedKeys is built only here, but changed values do show, since values
     * are read lazily.
     */
    public WorkflowInformation( Properties prop, Workflow workflow )
    {
        informations = prop;
        this.workflow = workflow;
        sortedKeys = CreateList.of();
        if( workflow instanceof InstallableWorkflow )
        {
            sortedKeys.add( REFERENCED_DATA );
        }
        for( Object object : informations.keySet() )
        {
            // Keys are cast to String; a Properties object holding a non-String key makes the
            // constructor throw ClassCastException.
            String key = (String) object;
            if( IGNORE_INFORMATION.contains( key ) )
            {
                continue;
            }

            sortedKeys.add( key );
        }
        // Uses natural String order with the synthetic key sorted in among the rest; for example,
        // name, referenced_data and version come out in that order.
        Collections.sort( sortedKeys );
    }

    public String getIconPath()
    {
        // Trimmed, so trailing spaces from a properties file do not end up in the resource path; a
        // default path is used when the key is absent.
        return informations.getProperty( WORKFLOW_ICON_KEY, "actions/installed_workflow_action" ).trim();
    }

    public String getHelpSetName()
    {
        return informations.getProperty( WORKFLOW_HELP_SET_NAME, "ZalveVioHelp" ).trim();
    }

    public String getWorkflowHelpId()
    {
        // Unlike the other getters, this one returns null when the key is absent and does not trim
        // the value.
        return informations.getProperty( WORKFLOW_HELP_ID, null );
    }

    public ActionGroup getWorkflowActionGroup()
    {
        // When no toolbox group is configured, PublicActionGroupKeys.WORKFLOW_ACTIONGROUP_KEY is
        // looked up instead; the result depends on findActionGroup.
        return (ActionGroup) TO_ACTIONGROUP
            .getMappingOf( informations.getProperty( WORKFLOW_TOOLBOX_GROUP_KEY, PublicActionGroupKeys.WORKFLOW_ACTIONGROUP_KEY ) );
    }

    public int getWorkflowPreferredMenuLocation()
    {
        String value = informations.getProperty( WORKFLOW_PREFERRED_LOCATION_KEY, "0" );
        try
        {
            // Integer.parseInt does not trim, so "12" gives 12 but " 12" or "abc" fall into the
            // catch and give 0.
            return Integer.parseInt( value );
        }
        catch( Exception e )
        {
            // invalid workflow. Return default location
            return 0;
        }
    }

    public String getAuthorInformation()
    {
        // Missing vendor properties are concatenated as the text "null", so with neither key set
        // the result is "null - null".
        return informations.getProperty( "vendor_name" ) + " - "
            + informations.getProperty( "vendor_email" );
    }

    public String getOrganizationInformation()
    {
        return informations.getProperty( "vendor_id" );
    }

    public String getWorkflowVersion()
    {
        return informations.getProperty( "version" );
    }

    /**
     * Capitalization runs before underscores become spaces, so capitalizeWords sees the
     * underscored form. A null key gives an empty string.
     */
    public static String formatAndCapitalize( String key )
    {
        if( key == null )
        {
            return "";
        }

        return StringTools.capitalizeWords( key ).replaceAll( "_", " " );
    }

    @Override
    public Iterator<Map.Entry<String, Object>> iterator()
    {
        // Each call starts a fresh pass over the fixed key list.
        final Iterator<String> iter = sortedKeys.iterator();
        return new InformationIterator( iter );
    }

    private final class InformationIterator implements Iterator<Entry<String, Object>>
    {
        private final Iterator<String> iter;

        private InformationIterator( Iterator<String> iter )
        {
            this.iter = iter;
        }

        @Override
        public boolean hasNext()
        {
            return iter.hasNext();
        }

        @Override
        public Entry<String, Object> next()
        {
            String key = iter.next();

            // The referenced_data key is added only for an InstallableWorkflow, which is what lets
            // createReferenceEntry cast the workflow without a check.
            if( key.equals( REFERENCED_DATA ) )
            {
                return createReferenceEntry( key );
            }

            return createMappedEntry( key );
        }

        private Entry<String, Object> createMappedEntry( final String key )
        {
            return new Entry<String, Object>()
            {

                @Override
                public Object setValue( Object value )
                {
                    // Ignores the value and returns null, so entries are read-only views.
                    return null;
                }

                @Override
                public Object getValue()
                {
                    String property = informations.getProperty( key );
                    if( VALUE_MAPPERS.containsKey( key ) )
                    {
                        Object mapping = VALUE_MAPPERS.get( key ).getMappingOf( property );
                        // A mapper returning null, for example a toolbox group key with no
                        // matching action group, is shown as an empty string.
                        return mapping != null ? mapping : "";
                    }
                    return property;
                }

                @Override
                public String getKey()
                {
                    return key;
                }
            };
        }

        private Entry<String, Object> createReferenceEntry( final String key )
        {
            return new Entry<String, Object>()
            {

                @Override
                public Object setValue( Object value )
                {
                    return null;
                }

                @Override
                public Object getValue()
                {
                    List<WorkflowReferenceData> referenceData = ((InstallableWorkflow) workflow).getReferenceData();

                    // The set removes duplicate names when several reference data items point to
                    // the same location and organism.
                    Set<String> refDataNames = CreateSet.of();
                    for( WorkflowReferenceData each : referenceData )
                    {
                        for( WorkflowReferenceObject referenceObject : each.getReferenceObjects() )
                        {
                            String location = referenceObject.getLocation();
                            String organism = referenceObject.getOrganism();
                            String refDataName = formatAndCapitalize( location );
                            if( organism != null )
                            {
                                // A location with an organism becomes "<formatted location>
                                // (<formatted organism>)"; without an organism only the formatted
                                // location is added.
                                refDataName = refDataName + " (" + formatAndCapitalize( organism ) + ")";
                            }
                            refDataNames.add( refDataName );
                        }
                    }
                    // The collected names are joined with ", " into one display string.
                    return IterableTools.toString( refDataNames, ", " );
                }

                @Override
                public String getKey()
                {
                    return key;
                }
            };
        }

        @Override
        public void remove()
        {
            // The iteration is read-only, so removal is rejected.
            throw new UnsupportedOperationException();
        }

    }
}
