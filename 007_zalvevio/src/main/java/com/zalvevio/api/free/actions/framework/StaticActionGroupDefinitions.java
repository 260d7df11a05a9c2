/*
 * Builds the application's fixed tree of action groups (menus, menu areas, submenus and toolbar
 * entries) in one static pass and keeps each group in a static field. createDefaultActionGroups
 * must run first. It creates every group with the given manager, ties each sub group to its parent
 * through the constructor, sets a preferred menu location and sometimes a mnemonic, and collects
 * the parentless top-level groups in an insertion-ordered map. getTopActionGroups reads that same
 * shared map, and other code reads the public static fields, which stay null until the creation
 * call. Some groups are anonymous subclasses that decide toolbar, menu-bar or toolbox visibility
 * each time they are asked.
 */
package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purpose of this class is to define ActionGroups at framework level.
 */
public final class StaticActionGroupDefinitions {

	private StaticActionGroupDefinitions() { // prevent instantiation
	};

	// top level action groups

	/** A generic File action group */
	private static final String FILE = "actiongroup.filegroup";
	/** A generic Edit action group */
	private static final String EDIT = "actiongroup.editgroup";
	/**
	 * Id of the group that createDefaultActionGroups labels "Download", not Search; its mnemonic D
	 * and DOWNLOAD_ORDER match that label.
	 */
	private static final String SEARCH = "actiongroup.search";
	/**
	 * Id of the Workflows group, which reports itself as never in the menu bar and only
	 * conditionally in the toolbar.
	 */
	private static final String WORKFLOW = "actiongroup.workflow";
	/** The View menu group source id prefix */
	private static final String VIEW = "actiongroup.view";
	/** The Connections menu group source id prefix */
	private static final String CONNECTIONS = "actiongroup.connections";
	/** The Utilities menu group source id */
	private static final String UTILITIES = "actiongroup.utilities";
	/** The Toolbox menu group source id prefix */
	private static final String TOOLBOX = "actiongroup.toolbox";
	/** The Workspace menu group source id prefix */
	private static final String WORKSPACE = "actiongroup.workspace";
	/** The Help menu group source id prefix */
	private static final String HELP = "actiongroup.help";
	/** The developer menu group source id prefix */
	private static final String DEBUG = "actiongroup.debug";

	// file sub groups
	private static final String FILE_NEW = FILE + ".new";
	/**
	 * Sub group ids are built by appending a suffix to the parent id, so FILE_CLOSE resolves to
	 * "actiongroup.filegroup.close".
	 */
	private static final String FILE_LOCATION_ACTIONS = FILE + ".locationactions";
	private static final String FILE_CLOSE = FILE + ".close";
	private static final String FILE_IMPORT_EXPORT = FILE + ".importexport";
	/**
	 * One level deeper than the other file ids: "actiongroup.filegroup" + ".importexport" +
	 * ".import" gives "actiongroup.filegroup.importexport.import". The Import group uses this id,
	 * while the group in FILE_EXPORT_GROUP uses FILE_IMPORT_EXPORT itself.
	 */
	private static final String FILE_IMPORT_ACTIONS = FILE_IMPORT_EXPORT + ".import";
	private static final String FILE_PRINT = FILE + ".print";
	private static final String FILE_EXIT = FILE + ".exit";

	// edit subgroups
	private static final String EDIT_UNDOREDO = EDIT + ".undoredo";
	private static final String EDIT_COPYPASTE = EDIT + ".copypaste";
	private static final String EDIT_ORGANIZE = EDIT + ".organize";
	private static final String EDIT_RECYCLE = EDIT + ".recycle";
	/**
	 * Despite the constant's name, the id ends in ".select", and the group built with it is
	 * labelled "Edit/Select".
	 */
	private static final String EDIT_PREFERENCES = EDIT + ".select";

	/**
	 * Does not use the TOOLBOX prefix; it names the area placed inside TOOLBOX_GROUP, which also
	 * holds the Custom Solutions submenu.
	 */
	private static final String TOOLBOX_TOPGROUP = "actiongroup.calculate.topgroup";

	// view subgroups
	private static final String VIEW_SPLIT = VIEW + ".split";
	private static final String VIEW_MAXIMIZE = VIEW + ".split";
	private static final String VIEW_FIT = VIEW + ".fit";
	private static final String VIEW_SHOW_HIDE = VIEW + ".show";
	private static final String VIEW_TOOLBOX = VIEW + ".toolbox";
	private static final String VIEW_TOOLBOX_TAB = VIEW_TOOLBOX + ".tab";

