/*
 * Builds an application session that validates the license when constructed, tells listeners when
 * launch is done, and fills the import and export plugin managers. It adds built-in file-format
 * plugins and also plugin classes found through a plugin manager. Construction initializes the
 * license, releases the launch observers, then creates the import and export managers and a user
 * context named after the OS user. setupForData must run afterwards: it installs a
 * DefaultPluginManager, attaches three registrants to it, then loads export and import plugins.
 * Each load ends by installing its registrant's discovered entries, and all of them share one
 * lazily created exception handler register.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.clcobject.ClcObjectPlugin;
import com.zalvevio.api.base.exception.DefaultExceptionHandler;
import com.zalvevio.api.base.exception.DefaultExceptionHandlerRegister;
import com.zalvevio.api.base.exception.ExceptionHandlerRegister;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.ImportPluginManager;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.api.base.session.LaunchObserver;
import com.zalvevio.api.base.session.Resources;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.session.ApplicationContextBasePluginManager;
import com.zalvevio.api.structure.base.io.PdbImportPlugin;
import com.zalvevio.baseimplementation.DefaultPluginManager;
import com.zalvevio.baseimplementation.ExportPluginManagerImpl;
import com.zalvevio.baseimplementation.ImportPluginManagerImpl;
import com.zalvevio.baseimplementation.exportplugins.ClcObjectExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.CsvAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.CsvExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.EmblExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ExcelExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ExcelXlsAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ExcelXlsxAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.FastaAlignmentExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.FastaExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GcgExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GenBankExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GffExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GtfExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.HtmlExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.NewickExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.NexusExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.PdfHistoryExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.PirExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ScfExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.SequenceCSVExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.StriderExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.SwissProtExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.TextExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.TsvAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.TsvExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ZipExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.alignment.ClustalWExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.alignment.MsfExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.alignment.PhylipExportPlugin;
import com.zalvevio.baseimplementation.importplugins.AlignmentImportPlugin;
import com.zalvevio.baseimplementation.importplugins.BlastDbImportPlugin;
import com.zalvevio.baseimplementation.importplugins.BsmlImportPlugin;
import com.zalvevio.baseimplementation.importplugins.ClcFormatImportPlugin;
import com.zalvevio.baseimplementation.importplugins.CloneManagerImport;
import com.zalvevio.baseimplementation.importplugins.ClustalWImportPlugin;
import com.zalvevio.baseimplementation.importplugins.CsvSequenceImportPlugin;
import com.zalvevio.baseimplementation.importplugins.CsvTableImportPlugin;
import com.zalvevio.baseimplementation.importplugins.EmblImportPlugin;
import com.zalvevio.baseimplementation.importplugins.ExcelImportPlugin;
import com.zalvevio.baseimplementation.importplugins.FastaAlignmentImportPlugin;
import com.zalvevio.baseimplementation.importplugins.FastaImportPlugin;
import com.zalvevio.baseimplementation.importplugins.GcgImportPlugin;
import com.zalvevio.baseimplementation.importplugins.GckImportPlugin;
import com.zalvevio.baseimplementation.importplugins.GenBankImportPlugin;
import com.zalvevio.baseimplementation.importplugins.LasergeneImportPlugin;
import com.zalvevio.baseimplementation.importplugins.MsfImportPlugin;
import com.zalvevio.baseimplementation.importplugins.NewickImportPlugin;
import com.zalvevio.baseimplementation.importplugins.NexusImportPlugin;
import com.zalvevio.baseimplementation.importplugins.PirImportPlugin;
import com.zalvevio.baseimplementation.importplugins.RawSequenceImportPlugin;
import com.zalvevio.baseimplementation.importplugins.StadenImportPlugin;
import com.zalvevio.baseimplementation.importplugins.StriderImportPlugin;
import com.zalvevio.baseimplementation.importplugins.SwissProtImportPlugin;
import com.zalvevio.baseimplementation.importplugins.TextImportPlugin;
import com.zalvevio.baseimplementation.importplugins.TraceImportPlugin;
import com.zalvevio.baseimplementation.importplugins.ZipImportPlugin;
import com.zalvevio.baseimplementation.license.LicenseManager2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract, so it is only used through a subclass; the constructor and setupForData call
 * public, overridable methods on this instance, so subclass overrides take part in both sequences.
 */
