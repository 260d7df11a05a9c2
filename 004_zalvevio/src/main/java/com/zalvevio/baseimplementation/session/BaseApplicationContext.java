/*
 * Sets up an application session: the constructor runs the license check, notifies launch
 * observers, creates the import and export plugin managers, and builds a user context named from
 * the JVM's user.name property. setupForData then prepares the data side in a fixed order. It
 * installs a BasePluginManager, attaches three registrants that build import, export and object
 * plugins by reflection, registers the built-in export plugins and then the built-in import
 * plugins. Each batch ends with the entries the matching registrant installs. Launch observers
 * share one list that becomes null once notified, and the lazily built exception handler register
 * is passed to each registrant install call.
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
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.session.ApplicationContextBasePluginManager;
import com.zalvevio.api.structure.base.io.PdbImportPlugin;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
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
import com.zalvevio.baseimplementation.importplugins.ZipImportPlugin;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Left abstract so a subclass completes the context; the subclass shown only adds a process
 * manager. Plugins receive this object through init, so they see whatever the subclass provides.
 */
public abstract class BaseApplicationContext extends ApplicationContextBasePluginManager {
   private ExceptionHandlerRegister exceptionHandlerRegister;
   /**
    * A non-null list means observers have not been notified yet; null means launching is done.
    * Both addLaunchObserver and notifyLaunchObservers read and write it only while holding this
    * object's monitor.
    */
   private List<LaunchObserver> launchObservers = new ArrayList<LaunchObserver>();
   /**
    * Final and assigned in the constructor, after the license check has passed. A plugin can
    * therefore only be added once licensing succeeded.
    */
   private final ImportPluginManager importPluginManager;
   private final ExportPluginManager exportPluginManager;
   /**
    * Holds the shared LmxCenter instance, so every context in the JVM uses the same license state.
    */
   private LmxCenter licenseManager;
   private PluginManager pluginManager;
   /**
    * The three registrants stay null until createPluginRegistrants runs. loadExportPlugins,
    * loadImportPlugins and installClcObjectPlugins use them without a null check, so they must not
    * be called earlier.
    */
   private PluginRegistrant<ImportPlugin> importPluginRegistrant;
   private PluginRegistrant<ExportPlugin> exportPluginRegistrant;
   private PluginRegistrant<ClcObjectPlugin> clcObjectPluginRegistrant;
   /**
    * Built once in the constructor and never replaced, so callers may keep the reference.
    */
   private final UserContext userContext;

   /**
    * The steps run in this order. If the license feature check throws, the constructor fails
    * before any plugin manager or user context exists. The managers are handed this context while
    * subclass constructors have not yet run.
    */
   public BaseApplicationContext() throws Exception {
      this.initLicenseManager();
      // Runs during construction, so the list is emptied and set to null here. Any observer added
      // later through addLaunchObserver is called back straight away.
      this.notifyLaunchObservers();
      this.importPluginManager = new ImportPluginManagerImpl(this);
      this.exportPluginManager = new ExportPluginManagerImpl(this);
      this.userContext = new UserContext();
      // The username comes from the user.name system property. If that property is not set, the
      // username is null.
      this.userContext.setUsername(System.getProperty("user.name"));
   }

   /**
    * The order is required. createPluginRegistrants calls getPluginManager().addPluginRegistrant,
    * so the plugin manager must exist first. Both load methods finish with installAllEntries on a
    * registrant, so the registrants must exist before them. Object plugins are not installed here;
    * installClcObjectPlugins does that separately.
    */
   public void setupForData() {
      this.setPluginManager(new BasePluginManager(this));
      this.createPluginRegistrants();
      this.loadExportPlugins();
      this.loadImportPlugins();
   }

