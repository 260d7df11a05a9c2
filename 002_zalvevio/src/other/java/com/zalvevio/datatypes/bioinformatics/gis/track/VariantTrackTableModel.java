/*
 * Builds a table of every variant in a variant track, with fixed columns first and annotation
 * columns after them. initialize walks each chromosome's tracklet cursor and appends each variant
 * and its dynamic linkage name to two parallel lazy lists at the same index. Along the way it
 * feeds every annotation and db_xref into one shared HeaderStructure, which defines the extra
 * columns, and flags which optional fixed columns received any value. Per-chromosome variant
 * counts become an interval map from row index to chromosome. Rows are then built on demand by
 * getRow into a 200-slot cache, and create wraps the model in LazyTableModel so readers get
 * placeholders while initialization runs.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.table.EmptyTableModelDuringLazyInitialization;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.algorithms.variation.DynamicLinkageNameGenerator;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Versionable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class VariantTrackTableModel implements VariantTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
   private static final DbXrefComparator dbXrefComparator = new DbXrefComparator();
   /**
    * Number of Column constants; fixed columns take indices 0 to fixedColumnCount-1 and annotation
    * column k sits at fixedColumnCount+k, so every annotation lookup subtracts this offset.
    */
   static final int fixedColumnCount;
   private final VariantTrack track;
   private final IoList<Variant>                   variants;
   /**
    * Holds one entry per row at the same index as variants; getRow reads both lists with the same
    * row index, so they must stay the same length.
    */
   private final IoList<AtomicReference<String>>   dynamicLinkageNames;
   /**
    * Maps a row index to its chromosome; it is only set at the end of initialize, so getRow and
    * everything built on it need initialize to have finished.
    */
   private       IntervalMap<Chromosome>           chromosomeIntervals;
   /**
    * Ring of recently built rows, indexed by row modulo 200 (see getRow).
    */
   private final VariantTrackTableModel.RowData[]  rowCache;
   /**
    * Collects annotation and db_xref keys during initialize and then defines the annotation
    * columns, their names and their classes.
    */
   private final HeaderStructure                   annotationHeader           ;
   /**
    * One flag per Column ordinal, set by recordPresence when any variant has a value for that
    * optional column; getDefaultColumns reads it.
    */
   private final boolean[]                         columnHasValues;
   private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
   /**
    * Passed to annotationHeader.finish once all rows have been seen.
    */
   private static final String[] matchDescriptions = new String[]{"Exact match", "Partial MNV match", "Overlap", "Read count", "Read coverage"};

   static {
      fixedColumnCount = VariantTrackTableModel.Column.values().length;
   }

   /**
    * Callers get the lazy wrapper rather than this model, so table reads made before or during
    * initialize are answered by LazyTableModel.
    */
   public static VariantTableModel create(VariantTrack track) {
      return new VariantTrackTableModel.LazyTableModel(new VariantTrackTableModel(track));
   }

   private VariantTrackTableModel(VariantTrack track) {
      this.rowCache = new VariantTrackTableModel.RowData[200];
      this.annotationHeader = new HeaderStructure();
      this.columnHasValues = new boolean[VariantTrackTableModel.Column.values().length];
      this.track = track;
      this.variants = new DefaultIoList(1000);
      this.dynamicLinkageNames = new DefaultIoList(1000);
   }

   /**
    * Makes a single pass over the genome in chromosome order, so row order is chromosome order,
    * then cursor order within each chromosome. For each variant it registers annotations and
    * db_xrefs with the header, buffers the variant and its linkage name, and records which
    * optional columns have values.
    */
   public void initialize(Activity activity) throws InterruptedException {
      DynamicLinkageNameGenerator linkageNameGenerator = new DynamicLinkageNameGenerator();
      IoListBuffer variantBuffer = new IoListBuffer(this.variants);
      IoListBuffer linkageNameBuffer = new IoListBuffer(this.dynamicLinkageNames);
      MapOfCounts chromosomeVariantCounts = MapOfCounts.createEmpty();
      // Progress is a fraction of the whole genome length; totalProgress adds up the lengths of
      // the tracklets already finished.
      long totalTrackLength = this.track.getGenome().getLength();
      long totalProgress = 0L;
      Iterator chromosomeIterator = this.track.getGenome().iterator();

      while(chromosomeIterator.hasNext()) {
         Chromosome chromosome = (Chromosome)chromosomeIterator.next();
         // Linkage names are generated per chromosome, so the generator is reset before each
         // chromosome's variants.
         linkageNameGenerator.resetForNewChromsome();
         // Stores minus the current row count; the add after the loop adds the new row count, so
         // the net value is this chromosome's variant count. Example: 120 rows before, 150 after
         // gives -120 + 150 = 30.
         chromosomeVariantCounts.put(chromosome, -this.variants.size());
         VariantTracklet tracklet = this.track.getTracklet(chromosome);
         TrackCursor cursor = tracklet.getCursor();

         int i = 0;
         while(cursor.hasNext()) {
            TrackItem<Variant> trackItem = cursor.next();
            Variant variant = (Variant)trackItem.get();
            // Progress is reported and a stop request is checked on the first item and then every
            // 10000 items. The position is the finished tracklets' length plus this item's start,
            // divided by the genome length.
            if(i++ % 10000 == 0) {
               activity.setProgress((double)(totalProgress + trackItem.getStart()) / totalTrackLength);
               activity.checkStop();
            }

            NoRemovalIterator annotationIterator = variant.getAnnotationIterator();

            while(annotationIterator.hasNext()) {
               ClcKeyValue annotation = (ClcKeyValue)annotationIterator.next();
               this.annotationHeader.parseAnnotationOrDbXref(annotation);
            }

            Set dbXrefs = variant.getDbXrefs();
            if(dbXrefs != null && !dbXrefs.isEmpty()) {
               Iterator dbXrefIterator = dbXrefs.iterator();

               while(dbXrefIterator.hasNext()) {
                  String dbXref = (String)dbXrefIterator.next();
                  // db_xrefs are fed to the header as key values under the key "db_xref", the same
                  // form RowData uses when it builds the row cells.
                  ClcKeyValue dbXrefValue = new ClcKeyValue("db_xref", dbXref);
                  this.annotationHeader.parseAnnotationOrDbXref(dbXrefValue);
               }
            }

            AtomicReference linkageName = linkageNameGenerator.getDynamicLinkageName(variant);
            linkageNameBuffer.add(linkageName);
            variantBuffer.add(variant);
            // Both buffer adds happen together, so the two lists get the same number of entries
            // for every variant.
            this.recordPresence(variant, linkageName);
            // Closes this variant's row in the header after its annotations and db_xrefs have all
            // been parsed.
            this.annotationHeader.finishRow();
         }

         totalProgress += (long)tracklet.getLength();
         activity.setProgress((double)totalProgress / totalTrackLength);
         // The count for this chromosome is read from variants.size() only after both buffers are
         // flushed.
         variantBuffer.flush();
         linkageNameBuffer.flush();
         chromosomeVariantCounts.add(chromosome, this.variants.size());
      }

      this.annotationHeader.finish(matchDescriptions);
      // Turns the per-chromosome counts into consecutive row ranges. Example: counts 30 and 10
      // give rows 0 to 29 for the first chromosome and rows 30 to 39 for the second.
      this.chromosomeIntervals = IntervalMap.createFromMapOfCounts(chromosomeVariantCounts);
      activity.setProgress(1.0D);
   }

   public boolean isInitialized() {
      throw new UnsupportedOperationException();
   }

   public void willInitializeLater() {
      throw new UnsupportedOperationException();
   }

   /**
    * Only turns flags on, never off, so after initialize a flag is true if at least one variant
    * had a non-null value. Only MappingVariant instances can set the read-based flags; the linkage
    * flag is set by any non-null linkage name.
    */
   private void recordPresence(Variant variant, AtomicReference<String> linkageName) {
      if(!this.columnHasValues[VariantTrackTableModel.Column.LINKAGE_GROUP.ordinal()] && linkageName.get() != null) {
         this.columnHasValues[VariantTrackTableModel.Column.LINKAGE_GROUP.ordinal()] = true;
      }

      if(variant instanceof MappingVariant) {
         MappingVariant mappingVariant = (MappingVariant)variant;
         if(!this.columnHasValues[VariantTrackTableModel.Column.COUNT.ordinal()] && mappingVariant.getCount() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.COUNT.ordinal()] = true;
         }

         if(!this.columnHasValues[VariantTrackTableModel.Column.COVERAGE.ordinal()] && mappingVariant.getCoverage() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.COVERAGE.ordinal()] = true;
         }

         if(!this.columnHasValues[VariantTrackTableModel.Column.FREQUENCY.ordinal()] && mappingVariant.getFrequency() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.FREQUENCY.ordinal()] = true;
         }

         if(!this.columnHasValues[VariantTrackTableModel.Column.PROBABILITY.ordinal()] && mappingVariant.getProbability() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.PROBABILITY.ordinal()] = true;
         }

         if(!this.columnHasValues[VariantTrackTableModel.Column.FORWARD_COVERAGE.ordinal()] && mappingVariant.getForwardCount() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.FORWARD_COVERAGE.ordinal()] = true;
         }

         if(!this.columnHasValues[VariantTrackTableModel.Column.REVERSE_COVERAGE.ordinal()] && mappingVariant.getReverseCount() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.REVERSE_COVERAGE.ordinal()] = true;
         }

         if(!this.columnHasValues[VariantTrackTableModel.Column.AVERAGE_QUALITY.ordinal()] && mappingVariant.getAverageQuality() != null) {
            this.columnHasValues[VariantTrackTableModel.Column.AVERAGE_QUALITY.ordinal()] = true;
         }

      }
   }

   /**
    * Starts with every column visible. An empty table keeps them all, so the user still sees
    * headers.
    */
   public boolean[] getDefaultColumns() {
      boolean[] columns = ArrayTools.createFilled(this.getColumnCount(), true);
      if(this.getRowCount() == 0) {
         return columns;
      } else {
         // Each column marked hideIfNoValues is shown only if recordPresence flagged it.
         for(VariantTrackTableModel.Column column : VariantTrackTableModel.Column.values()) {
            if(column.isHideColumnIfNoValues()) {
               int ordinal = column.ordinal();
               columns[ordinal] = this.columnHasValues[ordinal];
            }
         }

         // The balance column has no flag of its own, so it is shown only when both forward and
         // reverse counts were seen.
         if(VariantTrackTableModel.Column.FORWARD_REVERSE_BALANCE.isHideColumnIfNoValues()) {
            int ordinal = VariantTrackTableModel.Column.FORWARD_REVERSE_BALANCE.ordinal();
            columns[ordinal] = this.columnHasValues[VariantTrackTableModel.Column.FORWARD_COVERAGE.ordinal()] && this.columnHasValues[VariantTrackTableModel.Column.REVERSE_COVERAGE.ordinal()];
         }

         // The linkage column is decided by track version alone, overriding the flag set above. It
         // is shown for a Versionable track below version 1.0 and hidden in every other case.
         if(this.track instanceof Versionable && ((Versionable)this.track).getVersion() < 1.0D) {
            columns[VariantTrackTableModel.Column.LINKAGE_GROUP.ordinal()] = true;
         } else {
            columns[VariantTrackTableModel.Column.LINKAGE_GROUP.ordinal()] = false;
         }

         return columns;
      }
   }

   /**
    * Only annotation columns carry key values; asking for a fixed column throws.
    */
   public ClcKeyValue getKeyValue(int index, int column) {
      if(column < fixedColumnCount) {
         throw new IndexOutOfBoundsException();
      } else {
         return this.getRow(index).getKeyValue(column - fixedColumnCount);
      }
   }

   public Chromosome getChromosome(int row) {
      return this.getRow(row).getChromosome();
   }

   public int getColumnCount() {
      return fixedColumnCount + this.annotationHeader.size();
   }

   public Variant getVariant(int row) {
      return this.getRow(row).getVariant();
   }

   public String getColumnName(int columnIndex) {
      VariantTrackTableModel.Column[] names = VariantTrackTableModel.Column.values();
      if(columnIndex < names.length) {
         return names[columnIndex].getDescription();
      } else {
         // An annotation column with no name shows as an empty string.
         String columnName = this.annotationHeader.getColumnName(columnIndex - fixedColumnCount);
         return columnName == null?"":columnName;
      }
   }

   public String getHeaderText() {
      return "Table view: " + this.track.getGenome().getName();
   }

   public int getRowCount() {
      return this.variants.size();
   }

   /**
    * Builds or reuses the row through the cache first. Annotation columns are read from the row's
    * annotation array at columnIndex - fixedColumnCount; fixed columns are computed from the
    * variant.
    */
   public Object getValueAt(int rowIndex, int columnIndex) {
      VariantTrackTableModel.RowData row = this.getRow(rowIndex);
      if(columnIndex >= VariantTrackTableModel.Column.values().length) {
         return row.getValue(columnIndex - fixedColumnCount);
      } else {
         switch(VariantTrackTableModel.Column.values()[columnIndex]) {
         case CHROMOSOME:
            return row.getChromosome().getName();
         case REGION:
            // The region cell spans the alteration's start and end.
            return new RegionTableEntryImpl(new Region(row.getSequenceAlteration().getStart(), row.getSequenceAlteration().getEnd()));
         case TYPE:
            return row.getSequenceAlteration().getType().toString();
         case REFERENCE:
            return row.getReferenceSequence();
         case ALLELE:
            return row.getAlternativeSequence();
         case LENGTH:
            return SequenceAlterationTools.getLength(row.getSequenceAlteration());
         case REFERENCE_ALLELE:
            return row.isReferenceAlteration();
         case LINKAGE_GROUP:
            return row.getLinkageGroup();
         case ZYGOSITY:
            return row.getVariant().getZygosity();
         case COUNT:
            return row.getCount();
         case COVERAGE:
            return row.getCoverage();
         case FREQUENCY:
            return row.getFrequency();
         case PROBABILITY:
            return row.getProbability();
         case FORWARD_COVERAGE:
            return row.getForwardCount();
         case REVERSE_COVERAGE:
            return row.getReverseCount();
         case FORWARD_REVERSE_BALANCE:
            return row.getForwardReverseBalance();
         case AVERAGE_QUALITY:
            return row.getAverageQuality();
         default:
            return row.getValue(columnIndex - fixedColumnCount);
         }
      }
   }

   public boolean containsSecondaryData(int column) {
      return false;
   }

   public Class<?> getColumnClass(int columnIndex) {
      VariantTrackTableModel.Column[] names = VariantTrackTableModel.Column.values();
      if(columnIndex < names.length) {
         return names[columnIndex].getClazz();
      } else if(this.getRowCount() > 0 && this.getValueAt(0, columnIndex) instanceof VariantTrackTableModel.SecondaryValue) {
         return this.getValueAt(0, columnIndex).getClass();
      } else {
         int index = columnIndex - fixedColumnCount;
         // Otherwise the class comes from the header's column definition.
         return TableRowBuilder.cellClassFor(this.annotationHeader, index);
      }
   }

   public String getColumnDescription(int columnIndex) {
      // Annotation columns use their header name as the description, while fixed columns reuse
      // their display name.
      return columnIndex < fixedColumnCount?VariantTrackTableModel.Column.values()[columnIndex].getDescription():this.annotationHeader.getColumnName(columnIndex - fixedColumnCount);
   }

   /**
    * Releases the storage of both lazy lists; rows already cached still refer to variants taken
    * from them.
    */
   public void cleanup() {
      if(this.variants != null) {
         this.variants.cleanup();
      }

      if(this.dynamicLinkageNames != null) {
         this.dynamicLinkageNames.cleanup();
      }

   }

   /**
    * Region is always filterable by number. Other columns are shifted to the annotation index and
    * qualify only as multi-value columns with a Number class.
    */
   public boolean canFilterDouble(int column) {
      if(column == VariantTrackTableModel.Column.REGION.ordinal()) {
         return true;
      } else {
         column -= fixedColumnCount;
         return this.annotationHeader.isMultiValueColumn(column) && Number.class.isAssignableFrom(this.annotationHeader.getColumnClass(column));
      }
   }

   public boolean canFilterString(int column) {
      return true;
   }

   public boolean canfilterRegion(int col) {
      return col == VariantTrackTableModel.Column.REGION.ordinal();
   }

   // Rows are cached in a fixed-size ring, slot chosen by row index modulo the cache size.
   private VariantTrackTableModel.RowData getRow(int rowIndex) {
      int cacheIndex = rowIndex % 200;
      if(this.rowCache[cacheIndex] == null || this.rowCache[cacheIndex].index != rowIndex) {
         // The row takes its chromosome from the interval map and its variant and linkage name
         // from the two lists at the same index.
         this.rowCache[cacheIndex] = new VariantTrackTableModel.RowData(rowIndex, (Chromosome)this.chromosomeIntervals.get(rowIndex), (Variant)this.variants.get(rowIndex), (String)((AtomicReference)this.dynamicLinkageNames.get(rowIndex)).get(), this.annotationHeader);
      }

      return this.rowCache[cacheIndex];
   }

   /**
    * Marker for annotation cell values; getColumnClass uses it to report the cell's own class.
    */
   public interface SecondaryValue {
   }

   /**
    * One table row's data, taken from its variant when constructed: the chromosome, a parsed
    * linkage group and annotation cells aligned to the header columns.
    */
   private static final class RowData {
      public final int index;
      private final Chromosome chromosome;
      private final Variant variant;
      private final Long linkageGroup;
      private final ClcKeyValue[] annotations;

      RowData(int index, Chromosome chromosome, Variant variant, String linkageGroup, HeaderStructure annotationHeader) {
         this.index = index;
         this.chromosome = chromosome;
         this.variant = variant;
         // An empty linkage name means no group and becomes null; any other value is parsed as a
         // decimal long.
         this.linkageGroup = "".equalsIgnoreCase(linkageGroup)?null:Long.valueOf(Long.parseLong(linkageGroup));
         // The builder places each key value in the cell of the matching header column, so a row's
         // array lines up with the columns set up during initialize.
         TableRowBuilder rowBuilder = new TableRowBuilder(annotationHeader, VariantTrackTableModel.SecondaryValue.class);

         for(ClcKeyValue annotation : (Iterable<ClcKeyValue>)(Iterable)IteratorTools.foreach(variant.getAnnotationIterator())) {
            rowBuilder.add(annotation);
         }

         List sortedDbXrefs = new ArrayList(variant.getDbXrefs());
         // db_xrefs are sorted before being added, so a row gets the same cell content each time
         // it is rebuilt from the cache.
         Collections.sort(sortedDbXrefs, VariantTrackTableModel.dbXrefComparator);
         Iterator dbXrefIterator = sortedDbXrefs.iterator();

         while(dbXrefIterator.hasNext()) {
            String dbXref = (String)dbXrefIterator.next();
            rowBuilder.add(new ClcKeyValue("db_xref", dbXref));
         }

         this.annotations = rowBuilder.build();
      }

      private Object extractValue(ClcKeyValue kv, int column) {
         if(kv == null) {
            return null;
         } else {
            // Both branches return the stored value as it is, so SecondaryValue objects reach the
            // table unchanged.
            return kv.getValue() instanceof VariantTrackTableModel.SecondaryValue?kv.getValue():kv.getValue();
         }
      }

      /**
       * A null key value, meaning this row has no entry for the column, becomes a null cell.
       */
      public Object getValue(int column) {
         return this.extractValue(this.annotations[column], column);
      }

      public Chromosome getChromosome() {
         return this.chromosome;
      }

      public Variant getVariant() {
         return this.variant;
      }

      public ClcKeyValue getKeyValue(int column) {
         return this.annotations[column];
      }

      public SequenceAlteration getSequenceAlteration() {
         return this.variant.getSequenceAlteration();
      }

      public String getAlternativeSequence() {
         String s = AlphabetTools.convertToString(this.variant.getSequenceAlteration().getAlternativeSymbols(), VariantTrackTableModel.dnaAlphabet);
         // An empty symbol string, as for a change with no alternative symbols, shows as "-".
         return s.equals("")?"-":s;
      }

      public Double getFrequency() {
         // This getter and the other read-statistic getters below return null for variants that
         // are not MappingVariant, which leaves those cells empty.
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getFrequency():null;
      }

      public Integer getCount() {
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getCount():null;
      }

      public Integer getCoverage() {
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getCoverage():null;
      }

      public String getReferenceSequence() {
         String s = AlphabetTools.convertToString(this.variant.getSequenceAlteration().getReferenceSymbols(), VariantTrackTableModel.dnaAlphabet);
         // As with the allele, an empty reference string shows as "-".
         return s.equals("")?"-":s;
      }

      public Double getAverageQuality() {
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getAverageQuality():null;
      }

      /**
       * Returns "Yes" only for a MappingVariant whose type is REFERENCE_INSERTION, REFERENCE_MNV
       * or REFERENCE_SNV; every other case is "No".
       */
      public String isReferenceAlteration() {
         if(this.variant instanceof MappingVariant) {
            SequenceAlterationType type = this.variant.getSequenceAlteration().getType();
            switch(type) {
            case REFERENCE_INSERTION:
            case REFERENCE_MNV:
            case REFERENCE_SNV:
               return "Yes";
            default:
               break;
            }
         }

         return "No";
      }

      public Integer getReverseCount() {
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getReverseCount():null;
      }

      public Double getForwardReverseBalance() {
         if(this.variant instanceof MappingVariant) {
            Double balance = VariantTools.getForwardReverseBalance((MappingVariant)this.variant);
            // Double.equals treats NaN as equal to NaN, unlike ==, so a NaN balance is caught here
            // and shown as an empty cell.
            return balance != null && !balance.equals(Double.valueOf(Double.NaN))?balance:null;
         } else {
            return null;
         }
      }

      public Integer getForwardCount() {
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getForwardCount():null;
      }

      public Double getProbability() {
         return this.variant instanceof MappingVariant?((MappingVariant)this.variant).getProbability():null;
      }

      public Long getLinkageGroup() {
         return this.linkageGroup;
      }
   }

   /**
    * Declaration order sets each ordinal, which is both the table column index and the index into
    * columnHasValues. Reordering constants moves columns, and adding one shifts every annotation
    * column.
    */
   public static enum Column {
      CHROMOSOME("Chromosome", String.class, false),
      REGION("Region", RegionTableEntryImpl.class, false),
      TYPE("Type", String.class, false),
      REFERENCE("Reference", String.class, false),
      ALLELE("Allele", String.class, false),
      REFERENCE_ALLELE("Reference allele", String.class, false),
      LENGTH("Length", Long.class, false),
      LINKAGE_GROUP("Linkage", Long.class, true),
      ZYGOSITY("Zygosity", String.class, false),
      COUNT("Count", Integer.class, true),
      COVERAGE("Coverage", Integer.class, true),
      FREQUENCY("Frequency", Double.class, true),
      PROBABILITY("Probability", Double.class, true),
      FORWARD_COVERAGE("Forward read count", Integer.class, true),
      REVERSE_COVERAGE("Reverse read count", Integer.class, true),
      FORWARD_REVERSE_BALANCE("Forward/reverse balance", Double.class, true),
      AVERAGE_QUALITY("Average quality", Double.class, true);

      private final String       description;
      private final Class<?>     clazz;
      /**
       * When true, getDefaultColumns hides the column unless some variant gave it a value.
       */
      private final boolean      hideIfNoValues;

      private Column(String description, Class<?> clazz, boolean hideIfNoValues) {
         this.description = description;
         this.clazz = clazz;
         this.hideIfNoValues = hideIfNoValues;
      }

      public String getDescription() {
         return this.description;
      }

      public Class<?> getClazz() {
         return this.clazz;
      }

      public boolean isHideColumnIfNoValues() {
         return this.hideIfNoValues;
      }
   }

   /**
    * Shows an empty table while the wrapped model initializes. While isInitializing is true, each
    * override returns a placeholder: an empty array, a key value with null key and value, null,
    * Object.class or false. Otherwise most overrides call ensureInitialized and then forward to
    * the delegate.
    */
   private static class LazyTableModel extends EmptyTableModelDuringLazyInitialization implements VariantTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
      private final VariantTrackTableModel delegate;

      public LazyTableModel(VariantTrackTableModel variantTrackTableModel) {
         super(variantTrackTableModel);
         this.delegate = variantTrackTableModel;
      }

      /**
       * During initialization this returns a zero-length array, not one entry per column.
       */
      public boolean[] getDefaultColumns() {
         if(this.isInitializing()) {
            return new boolean[0];
         } else {
            this.ensureInitialized();
            return this.delegate.getDefaultColumns();
         }
      }

      public ClcKeyValue getKeyValue(int index, int column) {
         if(this.isInitializing()) {
            return new ClcKeyValue((String)null, (Object)null);
         } else {
            this.ensureInitialized();
            return this.delegate.getKeyValue(index, column);
         }
      }

      public Chromosome getChromosome(int row) {
         if(this.isInitializing()) {
            return null;
         } else {
            this.ensureInitialized();
            return this.delegate.getChromosome(row);
         }
      }

      /**
       * Unlike most overrides, this one and the description and filter checks below forward
       * without calling ensureInitialized first.
       */
      public Variant getVariant(int row) {
         return this.isInitializing()?null:this.delegate.getVariant(row);
      }

      public boolean containsSecondaryData(int column) {
         return this.isInitializing()?false:this.delegate.containsSecondaryData(column);
      }

      public Class<?> getColumnClass(int columnIndex) {
         if(this.isInitializing()) {
            return Object.class;
         } else {
            this.ensureInitialized();
            return this.delegate.getColumnClass(columnIndex);
         }
      }

      public String getColumnDescription(int columnIndex) {
         return this.isInitializing()?null:this.delegate.getColumnDescription(columnIndex);
      }

      /**
       * Cleanup always forwards, even while initializing.
       */
      public void cleanup() {
         this.delegate.cleanup();
      }

      public boolean canFilterDouble(int column) {
         return this.isInitializing()?false:this.delegate.canFilterDouble(column);
      }

      public boolean canFilterString(int column) {
         return this.isInitializing()?false:this.delegate.canFilterString(column);
      }

      public boolean canfilterRegion(int col) {
         return this.isInitializing()?false:this.delegate.canfilterRegion(col);
      }
   }
}