public abstract class BaseApplicationSession extends ApplicationContextBasePluginManager {

    /**
     * Observers waiting for launch completion. The list is replaced with null once they have been
     * notified, and null is the marker that launch is done, so addLaunchObserver then calls late
     * observers at once instead of queuing them.
     */
    private List<LaunchObserver> launchObservers;
    /**
     * Created lazily under the instance lock by getExceptionHandlerRegister; read it only through
     * that getter, since the field is null until first use.
     */
    private ExceptionHandlerRegister exceptionHandlerRegister;

    /**
     * Singleton instance obtained in initLicenseManager and exposed through the LicenseManager
     * interface type by getLicenseManager.
     */
    private LicenseManager2 licenseManager;
    /**
     * Null until setupForData or installBasePluginManager assigns one; createPluginRegistrants
     * dereferences it, so it must be set first.
     */
    private PluginManager pluginManager;
    // populated in createPluginRegistrants()
    private PluginRegistrant<ImportPlugin> importRegistrant;
    private PluginRegistrant<ExportPlugin> exportRegistrant;
	/**
	 * Unlike the import and export registrants, this one is not installed by either load method;
	 * only installClcObjectPlugins triggers it.
	 */
	private PluginRegistrant<ClcObjectPlugin> clcObjectRegistrant;

    /**
     * Final and assigned in the constructor, but only after launch observers are notified, so an
     * observer invoked during construction would still see both managers and userContext as null.
     */
    private final ImportPluginManager importPluginManager;
    private final ExportPluginManager exportPluginManager;
    private final UserContext userContext;


    /**
     * The steps run in a fixed order. The license is initialized and validated first, so a failure
     * there throws out of the constructor before any plugin manager exists. notifyLaunchObservers
     * then runs on the list created one line earlier; only an override of initLicenseManager could
     * have added observers by then, and from this point every addLaunchObserver call fires
     * immediately.
     */
    public BaseApplicationSession() throws Exception {
        launchObservers = new ArrayList<LaunchObserver>();
        initLicenseManager();
        notifyLaunchObservers();
        importPluginManager = new ImportPluginManagerImpl(this);
        exportPluginManager = new ExportPluginManagerImpl(this);
        userContext = new UserContext();
        // The user name comes from the JVM's user.name system property and is read once, at
        // construction.
        userContext.setUsername(System.getProperty("user.name"));
	}

    /**
     * Call order matters. The plugin manager must exist before createPluginRegistrants attaches
     * registrants to it. The registrants must exist before the load methods, each of which ends by
     * calling installAllEntries on its registrant and would throw a NullPointerException if that
     * field were still null.
     */
    public void setupForData() {
        setPluginManager(new DefaultPluginManager(this));
        createPluginRegistrants();
        loadExportPlugins();
        loadImportPlugins();
    }

    /**
     * Creates one registrant per plugin kind, each keyed by the plugin interface class, and adds
     * each to the current plugin manager. Calling it again replaces the three fields and calls
     * addPluginRegistrant again with new instances.
     */
    public void createPluginRegistrants() {
        // We use anonymous subclasses to specialize installPlugin implementations:
        importRegistrant = new PluginRegistrant<ImportPlugin>(ImportPlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<ImportPlugin> entry) throws Exception {
                // The entry's plugin class is instantiated reflectively through its no-argument
                // constructor. Class.newInstance rethrows any exception from that constructor,
                // checked ones included, and installPlugin's throws clause passes it on to
                // installAllEntries.
                ImportPlugin plugin = (ImportPlugin) entry.getPluginClass().newInstance();
                try {
                    // init receives the outer session, not the anonymous registrant, hence the
                    // qualified this; the plugin is initialized before the manager sees it.
                    plugin.init(BaseApplicationSession.this);
                    // Discovered plugins are added without an ImportExportFileFormat argument,
                    // unlike most built-ins registered in loadImportPlugins.
                    getImportPluginManager().addPlugin(plugin);

                    // When the entry names an overloading class, removePlugin is called with the
                    // class key of the plugin just added.
                    if(entry.getOverloadingClass() != null) {
                        getImportPluginManager().removePlugin(plugin.getClassKey());
                    }

                } catch (Exception x) {
                    throw x;
                }
            }
        };
        getPluginManager().addPluginRegistrant(importRegistrant);

