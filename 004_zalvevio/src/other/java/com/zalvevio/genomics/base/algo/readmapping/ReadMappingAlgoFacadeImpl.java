/*
 * Supplies read mapping algorithms by pairing a ReadMappingAlgorithm with an algorithm variant and
 * an executable variant. The algorithm variant gives the name, command key, version, parameter
 * interpreters and history entry; the executable variant gives the executable file, index size
 * estimate, index ID and command-line setup. The reference-mapping variant is an instance field
 * and the default executable variant is a shared static field. Contig mapping swaps in its own
 * variant and a match consumer index factory, while the other factories use the default one. Every
 * variant's history entry starts from createHistoryEntry and is then enriched by its parameter
 * interpreters.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ContigReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExtendedReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;
import com.zalvevio.api.server.command.client.PublicCommandKeys;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReadMappingAlgoFacadeImpl extends ReadMappingAlgoFacade {

  public static final int UNOBFUSCATED = 0;

  /**
   * Get the max read length supported by the Read mapping algorithm.
   */
  public int getMaxReadLength() {
    return 99999;
  }

  /**
   * Returns the same number as readMappingVariant.getVersion, which goes into its history entries;
   * the two are separate literals.
   */
  public double getReadMappingAlgoVersion() {
    return 1.7;
  }

  /**
   * Get the reference genome
   * @param referenceSequences a list of reference sequences
   * @return the reference genome
   */
  public Genome getReferenceGenome(List<ClcObject> referenceSequences) {
    return Genome.getReferenceGenome(referenceSequences);
  }

  /**
   * Creates a algo object for the read mapping algorithm
   * @param appContext Application context
   * @return An instance of a ReadMappingAlgo
   */
  @Override
  public Algo createReadMappingAlgo(ApplicationContext appContext) {
    // Combines the instance readMappingVariant with the shared default executable variant and a
    // new default consumer index factory on each call.
    Algo mappingAlgorithm = new ReadMappingAlgorithm(appContext, readMappingVariant, readMapperExecutableVariant, new DefaultConsumerIndexFactory());
    return mappingAlgorithm;
  }

  /**
   * Reuses the default executable variant but pairs it with a MatchConsumerIndexFactory. The
   * contig variant has its own name, command key and version 1.3, and its history is enriched by
   * ContigReadMappingParameters.
   */
  public Algo createContigReadMappingAlgo(ApplicationContext appContext) {
    return new ReadMappingAlgorithm(appContext, new ReadMappingAlgoVariant() {

      @Override
      public String getName() {
        return "Map Reads to Contigs";
      }

      @Override
      public Collection<? extends AlgoParametersInterpreter> getInterpreters(final AlgoParameters algoParameters) {
        return Collections.singletonList(new ContigReadMappingParameters(algoParameters));
      }

      @Override
      public String getClasskey() {
        return PublicCommandKeys.CONTIG_READ_MAPPING_COMMAND_KEY;
      }

      @Override
      public double getVersion() {
        return 1.3;
      }

      @Override
      public HistoryEntry getHistoryEntry(ApplicationContext appContext, AlgoParameters algoParameters, List<ClcObject> inputList, String customText) {
        HistoryEntry historyEntry = createHistoryEntry(appContext, inputList, customText, getName(), getVersion());
        ContigReadMappingParameters params = new ContigReadMappingParameters(algoParameters);
        params.enrichHistoryEntry(historyEntry, inputList, appContext);
        return historyEntry;
      }

    }, readMapperExecutableVariant, new MatchConsumerIndexFactory());
  }

  /**
   * Builds the common part of every history entry: the title is the name plus the formatted
   * version, each input object becomes a referred object, and customText becomes the comment.
   */
  private HistoryEntry createHistoryEntry(ApplicationContext appContext, List<ClcObject> inputList, String customText, String algoName, Double algoVersion) {
    // Locale.ROOT keeps a dot as decimal separator whatever the user's locale. The pattern prints
    // one or two decimals, so 1.7 gives "Map Reads to Reference 1.7", 2.0 gives "2.0" and 1.234
    // gives "1.23".
    final NumberFormat fmt = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    final HistoryEntry historyEntry = new HistoryEntry(algoName + " " + fmt.format(algoVersion), appContext);

    for (ClcObject o : inputList) {
      historyEntry.addReferredObject(o);
    }

    historyEntry.setComment(customText);

    return historyEntry;
  }

  /**
   * Being an instance field, it builds history entries with this facade's createHistoryEntry, and
   * it is set up during construction, before createReadMappingAlgo can use it.
   */
  public final ReadMappingAlgoVariant readMappingVariant = new ReadMappingAlgoVariant() {

    @Override
    public String getName() {
      return "Map Reads to Reference";
    }

    @Override
    public String getClasskey() {
      return "read_mapping";
    }

    @Override
    public double getVersion() {
      return 1.7;
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(final AlgoParameters algoParameters) {
      return Collections.singletonList(new ReadMappingParameters(algoParameters));
    }

    @Override
    public HistoryEntry getHistoryEntry(ApplicationContext appContext, AlgoParameters algoParameters, List<ClcObject> inputList, String customText) {
      HistoryEntry historyEntry = createHistoryEntry(appContext, inputList, customText, getName(), getVersion());
      ReadMappingParameters params = new ReadMappingParameters(algoParameters);
      params.enrichHistoryEntry(historyEntry, inputList, appContext);
      return historyEntry;
    }
  };

  /**
   * Shared by every facade instance and used by both createReadMappingAlgo and
   * createContigReadMappingAlgo. It finds the executable through CommandLineCall and sets no extra
   * command-line options.
   */
  public static final ReadMappingAlgoExecutableVariant readMapperExecutableVariant = new ReadMappingAlgoExecutableVariant() {


    @Override
    public boolean isAvailable(ApplicationContext appContext) {
      return false;
    }

    @Override
    public File getExecutable(ApplicationContext appContext) {
      return CommandLineCall.getReadMapperExecutable(appContext);
    }

    @Override
    public long estimateReferenceIndexFileSize(long totalReferenceSequenceLength) {
      // The estimate is 1000 plus 0.96 per reference base, truncated to a long; for 1,000,000
      // bases that gives 961,000.
      long estimate = (long) (1000.0 + totalReferenceSequenceLength * 0.96);
      return estimate;
    }

    @Override
    public String getReferenceIndexID() {
      return "affine_read_mapper";
    }

    @Override
    public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters parameters) {
      // None needed
    }

    @Override
    public ReadMapperCommandLine createReadMapperCommandLine() {
      return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
    }
  };

  /**
   * Takes the name and command key from the caller, but fixes the version at 1.3 and uses only the
   * basic read mapping parameters.
   */
  public Algo createReadMappingAlgoCustomExecutable(ApplicationContext appContext, ReadMappingAlgoExecutableVariant executableVariant, String algoName, String classKey) {
    return new ReadMappingAlgorithm(appContext, new ReadMappingAlgoVariant() {

      @Override
      public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters algoParameters) {
        return Collections.singletonList(new ReadMappingParameters(algoParameters));
      }

      @Override
      public HistoryEntry getHistoryEntry(ApplicationContext appContext, AlgoParameters algoParameters, List<ClcObject> inputList, String customText) {
        HistoryEntry historyEntry = createHistoryEntry(appContext, inputList, customText, getName(), getVersion());
        ReadMappingParameters params = new ReadMappingParameters(algoParameters);
        params.enrichHistoryEntry(historyEntry, inputList, appContext);
        return historyEntry;
      }

      @Override
      public String getName() {
        return algoName;
      }

      @Override
      public double getVersion() {
        return 1.3;
      }

      @Override
      public String getClasskey() {
        return classKey;
      }
    }, executableVariant, new DefaultConsumerIndexFactory());
  }

  @Override
  public Algo createReadMappingAlgoCustomExecutable(ApplicationContext appContext, ReadMappingAlgoExecutableVariant algoExecutableVariant, ReadMappingAlgoVariant algoVariant) {
      return new ReadMappingAlgorithm(appContext, algoVariant, algoExecutableVariant, new DefaultConsumerIndexFactory());
  }

  /**
   * Uses both parameter interpreters: history is enriched by the basic parameters first, then by
   * the extended ones. The given executable variant is wrapped so the extended options reach the
   * command line.
   */
  public Algo createExtendedReadMappingAlgoCustomExecutable(ApplicationContext appContext, ReadMappingAlgoExecutableVariant executableVariant, String algoName, String classKey) {
    return new ReadMappingAlgorithm(appContext, new ReadMappingAlgoVariant() {

              @Override
              public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters algoParameters) {
                return CreateList.of(new ReadMappingParameters(algoParameters), new ExtendedReadMappingParameters(algoParameters));
              }

              @Override
              public HistoryEntry getHistoryEntry(ApplicationContext appContext, AlgoParameters algoParameters, List<ClcObject> inputList, String customText) {
                HistoryEntry historyEntry = createHistoryEntry(appContext, inputList, customText, getName(), getVersion());
                ReadMappingParameters params = new ReadMappingParameters(algoParameters);
                params.enrichHistoryEntry(historyEntry, inputList, appContext);
                ExtendedReadMappingParameters params2 = new ExtendedReadMappingParameters(algoParameters);
                params2.enrichHistoryEntry(historyEntry, inputList, appContext);
                return historyEntry;
              }

              @Override
              public String getName() {
                return algoName;
              }

              @Override
              public double getVersion() {
                return 1.3;
              }

              @Override
              public String getClasskey() {
                return classKey;
              }
            }, new ReadMappingAlgoExecutableVariant() {

              @Override
              public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters parameters) {
                // Sets max alignments and strand mode from the extended parameters, mapping
                // REVERSE to BACKWARD and any unmatched value to BOTH. The wrapped variant is
                // called last, so its own settings come after these and can change them.
                ExtendedReadMappingParameters params2 = new ExtendedReadMappingParameters(parameters);
                commandLine.setMaxAlignments((Integer) params2.maxAlignments.get());
                switch ((ExtendedReadMappingParameters.StrandMode) params2.strandMode.get()) {
                  case BOTH:
                    commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.BOTH);
                    break;
                  case FORWARD:
                    commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.FORWARD);
                    break;
                  case REVERSE:
                    commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.BACKWARD);
                    break;

                  default:
                    commandLine.setStrandMode(ReadMapperCommandLine.StrandMode.BOTH);
                    break;
                }

                executableVariant.setCustomCommandLineParameters(commandLine, parameters);
              }

              // Every method from here on passes straight through to the wrapped executable
              // variant.
              @Override
              public boolean isAvailable(ApplicationContext appContext) {
                return executableVariant.isAvailable(appContext);
              }

              @Override
              public long estimateReferenceIndexFileSize(long totalReferenceSequenceLength) {
                return executableVariant.estimateReferenceIndexFileSize(totalReferenceSequenceLength);

              }

              @Override
              public String getReferenceIndexID() {
                return executableVariant.getReferenceIndexID();
              }

              @Override
              public File getExecutable(ApplicationContext appContext) {
                return executableVariant.getExecutable(appContext);
              }

              @Override
              public ReadMapperCommandLine createReadMapperCommandLine() {
                return executableVariant.createReadMapperCommandLine();
              }

            }, new DefaultConsumerIndexFactory());
  }
}