	/**
	 * Gives "actiongroup.connections.top", the id of the only area this class places inside the
	 * Connections menu.
	 */
	private static final String CONNECTIONS_TOPGROUP = CONNECTIONS + ".top";

	// utilities subgroups
	private static final String UTILITIES_FIND = "actiongroup.utils.find";
	/**
	 * The utilities area ids share the prefix "actiongroup.utils" rather than UTILITIES, and
	 * UTILITIES_CUSTOM ends in ".misc".
	 */
	private static final String UTILITIES_MANAGE = "actiongroup.utils.manage";
	private static final String UTILITIES_CUSTOM = "actiongroup.utils.misc";
	// workspace subgroups
	private static final String WORKSPACE_TOPGROUP = WORKSPACE + ".top";

	// help subgroups
	private static final String HELP_TOP = HELP + ".top";
	private static final String HELP_ONLINE = HELP + ".license";
	private static final String HELP_LICENSE = HELP + ".license";
	private static final String HELP_ABOUT = HELP + ".about";
	private static final String HELP_HELP_ID = HELP + ".help";
	private static final String HELP_PLUGIN = HELP + ".plugin";
	private static final String HELP_PLUGIN_SUBGROUP = HELP + ".plugin.sub";
	// developer subgroup ids
	private static final String DEBUG_TOP = DEBUG + ".top";
	/**
	 * Resolves to "actiongroup.debug.debug" and is used by the developer area labelled "Debug".
	 */
	private static final String DEBUG_SUB = DEBUG + ".debug";
	private static final String DEBUG_MISC = DEBUG + ".misc";
	private static final String DEBUG_CACHE = DEBUG + ".cache";
	private static final String DEBUG_READMAPPING = DEBUG + ".readmapping";
	private static final String DEBUG_CLCOBJECT = DEBUG + ".clcobject";
	private static final String DEBUG_RESOLUTION = DEBUG + ".resolution";
	private static final String DEBUG_PLUGINS = DEBUG + ".plugins";
	private static final String DEBUG_PREFERENCES = DEBUG + ".preferences";
	private static final String DEBUG_TRACK = DEBUG + ".track";

	/**
	 * Stands apart from the other prefixes; the group built with it nests under TOOLBOX_TOP_GROUP,
	 * not under a top-level menu.
	 */
	private static final String CUSTOM_SOLUTIONS = "actiongroup.custom.solutions";
	// "top level" action groups (toplevel menus)
	public static ActionGroup FILE_GROUP;
	public static ActionGroup EDIT_GROUP;
	/**
	 * Other classes cannot read the private groups through these fields. Those that are registered
	 * reach callers only through the map that createDefaultActionGroups returns.
	 */
	private static ActionGroup SEARCH_GROUP;
	private static ActionGroup WORKFLOW_GROUP;
	public static ActionGroup VIEW_GROUP;
	private static ActionGroup CONNECTIONS_GROUP;
	public static ActionGroup CONNECTIONS_TOP_GROUP;
	private static ActionGroup UTILITIES_GROUP;
	public static ActionGroup UTILITIES_FIND_GROUP;
	public static ActionGroup UTILITIES_MANAGE_GROUP;
	public static ActionGroup UTILITIES_CUSTOM_GROUP;
	private static ActionGroup TOOLBOX_GROUP;
	private static ActionGroup WORKSPACE_GROUP;
	private static ActionGroup HELP_GROUP;
	/**
	 * Assigned on every creation call, but it enters the top-level map only in debug mode.
	 */
	public static ActionGroup DEVELOPER_TOOLS_GROUP;

	// sub action groups
	public static ActionGroup FILE_NEW_GROUP;
	/**
	 * Nested inside FILE_NEW_SUB_GROUP, so it is two levels below FILE_NEW_GROUP.
	 */
	public static ActionGroup FILE_NEW_LOCATION_GROUP;
	public static ActionGroup FILE_LOCATION_ACTIONS_GROUP;
	public static ActionGroup FILE_CLOSE_GROUP;
	public static ActionGroup FILE_EXPORT_GROUP;
	public static ActionGroup FILE_IMPORT_GROUP;
	public static ActionGroup FILE_PRINT_GROUP;
	public static ActionGroup FILE_EXIT_GROUP;
	public static ActionGroup FILE_NEW_SUB_GROUP;