        exportRegistrant = new PluginRegistrant<ExportPlugin>(ExportPlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<ExportPlugin> entry) throws Exception {
                // Same sequence as the import registrant: reflective instantiation, init with the
                // session, then addPlugin with no format argument.
                ExportPlugin plugin = (ExportPlugin) entry.getPluginClass().newInstance();
                try {
                    plugin.init(BaseApplicationSession.this);
                    getExportPluginManager().addPlugin(plugin);

                    if(entry.getOverloadingClass() != null) {
                        getExportPluginManager().removePlugin(plugin.getClassKey());
                    }

                } catch (Exception x) {
                    throw x;
                }
            }
        };
        getPluginManager().addPluginRegistrant(exportRegistrant);

        
		clcObjectRegistrant = new PluginRegistrant<ClcObjectPlugin> (ClcObjectPlugin.class) {
			@Override
            public void installPlugin(PluginClassEntry<ClcObjectPlugin> entry) throws Exception {
                // ClcObject plugins are only instantiated and initialized; no manager in this
                // class receives them, and init with the session is the only call made on them.
                ClcObjectPlugin plugin = (ClcObjectPlugin) entry.getPluginClass().newInstance();
                plugin.init(BaseApplicationSession.this);
            }
        };
        getPluginManager().addPluginRegistrant(clcObjectRegistrant);
        
    }

    public PluginManager getPluginManager() {
		return pluginManager;
	}

    public void setPluginManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

    /**
     * Public and overridable, and run from the constructor, so an override executes before any
     * subclass field initializers. Initialization precedes validation; an exception from either
     * leaves the constructor and no session is created.
     */
    public void initLicenseManager() throws Exception {
        licenseManager = LicenseManager2.getInstance();
        licenseManager.initialize();
        licenseManager.validate();
    }

    /**
     * Non-null after construction whenever initLicenseManager assigned the field, which the
     * constructor always runs first.
     */
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }


