/*
 * Serves as the abstract application context that wires license checks, launch notification,
 * exception handling and a plugin system for import, export, object and non-interactive rendering
 * plugins. Construction checks the license, marks launching as done and creates the import and
 * export managers and a user context. setupForData then installs a BasePluginManager, creates four
 * registrants bound to it, and loads export plugins, import plugins and renderer contexts in that
 * order. Each loader adds its built-in entries first and installs its registrant's entries last,
 * so supplied plugins can replace built-ins. Launch observers and the exception handler register
 * are guarded by this object's monitor.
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
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvasRendererContextManager;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.session.ApplicationContextBasePluginManager;
import com.zalvevio.api.structure.base.io.PdbImportPlugin;
import com.zalvevio.baseimplementation.ExportPluginManagerImpl;
import com.zalvevio.baseimplementation.ImportPluginManagerImpl;
import com.zalvevio.baseimplementation.exportplugins.ClcObjectExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.CsvAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.CsvExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.CsvHistoryExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.EmblExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ExcelExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ExcelXlsAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.ExcelXlsxAnnotationExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.FastaAlignmentExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.FastaExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GenBankExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.GtfExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.HtmlExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.NewickExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.NexusExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.PdfExportPlugin;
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
import com.zalvevio.baseimplementation.exportplugins.gff3.Gff3ExportPlugin;
import com.zalvevio.baseimplementation.exportplugins.report.ReportJsonExportPlugin;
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
import com.zalvevio.baseimplementation.importplugins.TsvTableImportPlugin;
import com.zalvevio.baseimplementation.importplugins.ZipImportPlugin;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentNonInteractiveCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.sequence.FreeSequenceNonInteractiveCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.sequencecluster.AssemblyGraphicsExportPlugin;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyNonInteractiveCanvasRendererContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ApplicationContextBaseImpl extends ApplicationContextBasePluginManager {
    /**
     * Created lazily by getExceptionHandlerRegister under the object's monitor; read it only
     * through that method, never through this field.
     */
    private ExceptionHandlerRegister exceptionHandlerRegister;
    // Set to null once launching is done and the observers have been notified
    private List<LaunchObserver> launchObservers = new ArrayList<LaunchObserver>();
    private final ImportPluginManager importManager;
    private final ExportPluginManager exportManager;
    /**
     * Assigned in initLicenseManagement during construction and returned by getLicenseManager as
     * the LicenseManager.
     */
    private LmxCenter lmxCenter;
    /**
     * Null until setPluginManager runs (through setupForData or installBasePluginManager);
     * createPluginRegistrants dereferences it, so it must be set before that call.
     */
    private PluginManager pluginManager;
    /**
     * The four registrant fields stay null until createPluginRegistrants runs; the load methods
     * and installClcObjectPlugins call installAllEntries on them and fail with a
     * NullPointerException if called before that.
     */
    protected PluginRegistrant<ImportPlugin> importRegistrant;
    protected PluginRegistrant<ExportPlugin> exportRegistrant;
    private PluginRegistrant<ClcObjectPlugin> clcObjectRegistrant;
    private PluginRegistrant<NonInteractiveCanvasRendererContext> canvasRendererContextRegistrant;
    /**
     * Final and set once in the constructor, so every getUserContext call returns the same
     * instance.
     */
    private final UserContext userContext;


    /**
     * Order matters: the license check runs first, and any exception it throws aborts construction
     * before the managers exist. notifyLaunchDone then sets launchObservers to null. From that
     * point on, addLaunchObserver calls each new observer at once instead of queuing it.
     */
    public ApplicationContextBaseImpl() throws Exception {
        super();
        initLicenseManagement();
        notifyLaunchDone();
        importManager = new ImportPluginManagerImpl(this);
        exportManager = new ExportPluginManagerImpl(this);
        // The username comes from the JVM's user.name property, read once at construction; later
        // changes to that property are not seen.
        userContext = new UserContext();
        userContext.setUsername(System.getProperty("user.name"));

    }

    @Override
    public void setupForData() {
        setPluginManager(new BasePluginManager(this));
        createPluginRegistrants();

        loadExportPlugins();
        loadImportPlugins();
        loadNonInteractiveCanvasRendererContexts();
    }

    @Override
    public void createPluginRegistrants() {

        // Creates one registrant per plugin type and adds each to the current plugin manager. A
        // registrant only says how to install one entry; installation happens later, when the
        // matching load or install method calls installAllEntries with the exception handler
        // register. An exception from reflection or init in installPlugin propagates out of
        // installPlugin.
        importRegistrant = new PluginRegistrant<ImportPlugin>(ImportPlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<com.zalvevio.api.base.io.ImportPlugin> importPluginPluginClassEntry) throws Exception {
                // The plugin class must have a no-argument constructor, which may be non-public
                // because getDeclaredConstructor is used. A missing constructor or a constructor
                // that throws surfaces here as a reflection exception.
                ImportPlugin ip = importPluginPluginClassEntry.getPluginClass().getDeclaredConstructor().newInstance();
                ip.init(ApplicationContextBaseImpl.this);
                // The new plugin is added before the class it overloads is removed. That removal
                // only affects plugins already in the manager, which is why loadImportPlugins adds
                // the built-ins before installing registrant entries. For example, an entry
                // overloading FastaImportPlugin adds itself, then drops the built-in
                // FastaImportPlugin.
                getImportPluginManager().addPlugin(ip);
                if (importPluginPluginClassEntry.getOverloadingClass() != null) {
                    getImportPluginManager().removePluginByClass(importPluginPluginClassEntry.getOverloadingClass());
                }
            }
        };

        getPluginManager().addPluginRegistrant(importRegistrant);

        exportRegistrant = new PluginRegistrant<ExportPlugin>(ExportPlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<com.zalvevio.api.base.io.ExportPlugin> exportPluginPluginClassEntry) throws Exception {
                // Mirrors the import registrant: instantiate with the no-argument constructor,
                // init against this context, add to the export manager, then remove any plugin of
                // the overloaded class.
                ExportPlugin ip = exportPluginPluginClassEntry.getPluginClass().getDeclaredConstructor().newInstance();
                ip.init(ApplicationContextBaseImpl.this);
                getExportPluginManager().addPlugin(ip);
                if (exportPluginPluginClassEntry.getOverloadingClass() != null) {
                    getExportPluginManager().removePluginByClass(exportPluginPluginClassEntry.getOverloadingClass());
                }
            }
        };

        getPluginManager().addPluginRegistrant(exportRegistrant);

        clcObjectRegistrant = new PluginRegistrant<ClcObjectPlugin>(ClcObjectPlugin.class) {
            @Override
            public void installPlugin(PluginClassEntry<ClcObjectPlugin> clcObjectPluginPluginClassEntry) throws Exception {
                // Object plugins are created and initialised but not stored anywhere in this
                // class. Any lasting effect comes from what their init does with the context.
                ClcObjectPlugin op = clcObjectPluginPluginClassEntry.getPluginClass().getDeclaredConstructor().newInstance();
                op.init(ApplicationContextBaseImpl.this);
            }
        };

        getPluginManager().addPluginRegistrant(clcObjectRegistrant);

        canvasRendererContextRegistrant = new PluginRegistrant<NonInteractiveCanvasRendererContext>(NonInteractiveCanvasRendererContext.class) {
            @Override
            public void installPlugin(PluginClassEntry<NonInteractiveCanvasRendererContext> canvasRenderingContextPluginClassEntry) throws Exception {
                // Registers the plugin class itself, not an instance, with the shared renderer
                // context manager, the same call the built-in contexts use in
                // loadNonInteractiveCanvasRendererContext.
                NonInteractiveCanvasRendererContextManager.INSTANCE.register(canvasRenderingContextPluginClassEntry.getPluginClass());
            }
        };

        getPluginManager().addPluginRegistrant(canvasRendererContextRegistrant);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Gets the shared LmxCenter instance, checks the application feature, then starts the
     * background check. Any exception from these calls propagates out of the constructor that
     * calls this.
     */
    public void initLicenseManagement() throws Exception {
        lmxCenter = LmxCenter.getInstance();
        lmxCenter.checkApplicationFeature();
        lmxCenter.startBackgroundCheck();
    }

    @Override
    public LicenseManager getLicenseManager() {
        return lmxCenter;
    }

    /**
     * Empty here; as a public non-final method it can be overridden by subclasses.
     */
    public void init() {
    }

    @Override
    public synchronized ExceptionHandlerRegister getExceptionHandlerRegister() {
        if (exceptionHandlerRegister == null) {
            exceptionHandlerRegister = new DefaultExceptionHandlerRegister();
            exceptionHandlerRegister.registerHandler(Object.class, new DefaultExceptionHandler());
        }
        return exceptionHandlerRegister;
    }

    @Override
    public void addLaunchObserver(LaunchObserver observer) {
        boolean alreadyLaunchedAndNotified;
        synchronized (this) {
            alreadyLaunchedAndNotified = (launchObservers == null);
            if (!alreadyLaunchedAndNotified) {
                launchObservers.add(observer);
            }
        }
        if (alreadyLaunchedAndNotified) {
            observer.launchingIsDone();
        }
    }

    private void notifyLaunchDone() {
        List<LaunchObserver> observers;
        // Swapping the list for null under the monitor makes this run at most once; a second call
        // returns early. The detached list can then be walked without the lock, because
        // addLaunchObserver no longer adds to it, and observer callbacks never run while the
        // monitor is held.
        synchronized (this) {
            if (launchObservers == null) {
                return;
            }
            observers = launchObservers;
            launchObservers = null;
        }
        Iterator<LaunchObserver> iterator = observers.iterator();
        while (iterator.hasNext()) {
            LaunchObserver launchObserver = iterator.next();
            launchObserver.launchingIsDone();
        }
    }

    @Override
    public ImportPluginManager getImportPluginManager() {
        return importManager;
    }

    @Override
    public ExportPluginManager getExportPluginManager() {
        return exportManager;
    }

    @Override
    public void installClcObjectPlugins() {
        clcObjectRegistrant.installAllEntries(getExceptionHandlerRegister());
    }

    @Override
    public void loadExportPlugins() {
        ClcLogger.PluginManager.info("Loading Export Plugins");
        ExportPlugin clustalW = new ClustalWExportPlugin();
        clustalW.init(this);
        getExportPluginManager().addPlugin(clustalW, ImportExportFileFormat.aln);

        ExportPlugin msf = new MsfExportPlugin();
        msf.init(this);
        getExportPluginManager().addPlugin(msf, ImportExportFileFormat.msf);

        ExportPlugin phylip = new PhylipExportPlugin();
        phylip.init(this);
        getExportPluginManager().addPlugin(phylip, ImportExportFileFormat.phylip);

        ExportPlugin clc = new ClcObjectExportPlugin();
        clc.init(this);
        getExportPluginManager().addPlugin(clc, ImportExportFileFormat.clc);

        ExportPlugin embl = new EmblExportPlugin();
        embl.init(this);
        getExportPluginManager().addPlugin(embl, ImportExportFileFormat.embl);

        // Two plugins are added under the fasta format, one for plain sequences and one for
        // alignments, so the fasta format maps to more than one exporter.
        ExportPlugin fasta = new FastaExportPlugin();
        fasta.init(this);
        getExportPluginManager().addPlugin(fasta, ImportExportFileFormat.fasta);
        ExportPlugin fastaAlign = new FastaAlignmentExportPlugin();
        fastaAlign.init(this);
        getExportPluginManager().addPlugin(fastaAlign, ImportExportFileFormat.fasta);

        ExportPlugin genbank = new GenBankExportPlugin();
        genbank.init(this);
        getExportPluginManager().addPlugin(genbank, ImportExportFileFormat.genbank);

        ExportPlugin newick = new NewickExportPlugin();
        newick.init(this);
        getExportPluginManager().addPlugin(newick, ImportExportFileFormat.newick);

        ExportPlugin nexus = new NexusExportPlugin();
        nexus.init(this);
        getExportPluginManager().addPlugin(nexus, ImportExportFileFormat.nexus);

        ExportPlugin strider = new StriderExportPlugin();
        strider.init(this);
        getExportPluginManager().addPlugin(strider, ImportExportFileFormat.strider);

        ExportPlugin pir = new PirExportPlugin();
        pir.init(this);
        getExportPluginManager().addPlugin(pir, ImportExportFileFormat.pir);

        ExportPlugin swiss = new SwissProtExportPlugin();
        swiss.init(this);
        getExportPluginManager().addPlugin(swiss, ImportExportFileFormat.swissprot);

        ExportPlugin text = new TextExportPlugin();
        text.init(this);
        getExportPluginManager().addPlugin(text, ImportExportFileFormat.text);

        ExportPlugin zip = new ZipExportPlugin();
        zip.init(this);
        getExportPluginManager().addPlugin(zip, ImportExportFileFormat.zip);

        ExportPlugin gff3 = new Gff3ExportPlugin();
        gff3.init(this);
        getExportPluginManager().addPlugin(gff3, ImportExportFileFormat.gff);

        ExportPlugin gtf = new GtfExportPlugin();
        gtf.init(this);
        getExportPluginManager().addPlugin(gtf, ImportExportFileFormat.gtf);

        // These plugins are added without a file format argument, unlike the ones above.
        ExportPlugin acsv = new CsvAnnotationExportPlugin();
        acsv.init(this);
        getExportPluginManager().addPlugin(acsv);

        ExportPlugin atsv = new TsvAnnotationExportPlugin();
        atsv.init(this);
        getExportPluginManager().addPlugin(atsv);

        ExportPlugin tsv = new TsvExportPlugin();
        tsv.init(this);
        getExportPluginManager().addPlugin(tsv, ImportExportFileFormat.tsv);

        ExportPlugin axlsx = new ExcelXlsxAnnotationExportPlugin();
        axlsx.init(this);
        getExportPluginManager().addPlugin(axlsx);

        ExportPlugin axls = new ExcelXlsAnnotationExportPlugin();
        axls.init(this);
        getExportPluginManager().addPlugin(axls);

        ExportPlugin scf = new ScfExportPlugin();
        scf.init(this);
        getExportPluginManager().addPlugin(scf, ImportExportFileFormat.scf);

        SequenceCSVExportPlugin scsv = new SequenceCSVExportPlugin();
        scsv.init(this);

        getExportPluginManager().addPlugin(scsv);

        ExportPlugin hist = new PdfHistoryExportPlugin();
        hist.init(this);
        getExportPluginManager().addPlugin(hist);

        ExportPlugin histCsv = new CsvHistoryExportPlugin();
        histCsv.init(this);
        getExportPluginManager().addPlugin(histCsv);

        PdfExportPlugin pdf = new PdfExportPlugin();
        pdf.init(this);
        getExportPluginManager().addPlugin(pdf);

        ReportJsonExportPlugin reportJson = new ReportJsonExportPlugin();
        reportJson.init(this);
        getExportPluginManager().addPlugin(reportJson);

        ExportPlugin sequenceGraphicsExportPlugin = new SequenceGraphicsExportPlugin();
        sequenceGraphicsExportPlugin.init(this);
        getExportPluginManager().addPlugin(sequenceGraphicsExportPlugin);

        ExportPlugin assemblyGraphicsExportPlugin = new AssemblyGraphicsExportPlugin();
        assemblyGraphicsExportPlugin.init(this);
        getExportPluginManager().addPlugin(assemblyGraphicsExportPlugin);

        ExportPlugin alignmentGraphicsExportPlugin = new AlignmentGraphicsExportPlugin();
        alignmentGraphicsExportPlugin.init(this);
        getExportPluginManager().addPlugin(alignmentGraphicsExportPlugin);

        // The four plugins below are added only when no plugin is already found under their id.
        // The check only sees plugins added before this point, because registrant entries are
        // installed at the end of the method. For example, a fresh manager has nothing under
        // "table_csv", so CsvExportPlugin is added with the csv format.
        if (getExportPluginManager().getExportPlugin("table_csv") == null) {
            ExportPlugin csv = new CsvExportPlugin();
            csv.init(this);
            getExportPluginManager().addPlugin(csv, ImportExportFileFormat.csv);
        }
        if (getExportPluginManager().getExportPlugin("excel_1997_2007") == null) {
            ExportPlugin xls = new ExcelExportPlugin.ExcelXlsExportPlugin();
            xls.init(this);
            getExportPluginManager().addPlugin(xls);
        }
        if (getExportPluginManager().getExportPlugin("excel_2010") == null) {
            ExportPlugin xlsx = new ExcelExportPlugin.ExcelXlsxExportPlugin();
            xlsx.init(this);
            getExportPluginManager().addPlugin(xlsx);
        }
        if (getExportPluginManager().getExportPlugin("html_export") == null) {
            HtmlExportPlugin html = new HtmlExportPlugin();
            html.init(this);
            getExportPluginManager().addPlugin(html, ImportExportFileFormat.html);
        }
        // Runs after every built-in is present, so overloading entries can find and remove the
        // built-ins they replace. The exception handler register is passed along for entries that
        // fail to install.
        exportRegistrant.installAllEntries(getExceptionHandlerRegister());
    }

    @Override
    public void loadImportPlugins() {
        ClcLogger.PluginManager.info("Loading Import Plugins");
        ImportPlugin align = new AlignmentImportPlugin();
        align.init(this);
        // The phylip format is served by AlignmentImportPlugin; there is no phylip-specific import
        // class.
        getImportPluginManager().addPlugin(align, ImportExportFileFormat.phylip);
        ImportPlugin clustalW = new ClustalWImportPlugin();
        clustalW.init(this);
        getImportPluginManager().addPlugin(clustalW, ImportExportFileFormat.aln);

        ImportPlugin embl = new EmblImportPlugin();
        embl.init(this);
        getImportPluginManager().addPlugin(embl, ImportExportFileFormat.embl);

        // As on the export side, fasta gets both a sequence importer and an alignment importer.
        ImportPlugin fasta = new FastaImportPlugin();
        fasta.init(this);
        getImportPluginManager().addPlugin(fasta, ImportExportFileFormat.fasta);
        ImportPlugin fastaAlign = new FastaAlignmentImportPlugin();
        fastaAlign.init(this);
        getImportPluginManager().addPlugin(fastaAlign, ImportExportFileFormat.fasta);

        ImportPlugin gck = new GckImportPlugin();
        gck.init(this);
        getImportPluginManager().addPlugin(gck, ImportExportFileFormat.gck);

        ImportPlugin blastDb = new BlastDbImportPlugin();
        blastDb.init(this);
        getImportPluginManager().addPlugin(blastDb, ImportExportFileFormat.blastdb);

        ImportPlugin gcg = new GcgImportPlugin();
        gcg.init(this);
        getImportPluginManager().addPlugin(gcg, ImportExportFileFormat.gcg);

        ImportPlugin genbank = new GenBankImportPlugin();
        genbank.init(this);
        getImportPluginManager().addPlugin(genbank, ImportExportFileFormat.genbank);

        ImportPlugin lasergene = new LasergeneImportPlugin();
        lasergene.init(this);
        getImportPluginManager().addPlugin(lasergene, ImportExportFileFormat.lasergene);

        ImportPlugin msf = new MsfImportPlugin();
        msf.init(this);
        getImportPluginManager().addPlugin(msf, ImportExportFileFormat.msf);

        ImportPlugin newick = new NewickImportPlugin();
        newick.init(this);
        getImportPluginManager().addPlugin(newick, ImportExportFileFormat.newick);

        ImportPlugin nexus = new NexusImportPlugin();
        nexus.init(this);
        getImportPluginManager().addPlugin(nexus, ImportExportFileFormat.nexus);

        ImportPlugin sequenceAsCsv = new CsvSequenceImportPlugin();
        sequenceAsCsv.init(this);
        getImportPluginManager().addPlugin(sequenceAsCsv, ImportExportFileFormat.sequenceascsv);

        ImportPlugin pdb = new PdbImportPlugin();
        pdb.init(this);
        getImportPluginManager().addPlugin(pdb, ImportExportFileFormat.pdb);

        ImportPlugin pir = new PirImportPlugin();
        pir.init(this);
        getImportPluginManager().addPlugin(pir, ImportExportFileFormat.pir);

        ImportPlugin staden = new StadenImportPlugin();
        staden.init(this);
        getImportPluginManager().addPlugin(staden, ImportExportFileFormat.staden);

        ImportPlugin strider = new StriderImportPlugin();
        strider.init(this);
        getImportPluginManager().addPlugin(strider, ImportExportFileFormat.strider);

        ImportPlugin swiss = new SwissProtImportPlugin();
        swiss.init(this);
        getImportPluginManager().addPlugin(swiss, ImportExportFileFormat.swissprot);

        ImportPlugin clone = new CloneManagerImport();
        clone.init(this);
        getImportPluginManager().addPlugin(clone, ImportExportFileFormat.clonemanager);

        ImportPlugin text = new TextImportPlugin();
        text.init(this);
        getImportPluginManager().addPlugin(text, ImportExportFileFormat.text);

        ImportPlugin trace = new TraceImportPlugin();
        trace.init(this);
        getImportPluginManager().addPlugin(trace, ImportExportFileFormat.trace);

        ImportPlugin zip = new ZipImportPlugin();
        zip.init(this);
        getImportPluginManager().addPlugin(zip, ImportExportFileFormat.zip);

        ImportPlugin raw = new RawSequenceImportPlugin();
        raw.init(this);
        getImportPluginManager().addPlugin(raw, ImportExportFileFormat.raw);

        ImportPlugin bsml = new BsmlImportPlugin();
        bsml.init(this);
        getImportPluginManager().addPlugin(bsml, ImportExportFileFormat.bsml);

        ImportPlugin excel = new ExcelImportPlugin();
        excel.init(this);
        getImportPluginManager().addPlugin(excel, ImportExportFileFormat.excel);

        ImportPlugin csvTable = new CsvTableImportPlugin();
        csvTable.init(this);
        getImportPluginManager().addPlugin(csvTable, ImportExportFileFormat.csv);

        TsvTableImportPlugin tsvTable = new TsvTableImportPlugin();
        tsvTable.init(this);
        getImportPluginManager().addPlugin(tsvTable, ImportExportFileFormat.tsv);

        ImportPlugin clc = new ClcFormatImportPlugin();
        clc.init(this);
        getImportPluginManager().addPlugin(clc, ImportExportFileFormat.clc);

        // Installed last for the same reason as in loadExportPlugins: removal of overloaded
        // classes only affects plugins already added.
        importRegistrant.installAllEntries(getExceptionHandlerRegister());
    }

    @Override
    public void loadNonInteractiveCanvasRendererContexts() {
        ClcLogger.PluginManager.info("Loading NonInteractiveCanvasRendererContexts");
        loadNonInteractiveCanvasRendererContext(FreeAlignmentNonInteractiveCanvasRendererContext.class);
        loadNonInteractiveCanvasRendererContext(FreeSequenceNonInteractiveCanvasRendererContext.class);
        loadNonInteractiveCanvasRendererContext(FreeAssemblyNonInteractiveCanvasRendererContext.class);

        canvasRendererContextRegistrant.installAllEntries(getExceptionHandlerRegister());
    }

    private void loadNonInteractiveCanvasRendererContext(Class<? extends NonInteractiveCanvasRendererContext> canvasRendererContextType) {
        // Failures are logged with the class's canonical name and swallowed, so a missing or
        // broken context class leaves that context unregistered without stopping startup.
        try {
            NonInteractiveCanvasRendererContextManager.INSTANCE.register(canvasRendererContextType);
        } catch (Exception e) {
            ClcLogger.PluginManager.error(String.format("Could not load NonInteractiveCanvasRendererContext %s", canvasRendererContextType.getCanonicalName()), e);
        }
    }

    @Override
    public PersistenceModel createPersistenceModelFromDirectory(File directory) {
        return new FileSystemPersistenceModel(directory);
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public void installBasePluginManager() {
        setPluginManager(new BasePluginManager(this));
    }

}