	public static ActionGroup EDIT_ORGANIZE_GROUP;
	public static ActionGroup EDIT_UNDO_REDO_GROUP;
	public static ActionGroup EDIT_COPY_PASTE_GROUP;
	public static ActionGroup EDIT_RECYCLE_GROUP;
	public static ActionGroup EDIT_PREFERENCES_GROUP;
	public static ActionGroup EDIT_CUSTOM_GROUP;

	public static ActionGroup VIEW_SPLIT_GROUP;
	public static ActionGroup VIEW_MAXIMIZE_GROUP;
	public static ActionGroup VIEW_FIT_ZOOM_GROUP;
	public static ActionGroup VIEW_MOUSE_MODES_GROUP;
	public static ActionGroup VIEW_SHOW_HIDE_GROUP;
	public static ActionGroup VIEW_TOOLBOX_GROUP;
	public static ActionGroup VIEW_TOOLBOX_TAB_GROUP;
	public static ActionGroup TOOLBOX_TOP_GROUP;
	public static ActionGroup MOUSE_MODE_GROUP;

	public static ActionGroup SEARCH_TOP_GROUP;
	public static ActionGroup WORKFLOW_TOP_GROUP;
	public static ActionGroup WORKSPACE_TOP_GROUP;
	public static ActionGroup HELP_TOP_GROUP;
	public static ActionGroup DEBUG_TOP_GROUP;
	public static ActionGroup DEBUG_GROUP;
	public static ActionGroup DEBUG_MISC_GROUP;
	public static ActionGroup DEBUG_CACHE_GROUP;
	public static ActionGroup DEBUG_READMAPPING_GROUP;
	public static ActionGroup DEBUG_CLCOBJECT_GROUP;
	public static ActionGroup DEBUG_RESOLUTION_GROUP;
	public static ActionGroup DEBUG_PLUGINS_GROUP;
	public static ActionGroup DEBUG_PREFERENCES_GROUP;
	public static ActionGroup DEBUG_TRACK_GROUP;

	/**
	 * Given location 5, the lowest of the areas placed in the Help menu.
	 */
	public static ActionGroup HELP_HELP;
	public static ActionGroup HELP_LICENSE_GROUP;
	public static ActionGroup HELP_ONLINE_GROUP;
	public static ActionGroup HELP_LIVE_GROUP;
	public static ActionGroup HELP_PLUGIN_GROUP;
	public static ActionGroup HELP_ABOUT_GROUP;
	public static ActionGroup HELP_PLUGIN_ACTION_SUB_GROUP;

	public static ActionGroup CUSTOM_SOLUTIONS_GROUP;

	// definition of location for menu, toolbar, etc
	private static final int FILE_ORDER = 10;
	/**
	 * Top-level locations: File 10, Toolbox 20, Edit 30, Connections 40, Utilities 50, Download
	 * 60, Workflows 70. Help and Developer Tools use the literals 80 and 90 in
	 * createDefaultActionGroups.
	 */
	private static final int TOOLBOX_ORDER = 20;
	private static final int EDIT_ORDER = 30;
	private static final int CONNECTIONS_ORDER = 40;
	private static final int UTILITIES_ORDER = 50;
	private static final int DOWNLOAD_ORDER = 60;
	private static final int WORKFLOW_ORDER = 70;

	/**
	 * Shared by both public methods. It is null until createDefaultActionGroups runs, and each
	 * call swaps in a new map, so a values view taken earlier from getTopActionGroups keeps
	 * showing the old map.
	 */
	private static Map<String, ActionGroup> actionGroups = null;