/*=======================================================*
 * Life-cycle
 *=======================================================*/

    public void afterLaunch() {
        // Do nothing
    }

    /**
     * Synchronized so that concurrent first calls create only one register. The default handler is
     * registered under Object.class, the root of every class hierarchy. This same register
     * instance is passed to every registrant's installAllEntries.
     */
    public synchronized ExceptionHandlerRegister getExceptionHandlerRegister() {
        if(exceptionHandlerRegister == null) {
            exceptionHandlerRegister = new DefaultExceptionHandlerRegister();
            exceptionHandlerRegister.registerHandler(Object.class, new DefaultExceptionHandler());
        }
        return exceptionHandlerRegister;
    }

    /**
     * Under the lock, a null list means notification already happened, and the observer is then
     * called right away, outside the lock, so its callback never runs while holding this session's
     * monitor. Otherwise it is appended and fires when notifyLaunchObservers runs. Since the
     * constructor notifies, an observer added on an already constructed session takes the
     * immediate path.
     */
    public void addLaunchObserver(LaunchObserver observer) {
        boolean observerIsQueued;
        // Ensure that we do not break under the assumption that launchObservers are being accessed serially
        synchronized(this) {
            observerIsQueued = launchObservers == null;
            if(!observerIsQueued) launchObservers.add(observer);
        }
        if(observerIsQueued) observer.launchingIsDone();
    }

    /**
     * Swapping the list to null under the lock makes notification happen once, and a second call
     * returns early. Observers are called outside the lock on the detached list, so an observer
     * that calls addLaunchObserver gets the immediate path instead of modifying the list being
     * iterated.
     */
    private void notifyLaunchObservers() {
        List<LaunchObserver> observers;
        // Swap out observers so that we do not break if new observers are added while we iterate over the list
        synchronized(this) {
            if(launchObservers == null) return; // Do not invoke twice
            observers = launchObservers;
            launchObservers = null;
        }
        for(LaunchObserver observer : observers) {
            observer.launchingIsDone();
        }
    }

    public ImportPluginManager getImportPluginManager() {
        return importPluginManager;
    }

	public ExportPluginManager getExportPluginManager() {
        return exportPluginManager;
	}

    @Override
	public void installClcObjectPlugins() {
		// Requires createPluginRegistrants to have run first, since clcObjectRegistrant is null
		// before that.
		clcObjectRegistrant.installAllEntries(getExceptionHandlerRegister());
	}

    /**
     * Registers the built-in export plugins in a fixed order, each initialized with this session
     * before it is added, then installs discovered export entries last.
     */
    public void loadExportPlugins() {
        ClcLogger.PluginManager.info("Loading Export Plugins");

        ExportPlugin exportPlugin = new ClustalWExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.aln);

        exportPlugin = new MsfExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.msf);

        exportPlugin = new PhylipExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.phylip);

        exportPlugin = new ClcObjectExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.clc);

        exportPlugin = new EmblExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.embl);

        exportPlugin = new FastaExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.fasta);

        exportPlugin = new FastaAlignmentExportPlugin();
        exportPlugin.init(this);
        // FastaAlignmentExportPlugin is registered under the same fasta format as
        // FastaExportPlugin, so that format gets two export plugins.
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.fasta);

        exportPlugin = new GcgExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.gcg);

        exportPlugin = new GenBankExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.genbank);

        exportPlugin = new NewickExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.newick);

        exportPlugin = new NexusExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.nexus);

        exportPlugin = new StriderExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.strider);

        exportPlugin = new PirExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.pir);

        exportPlugin = new SwissProtExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.swissprot);

        exportPlugin = new TextExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.text);

        exportPlugin = new ZipExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.zip);

        exportPlugin = new GffExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.gff);


        exportPlugin = new GtfExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.gtf);

        exportPlugin = new CsvAnnotationExportPlugin();
        exportPlugin.init(this);
        // These annotation, sequence CSV and PDF history plugins are added without an
        // ImportExportFileFormat.
        getExportPluginManager().addPlugin(exportPlugin);

        exportPlugin = new TsvAnnotationExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin);

        exportPlugin = new TsvExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin, ImportExportFileFormat.tsv);

        exportPlugin = new ExcelXlsxAnnotationExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin);

        exportPlugin = new ExcelXlsAnnotationExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin);

        exportPlugin = new ScfExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin, ImportExportFileFormat.scf);

        exportPlugin = new SequenceCSVExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin);

        exportPlugin = new PdfHistoryExportPlugin();
        exportPlugin.init(this);
        getExportPluginManager().addPlugin(exportPlugin);

        // The last four built-ins are conditional: each is created only when getExportPlugin finds
        // nothing under its class key, and pluginClassKey is reused for every check. For example,
        // if a plugin is already registered under "html_export", the lookup is non-null and
        // HtmlExportPlugin is neither created nor initialized, so the existing one stays.
        String pluginClassKey = "table_csv";
        if(getExportPluginManager().getExportPlugin(pluginClassKey) == null) {
            exportPlugin = new CsvExportPlugin();
            exportPlugin.init(this);
            getExportPluginManager().addPlugin(exportPlugin, ImportExportFileFormat.csv);
        }

        pluginClassKey = "excel_1997_2007";
        if(getExportPluginManager().getExportPlugin(pluginClassKey) == null) {
            exportPlugin = new ExcelExportPlugin.ExcelXlsExportPlugin();
            exportPlugin.init(this);
            getExportPluginManager().addPlugin(exportPlugin);
        }

        pluginClassKey = "excel_2010";
        if(getExportPluginManager().getExportPlugin(pluginClassKey) == null) {
            exportPlugin = new ExcelExportPlugin.ExcelXlsxExportPlugin();
            exportPlugin.init(this);
            getExportPluginManager().addPlugin(exportPlugin);
        }

        pluginClassKey = "html_export";
        if(getExportPluginManager().getExportPlugin(pluginClassKey) == null) {
            exportPlugin = new HtmlExportPlugin();
            exportPlugin.init(this);
            getExportPluginManager().addPlugin(exportPlugin,ImportExportFileFormat.html);
        }

        // Discovered export entries are installed only after all built-ins are added, so the
        // getExportPlugin lookups above cannot see them; the shared exception handler register is
        // passed in.
        exportRegistrant.installAllEntries(getExceptionHandlerRegister());

    }


   /**
    * Registers the built-in import plugins unconditionally and in a fixed order, each initialized
    * with this session before it is added, then installs discovered import entries.
    */
   public void loadImportPlugins() {
        ClcLogger.PluginManager.info("Loading Import Plugins");

       ImportPlugin importPlugin = new AlignmentImportPlugin();
       importPlugin.init(this);
       // AlignmentImportPlugin is the plugin registered for the phylip format; the aln and msf
       // formats get their own plugins below.
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.phylip);

       importPlugin = new ClustalWImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.aln);

       importPlugin = new EmblImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.embl);

       importPlugin = new FastaImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.fasta);

       importPlugin = new FastaAlignmentImportPlugin();
       importPlugin.init(this);
       // A second import plugin under fasta, matching the two fasta plugins on the export side.
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.fasta);

       importPlugin = new GckImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.gck);

       importPlugin = new BlastDbImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.blastdb);

       importPlugin = new GcgImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.gcg);

       importPlugin = new GenBankImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.genbank);

       importPlugin = new LasergeneImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.lasergene);

       importPlugin = new MsfImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.msf);

       importPlugin = new NewickImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.newick);

       importPlugin = new NexusImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin,ImportExportFileFormat.nexus);

       importPlugin = new CsvSequenceImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.sequenceascsv);

       // PdbImportPlugin comes from the structure API package rather than this module's
       // importplugins package, but is registered the same way.
       importPlugin = new PdbImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.pdb);

       importPlugin = new PirImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.pir);

       importPlugin = new StadenImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.staden);

       importPlugin = new StriderImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.strider);

       importPlugin = new SwissProtImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.swissprot);

       importPlugin = new CloneManagerImport();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.clonemanager);

       // Adding the text import plugin
       importPlugin = new TextImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.text);

       // Adding the trace import plugin
       importPlugin = new TraceImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.trace);

       // Adding the zip import plugin
       importPlugin = new ZipImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.zip);

       importPlugin = new RawSequenceImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.raw);

       importPlugin = new BsmlImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.bsml);

       importPlugin = new ExcelImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.excel);

       importPlugin = new CsvTableImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.csv);
       
       importPlugin = new ClcFormatImportPlugin();
       importPlugin.init(this);
       getImportPluginManager().addPlugin(importPlugin, ImportExportFileFormat.clc);

       // Runs last, so discovered import plugins are added after every built-in.
       importRegistrant.installAllEntries(getExceptionHandlerRegister());

    }

    @Override
    public PersistenceModel createPersistenceModelFromDirectory(File f) {
        // A new FileSystemPersistenceModel is built over the given directory on each call; nothing
        // is cached here.
        return new FileSystemPersistenceModel(f);
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    @Override
	public Resources getResources() {
		// Returns a fresh SessionResources wrapping this session on every call rather than a
		// stored instance.
		return new SessionResources(this);
	}

    @Override
    public void installBasePluginManager() {
        // Replaces the current plugin manager with a new DefaultPluginManager; registrants that
        // createPluginRegistrants added to the previous manager are not added to this one here.
        setPluginManager(new DefaultPluginManager(this));
    }

}
