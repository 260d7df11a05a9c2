/*
 * Builds a debug table of plugin classes. The algorithm first gathers the classes of plugins that
 * the running application has registered. It then walks the class directories that the context
 * class loader finds under com.zalvevio, loads each non-test class file and adds a row for each
 * concrete ClcPlugin. A row holds the simple name, a kind chosen by the first matching interface,
 * the full class name and an installed flag. The finished table goes to the output handler; a
 * ClassNotFoundException or IOException from the scan is logged and no table is posted.
 */
package com.zalvevio.plugins.actions.debugactions.plugins;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.clcobject.ClcObjectPlugin;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.workbench.PluginInitializer;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Debug action that lists every concrete ClcPlugin class found in class directories under
 * com.zalvevio, with its kind and, where that can be known, whether it is installed.
 */
public class ListLoadedPlugins extends AlgoAction {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ListLoadedPlugins");
	private static final long serialVersionUID = 2923546432844529436L;
	/**
	 * Used with find, so any class file whose name has at least one character before "Test" is
	 * skipped: "FooTest.class" and "FooTestHelper.class" match, but a file named exactly
	 * "Test.class" does not, because ".+" needs a leading character.
	 */
	private static final Pattern testClassPattern = Pattern.compile(".+Test.*\\.class");
	
	
	/**
	 * The order must match the value array built in addPluginRow, which fills these four columns
	 * by position.
	 */
	private static final String[] columnNames = new String[] { "Name", "Type", "Class", "Installed" };
	
	public ListLoadedPlugins() {
	}
	
	@Override
	public String getClassKey() {
		return "ListLoadedPlugins";
	}
	
	@Override
	protected void addToActionGroup() {
		StaticActionGroupDefinitions.DEBUG_PLUGINS_GROUP.addAction(this);
	}
	
	@Override
	public Algo createAlgo() {
		// Each call makes a fresh algorithm bound to the current application context, so no state
		// carries over between runs.
		return new PluginListAlgo(getManager());
	}
	
	@Override
	public MultiSelectRestrictor createRestrictor(WarningReceptor rep) {
		return null;
	}
	
	@Override
	protected String getHelpPropertyID() {
		return null;
	}
	
	@Override
	public String getName() {
		return "List loaded plugins";
	}
	

	
	static class PluginListAlgo extends Algo {
		
		public PluginListAlgo(final ApplicationContext manager) {
			super(manager);
		}
		
		@Override
		public String getName() {
			return "List loaded plugins";
		}
		
		/**
		 * The installed set is built once before the scan, so each row only needs a set lookup.
		 */
		@Override
		public void calculate(final OutputHandler oh, final CallableExecutor executor) throws AlgoException, InterruptedException {
			
			final Set<Class<?>> installedClasses = collectInstalledClasses();

			try {
				
				final GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder("Plugins","plugins",columnNames);
				
				addPluginRowsFromClasspath(builder, getActivity(), installedClasses);
				
				oh.postOutputObjects(CreateList.of(builder.finish()),this);	
			} catch (ClassNotFoundException | IOException e) {
				logger.error("",e);
			}
		}
		
		/**
		 * Import and export plugins are always collected. Preference plugins and actions are
		 * collected only when the context is a WorkbenchManager; otherwise those kinds are all
		 * reported as "No". Kinds that are not collected here are shown as "Unknown" by
		 * addPluginRow.
		 */
		private Set<Class<?>> collectInstalledClasses() {
			final Set<Class<?>> installedClasses = new HashSet<Class<?>>();
			
			final Iterator<? extends com.zalvevio.api.base.io.ImportPlugin> importIt = getApplicationContext().getImportPluginManager().getAllImportPlugins(getApplicationContext()).iterator();
			while (importIt.hasNext()) {
				final com.zalvevio.api.base.io.ImportPlugin p = importIt.next();
				installedClasses.add(p.getClass());
			}

			final Iterator<? extends com.zalvevio.api.base.io.ExportPlugin> exportIt = getApplicationContext().getExportPluginManager().getAllExportPlugins().iterator();
			while (exportIt.hasNext()) {
				final com.zalvevio.api.base.io.ExportPlugin p = exportIt.next();
				installedClasses.add(p.getClass());
			}
			
			// Preferences are reached through a visitor that adds each plugin's class to the same
			// set that the loops above fill.
			if (getApplicationContext() instanceof WorkbenchManager) {
				final InstalledPluginVisitor visitor = new InstalledPluginVisitor(this,installedClasses);
				((WorkbenchManager)getApplicationContext()).getPreferenceManager().visitAllPreferences(visitor);
				
				final Iterator<? extends ClcAction> instActions = ((WorkbenchManager)getApplicationContext()).getActionManager().getAllActions().iterator();
				while (instActions.hasNext()) {
					installedClasses.add(instActions.next().getClass());
				}
			}


			return installedClasses;
		}
		
		
		/**
		 * Each URL that getResources returns for "com/zalvevio" becomes one scan root. A root
		 * whose path does not exist on disk is dropped by scanDirectory without adding rows.
		 */
		private static void addPluginRowsFromClasspath(final GeneralClcTabular.Builder builder, final Activity activity, final Set<Class<?>> installedClasses) throws ClassNotFoundException, IOException {
			final String pckgname = "com.zalvevio";
			// Get a File object for the package
			final Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(pckgname.replace('.', '/'));
			int cnt = 0;
			final List<File> roots = new ArrayList<>();
			while (resources.hasMoreElements()) {
				final URL resource = resources.nextElement();
				roots.add(new File(resource.getFile()));
				cnt++;
			}
			
			int done = 0;
			for (final File rootDir : roots) {
				scanDirectory(rootDir, pckgname, builder,installedClasses);
				// Progress is set before done is incremented, so with two roots it reports 0.0 and
				// then 0.5 and never reaches 1 here. With no roots the loop does not run, so there
				// is no division by zero.
				activity.setProgress((double)done/cnt);
				done++;
			}
		}