	/**
	 * Create the default action groups; the top level ones are collected in the returned map.
	 * 
	 * @param manager not null
	 * @return the top level action groups by class key
	 */
	public static Map<String, ActionGroup> createDefaultActionGroups(final WorkbenchManager manager) {
		// setup
		actionGroups = new LinkedHashMap<String, ActionGroup>();
		// create the groups and register the top level ones
		FILE_GROUP = new ActionGroup(manager, FILE, "File", ActionGroup.VOIDTYPE, null);
		// Each top-level group takes the same steps: it is built with a null parent, given a
		// mnemonic and a location, then put in the map under its class key. LinkedHashMap keeps
		// put order, so the map follows the order of these calls, not the location numbers.
		FILE_GROUP.setMnemonic(KeyEvent.VK_F);
		FILE_GROUP.setPreferredMenuLocation(FILE_ORDER);
		// A later group with the same class key would replace this entry, because Map.put
		// overwrites.
		actionGroups.put(FILE_GROUP.getClassKey(), FILE_GROUP);

		EDIT_GROUP = new ActionGroup(manager, EDIT, "Edit", ActionGroup.VOIDTYPE, null);
		EDIT_GROUP.setMnemonic(KeyEvent.VK_E);
		EDIT_GROUP.setPreferredMenuLocation(EDIT_ORDER);
		actionGroups.put(EDIT_GROUP.getClassKey(), EDIT_GROUP);

		VIEW_GROUP = new ActionGroup(manager, VIEW, "View", ActionGroup.VOIDTYPE, null);
		VIEW_GROUP.setMnemonic(KeyEvent.VK_V);
		VIEW_GROUP.setPreferredMenuLocation(CONNECTIONS_ORDER);
		actionGroups.put(VIEW_GROUP.getClassKey(), VIEW_GROUP);

		CONNECTIONS_GROUP = new ActionGroup(manager, CONNECTIONS, "Connections", ActionGroup.VOIDTYPE, null);
		CONNECTIONS_GROUP.setMnemonic(KeyEvent.VK_C);
		CONNECTIONS_GROUP.setPreferredMenuLocation(CONNECTIONS_ORDER);
		actionGroups.put(CONNECTIONS_GROUP.getClassKey(), CONNECTIONS_GROUP);

		CONNECTIONS_TOP_GROUP = new ActionGroup(manager, CONNECTIONS_TOPGROUP, "", ActionGroup.AREATYPE,
				CONNECTIONS_GROUP);
		// The expression 70 - 40 evaluates to 30, the area's location inside the Connections menu.
		CONNECTIONS_TOP_GROUP.setPreferredMenuLocation(70 - 40);

		UTILITIES_GROUP = new ActionGroup(manager, UTILITIES, "Utilities", ActionGroup.VOIDTYPE, null);
		UTILITIES_GROUP.setMnemonic(KeyEvent.VK_U);
		UTILITIES_GROUP.setPreferredMenuLocation(UTILITIES_ORDER);
		actionGroups.put(UTILITIES_GROUP.getClassKey(), UTILITIES_GROUP);

		// The three utilities areas sit at 10, 30 and 50 inside UTILITIES_GROUP; an area meant to
		// fall between them needs a value in one of those gaps.
		UTILITIES_FIND_GROUP = new ActionGroup(manager, UTILITIES_FIND, "", ActionGroup.AREATYPE, UTILITIES_GROUP);
		UTILITIES_FIND_GROUP.setPreferredMenuLocation(10);

		UTILITIES_MANAGE_GROUP = new ActionGroup(manager, UTILITIES_MANAGE, "", ActionGroup.AREATYPE, UTILITIES_GROUP);
		UTILITIES_MANAGE_GROUP.setPreferredMenuLocation(30);

		UTILITIES_CUSTOM_GROUP = new ActionGroup(manager, UTILITIES_CUSTOM, "", ActionGroup.AREATYPE, UTILITIES_GROUP);
		UTILITIES_CUSTOM_GROUP.setPreferredMenuLocation(50);

		// Built as an area with no parent but registered as a top-level group, using the same icon
		// for both icon arguments. The overrides below change only how it shows in the toolbar and
		// menu bar.
		SEARCH_GROUP = new ActionGroup(manager, SEARCH, "Download", ActionGroup.AREATYPE, null,
				new DefaultClcIcon("actions/search_database"), new DefaultClcIcon("actions/search_database")) {
			@Override
			public boolean doAddToolBarFiller() {
				return false;
			}

			@Override
			public boolean isInToolBar() {
				// The policy is read on each call, so a changed "online_search" entry takes effect
				// the next time the toolbar asks.
				return Policy.getInstance().getPolicyEntryAllowed("online_search");
			}

			@Override
			public boolean isInMenuBar() {
				// Always true, so the Download menu stays in the menu bar even when policy hides
				// its toolbar button.
				return true;
			}

			@Override
			public String getToolBarDescription() {
				return "Download";
			}
		};

		SEARCH_GROUP.setMnemonic(KeyEvent.VK_D);
		SEARCH_GROUP.setPreferredMenuLocation(DOWNLOAD_ORDER);
		actionGroups.put(SEARCH_GROUP.getClassKey(), SEARCH_GROUP);

		// Never in the menu bar, so of these top-level groups it can appear only as a toolbar
		// button.
		WORKFLOW_GROUP = new ActionGroup(manager, WORKFLOW, "Workflows", ActionGroup.AREATYPE, null,
				new DefaultClcIcon("actions/workflow"), new DefaultClcIcon("actions/workflow")) {
			@Override
			protected boolean doAddToolBarFiller() {
				return false;
			}

			@Override
			public boolean isInMenuBar() {
				return false;
			}

			@Override
			public boolean isInToolBar() {
				// Both conditions must hold, so a limited license hides the button even in a
				// workflow product. The anonymous class captures the manager parameter, which Java
				// requires to be final or effectively final.
				return ProgramInfo.isWorkflowProduct() && !manager.getLicenseManager().isLimited();
			}

			@Override
			public String getToolBarDescription() {
				return "Workflows";
			}

		};
		// Gets no mnemonic, unlike the groups that appear in the menu bar.
		WORKFLOW_GROUP.setPreferredMenuLocation(WORKFLOW_ORDER);
		actionGroups.put(WORKFLOW_GROUP.getClassKey(), WORKFLOW_GROUP);

		// The view areas take locations 10, 20 and 30, then Show/Hide takes 50.
		VIEW_SPLIT_GROUP = new ActionGroup(manager, VIEW_SPLIT, "Split", ActionGroup.AREATYPE, VIEW_GROUP);
		VIEW_SPLIT_GROUP.setPreferredMenuLocation(10);
		VIEW_MAXIMIZE_GROUP = new ActionGroup(manager, VIEW_MAXIMIZE, "Maximize", ActionGroup.AREATYPE, VIEW_GROUP);
		VIEW_MAXIMIZE_GROUP.setPreferredMenuLocation(20);
		VIEW_FIT_ZOOM_GROUP = new ActionGroup(manager, VIEW_FIT, "Fit", ActionGroup.AREATYPE, VIEW_GROUP);
		VIEW_FIT_ZOOM_GROUP.setPreferredMenuLocation(30);

		VIEW_SHOW_HIDE_GROUP = new ActionGroup(manager, VIEW_SHOW_HIDE, "Show/Hide", ActionGroup.AREATYPE, VIEW_GROUP);
		VIEW_SHOW_HIDE_GROUP.setPreferredMenuLocation(50);

		// Starts the chain VIEW_GROUP, then VIEW_SHOW_HIDE_GROUP, then this submenu, then
		// VIEW_TOOLBOX_TAB_GROUP at 200 inside it.
		VIEW_TOOLBOX_GROUP = new ActionGroup(manager, VIEW_TOOLBOX, "Show/Hide Toolbox", ActionGroup.SUBMENUTYPE,
				VIEW_SHOW_HIDE_GROUP);
		VIEW_TOOLBOX_GROUP.setPreferredMenuLocation(50);

		VIEW_TOOLBOX_TAB_GROUP = new ActionGroup(manager, VIEW_TOOLBOX_TAB, "Show/Hide Toolbox Tab",
				ActionGroup.AREATYPE, VIEW_TOOLBOX_GROUP);

		VIEW_TOOLBOX_TAB_GROUP.setPreferredMenuLocation(200);

		// Registered after Workflows, so in map order Toolbox comes eighth, although its location
		// of 20 is the second lowest among top-level groups.
		TOOLBOX_GROUP = new ActionGroup(manager, TOOLBOX, "Toolbox", ActionGroup.VOIDTYPE, null);
		TOOLBOX_GROUP.setMnemonic(KeyEvent.VK_T);
		TOOLBOX_GROUP.setPreferredMenuLocation(TOOLBOX_ORDER);
		actionGroups.put(TOOLBOX_GROUP.getClassKey(), TOOLBOX_GROUP);

		// Not a top-level group despite its name: it is a submenu inside VIEW_GROUP at 60, after
		// Show/Hide at 50, and it is never put in the map.
		WORKSPACE_GROUP = new ActionGroup(manager, WORKSPACE, "Workspace", ActionGroup.SUBMENUTYPE, VIEW_GROUP);
		WORKSPACE_GROUP.setMnemonic(KeyEvent.VK_S);
		WORKSPACE_GROUP.setPreferredMenuLocation(60);

		WORKSPACE_TOP_GROUP = new ActionGroup(manager, WORKSPACE_TOPGROUP, "Workspace stuff", ActionGroup.AREATYPE,
				WORKSPACE_GROUP);
		WORKSPACE_TOP_GROUP.setPreferredMenuLocation(60);

		/*
		 * Toolbox group highest level where calculations are added.
		 */
		TOOLBOX_TOP_GROUP = new ActionGroup(manager, TOOLBOX_TOPGROUP, "Toolbox", ActionGroup.AREATYPE, TOOLBOX_GROUP,
				new DefaultClcIcon("actions/launch"), new DefaultClcIcon("actions/launch"));
		// Location 70 within TOOLBOX_GROUP. CUSTOM_SOLUTIONS_GROUP is the only group this method
		// places inside it.
		TOOLBOX_TOP_GROUP.setPreferredMenuLocation(70);

		// Uses the literal id "searchtop" instead of a constant. It is the only area this method
		// puts in SEARCH_GROUP, so 200 orders it only against areas added elsewhere.
		SEARCH_TOP_GROUP = new ActionGroup(manager, "searchtop", "Database Search", ActionGroup.AREATYPE, SEARCH_GROUP);
		SEARCH_TOP_GROUP.setPreferredMenuLocation(200);

		// Literal id "workflowtop"; at 250 it is the only area this method puts inside
		// WORKFLOW_GROUP.
		WORKFLOW_TOP_GROUP = new ActionGroup(manager, "workflowtop", "Workflows", ActionGroup.AREATYPE, WORKFLOW_GROUP);
		WORKFLOW_TOP_GROUP.setPreferredMenuLocation(250);

		HELP_GROUP = new ActionGroup(manager, HELP, "Help", ActionGroup.VOIDTYPE, null);
		HELP_GROUP.setMnemonic(KeyEvent.VK_H);
		// Uses the literal 80 instead of an order constant, placing Help after Workflows at 70.
		HELP_GROUP.setPreferredMenuLocation(80);
		actionGroups.put(HELP_GROUP.getClassKey(), HELP_GROUP);

		HELP_TOP_GROUP = new ActionGroup(manager, HELP_TOP, "Online Help", ActionGroup.AREATYPE, HELP_GROUP) {
			@Override
			protected boolean doAddToolBarSeparator() {
				// Returns true, asking for a toolbar separator with this area; no other group in
				// this class overrides this hook.
				return true;
			}
		};
		HELP_TOP_GROUP.setPreferredMenuLocation(80);

		// Help areas by location: Help 5, Live 10, License 20, Online 30, Plugin 40, About 60,
		// then Online Help at 80.
		HELP_HELP = new ActionGroup(manager, HELP_HELP_ID, "Help", ActionGroup.AREATYPE, HELP_GROUP);
		HELP_HELP.setPreferredMenuLocation(5);

		HELP_LIVE_GROUP = new ActionGroup(manager, HELP_ONLINE, "Live actions", ActionGroup.AREATYPE, HELP_GROUP);
		HELP_LIVE_GROUP.setPreferredMenuLocation(10);

		HELP_LICENSE_GROUP = new ActionGroup(manager, HELP_LICENSE, "License actions", ActionGroup.AREATYPE, HELP_GROUP);
		HELP_LICENSE_GROUP.setPreferredMenuLocation(20);

		HELP_ONLINE_GROUP = new ActionGroup(manager, HELP_ONLINE, "Online actions", ActionGroup.AREATYPE, HELP_GROUP);
		HELP_ONLINE_GROUP.setPreferredMenuLocation(30);

		HELP_PLUGIN_GROUP = new ActionGroup(manager, HELP_PLUGIN, "Help Group", ActionGroup.AREATYPE, HELP_GROUP);
		HELP_PLUGIN_GROUP.setPreferredMenuLocation(40);

		// A submenu with the manual icon inside the plugin help area, at location 50 within that
		// area.
		HELP_PLUGIN_ACTION_SUB_GROUP = new ActionGroup(manager, HELP_PLUGIN_SUBGROUP, "Plugin Help",
				ActionGroup.SUBMENUTYPE, HELP_PLUGIN_GROUP, new DefaultClcIcon("actions/manual"),
				new DefaultClcIcon("actions/manual"));
		HELP_PLUGIN_ACTION_SUB_GROUP.setPreferredMenuLocation(50);

		HELP_ABOUT_GROUP = new ActionGroup(manager, HELP_ABOUT, "About", ActionGroup.AREATYPE, HELP_GROUP);

		HELP_ABOUT_GROUP.setPreferredMenuLocation(60);

		// Created whether or not debug mode is on, so the developer sub groups below always get a
		// non-null parent and their static fields are always set.
		DEVELOPER_TOOLS_GROUP = new ActionGroup(manager, DEBUG, "Developer Tools", ActionGroup.VOIDTYPE, null);
		DEVELOPER_TOOLS_GROUP.setPreferredMenuLocation(90);
		// the developer menu is only shown in debug mode
		if (ApplicationContext.DEBUGMODE) {
			// DEBUGMODE is read only here, so the developer menu is added to the map only by a
			// createDefaultActionGroups call made while it is set.
			actionGroups.put(DEVELOPER_TOOLS_GROUP.getClassKey(), DEVELOPER_TOOLS_GROUP);
		}

		// The top area takes 90, and the sub areas below follow from 100 to 180 in steps of 10.
		DEBUG_TOP_GROUP = new ActionGroup(manager, DEBUG_TOP, "Debug/Top", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_TOP_GROUP.setPreferredMenuLocation(90);

		// The developer sub groups follow the top group, each an area of the developer menu.
		DEBUG_GROUP = new ActionGroup(manager, DEBUG_SUB, "Debug", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_GROUP.setPreferredMenuLocation(100);
		DEBUG_MISC_GROUP = new ActionGroup(manager, DEBUG_MISC, "Debug/Misc", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_MISC_GROUP.setPreferredMenuLocation(110);
		DEBUG_CACHE_GROUP = new ActionGroup(manager, DEBUG_CACHE, "Debug/Cache", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_CACHE_GROUP.setPreferredMenuLocation(120);
		DEBUG_READMAPPING_GROUP = new ActionGroup(manager, DEBUG_READMAPPING, "Debug/Read Mapping", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_READMAPPING_GROUP.setPreferredMenuLocation(130);
		DEBUG_CLCOBJECT_GROUP = new ActionGroup(manager, DEBUG_CLCOBJECT, "Debug/Objects", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_CLCOBJECT_GROUP.setPreferredMenuLocation(140);
		DEBUG_RESOLUTION_GROUP = new ActionGroup(manager, DEBUG_RESOLUTION, "Debug/Resolution", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_RESOLUTION_GROUP.setPreferredMenuLocation(150);
		DEBUG_PLUGINS_GROUP = new ActionGroup(manager, DEBUG_PLUGINS, "Debug/Plugins", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_PLUGINS_GROUP.setPreferredMenuLocation(160);
		DEBUG_PREFERENCES_GROUP = new ActionGroup(manager, DEBUG_PREFERENCES, "Debug/Preferences", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_PREFERENCES_GROUP.setPreferredMenuLocation(170);
		DEBUG_TRACK_GROUP = new ActionGroup(manager, DEBUG_TRACK, "Debug/Tracks", ActionGroup.AREATYPE, DEVELOPER_TOOLS_GROUP);
		DEBUG_TRACK_GROUP.setPreferredMenuLocation(180);

		// File areas by location: New 10, Close 20, Import 25, Export 30, Print 50 and Exit 60.
		// The anonymous "loc" area gets no location of its own.
		FILE_NEW_GROUP = new ActionGroup(manager, FILE_NEW, "File/New", ActionGroup.AREATYPE, FILE_GROUP);
		FILE_NEW_GROUP.setPreferredMenuLocation(10);

		FILE_CLOSE_GROUP = new ActionGroup(manager, FILE_CLOSE, "Close", ActionGroup.AREATYPE, FILE_GROUP);
		FILE_CLOSE_GROUP.setPreferredMenuLocation(20);

		FILE_IMPORT_GROUP = new ActionGroup(manager, FILE_IMPORT_ACTIONS, "Import", ActionGroup.AREATYPE, FILE_GROUP);
		FILE_IMPORT_GROUP.setPreferredMenuLocation(25);

		FILE_EXPORT_GROUP = new ActionGroup(manager, FILE_IMPORT_EXPORT, "File/Import_Export", ActionGroup.AREATYPE,
				FILE_GROUP);
		FILE_EXPORT_GROUP.setPreferredMenuLocation(30);

		// the location submenu sits in its own area of the file menu
		ActionGroup tmpGroup = new ActionGroup(manager, "loc", "loc", ActionGroup.AREATYPE, FILE_GROUP);
		// tmpGroup is kept in no field and gets no preferred location; it serves only as the area
		// parent of this Location submenu, which takes location 40 and mnemonic L.
		FILE_LOCATION_ACTIONS_GROUP = new ActionGroup(manager, FILE_LOCATION_ACTIONS, "Location",
				ActionGroup.SUBMENUTYPE, tmpGroup);

		FILE_LOCATION_ACTIONS_GROUP.setPreferredMenuLocation(40);
		FILE_LOCATION_ACTIONS_GROUP.setMnemonic(KeyEvent.VK_L);

		FILE_PRINT_GROUP = new ActionGroup(manager, FILE_PRINT, "File/Print", ActionGroup.AREATYPE, FILE_GROUP);
		FILE_PRINT_GROUP.setPreferredMenuLocation(50);

		FILE_EXIT_GROUP = new ActionGroup(manager, FILE_EXIT, "File/Exit", ActionGroup.AREATYPE, FILE_GROUP);
		FILE_EXIT_GROUP.setPreferredMenuLocation(60);

		FILE_NEW_SUB_GROUP = new ActionGroup(manager, "filenewsub", "New", ActionGroup.SUBMENUTYPE, FILE_NEW_GROUP,
				new DefaultClcIcon("actions/new"), new DefaultClcIcon("actions/new")) {

			@Override
			public boolean isInToolBar() {
				// Always true, so the New button is in the toolbar whatever the submenu contains.
				return true;
			}

			@Override
			public String getToolBarDescription() {
				return "New";
			}
		};
		FILE_NEW_SUB_GROUP.setMnemonic(KeyEvent.VK_N);
		// Location 50 inside the File/New area.
		FILE_NEW_SUB_GROUP.setPreferredMenuLocation(50);

		FILE_NEW_LOCATION_GROUP = new ActionGroup(manager, "filenewlocation", "Location", ActionGroup.SUBMENUTYPE,
				FILE_NEW_SUB_GROUP, new DefaultClcIcon("navigator/add_location"),
				new DefaultClcIcon("navigator/add_location")) {
			// Supplies the tooltip "New Location", while the menu label stays "Location".
			@Override
			public String getToolTip() {
				return "New Location";
			}
		};
		FILE_NEW_LOCATION_GROUP.setMnemonic(KeyEvent.VK_C);
		// Location 20 inside the New submenu.
		FILE_NEW_LOCATION_GROUP.setPreferredMenuLocation(20);

		// edit
		EDIT_UNDO_REDO_GROUP = new ActionGroup(manager, EDIT_UNDOREDO, "Edit/Undo_Redo", ActionGroup.AREATYPE,
				EDIT_GROUP);
		// Edit areas by location: Undo/Redo 10, Copy/Paste 20, Organize 25, Recycle 30, Select 40.
		EDIT_UNDO_REDO_GROUP.setPreferredMenuLocation(10);

		EDIT_COPY_PASTE_GROUP = new ActionGroup(manager, EDIT_COPYPASTE, "Edit/Copy_Paste", ActionGroup.AREATYPE,
				EDIT_GROUP) {
			@Override
			protected boolean doAddToolBarFiller() {
				// Returns true here, the opposite of the Download and Workflows overrides, which
				// return false.
				return true;
			}
		};
		EDIT_COPY_PASTE_GROUP.setPreferredMenuLocation(20);

		EDIT_ORGANIZE_GROUP = new ActionGroup(manager, EDIT_ORGANIZE, "Edit/Organize", ActionGroup.AREATYPE, EDIT_GROUP);
		EDIT_ORGANIZE_GROUP.setPreferredMenuLocation(25);

		EDIT_RECYCLE_GROUP = new ActionGroup(manager, EDIT_RECYCLE, "Edit/Recycle", ActionGroup.AREATYPE, EDIT_GROUP);
		EDIT_RECYCLE_GROUP.setPreferredMenuLocation(30);

		EDIT_PREFERENCES_GROUP = new ActionGroup(manager, EDIT_PREFERENCES, "Edit/Select", ActionGroup.AREATYPE,
				EDIT_GROUP);
		EDIT_PREFERENCES_GROUP.setPreferredMenuLocation(40);

		CUSTOM_SOLUTIONS_GROUP = new ActionGroup(manager, CUSTOM_SOLUTIONS, "Custom Solutions", ActionGroup.SUBMENUTYPE,
				TOOLBOX_TOP_GROUP, new DefaultClcIcon("actions/logo"), new DefaultClcIcon("actions/logo")) {
			@Override
			public boolean isInToolbox() {
				// Checked on each call, so the submenu stays out of the toolbox until
				// getContainedActionsDeep returns a non-empty collection.
				return !getContainedActionsDeep().isEmpty();
			}
		};

		// Location 0, lower than any other location this method sets.
		CUSTOM_SOLUTIONS_GROUP.setPreferredMenuLocation(0);

		// Returns the same map object that getTopActionGroups reads, so a caller who changes it
		// changes that method's result too.
		return actionGroups;
	}

	/**
	 * Returns a live view of the map from the last createDefaultActionGroups call, in put order:
	 * File, Edit, View, Connections, Utilities, Download, Workflows, Toolbox, Help, and Developer
	 * Tools in debug mode. Before any such call the map is null, and this throws
	 * NullPointerException.
	 */
	public static Collection<ActionGroup> getTopActionGroups() {
		return actionGroups.values();
	}

}