   /**
    * Each registrant is tied to a plugin interface type and added to the current plugin manager.
    * Calling this again builds new registrants and adds them to the manager once more, replacing
    * the references held in the fields.
    */
   public void createPluginRegistrants() {
      this.importPluginRegistrant = new PluginRegistrant<ImportPlugin>(ImportPlugin.class) {
         public void installPlugin(PluginClassEntry<ImportPlugin> entry) throws Exception {
            // Creates the plugin through its declared no-argument constructor. Reflection
            // failures, such as a missing constructor or a constructor that throws, escape
            // installPlugin before the try block.
            ImportPlugin plugin = (ImportPlugin)((Class)entry.getPluginClass()).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);

            try {
               // init runs before addPlugin, so the manager only ever receives an initialised
               // plugin. A failure in init, addPlugin or removePlugin is rethrown unchanged by the
               // catch below.
               plugin.init(BaseApplicationContext.this);
               (BaseApplicationContext.this.getImportPluginManager()).addPlugin(plugin);
               // When the entry names an overloading class, the plugin just added is removed again
               // by its class key. The plugin was still initialised before that removal.
               if(entry.getOverloadingClass() != null) {
                  BaseApplicationContext.this.getImportPluginManager().removePlugin(plugin.getClassKey());
               }

            } catch (final Exception e) {
               throw wrapException(e);
            }
         }
         
         private static Exception wrapException(Exception e) {
             return e;
         }
         
      };
      this.getPluginManager().addPluginRegistrant(this.importPluginRegistrant);
      this.exportPluginRegistrant = new PluginRegistrant<ExportPlugin>(ExportPlugin.class) {
         public void installPlugin(PluginClassEntry<ExportPlugin> entry) throws Exception {
            // Same steps as the import registrant above, applied to the export plugin manager.
            ExportPlugin plugin = (ExportPlugin)((Class)entry.getPluginClass()).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);

            try {
               plugin.init(BaseApplicationContext.this);
               (BaseApplicationContext.this.getExportPluginManager()).addPlugin(plugin);
               if(entry.getOverloadingClass() != null) {
                  BaseApplicationContext.this.getExportPluginManager().removePlugin(plugin.getClassKey());
               }

            } catch (final Exception e) {
               throw wrapException(e);
            }
         }
         
