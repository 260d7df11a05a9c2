/*
 * Exports per-position coverage of a read mapping as tab-separated text. doExport takes the
 * mapping either directly or as the first mapping track in a track list. For each reference
 * sequence it builds a MappingCoverageExportIterator over the match list, reference symbols,
 * optional sorted feature intervals and a column mask; this iterator writes to the output stream.
 * getParameters must be called before checkParametersAndInput or doExport, because both read the
 * exportParameters field. Column names come from OnlyHeadersExportTableModel, a header-only table
 * that is also what column selection is offered.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExporter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MappingCoverageExport extends ExportPlugin
    implements WarningAble, ColumnSelectableExporter {
	public static final String PLUGIN_GROUP = "genomics";
  /**
   * Receives a message when a track list holds no mapping.
   */
  public final List<String> warnings = new ArrayList<String>();
  
  /**
   * Null until getParameters runs; checkParametersAndInput, doExport and getFeatureIntervals all
   * read it.
   */
  public MappingCoverageExportParameters exportParameters = null;

  @Override
  public double getVersion() {
    return 1.1;
  }

  @Override
  public String getClassKey() {
    return "mapping_tsv";
  }

  @Override
  public String getName() {
    return "Mapping Coverage";
  }

  @Override
  public String getDescription() {
    return "Export detailed per-base coverage information in tab delimited format";
  }

  @Override
  public ChannelDescription<ReadMappingObject> canExport() {
      return new ChannelDescription<ReadMappingObject>("Read mapping", "Read mapping", ReadMappingObject.class,"input-elements");
  }

  @Override
  public void checkParametersAndInput(ClcObject[] input, ExportAlgoParameters parameters, Target<String> problems) {
    // Any other parameters type is treated as an illegal state rather than reported as a user
    // problem.
    if (!(parameters instanceof MappingCoverageExportParameters)) {
      throw new IllegalStateException(getName() + " export algo was provided with an invalid parameters object");
    }
    MappingCoverageExportParameters mc = (MappingCoverageExportParameters)parameters;
    // Each reference of each mapping in the input is checked against every chosen feature track. A
    // track with no tracklet for that chromosome, whether it returns null or throws
    // IllegalArgumentException, is reported as a problem.
    if (mc.featureTrackKey != null) {
      for (ClcObject o : input) {
        if (o instanceof ReadMappingObject) {
          ReadMappingObject r = (ReadMappingObject)o;
          int n = r.asSequenceMapping().size();
          for (int i = 0; i < n; i++) {
            Chromosome c = r.asSequenceMapping().getChromosome(i);
            // The feature tracks are looked up again for every chromosome.
            List<ClcObject> objects = mc.featureTrackKey.getClcObjects(getApplicationContext());
            if (objects.size() > 0)
            {
              for (ClcObject o2 : objects)
              {
                FeatureTrack fTrack = (FeatureTrack)o2;
                try
                {
                  fTrack.getTracklet(c);
                  if (fTrack.getTracklet(c) == null)
                  {
                    problems.put(String.format("%s: %s is not compatible with annotation track %s", getName(), c,
                      fTrack));
                  }
                }
                catch (IllegalArgumentException e)
                {
                  problems.put(String.format("%s: %s is not compatible with annotation track %s", getName(), c,
                    fTrack));
                }
              }
            }
          }
        }
      }
    }
    // When not all columns are exported, any selected name that is not in COLUMNS is reported. For
    // example, selecting "Reference name" and "Depth" reports only "Depth".
    if (Boolean.FALSE.equals(exportParameters.exportAllColumns.get()))
    {
      Set<String> selectedColumns = new LinkedHashSet<String>(ColumnSelectableExportPlugin.getColumnsToExport(mc));
      // Removing the known names leaves only the unknown ones.
      Arrays.stream(OnlyHeadersExportTableModel.COLUMNS).forEach(selectedColumns::remove);
      if (!selectedColumns.isEmpty())
      {
        problems.put("The following columns selected for export does not exist: " + StringUtils.join(selectedColumns, ", "));
      }
    }
  }



  @Override
  public boolean canExport(Class<?>[] objectTypes) {
    // Accepts exactly one object, which must be either a read mapping or a track list.
    return (objectTypes.length == 1
            && (TrackList.class.isAssignableFrom(objectTypes[0])
                || ReadMappingObject.class.isAssignableFrom(objectTypes[0])
            )
            );
  }

  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[] {"tsv"}, "Tab separated mapping files (.tsv)");
  }

  @Override
  public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity activity) throws IOException, PersistenceException, InterruptedException {
    // assign default values:
    MatchListIteratorParameters parameters = new MatchListIteratorParameters() {
      public boolean getSkipRepeats() {
        return false;
      }

      public boolean getSkipDuplicates() {
        return false;
      }

      public int getSkipRepeatRegionMinimumLength() {
        return -1;
      }

      public PairedMode getPairedMode() {
        return PairedMode.USE_ALL;
      }

      @Override
      public boolean optimizeWrites() {
        return false;
      }
        
    };

    ReadMappingObject mappingObject = null;
    // Only the first object is read, which matches canExport allowing a single object.
    if (objects[0] instanceof ReadMappingObject) {
      mappingObject = (ReadMappingObject)objects[0];
    } else {
      List<Track<?>> list = ((TrackList)objects[0]).getTracks();
      for (Track<?> track : list) {
        // Keeps the first ReadMappingObject track, so any later mapping tracks are ignored.
        if (mappingObject == null) {
          if (track instanceof ReadMappingObject) {
            mappingObject = (ReadMappingObject)track;
          }
        }
      }
    }

    // A track list without a mapping track produces a warning and a false result.
    if (mappingObject == null) {
        warnings.add("No mapping object found in the track list");
        return false;
    }

    int count = mappingObject.asSequenceMapping().size();
    for (int i = 0; i < count; i++) {

      MatchList matchList = mappingObject.asSequenceMapping().getMatchList(i);

      SymbolSource symbols = mappingObject.asSequenceMapping().getMainSequence(i);

      Chromosome chr = mappingObject.asSequenceMapping().getChromosome(i);

      Activity childActivity = null;
      if (activity != null) {
        // Each reference gets an equal share of the parent activity; for example, 4 references get
        // 0.25 each.
        childActivity = activity.getChildActivity(1.0 / count);
        childActivity.setCurrentActivity("Exporting " + symbols.getName() + "...");
        // A stop request ends the export early but still returns true, leaving the output with the
        // references already written.
        try {
          activity.checkStop();
        } catch (InterruptedException e) {
          return true;
        }
      }

      if (matchList == null) {
          // We support export of a mapping without reads. In this case, just a
          // list of 0's for each position will be part of the export.
          matchList = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(chr.getLength(), chr.isCircular()).finish(NullActivity.INSTANCE);
      }
      try {
        // Usage is raised for the length of the iteration and lowered in finally, even if writing
        // fails.
        matchList.increaseUsage();
        // The mask is aligned by index with COLUMNS. For example, selecting "Reference position"
        // and "Total count" sets indices 1 and 10 to true.
        boolean[] columnsToExport = new boolean[OnlyHeadersExportTableModel.COLUMNS.length];
        if (Boolean.FALSE.equals(exportParameters.exportAllColumns.get()))
        {
          Set<String> selectedColumns = new HashSet<String>(ColumnSelectableExportPlugin.getColumnsToExport(exportParameters));
          int idx = 0;
          for (String column : OnlyHeadersExportTableModel.COLUMNS) {
            columnsToExport[idx++] = selectedColumns.contains(column);
          }
        } else {
          Arrays.fill(columnsToExport, true);
        }
        final MappingCoverageExportIterator iterator = new MappingCoverageExportIterator(matchList,
            symbols,
            parameters,
            stream,
            chr.getName(),
            getFeatureIntervals(chr), columnsToExport,
            childActivity);
        // Iterates over every position from 0 to the reference length.
        iterator.iterate(0, symbols.getLength(), false, childActivity);
      } finally {
        matchList.decreaseUsage();
      }
      // After reference i the progress becomes i/count, so the last update is (count-1)/count.
      if (childActivity != null) {
        activity.setProgress((double)i / (double)count);
      }
    } // for chromosome
    return true;
  }

  /**
   * Gathers every interval of every feature on chr from all chosen feature tracks, sorted by start
   * position. Returns null when no track key is set or no tracks are selected.
   */
  private List<Interval> getFeatureIntervals(Chromosome chr)
  {
    if (exportParameters.featureTrackKey != null) {
      List<ClcObject> objects = exportParameters.featureTrackKey.getClcObjects(getApplicationContext());
      if (objects.size() > 0) {
        List<Interval> featureIntervals = new ArrayList<>();
        for (ClcObject o : objects) {
          FeatureTrack fTrack = (FeatureTrack)o;
          // Uses the tracklet for chr directly; checkParametersAndInput reports chromosomes that
          // have none.
          Iterator<Feature> iter = fTrack.getTracklet(chr).asFeatureIterable().getFeatureIterator();
          while(iter.hasNext()) {
            Feature f = iter.next();
            Iterator<Interval> it = f.getRegion().getIntervalIterator();
            while(it.hasNext()) {
              featureIntervals.add(it.next());
            }
          }
        }
        Collections.sort(featureIntervals, Interval.START_POS_COMPARATOR);
        return featureIntervals;
      }
    }
    return null;
  }

  @Override
  public List<String> getWarnings() {
    return Collections.unmodifiableList(new ArrayList<String>(warnings));
  }

  @Override
  public MappingCoverageExportParameters getParameters(AlgoParameters parameters) {
    exportParameters = new MappingCoverageExportParameters(parameters);
    return exportParameters;
  }

  /**
   * Table model that just publishes a header and never any content
   */
  static final class OnlyHeadersExportTableModel implements ClcTableModel {

    static final OnlyHeadersExportTableModel INSTANCE = new OnlyHeadersExportTableModel();
    /**
     * The order is fixed, because the columnsToExport mask in doExport is indexed by position in
     * this array. Selected names are matched against these strings exactly.
     */
    static final String[] COLUMNS = {
        "Reference name",
        "Reference position",
        "Reference sub-position (insertion)",
        "Reference symbol",
        "Number of A's",
        "Number of C's",
        "Number of G's",
        "Number of T's",
        "Number of N's",
        "Number of gaps",
        "Total count",
    };

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      return null;
    }

    @Override
    public String getColumnName(int columnIndex) {
      return COLUMNS[columnIndex];
    }

    @Override
    public int getRowCount() {
      return 0;
    }

    @Override
    public int getColumnCount() {
      return COLUMNS.length;
    }

    @Override
    public String getHeaderText() {
      return "";
    }
  }

  @Override
  public boolean supportsColumnSelection(ClcObject selectedObject)
  {
    // Column selection is offered for every object.
    return true;
  }

  @Override
  public ClcTableModel getTableModel(ClcObject clcObject, boolean allRows)
  {
    // Returns the same header-only instance for every object and allRows value; it supplies column
    // names only.
    return OnlyHeadersExportTableModel.INSTANCE;
  }
}
