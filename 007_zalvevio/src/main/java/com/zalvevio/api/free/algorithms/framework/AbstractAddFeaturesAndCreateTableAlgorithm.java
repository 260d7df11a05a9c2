/*
 * Finds features on each input sequence, optionally adds them to it, and optionally builds one
 * summary table plus extra objects supplied by subclasses. getSequenceModification records each
 * sequence whose feature list is non-null, together with that list, in two parallel lists.
 * getTable and getOutputObjects read those lists after processing, and cleanup empties them. The
 * user's choices (add features, create the table, create each extra object) are kept in flags.
 * These flags are exposed through the create and modify option arrays and are saved and restored
 * through the user state.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract class for an algorithm that processed Sequence(s) in order to find Features (features) which are
 * then added to the Sequence(s) and included in a Table.
 * If no features are found, the modification step is not performed, but the algorithm may produce
 * information about the search (e.g. using results, reportText or a log entry).
 */
public abstract class AbstractAddFeaturesAndCreateTableAlgorithm
  extends AbstractAddFeaturesAlgorithm
  implements MayCreateObjectsGuiAlgorithm,
  MayModifyObjectsGuiAlgorithm
{

  /**
   * This is index 0 of the create options and defaults to true.
   */
  private boolean willCreateTable = true;
  private boolean willAddFeatures = true;
  /**
   * Holds one flag per extra object description, that is, the creation descriptions minus the
   * leading table entry. It may be null until defaults or a saved state are applied.
   */
  protected boolean[] willCreateAdditionalObjects;

  private static final String UKEY_CREATETABLE = "cr_tbl";
  private static final String UKEY_CREATEADD = "cr_add";
  private static final String UKEY_ADDFEATURES = "add_feats";

  /**
   * Kept parallel to seqs: entry i holds the features found on entry i of seqs, which getTable
   * relies on to name the sequence of each row.
   */
  private final List<List<Feature>> allFeatures = new ArrayList<List<Feature>>();
  private final List<Sequence> seqs = new ArrayList<Sequence>();

  public AbstractAddFeaturesAndCreateTableAlgorithm(WorkbenchManager manager)
  {
    super(manager);
  }

  @Override
  public void cleanup()
  {
    // Clearing the collected lists keeps a later run's table from repeating rows from earlier
    // sequences.
    super.cleanup();
    allFeatures.clear();
    seqs.clear();
  }

  protected boolean modifySequence(Sequence sequence, SequenceModification modification)
    throws PersistenceException
  {
    // With feature adding switched off, the sequence is left unchanged and the result only reports
    // whether features were found.
    if (!willAddFeatures)
    {
      return !((FeatureModification) modification).features.isEmpty();
    }
    return super.modifySequence(sequence, modification);
  }

  @Override
  protected final SequenceModification getSequenceModification(Sequence sequence, Activity progressMeasurer) throws PersistenceException, AlgorithmException, InterruptedException
  {
    List<Feature> features = getFeatures(sequence, progressMeasurer);
    checkStop();
    // A null list is not recorded, so seqs and allFeatures stay in step. An empty list is recorded
    // but still yields a null modification below.
    if (features != null)
    {
      seqs.add(sequence);
      allFeatures.add(features);
    }
    if (makeLog())
    {
      addLogEntry(sequence, getLogEntry(sequence, features));
    }
    if (Null.isEmpty(features))
    {
      return null;
    }

    return new FeatureModification(features);
  }

  @Override
  public ClcObject[] getOutputObjects()
  {
    List<ClcObject> res = new ArrayList<ClcObject>();
    if (willCreateTable)
    {
      ClcObject table = getTable();
      if (table != null)
      {
        res.add(table);
      }
    }
    ClcObject[] additionalObjects = getAdditionalOutputObjects();
    // Extra objects are read as blocks of one object per input sequence for each type, in type
    // order. For example, with 3 sequences and flags {false, true}, indices 3 to 5 are added; the
    // length check stops early if the array is shorter.
    int numInputSeqs = seqs.size();

    if (additionalObjects != null)
    {
      for (int i = 0; (willCreateAdditionalObjects != null && i < willCreateAdditionalObjects.length); i++)
      {
        boolean b = willCreateAdditionalObjects[i];
        if (b)
        { //add numInputSeqs objs for the ith type of object
          for (int j = i * numInputSeqs; j < ((i + 1) * numInputSeqs) && additionalObjects.length > j; j++)
          {
            res.add(additionalObjects[j]);
          }
        }
      }
    }

    // When there is no table and no selected extra object, the result is null rather than an empty
    // array.
    if (res.isEmpty())
    {
      return null;
    }
    return res.toArray(new ClcObject[0]);
  }

  protected final ClcObject getTable()
  {
    if (allFeatures.isEmpty())
    {
      return null;
    }
    // The loop only has to establish that at least one feature exists; without any, no table is
    // built.
    Feature firstFeat = null;
    Iterator<List<Feature>> iter = allFeatures.iterator();
    while (iter.hasNext())
    {
      List<Feature> tmpList = iter.next();
      if (!tmpList.isEmpty())
      {
        firstFeat = tmpList.get(0);
      }
    }
    if (firstFeat == null)
    {
      return null;
    }

    // Figure out the columns
    List<String> colNames = new ArrayList<String>();
    // Inserting at index 0 in reverse order gives Start, End, or Sequence, Start, End when there
    // is more than one sequence. standardColCount is the index where annotation columns begin.
    colNames.add(0, "End");
    colNames.add(0, "Start");
    int standardColCount = 2;
    if (seqs.size() > 1)
    {
      colNames.add(0, "Sequence");
      standardColCount++;
    }

    int col = standardColCount;
    Map<String, Integer> namedColumnIndices = new HashMap<String, Integer>();
    List<Integer> noteColumnIndices = new ArrayList<Integer>();
    int maxNoteCount = 0;
    // The first pass builds the columns from every feature's "note" annotations. A note with a
    // colon after its first character, such as "score: 3.5", gets a column named by the trimmed
    // text before the colon, shared by all features. Other notes are numbered per feature, and a
    // new "Note n" column is added only when a feature has more unnamed notes than any feature
    // before it. For example, one sequence with notes "score: 3.5", "abc" and "def" gives the
    // columns Start, End, score, Note 1, Note 2.
    Iterator<List<Feature>> iter1 = allFeatures.iterator();
    while (iter1.hasNext())
    {
      List<Feature> l = iter1.next();
      for (Iterator<Feature> it = l.iterator(); it.hasNext(); )
      {
        Feature f = it.next();
        int noteCount = 0;
        Object tobj = f.getAnnotation("note");
        Object[] notes = (Object[]) tobj;
        for (int i = 0; i < notes.length; i++)
        {
          Object tmp = notes[i];
          final String strVal = (String) tmp;
          int colonIndex = strVal.indexOf(':');

          if (colonIndex > 0)
          {
            String nameAdded = strVal.substring(0, colonIndex).trim();
            if (!namedColumnIndices.containsKey(nameAdded))
            {
              colNames.add(nameAdded);
              namedColumnIndices.put(nameAdded, col);
              col++;
            }
          }
          else if (++noteCount > maxNoteCount)
          {
            colNames.add("Note " + noteCount);
            noteColumnIndices.add(col);
            maxNoteCount = noteCount;
            col++;
          }
        }
      }
    }
    GeneralClcTabular.Builder tableBuilder = GeneralClcTabular.createBuilder(getName() + " table", getTableHeaderText(), colNames.toArray(new String[0]));
    int seq = 0;
    Iterator<List<Feature>> iter2 = allFeatures.iterator();
    while (iter2.hasNext())
    {
      List<Feature> l = iter2.next();
      for (Iterator<Feature> it = l.iterator(); it.hasNext(); )
      {
        Feature f = it.next();
        Region region = f.getRegion();
        Serializable[] data = new Serializable[colNames.size()];
        // Three standard columns means the Sequence column is present.
        if (standardColCount > 2)
        {
          data[0] = seqs.get(seq).getName();
          // Start is the first interval's minimum first position plus one, and End is the last
          // interval's maximum last position unchanged, so an interval from 9 to 19 shows as 10
          // and 19.
          data[1] = getFirstPos(region) + 1;
          data[2] = getLastPos(region);
        }
        else
        {
          data[0] = getFirstPos(region) + 1;
          data[1] = getLastPos(region);
        }

        Object tobj = f.getAnnotation("note");
        Object[] annotations = (Object[]) tobj;
        int noteCount = 0;
        for (int i = 0; i < annotations.length; i++)
        {
          Object object = annotations[i];
          final String strVal = (String) object;
          int colonIndex = strVal.indexOf(':');

          if (colonIndex > 0)
          { //named entry
            String nameAdded = strVal.substring(0, colonIndex).trim();
            // The name was registered in the first pass, so this lookup finds its column.
            col = namedColumnIndices.get(nameAdded);
            int httpIndex = strVal.indexOf("http:");
            // In a note beginning with "http:" the colon comes right after "http", so the whole
            // note is stored as HTML in a column named "http".
            if (httpIndex >= 0 && (httpIndex + "http".length()) == colonIndex)
            {
              data[col] = new HtmlString(strVal);
            }
            else
            {
              String str = strVal.substring(colonIndex + 1).trim();
              NumberFormat nf = NumberFormat.getInstance(Locale.US);
              ParsePosition parsePosition = new ParsePosition(0);
              Number number = nf.parse(str, parsePosition);
              // The value counts as a number only when the US-format parse consumes all of it.
              // "3.5" is stored as a number, while "12abc" stops at index 2 and is kept as text.
              // An empty value leaves the cell null, because the parse stops at index 0, which
              // equals the length.
              if (parsePosition.getIndex() == str.length())
              { // string successfully parsed as number.
                data[col] = number;
              }
              else
              {
                data[col] = str;
              }
            }
          }
          else
          { //entry did not start with 'nameOfNote:'
            // Unnamed notes fill the Note columns in the order they appear within the feature, so
            // the second unnamed note goes to the Note 2 column.
            data[noteColumnIndices.get(noteCount)] = strVal.trim();
            noteCount++;
          }
        }
        tableBuilder.addRow(seqs.get(seq), region, data);
      }
      // This advances once per feature list, not once per feature, which keeps it aligned with
      // seqs.
      seq++;
    }
    ClcObject table = tableBuilder.finish();
    // The history entry is added inside a no-undo block, and the new table is then flagged dirty.
    table.startNoUndoBlock();
    table.addHistory(getTableHistoryEntry());
    table.endNoUndoBlock();
    table.setDirty(true);
    return table;
  }

  private int getFirstPos(Region region)
  {
    return region.getIntervalAt(0).getFirstPos().getMin();
  }

  private int getLastPos(Region region)
  {
    return region.getIntervalAt(region.numIntervals() - 1).getLastPos().getMax();
  }

  protected String getTableHeaderText()
  {
    return getName() + " output";
  }

  public Class<?>[] getOutputTypes()
  {
    // ClcObject, the table's type, always comes first, followed by any extra output types,
    // matching the order of getCreationDescriptions.
    if (getAdditionalOutputTypes() == null)
    {
      return new Class<?>[]{ClcObject.class};
    }
    Class<?>[] tmp = getAdditionalOutputTypes();
    Class<?>[] classes = new Class<?>[tmp.length + 1];
    System.arraycopy(tmp, 0, classes, 1, tmp.length);
    classes[0] = ClcObject.class;
    return classes;
  }

  protected HistoryEntry getTableHistoryEntry()
  {
    HistoryEntry he = new HistoryEntry(getName() + " result table created.", manager);
    return he;
  }

  protected abstract ClcObject[] getAdditionalOutputObjects();

  protected abstract Class<?>[] getAdditionalOutputTypes();

  public abstract String[] getAdditionalObjectsDescription();

  public void setWillCreateAdditionalObjects(boolean[] willCreateAdditionalObjects)
  {
    this.willCreateAdditionalObjects = willCreateAdditionalObjects;
  }

  @Override
  public void setToDefault()
  {
    super.setToDefault();
    setWillModifyObjectsToDefault();
    setWillCreateObjectsToDefault();
  }

  public final void setWillModifyObjectsToDefault()
  {
    willAddFeatures = true;
  }

  public final void setWillCreateObjectsToDefault()
  {
    willCreateTable = true;
    // Every extra object starts switched off, with one flag per description after the table entry.
    willCreateAdditionalObjects = new boolean[getCreationDescriptions().length - 1];
  }

  public void setUserState(Serializable s)
  {
    super.setUserState(s);
    // A null state restores every default. Otherwise each stored value is read with a fallback:
    // the current value for the two single flags, or an all-false array for the extras.
    if (s == null)
    {
      setToDefault();
    }
    else
    {
      State state = State.fromSerializable(s);
      willAddFeatures = (Boolean) state.get(UKEY_ADDFEATURES, Boolean.class, willAddFeatures);
      willCreateTable = (Boolean) state.get(UKEY_CREATETABLE, Boolean.class, willCreateTable);
      willCreateAdditionalObjects = (boolean[]) state.get(UKEY_CREATEADD, boolean[].class, new boolean[getCreationDescriptions().length - 1]);
    }
  }

  public Serializable getUserState()
  {
    State state = State.fromSerializable(super.getUserState());
    state.put(UKEY_ADDFEATURES, willAddFeatures);
    state.put(UKEY_CREATETABLE, willCreateTable);
    state.put(UKEY_CREATEADD, willCreateAdditionalObjects);
    return state.asSerializable();
  }

  public final boolean[] getWillCreateObjects()
  {
    int len = getCreationDescriptions().length;
    boolean[] newb = new boolean[len];
    // In this combined view, index 0 is the table and index i is extra object i - 1.
    newb[0] = willCreateTable;
    for (int i = 1; i < newb.length; i++)
    {
      newb[i] = willCreateAdditionalObjects[i - 1];
    }
    return newb;
  }

  public void setWillCreateObjects(boolean[] willCreateObjects)
  {
    this.willCreateTable = willCreateObjects[0];
    // A one-element array changes only the table flag and leaves the extra flags as they were.
    if (willCreateObjects.length > 1)
    {
      int newLen = willCreateObjects.length - 1;
      boolean[] b = new boolean[newLen];
      System.arraycopy(willCreateObjects, 1, b, 0, newLen);
      setWillCreateAdditionalObjects(b);
    }
  }

  public String[] getCreationDescriptions()
  {
    String tableString = "Create table";
    String[] tmp = getAdditionalObjectsDescription();
    if (tmp == null)
    {
      // "Create table" is always the first description, so the flag arrays index extra objects
      // from 1.
      return new String[]{tableString};
    }
    String[] tmpStr = new String[tmp.length + 1];
    System.arraycopy(tmp, 0, tmpStr, 1, tmp.length);
    tmpStr[0] = tableString;
    return tmpStr;
  }

  public boolean getWillModifyObjectsAnyway()
  {
    return false;
  }

  public boolean[] getWillModifyObjects()
  {
    return new boolean[]{willAddFeatures};
  }

  public void setWillModifyObjects(boolean[] willPerform)
  {
    this.willAddFeatures = willPerform[0];
  }

  public String[] getModificationDescriptions()
  {
    return new String[]{"Add annotation to sequence"};
  }

  public boolean willCreateTable()
  {
    return willCreateTable;
  }

  public int getOutputObjectsCount()
  {
    // The count is the number of input objects plus the length of the extras flag array, whether
    // or not each flag is set.
    int numObjs = getInputObjects().length;
    boolean[] additional = willCreateAdditionalObjects;
    if (additional != null)
    {
      numObjs += additional.length;
    }
    return numObjs;
  }

  public boolean willAddFeatures()
  {
    return willAddFeatures;
  }

  /**
   * Returns true when at least one extra object is selected; a null array counts as none.
   */
  public boolean willCreateAdditionalObjects()
  {
    if (willCreateAdditionalObjects == null)
    {
      return false;
    }
    for (int i = 0; i < willCreateAdditionalObjects.length; i++)
    {
      if (willCreateAdditionalObjects[i])
      {
        return true;
      }
    }
    return false;
  }

}