         private static Exception wrapException(Exception e) {
             return e;
         }
         
      };
      this.getPluginManager().addPluginRegistrant(this.exportPluginRegistrant);
      this.clcObjectPluginRegistrant = new PluginRegistrant<ClcObjectPlugin>(ClcObjectPlugin.class) {
         public void installPlugin(PluginClassEntry<ClcObjectPlugin> entry) throws Exception {
            // Object plugins are only created and initialised; none is added to either import or
            // export manager.
            ClcObjectPlugin plugin = (ClcObjectPlugin)((Class)entry.getPluginClass()).getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
            plugin.init(BaseApplicationContext.this);
         }
      };
      // Only added to the manager here. Its entries are installed later, when
      // installClcObjectPlugins runs.
      this.getPluginManager().addPluginRegistrant(this.clcObjectPluginRegistrant);
   }

   public PluginManager getPluginManager() {
      return this.pluginManager;
   }

   public void setPluginManager(PluginManager pluginManager) {
      this.pluginManager = pluginManager;
   }

   /**
    * Runs from the constructor before subclass fields are set. Exceptions from the application
    * feature check propagate out of the constructor.
    */
   public void initLicenseManager() throws Exception {
      this.licenseManager = LmxCenter.getInstance();
      this.licenseManager.checkApplicationFeature();
      this.licenseManager.startBackgroundCheck();
   }

   public LicenseManager getLicenseManager() {
      return this.licenseManager;
   }

   public void onSetupComplete() {
   }

   /**
    * Synchronized so concurrent first calls still create just one register. Every later call
    * returns that same instance.
    */
   public synchronized ExceptionHandlerRegister getExceptionHandlerRegister() {
      if(this.exceptionHandlerRegister == null) {
         this.exceptionHandlerRegister = new DefaultExceptionHandlerRegister();
         // The default handler is keyed on Object.class, the root of every class hierarchy, before
         // any caller can add its own handlers.
         this.exceptionHandlerRegister.registerHandler(Object.class, new DefaultExceptionHandler());
      }

      return this.exceptionHandlerRegister;
   }

   /**
    * The callback runs outside the synchronized block, so an observer's launchingIsDone never runs
    * while this context's monitor is held.
    */
   public void addLaunchObserver(LaunchObserver observer) {
      boolean alreadyLaunched;
      synchronized(this) {
         // A null list means notification already happened. An observer arriving after that is
         // called at once instead of being stored and missed.
         alreadyLaunched = this.launchObservers == null;
         if(!alreadyLaunched) {
            this.launchObservers.add(observer);
         }
      }

      if(alreadyLaunched) {
         observer.launchingIsDone();
      }

   }

   /**
    * The list is swapped to null under the lock and iterated after the lock is released. An
    * addLaunchObserver call that races with this method therefore either lands in the list before
    * the swap or calls the observer itself. Each observer is notified once, and a second call
    * returns early.
    */
   private void notifyLaunchObservers() {
      List lo;
      synchronized(this) {
         if(this.launchObservers == null) {
            return;
         }

         lo = this.launchObservers;
         this.launchObservers = null;
      }

      // Iterates the detached list, so observers added from inside a callback do not change it
      // while it is being read.
      Iterator iterator = lo.iterator();

      while(iterator.hasNext()) {
         LaunchObserver observer = (LaunchObserver)iterator.next();
         observer.launchingIsDone();
      }

   }

   public ImportPluginManager getImportPluginManager() {
      return this.importPluginManager;
   }

   public ExportPluginManager getExportPluginManager() {
      return this.exportPluginManager;
   }

   /**
    * Needs createPluginRegistrants to have run first. Errors from each entry are handed to the
    * exception handler register.
    */
   public void installClcObjectPlugins() {
      this.clcObjectPluginRegistrant.installAllEntries(this.getExceptionHandlerRegister());
   }

   /**
    * The built-in export plugins are added first, and registrant entries are installed last. Each
    * built-in plugin is initialised with this context before it is added. Some are bound to an
    * ImportExportFileFormat, while others use the overload that takes no format.
    */
   public void loadExportPlugins() {
      ClcLogger.PluginManager.info("Loading Export Plugins");

      ExportPlugin clustalWPlugin = new ClustalWExportPlugin();
      clustalWPlugin.init(this);
      getExportPluginManager().addPlugin(clustalWPlugin, ImportExportFileFormat.aln);
      ExportPlugin msfPlugin = new MsfExportPlugin();
      msfPlugin.init(this);
      getExportPluginManager().addPlugin(msfPlugin, ImportExportFileFormat.msf);
      ExportPlugin phylipPlugin = new PhylipExportPlugin();
      phylipPlugin.init(this);
      getExportPluginManager().addPlugin(phylipPlugin, ImportExportFileFormat.phylip);
      ExportPlugin clcObjectPlugin = new ClcObjectExportPlugin();
      clcObjectPlugin.init(this);
      getExportPluginManager().addPlugin(clcObjectPlugin, ImportExportFileFormat.clc);
      ExportPlugin emblPlugin = new EmblExportPlugin();
      emblPlugin.init(this);
      getExportPluginManager().addPlugin(emblPlugin, ImportExportFileFormat.embl);
      ExportPlugin fastaPlugin = new FastaExportPlugin();
      fastaPlugin.init(this);
      getExportPluginManager().addPlugin(fastaPlugin, ImportExportFileFormat.fasta);
      ExportPlugin fastaAlignmentPlugin = new FastaAlignmentExportPlugin();
      fastaAlignmentPlugin.init(this);
      // Shares the fasta format with FastaExportPlugin registered just above, so two exporters are
      // bound to fasta. Their order here follows the order of these calls.
      getExportPluginManager().addPlugin(fastaAlignmentPlugin, ImportExportFileFormat.fasta);
      ExportPlugin genBankPlugin = new GenBankExportPlugin();
      genBankPlugin.init(this);
      getExportPluginManager().addPlugin(genBankPlugin, ImportExportFileFormat.genbank);
      ExportPlugin newickPlugin = new NewickExportPlugin();
      newickPlugin.init(this);
      getExportPluginManager().addPlugin(newickPlugin, ImportExportFileFormat.newick);
      ExportPlugin nexusPlugin = new NexusExportPlugin();
      nexusPlugin.init(this);
      getExportPluginManager().addPlugin(nexusPlugin, ImportExportFileFormat.nexus);
      ExportPlugin striderPlugin = new StriderExportPlugin();
      striderPlugin.init(this);
      getExportPluginManager().addPlugin(striderPlugin, ImportExportFileFormat.strider);
      ExportPlugin pirPlugin = new PirExportPlugin();
      pirPlugin.init(this);
      getExportPluginManager().addPlugin(pirPlugin, ImportExportFileFormat.pir);
      ExportPlugin swissProtPlugin = new SwissProtExportPlugin();
      swissProtPlugin.init(this);
      getExportPluginManager().addPlugin(swissProtPlugin, ImportExportFileFormat.swissprot);
      ExportPlugin textPlugin = new TextExportPlugin();
      textPlugin.init(this);
      getExportPluginManager().addPlugin(textPlugin, ImportExportFileFormat.text);
      ExportPlugin zipPlugin = new ZipExportPlugin();
      zipPlugin.init(this);
      getExportPluginManager().addPlugin(zipPlugin, ImportExportFileFormat.zip);
      ExportPlugin gff3Plugin = new Gff3ExportPlugin();
      gff3Plugin.init(this);
      getExportPluginManager().addPlugin(gff3Plugin, ImportExportFileFormat.gff);
      ExportPlugin gtfPlugin = new GtfExportPlugin();
      gtfPlugin.init(this);
      getExportPluginManager().addPlugin(gtfPlugin, ImportExportFileFormat.gtf);
      ExportPlugin csvAnnotationPlugin = new CsvAnnotationExportPlugin();
      csvAnnotationPlugin.init(this);
      // Added without a format argument, like the other annotation, history, PDF and report
      // exporters in this list.
      getExportPluginManager().addPlugin(csvAnnotationPlugin);
      ExportPlugin tsvAnnotationPlugin = new TsvAnnotationExportPlugin();
      tsvAnnotationPlugin.init(this);
      getExportPluginManager().addPlugin(tsvAnnotationPlugin);
      ExportPlugin tsvPlugin = new TsvExportPlugin();
      tsvPlugin.init(this);
      getExportPluginManager().addPlugin(tsvPlugin, ImportExportFileFormat.tsv);
      ExportPlugin excelXlsxAnnotationPlugin = new ExcelXlsxAnnotationExportPlugin();
      excelXlsxAnnotationPlugin.init(this);
      getExportPluginManager().addPlugin(excelXlsxAnnotationPlugin);
      ExportPlugin excelXlsAnnotationPlugin = new ExcelXlsAnnotationExportPlugin();
      excelXlsAnnotationPlugin.init(this);
      getExportPluginManager().addPlugin(excelXlsAnnotationPlugin);
      ExportPlugin scfPlugin = new ScfExportPlugin();
      scfPlugin.init(this);
      getExportPluginManager().addPlugin(scfPlugin, ImportExportFileFormat.scf);
      SequenceCSVExportPlugin sequenceCsvPlugin = new SequenceCSVExportPlugin();
      sequenceCsvPlugin.init(this);
      getExportPluginManager().addPlugin(sequenceCsvPlugin);
      ExportPlugin pdfHistoryPlugin = new PdfHistoryExportPlugin();
      pdfHistoryPlugin.init(this);
      getExportPluginManager().addPlugin(pdfHistoryPlugin);
      ExportPlugin csvHistoryPlugin = new CsvHistoryExportPlugin();
      csvHistoryPlugin.init(this);
      getExportPluginManager().addPlugin(csvHistoryPlugin);
      PdfExportPlugin pdfPlugin = new PdfExportPlugin();
      pdfPlugin.init(this);
      getExportPluginManager().addPlugin(pdfPlugin);
      ReportJsonExportPlugin reportJsonPlugin = new ReportJsonExportPlugin();
      reportJsonPlugin.init(this);
      getExportPluginManager().addPlugin(reportJsonPlugin);
      // This and the next three plugins are added only when no export plugin is registered yet
      // under the given key. On the first run they are normally added, but a plugin registered
      // earlier under that key keeps its place and the built-in one is skipped.
      if(this.getExportPluginManager().getExportPlugin("table_csv") == null) {
         ExportPlugin csvPlugin = new CsvExportPlugin();
         csvPlugin.init(this);
         getExportPluginManager().addPlugin(csvPlugin, ImportExportFileFormat.csv);
      }

      if(this.getExportPluginManager().getExportPlugin("excel_1997_2007") == null) {
         ExportPlugin excelXlsPlugin = new ExcelExportPlugin.ExcelXlsExportPlugin();
         excelXlsPlugin.init(this);
         getExportPluginManager().addPlugin(excelXlsPlugin);
      }

      if(this.getExportPluginManager().getExportPlugin("excel_2010") == null) {
         ExportPlugin excelXlsxPlugin = new ExcelExportPlugin.ExcelXlsxExportPlugin();
         excelXlsxPlugin.init(this);
         getExportPluginManager().addPlugin(excelXlsxPlugin);
      }

      if(this.getExportPluginManager().getExportPlugin("html_export") == null) {
         HtmlExportPlugin htmlPlugin = new HtmlExportPlugin();
         htmlPlugin.init(this);
         getExportPluginManager().addPlugin(htmlPlugin, ImportExportFileFormat.html);
      }

      // Plugins discovered by the plugin manager are installed after all built-ins. Failures go to
      // the exception handler register instead of stopping the load.
      this.exportPluginRegistrant.installAllEntries(this.getExceptionHandlerRegister());
   }

   /**
    * Same pattern as loadExportPlugins, with no conditional entries: every built-in import plugin
    * is always initialised and added.
    */
   public void loadImportPlugins() {
      ClcLogger.PluginManager.info("Loading Import Plugins");
      ImportPlugin alignmentPlugin = new AlignmentImportPlugin();
      alignmentPlugin.init(this);
      // AlignmentImportPlugin is registered under the phylip format.
      getImportPluginManager().addPlugin(alignmentPlugin, ImportExportFileFormat.phylip);
      ImportPlugin clustalWPlugin = new ClustalWImportPlugin();
      clustalWPlugin.init(this);
      getImportPluginManager().addPlugin(clustalWPlugin, ImportExportFileFormat.aln);
      ImportPlugin emblPlugin = new EmblImportPlugin();
      emblPlugin.init(this);
      getImportPluginManager().addPlugin(emblPlugin, ImportExportFileFormat.embl);
      ImportPlugin fastaPlugin = new FastaImportPlugin();
      fastaPlugin.init(this);
      getImportPluginManager().addPlugin(fastaPlugin, ImportExportFileFormat.fasta);
      ImportPlugin fastaAlignmentPlugin = new FastaAlignmentImportPlugin();
      fastaAlignmentPlugin.init(this);
      // FastaImportPlugin and FastaAlignmentImportPlugin are both bound to the fasta format, in
      // this order.
      getImportPluginManager().addPlugin(fastaAlignmentPlugin, ImportExportFileFormat.fasta);
      ImportPlugin gckPlugin = new GckImportPlugin();
      gckPlugin.init(this);
      getImportPluginManager().addPlugin(gckPlugin, ImportExportFileFormat.gck);
      ImportPlugin blastDbPlugin = new BlastDbImportPlugin();
      blastDbPlugin.init(this);
      getImportPluginManager().addPlugin(blastDbPlugin, ImportExportFileFormat.blastdb);
      ImportPlugin gcgPlugin = new GcgImportPlugin();
      gcgPlugin.init(this);
      getImportPluginManager().addPlugin(gcgPlugin, ImportExportFileFormat.gcg);
      ImportPlugin genBankPlugin = new GenBankImportPlugin();
      genBankPlugin.init(this);
      getImportPluginManager().addPlugin(genBankPlugin, ImportExportFileFormat.genbank);
      ImportPlugin lasergenePlugin = new LasergeneImportPlugin();
      lasergenePlugin.init(this);
      getImportPluginManager().addPlugin(lasergenePlugin, ImportExportFileFormat.lasergene);
      ImportPlugin msfPlugin = new MsfImportPlugin();
      msfPlugin.init(this);
      getImportPluginManager().addPlugin(msfPlugin, ImportExportFileFormat.msf);
      ImportPlugin newickPlugin = new NewickImportPlugin();
      newickPlugin.init(this);
      getImportPluginManager().addPlugin(newickPlugin, ImportExportFileFormat.newick);
      ImportPlugin nexusPlugin = new NexusImportPlugin();
      nexusPlugin.init(this);
      getImportPluginManager().addPlugin(nexusPlugin, ImportExportFileFormat.nexus);
      ImportPlugin csvSequencePlugin = new CsvSequenceImportPlugin();
      csvSequencePlugin.init(this);
      getImportPluginManager().addPlugin(csvSequencePlugin, ImportExportFileFormat.sequenceascsv);
      ImportPlugin pdbPlugin = new PdbImportPlugin();
      pdbPlugin.init(this);
      getImportPluginManager().addPlugin(pdbPlugin, ImportExportFileFormat.pdb);
      ImportPlugin pirPlugin = new PirImportPlugin();
      pirPlugin.init(this);
      getImportPluginManager().addPlugin(pirPlugin, ImportExportFileFormat.pir);
      ImportPlugin stadenPlugin = new StadenImportPlugin();
      stadenPlugin.init(this);
      getImportPluginManager().addPlugin(stadenPlugin, ImportExportFileFormat.staden);
      ImportPlugin striderPlugin = new StriderImportPlugin();
      striderPlugin.init(this);
      getImportPluginManager().addPlugin(striderPlugin, ImportExportFileFormat.strider);
      ImportPlugin swissProtPlugin = new SwissProtImportPlugin();
      swissProtPlugin.init(this);
      getImportPluginManager().addPlugin(swissProtPlugin, ImportExportFileFormat.swissprot);
      ImportPlugin cloneManagerPlugin = new CloneManagerImport();
      cloneManagerPlugin.init(this);
      getImportPluginManager().addPlugin(cloneManagerPlugin, ImportExportFileFormat.clonemanager);
      ImportPlugin textPlugin = new TextImportPlugin();
      textPlugin.init(this);
      getImportPluginManager().addPlugin(textPlugin, ImportExportFileFormat.text);
      ImportPlugin tracePlugin = new TraceImportPlugin();
      tracePlugin.init(this);
      getImportPluginManager().addPlugin(tracePlugin, ImportExportFileFormat.trace);
      ImportPlugin zipPlugin = new ZipImportPlugin();
      zipPlugin.init(this);
      getImportPluginManager().addPlugin(zipPlugin, ImportExportFileFormat.zip);
      ImportPlugin rawSequencePlugin = new RawSequenceImportPlugin();
      rawSequencePlugin.init(this);
      getImportPluginManager().addPlugin(rawSequencePlugin, ImportExportFileFormat.raw);
      ImportPlugin bsmlPlugin = new BsmlImportPlugin();
      bsmlPlugin.init(this);
      getImportPluginManager().addPlugin(bsmlPlugin, ImportExportFileFormat.bsml);
      ImportPlugin excelPlugin = new ExcelImportPlugin();
      excelPlugin.init(this);
      getImportPluginManager().addPlugin(excelPlugin, ImportExportFileFormat.excel);
      ImportPlugin csvTablePlugin = new CsvTableImportPlugin();
      csvTablePlugin.init(this);
      getImportPluginManager().addPlugin(csvTablePlugin, ImportExportFileFormat.csv);
      ImportPlugin clcFormatPlugin = new ClcFormatImportPlugin();
      clcFormatPlugin.init(this);
      getImportPluginManager().addPlugin(clcFormatPlugin, ImportExportFileFormat.clc);
      // Discovered import plugins are installed after the built-ins, using the same exception
      // handler register as the export batch.
      this.importPluginRegistrant.installAllEntries(this.getExceptionHandlerRegister());
   }

   /**
    * Returns a new file system model for the given directory on each call; nothing is cached in
    * this context.
    */
   public PersistenceModel createPersistenceModelFromDirectory(File file) {
      return new FileSystemPersistenceModel(file);
   }

   public UserContext getUserContext() {
      return this.userContext;
   }

   /**
    * Replaces the current plugin manager without creating registrants. setupForData builds the
    * same kind of manager and then adds the registrants to it.
    */
   public void installBasePluginManager() {
      this.setPluginManager(new BasePluginManager(this));
   }
}
