/*
 * Shows navigators in a panel, at first as a title heading above the component of the single
 * navigator added, and as a JTabbedPane once a second one is added. After the switch, every
 * navigator, the first included, is a tab in the same order as the navigators list. Selection is
 * reported as an index into that list, and 0 while there are no tabs. A tab switch sets the
 * selected flag on every navigator and then calls each TabListener. setupRightOfTitle must come
 * before the first addNavigator, because the heading is built when a navigator is added.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorSource;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NavigatorPanel extends JPanel implements NavigatorSource
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Callback run after the selected navigator changes; in single mode setSelectedNavigatorIndex
	 * also runs it directly.
	 */
	public static interface TabListener
	  {
		  void onTabChanged();
	  }
	
    private final Collection<TabListener> listeners = new ArrayList<TabListener>();
    /**
     * Kept in parallel with components: the same index refers to the same navigator, and after the
     * switch to tabs also to the same tab.
     */
    private final List<Navigator> navigators = new ArrayList<Navigator>();
    private final List<JComponent> components = new ArrayList<JComponent>();

    /**
     * Heading row 0, stretched across the full width; shared by every heading added.
     */
    private final GridBagConstraints headingConstraints = new GridBagConstraints();

    /**
     * These three fields are set only while exactly one navigator is shown without tabs, and are
     * cleared when the tab pane replaces them.
     */
    private Navigator singletonNavigator;
    private JComponent singletonNavigatorHeading;
    private JComponent singletonNavigatorComponent;

    /**
     * Null until the second navigator is added; once set, it decides the display mode for the rest
     * of the panel's life.
     */
    private JTabbedPane tabPane;

    /**
     * Right-of-title settings from setupRightOfTitle, applied only to headings built later in
     * addNavigator.
     */
    private ClcIcon rightOfTitleIcon;
    private Runnable rightOfTitleRunnable;
    private String rightOfTitleTooltip;

    public NavigatorPanel()
    {
        setFocusable ( false );
        setLayout ( new GridBagLayout() );
        headingConstraints.gridy = 0;
        headingConstraints.weightx = 1.;
        headingConstraints.fill = GridBagConstraints.HORIZONTAL;
    }

    public void addNavigator ( final Navigator navigator )
    {
        // Uses the navigator's own component; the overload below accepts a different one.
        final JComponent component = navigator.getComponent();
        addNavigator ( navigator, component );
    }

    /**
     * Appends to both lists, matches preferred sizes and sets the selected flag, then either
     * places a heading and component (first call), converts to tabs (second call) or appends a tab
     * (later calls).
     */
    public void addNavigator ( final Navigator navigator, final JComponent navigatorComponent )
    {
        navigators.add ( navigator );
        components.add ( navigatorComponent );

        // Only the first navigator starts selected, which matches tab 0 being selected after the
        // switch; a third navigator added later starts unselected.
        if ( navigators.size() > 1 )
        {
            // Gives the new component the preferred size of the first one, so a tab switch does
            // not change the panel's size.
            setPreferredSizeToSame();
            navigator.setNavigatorSelected ( false );
        }
        else
        {
            setPreferredSizeToSame();
            navigator.setNavigatorSelected ( true );
        }

        if ( tabPane != null )
        {
            addTab ( navigator, navigatorComponent );
        }
        else
        {
            if ( singletonNavigatorComponent != null )
            {
                // The component is removed from the panel before it becomes the content of a tab.
                remove ( singletonNavigatorHeading );
                remove ( singletonNavigatorComponent );
                GridBagConstraints contentsConstraints = createContentsConstraints();

                // Without a right-of-title icon the tabbed layout has no heading, and the tab pane
                // keeps the contents constraints as created.
                if ( rightOfTitleIcon != null )
                {

                	// With several navigators the heading shows the fixed text "Browser" rather
                	// than one navigator's name.
                	TitlePanel.TitlePanelBuilder titlePanelBuilder = TitlePanel.build("Browser").setRightOfTitleIcon(rightOfTitleIcon).setRightOfTitleClickedRunner(rightOfTitleRunnable);
                	if(rightOfTitleTooltip != null)
                	{
                		titlePanelBuilder.setRightOfTitleTooltip(rightOfTitleTooltip);
                	}
                	JComponent collapserWidget = titlePanelBuilder.finish();
                    add ( collapserWidget, headingConstraints );
                    contentsConstraints.gridy = 1;
                }

                tabPane = new JTabbedPane();
                // The earlier navigator goes in first, so tab indexes keep matching the navigators
                // list.
                addTab ( singletonNavigator, singletonNavigatorComponent );
                addTab ( navigator, navigatorComponent );

                // Registered only after both tabs exist, so events from inserting them reach no
                // listener.
                tabPane.addChangeListener ( new TabChangeListener() );

                add ( tabPane, contentsConstraints );

                // Cleared because the component now lives in the tab pane; from here on the
                // tabPane field alone marks the mode.
                singletonNavigator = null;
                singletonNavigatorHeading = null;
                singletonNavigatorComponent = null;
            }
            else
            {
                // First navigator: the heading shows its name and the component goes in row 1
                // below it.
                singletonNavigator = navigator;
                TitlePanel.TitlePanelBuilder titlePanelBuilder = TitlePanel.build(navigator.getName());
                
                if ( rightOfTitleIcon != null )
                {
                	titlePanelBuilder.setRightOfTitleIcon(rightOfTitleIcon);
                	titlePanelBuilder.setRightOfTitleClickedRunner(rightOfTitleRunnable);
                	if(rightOfTitleTooltip != null)
                	{
                		titlePanelBuilder.setRightOfTitleTooltip(rightOfTitleTooltip);
                	}
                }
                
                singletonNavigatorHeading = titlePanelBuilder.finish();
                singletonNavigatorComponent = navigatorComponent;

                add ( singletonNavigatorHeading, headingConstraints );
                GridBagConstraints contentsConstraints = createContentsConstraints();
                contentsConstraints.gridy = 1;
                add ( singletonNavigatorComponent, contentsConstraints );
            }
        }
    }

    private void setPreferredSizeToSame()
    {
        // Relies on at least one component being present, which holds because it is called only
        // after an add.
        JComponent anyComponent = components.get ( 0 );
        Dimension preferredSize = anyComponent.getPreferredSize();
        for ( JComponent component : components )
        {
            component.setPreferredSize ( preferredSize );
        }
    }

    public int getSelectedNavigatorIndex()
    {
        if ( tabPane != null )
        {
            return tabPane.getSelectedIndex();
        }
        else
        {
            // Without tabs the only navigator, or none, is at index 0.
            return 0;
        }
    }

    public void setSelectedNavigatorIndex ( int selectedIndex )
    {
        if ( tabPane != null )
        {
            tabPane.setSelectedIndex ( selectedIndex );
        }
        else
        {
            // The index is ignored here; listeners are still called, so callers get the same
            // callback as after a tab switch.
            for ( TabListener listener : listeners )
            {
                listener.onTabChanged();
            }
        }
    }

    public Navigator getSelectedNavigator()
    {
        int index = getSelectedNavigatorIndex();
        // With no navigators added, get(0) throws IndexOutOfBoundsException.
        return navigators.get ( index );
    }

    public Navigator getNavigator ( String navigatorID )
    {
        // Linear search by class key; returns the first match, or null when none matches.
        for ( Navigator navigator : navigators )
        {
            if ( navigator.getClassKey().equals ( navigatorID ) )
            {
                return navigator;
            }
        }

        return null;
    }

    public List<Navigator> getNavigators()
    {
        // Returns the panel's own list, not a copy, so changes through it affect
        // getSelectedNavigator and the tab handling.
        return navigators;
    }

    public void cleanup()
    {
        // Forwards cleanup to each navigator; components and tabs stay in place.
        for ( Navigator navigator : navigators )
        {
            navigator.cleanup();
        }
    }

    private void addTab ( Navigator navigator, JComponent navigatorComponent )
    {
        tabPane.addTab ( navigator.getName(), navigatorComponent );
    }

    /**
     * A new instance on each call, so a caller can set gridy without affecting the others.
     */
    private static GridBagConstraints createContentsConstraints()
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1.;
        constraints.weighty = 1.;
        constraints.fill = GridBagConstraints.BOTH;
        return constraints;
    }

    private class TabChangeListener implements ChangeListener
    {
        public void stateChanged ( ChangeEvent e )
        {
            // Sets true only on the navigator at the tab's index and false on the others, then
            // notifies the listeners.
            int selectedIndex = getSelectedNavigatorIndex();
            for ( int i = 0; i < navigators.size(); i++ )
            {
                Navigator navigator = navigators.get ( i );
                boolean selected = ( selectedIndex == i );
                navigator.setNavigatorSelected ( selected );
            }

            for ( TabListener listener : listeners )
            {
                listener.onTabChanged();
            }
        }
    }

    /**
     * Has no effect until tabs exist, and unlike setSelectedNavigatorIndex it calls no listener in
     * single mode.
     */
    public void setCurrentNavigatorIndex ( int index )
    {
        if ( tabPane != null )
        {
            tabPane.setSelectedIndex ( index );
        }
    }

    public void setCurrentNavigatorId ( String navigatorID )
    {
        // The loop does not stop at a match: if several navigators share the id, the last one ends
        // up selected.
        for ( int i = 0; i < navigators.size(); i++ )
        {
            Navigator navigator = navigators.get ( i );
            if ( navigator.getClassKey().equals ( navigatorID ) )
            {
                setCurrentNavigatorIndex ( i );
            }
        }
    }

    public String getSelectedNavigatorId()
    {
        Navigator selectedNavigator = this.getSelectedNavigator();

        if ( selectedNavigator != null )
        {
            return selectedNavigator.getClassKey();
        }
        return null;
    }

    public void setupRightOfTitle ( ClcIcon rightOfTitleIcon, Runnable rightOfTitleRunner, String rightOfTitleTooltip )
    {
        // Checked first: once any navigator has been added, the heading is already built and would
        // not pick up the new settings.
        if ( singletonNavigator != null || tabPane != null )
        {
            throw new IllegalStateException ( "Too late to set up things right-of-title" );
        }

        if ( rightOfTitleIcon == null )
        {
            throw new IllegalArgumentException ( "Right-of-title-icon cannot be null" );
        }
        if ( rightOfTitleRunner == null )
        {
            throw new IllegalArgumentException ( "Right-of-title-runnable cannot be null" );
        }

        this.rightOfTitleIcon = rightOfTitleIcon;
        this.rightOfTitleRunnable = rightOfTitleRunner;
        // The tooltip may be null; in that case the heading gets no tooltip.
        this.rightOfTitleTooltip = rightOfTitleTooltip;
    }

    public void addTabListener ( TabListener listener )
    {
        listeners.add ( listener );
    }

    public void removeTabListener ( TabListener listener )
    {
        listeners.remove ( listener );
    }
}
