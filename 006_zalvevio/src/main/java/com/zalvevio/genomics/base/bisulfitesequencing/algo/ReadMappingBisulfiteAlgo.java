/*
 * Adapts a generic read mapper to bisulfite reads by wrapping an inner algo built from two
 * variants: one picks the native mapper and adds bisulfite flags to its command lines, the other
 * supplies name, report identifier, history and parameter interpreters. The outer algo exposes the
 * same channel descriptions as the inner one. At run time it feeds its inputs and parameters to
 * the inner algo and attaches collecting handlers to the inner outputs. It then runs the inner
 * algo and reposts what was collected on its own channels, first tagging the track with a
 * BISULFITE annotation. A static block registers report sections keyed on the bisulfite report
 * identifier.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.AbstractOutputDataHandler;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.clc.report.combine.ForwardingSectionBuilderFactory;
import com.zalvevio.api.clc.report.combine.ForwardingSectionBuilderInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.summary.forward.ByReportForwardSampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.forward.ByReportForwardSampleReportSummaryRegistry;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

@Exclusive
public class ReadMappingBisulfiteAlgo extends Algo implements PermissionController {
  /**
   * Reported both by the outer getVersion and by the variant's getVersion, so the two stay equal.
   */
  private static final double VERSION = 1.8;
  public static long algoVersionUID = 7801801221096584248L;
  /**
   * Reads come through one channel that accepts one or more sequence sources; the other three
   * descriptions are outputs.
   */
  public static final ChannelDescription<NucleotideSequenceSource> READS_INPUT=ChannelDescription.create("Reads",NucleotideSequenceSource.class,"reads",Multiplicity.AT_LEAST_ONE);
  public static final ChannelDescription<MatchTrack> TRACK_OUTPUT=ChannelDescription.create("Reads Track",MatchTrack.class,"reads-track");
  public static final ChannelDescription<Report> REPORT_OUTPUT=ChannelDescription.create("Mapping Report",Report.class,"mapping-report");
  public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_OUTPUT=ChannelDescription.create("Un-mapped Reads",NucleotideSequenceList.class,"un-mapped-reads");
  /**
   * Inner mapping algo that does the actual work; its channels are looked up with the same
   * descriptions as this algo's.
   */
  private final Algo algo;
  public static final String NAME = "Map Bisulfite Reads to Reference";
  public static final String NAME_IN_REPORT=SectionBuilderUtils.toSentenceCase(NAME); //The caption of the section when connected to the GXWB template
  static{
    /*
    * Add the section builder which is responsible to render the reads to reference section in the CLC Workbench report
    */
    ForwardingSectionBuilderInput forwardingInput = ForwardingSectionBuilderInput.begin().
    baseOnKey("qiagen.gxwb.read.mapping.section").
    prefixKeys("bisulfite.").
    algoClassKey("bisulfite_read_mapping").
    caption(NAME_IN_REPORT).
    finish();
    // The forwarding input reuses the generic read mapping section with keys prefixed by
    // "bisulfite." and the sentence-case caption, and is registered under the bisulfite report
    // identifier.
    ForwardingSectionBuilderFactory contigSectionBuilderFactory = new ForwardingSectionBuilderFactory(forwardingInput);
    SectionBuilderRegistry.registerSectionBuilder(contigSectionBuilderFactory,ReadMappingReportIdentifiers.REPORT_BISULFITE);
    /*
    * Register the section of the read mapping report section which can be reused in sample report summaries
    */
    ByReportForwardSampleReportSummaryRegistrant forwardSampleReportSummaryRegistrant = ByReportForwardSampleReportSummaryRegistrant.begin().
    key("bisulfiteReadMapping").
    applyTo(ReadMappingReportIdentifiers.REPORT_BISULFITE).
    baseOn(ReadMappingReportIdentifiers.REPORT).
    caption(NAME_IN_REPORT).
    prefixKeys("bisulfite.").
    finish();
    // Runs once at class initialisation, like the section registration above.
    ByReportForwardSampleReportSummaryRegistry.getInstance().register(forwardSampleReportSummaryRegistrant);
  }
  
 
  public ReadMappingBisulfiteAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    addInputChannel(READS_INPUT.createDefaultInputChannel());
    addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(UNMAPPED_READS_OUTPUT.createDefaultOutputChannel());
    // Both variants are handed to the facade here, so the inner algo's executable, flags, naming
    // and history all come from the nested classes below.
    algo=ReadMappingAlgoFacade.getInstance().createReadMappingAlgoCustomExecutable(applicationContext, new ReadMappingBisulfiteExecVariant(), new ReadMappingBisulfiteVariant());
    
  }
  
  /**
   * Calling this empty static method forces class initialisation, which runs the static
   * registrations above.
   */
  public static void touch(){
  }
 
  /**
   * Static nested class: it needs no outer instance, only the application context passed to each
   * method.
   */
  private static class ReadMappingBisulfiteExecVariant implements ReadMappingAlgoExecutableVariant{
    private static final String SERVER_PLUGINID_DEFAULT_READ_MAPPER = "clc_genomics_algorithms";
    private static final String PROJECT = "genomics-base"; 
    private static final String DEFAULT_READ_MAPPER = "clc_mapper_ilo";
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,ReadMappingBisulfiteAlgo.class);

    
    public ReadMappingBisulfiteExecVariant() {
         
    }
    
    @Override
    public File getExecutable(ApplicationContext appContext) {
        String pluginid = "";
        // On a server the executable is resolved under a fixed plugin id; otherwise the id stays
        // empty.
        if(ProgramInfo.isServer())pluginid=SERVER_PLUGINID_DEFAULT_READ_MAPPER;
        File f=NativeExecutables.getInstance().getExecutableFile(pluginid,PROJECT,appContext,DEFAULT_READ_MAPPER);
        // Logs the resolved file on every call, including the calls made through isAvailable.
        LOGGER.info("Read mapper used for Bisulfite Sequencing:"+f);
        return f;
    }

    @Override
    public boolean isAvailable(ApplicationContext appContext) {
        // Available exactly when the executable lookup returns a file rather than null; this
        // resolves and logs again.
        return getExecutable(appContext)!=null;
    }

    @Override
    public long estimateReferenceIndexFileSize(long genomeLength) {
        // The cast truncates before doubling; a genome of 1,000,000 gives (1000 + 960000) * 2 =
        // 1,922,000, and a length of 1 gives 1000.96, truncated to 1000, then 2000.
        return (long)(1000+genomeLength*0.96)*2;
    }

    @Override
    public String getReferenceIndexID() {
        // Distinct id, so reference indexes built with bisulfite flags are kept apart from those
        // of other mapper variants.
        return "bisulfite_read_mapper";
    }

    @Override
    public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters parameters) {
        ReadMappingBisulfiteParameters p = new ReadMappingBisulfiteParameters(parameters);
        // Decided once here and captured by the customization below, so the flags follow the
        // parameters as they were at this call.
        boolean nondirectional= p.directionality.get().equals(ReadMappingBisulfiteParameters.Directionality.NON_DIRECTIONAL);
        commandLine.setCustomCommandLine(new ReadMapperCommandLine.CommandLineCustomization() {
            public void adaptCommands(List<String> commands) {
                // Mapping always gets the bisulfite flag; the nondirectional flag is added only
                // for the NON_DIRECTIONAL setting, matching the index command line below.
                commands.add("--bisulphite");
                if(nondirectional)
                    commands.add("--nondirectional");
            }
        });
    }

    @Override
    public List<String> createIndexGenerationCommandLine(File fastaMain, File fastaSecondary , Genome.Circularity circularity, File output, AlgoParameters parameters) {
        // Starts from the default index command line and appends the same flags as the mapping
        // run, so index and mapping agree on directionality.
        List<String> commands=ReadMappingAlgoExecutableVariant.createDefaultIndexGenerationCommandLine(fastaMain, circularity, output, parameters);
        ReadMappingBisulfiteParameters p = new ReadMappingBisulfiteParameters(parameters);
        boolean nondirectional= p.directionality.get().equals(ReadMappingBisulfiteParameters.Directionality.NON_DIRECTIONAL);
        commands.add("--bisulphite");
        if(nondirectional)
            commands.add("--nondirectional");
        return commands;
    }

    @Override
    public ReadMapperCommandLine createReadMapperCommandLine() {
        return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
    }
  }
  /**
   * Non-static inner class because the history entry uses the outer algo's application context.
   */
  private class ReadMappingBisulfiteVariant implements ReadMappingAlgoVariant{

    public ReadMappingBisulfiteVariant() {
    }
    
    @Override
    public HistoryEntry getHistoryEntry(ApplicationContext context, AlgoParameters parameters,List<ClcObject> inputObjects, String suggestedComment) {
        // The entry refers to every input object, then the bisulfite parameters add their own
        // details, and the suggested comment is set last.
        HistoryEntry historyEntry = new HistoryEntry(getName(),context);
        for (ClcObject input : inputObjects)
            historyEntry.addReferredObject(input);
        ReadMappingBisulfiteParameters p =new ReadMappingBisulfiteParameters(parameters);
        p.enrichHistoryEntry(historyEntry,inputObjects,getApplicationContext());
        historyEntry.setComment(suggestedComment);
        return historyEntry;
    }
 

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ReportIdentifier getReportIdentifier() {
        return ReadMappingReportIdentifiers.REPORT_BISULFITE;
    }

    @Override
    public String getClasskey() {
        return "bisulfite_read_mapping";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        // Single interpreter over the given parameters, which the outer getInterpreters also
        // returns through the inner algo.
        return CreateList.of(new ReadMappingBisulfiteParameters(parameters));
    }
    
  }
  
  
  /**
   * Read side of an output collector: hasResult says whether a value is waiting, and get hands it
   * out and removes it.
   */
  private interface ChannelResultHolder<E> extends Source<E>{
      boolean hasResult();
  }
    
  
  /**
   * Delegates to the wrapped read mapping algo.
   */
  @Override
  public boolean isSuspendable() {
    return algo.isSuspendable();
  }

  /**
   * Turns the set of connected channels into parameters: the track output mode only when the track
   * channel is used, otherwise null, and the report and unmapped flags from their channels.
   * calculate reads these values back to decide what to collect.
   */
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels,Target<String> problems){
    ReadMappingParameters p = new ReadMappingParameters(getParameters());
    if(usedChannels.contains(TRACK_OUTPUT)){
      p.outputMode.put(ReadMappingParameters.OutputMode.TRACK); 
    }else {
      p.outputMode.put(null); 
    }
    p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
    p.collectUnmapped.put(usedChannels.contains(UNMAPPED_READS_OUTPUT));
  }

  public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
      return algo.getInterpreters(parameters);
  }

  @Override
  public void checkParametersAndInput(Target<String> problems) {
    // Input and parameters must both be in place before the inner algo checks them, as it does the
    // actual validation.
    ensureAlgoInput(algo.getInputChannel(READS_INPUT)); //I have to be defaulted, as I do the algo checking
    ensureAlgoParameters(algo);
    algo.checkParametersAndInput(problems);
  }
  
  private void ensureAlgoParameters(Algo algo) {
      // The inner algo gets this algo's parameters only when it has none yet, so parameters set
      // earlier are kept.
      if(algo.getParameters()==null){
          algo.setParameters(getParameters());
      }
  }

  private <E> void ensureAlgoInput(InputChannel<E> inputChannel) {
    // Fills the inner channel from this algo's own input objects only if nothing is already
    // providing it.
    if(!inputChannel.hasProvider()){
      // Raw cast: the element type is not checked here.
      List<E> inputList=getInputTypedInput();
      InputChannels.putCollection(inputChannel,inputList);
    }
  }
  public String getName() {
    return algo.getName();
  }

  @Override
  public void calculate(OutputHandler handler,CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
      ReadMappingBisulfiteParameters p =new ReadMappingBisulfiteParameters(getParameters());
    // Collectors must be attached before executeAlgo, since objects posted during the run are not
    // buffered elsewhere. The track is collected only in TRACK mode, the report only when
    // requested, and unmapped reads always.
    ChannelResultHolder<MatchTrack> trackOutput=getSingleResultHandler(algo.getOutputChannel(TRACK_OUTPUT),p.outputMode.get()==ReadMappingParameters.OutputMode.TRACK);
    ChannelResultHolder<Report> reportOutput=getSingleResultHandler(algo.getOutputChannel(REPORT_OUTPUT),p.createReport.get());
    ChannelResultHolder<NucleotideSequenceList> unmappedReadsOutput=getUnBoundedResultHandler(algo.getOutputChannel(UNMAPPED_READS_OUTPUT));
    executeAlgo(algo,getParameters(),getActivity(), handler);
    if(trackOutput.hasResult()){
      MatchTrack track=trackOutput.get();
      // The annotation is added inside a no-undo block and before posting, so the posted track
      // already carries the BISULFITE tag.
      track.startNoUndoBlock();
      track.addAnnotation("BISULFITE", null);
      track.endNoUndoBlock();
      post(TRACK_OUTPUT,handler,track);
    }
    postResultIfAvailable(REPORT_OUTPUT,reportOutput,handler);
    postAllResultIfAvailable(UNMAPPED_READS_OUTPUT,unmappedReadsOutput,handler);
  }
  private void postAllResultIfAvailable(ChannelDescription< NucleotideSequenceList> channel, ChannelResultHolder< NucleotideSequenceList> resultHolder, OutputHandler handler)
          throws InterruptedException, AlgoException {
      // Drains every queued list in arrival order and posts them together; when nothing arrived an
      // empty list is still posted.
      List< NucleotideSequenceList> results=CreateList.of();
      while(resultHolder.hasResult())
          results.add(resultHolder.get());
      post(channel, handler, results);
  }

  private <E> List<E> getInputTypedInput() {
      return (List) CreateList.from(getInputObjectsIterator());
  }
  
  private <E extends ClcObject> void postResultIfAvailable(ChannelDescription<E> channelDesc, ChannelResultHolder<E> resultHolder, OutputHandler handler) throws InterruptedException, AlgoException {
      if(resultHolder.hasResult()){
          post(channelDesc,handler,resultHolder.get());
      }
  }
  
  /**
   * Holds at most one object; when shouldCollect is false no handler is attached, so hasResult
   * stays false.
   */
  private static <E> ChannelResultHolder<E> getSingleResultHandler(OutputChannel<E> channel,boolean shouldCollect){
      final SingleReference<E> result=SingleReference.withNull();
      if(shouldCollect){
          channel.addHandler(new AbstractOutputDataHandler<E>() {
              @Override
              public void postOutputObject(E obj) {
                  // A second object before get has cleared the first is rejected; a null object
                  // leaves the slot empty and counts as no result.
                  if(result.r!=null)
                      throw new IllegalStateException("Only expected one output object");
                  result.r=obj;
              }
          });
      }
      return new ChannelResultHolder<E>() {
          @Override
          public boolean hasResult() {
              return result.r!=null;
          }

          @Override
          public E get() {
              // Reading clears the slot, so a second get returns null and hasResult becomes false.
              E e=result.r;
              result.r=null;
              return e;
          }
      };
  }
  
  private static <E> ChannelResultHolder<E> getUnBoundedResultHandler(OutputChannel<E> channel) {
      // FIFO queue; each object is wrapped in its own reference, so even a null object counts as a
      // queued entry.
      final List<SingleReference<E>> results = CreateList.of();
      channel.addHandler(new AbstractOutputDataHandler<E>() {
          @Override
          public void postOutputObject(E obj) {
              SingleReference<E> result=SingleReference.withNull();
              result.r=obj;
              results.add(result);
          }
      });
      return new ChannelResultHolder<E>() {
          @Override
          public boolean hasResult() {
              return !results.isEmpty();
          }

          @Override
          public E get() {
              // Removes the oldest entry; call only after hasResult returned true.
              return results.remove(0).r;
          }
      };
  }
  
  /**
   * Runs the inner algo, then relays all its messages and statuses before looking at exceptions,
   * so they reach the handler even when the run failed.
   */
  private static void executeAlgo(final Algo algo, AlgoParameters p, Activity activity, OutputHandler handler) throws InterruptedException, AlgoException {
    SimpleAlgoExecuter algoExec = new SimpleAlgoExecuter();
    algoExec.executeChannelBased(algo, p ,activity);
    for(String msg: algoExec.getMessages()){
      handler.postMessage(msg,algo);
    }
    for(String status: algoExec.getStatus()){
      handler.postStatus(status,algo);
    }
    // Only the first recorded exception is thrown, keeping its type for AlgoException,
    // InterruptedException and runtime exceptions; any other checked exception is wrapped in a
    // RuntimeException.
    for(Exception e : algoExec.getExceptions()){
      if(e instanceof AlgoException)
        throw (AlgoException)e;
      if(e instanceof InterruptedException)
        throw (InterruptedException)e;
      if(e instanceof RuntimeException)
        throw (RuntimeException)e;
      throw new RuntimeException(e);

    }
  }
  
 
  /**
   * Every permission is denied for any object asked about, while notify, reserved and warn
   * permissions below are empty.
   */
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.ALL_PERMISSIONS;
  }

  
  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  
  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }
  
  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }
  
  public String getReason() {
    // The text is the inner algo's name followed by " is in progress".
    return getName()+" is in progress";
  }

  @Override
  public String getClassKey() {
      // The class key comes from the inner algo, while the version comes from the local constant.
      return algo.getClassKey();
  }

  @Override
  public double getVersion() {
    return VERSION;
  }
    
  
  
  
}