		/**
		 * pckgname tracks the package that matches the directory path, so a class can be loaded by
		 * its full name. For example, the subdirectory "io" under the root becomes
		 * "com.zalvevio.io".
		 */
		private static void scanDirectory(final File directory, final String pckgname, final GeneralClcTabular.Builder builder, final Set<Class<?>> installedClasses) throws ClassNotFoundException {
			if (!directory.exists()) {
				return;
			}
			
			// A directory whose name contains "unittest" is skipped together with its whole
			// subtree; this check also applies to a root.
			if (directory.getName().contains("unittest")) {
				return;
			}
			
			for (final File file : directory.listFiles()) {
				if (file.isDirectory()) {
					// recursively scan
					scanDirectory(file, pckgname + "." + file.getName(), builder,installedClasses);
				} else if (file.getName().endsWith(".class") && !testClassPattern.matcher(file.getName()).find()) {

					try {
						// Removes the six characters of ".class", so "Foo.class" becomes "Foo".
						// Nested classes keep their "$" binary name, which Class.forName accepts.
						String className = file.getName().substring(0, file.getName().length() - 6);

						// Class.forName(String) initializes the class, so static initializers run
						// during the scan. Anything they throw is caught below and the file is
						// skipped.
						Class<?> cls = Class.forName(pckgname + '.' + className);

						// Keeps only concrete plugin classes. Interfaces, anonymous classes such
						// as "Outer$1" and abstract classes would never be installed instances.
						if (ClcPlugin.class.isAssignableFrom(cls) && !cls.isInterface() && !cls.isAnonymousClass() && !Modifier.isAbstract(cls.getModifiers())) {
							addPluginRow(cls, className, builder, installedClasses);
						}
					} catch (final Throwable t) {
						// classes that cannot be loaded or inspected are skipped
					}

				}
			}
		}
		
		/**
		 * The first matching check wins, so the order of the branches matters. A class that is
		 * both a ClcAction and a PreferencePlugin is listed as "Action". Installed status is only
		 * known for the four kinds whose classes collectInstalledClasses gathers.
		 */
		private static void addPluginRow(final Class<?> cls, final String name, final GeneralClcTabular.Builder builder, final Set<Class<?>> installedClasses) {
			final String type;
			final String installed;
			if (Editor.class.isAssignableFrom(cls)) {
				type = "Editor";
				installed = "Unknown";
			} else if (ActionGroupPlugin.class.isAssignableFrom(cls)) {
				type = "ActionGroup";
				installed = "Unknown";
			} else if (ClcAction.class.isAssignableFrom(cls)) {
				type = "Action";
				installed = installedClasses.contains(cls) ? "Yes" : "No";
			} else if (Navigator.class.isAssignableFrom(cls)) {
				type = "Navigator";
				installed = "Unknown";
			} else if (PreferencePlugin.class.isAssignableFrom(cls)) {
				type = "Preference";
				installed = installedClasses.contains(cls) ? "Yes" : "No";
			} else if (ClcObjectPlugin.class.isAssignableFrom(cls)) {
				type = "ClcObjectPlugin";
				installed = "Unknown";
			} else if (ImportPlugin.class.isAssignableFrom(cls)) {
				type = "ImportPlugin";
				installed = installedClasses.contains(cls) ? "Yes" : "No";
			} else if (ExportPlugin.class.isAssignableFrom(cls)) {
				type = "ExportPlugin";
				installed = installedClasses.contains(cls) ? "Yes" : "No";
			} else if (PluginInitializer.class.isAssignableFrom(cls)) {
				type = "PluginInitializer";
				installed = "Unknown";
			} else {
				type = "Unknown";
				installed = "Unknown";
			}
			// Values are in the same positional order as columnNames.
			builder.addRow(new Serializable[] { name, type, cls.getName(), installed });
		}
		
		@Override
		public String getClassKey() {
			return "list_loaded_plugins";
		}
		
		@Override
		public double getVersion() {
			return 1f;
		}
		
	}
}
