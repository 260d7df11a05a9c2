/*
 * Finds restriction enzyme sites on nucleotide sequences. It can annotate the sites as features,
 * build one restriction map, and build a list of the enzymes that cut. Wizard steps fill the
 * settings through the setters. calculate counts all hits first, asks the user to confirm above
 * 15000 sites, then runs the base calculation, while getFeatures handles one sequence per call.
 * getFeatures sorts each sequence's cutters into buckets by cut count, grows the shared map and
 * its history across sequences, and finishes the enzyme list after the last sequence. The history
 * and log methods read the counters and buckets left by the latest getFeatures call.
 * buildRestrictionMap does the same map building from its arguments without touching instance
 * state.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragmentTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.algorithms.framework.AbstractAddFeaturesAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AlgorithmException;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MakeLogAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayCreateObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayModifyObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ModifyObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.SequenceEvaluatorAlgorithm;
import com.zalvevio.api.free.algorithms.framework.SequenceModification;
import com.zalvevio.api.free.algorithms.framework.StatusAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestrictionSitesAlgorithm extends AbstractAddFeaturesAlgorithm implements UserSettingsStateable, GuiAlgorithm, ProgressMeasurable, Cleanupable, ModifyObjectsAlgorithm, MakeLogAlgorithm, PermissionController, SequenceEvaluatorAlgorithm, StatusAlgorithm, MayCreateObjectsGuiAlgorithm, MayModifyObjectsGuiAlgorithm
{

  /**
   * Integer formatter used only to render the total site count in the many-sites confirmation
   * dialog.
   */
  private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
  /**
   * Output choices: createMapObjects and createEnzymeList are indexes 0 and 1 of
   * getWillCreateObjects, and annotateSequences is index 0 of getWillModifyObjects; all three are
   * saved in and restored from the user state.
   */
  private boolean createMapObjects = true;
  private boolean annotateSequences = true;
  private boolean createEnzymeList = false;
  /**
   * Set once the summary history has been added to the log table, so addLogEntry adds it only
   * once; it also adds one to getOutputObjectsCount.
   */
  private boolean historyLogged = false;
  /**
   * Null until setInputData or resetInputData supplies an array; getInputData throws while it is
   * null.
   */
  private ClcObject[] inputData = null;
  private SequenceCutter[] cutters = null;
  /**
   * -1 on both means no cut-count bounds; the history entries list the bounds and the N-sites
   * bucket only when minCuts is above -1.
   */
  private int minCuts = -1;
  private int maxCuts = -1;
  /**
   * Four flags from setCutterOptions: bit 0 no site, 1 one site, 2 two sites, 3 three sites;
   * passed to countHits and calculateHits.
   */
  private final BitSet cutterOptions;
  /**
   * Cutter names grouped by how often they cut one sequence; getFeatures clears and refills these
   * same lists on every call, so they describe the latest sequence.
   */
  final private List<String> noSiteCutters;
  final private List<String> oneSiteCutters;
  final private List<String> twoSiteCutters;
  final private List<String> threeSiteCutters;
  final private List<String> moreSiteCutters;
  /**
   * Filled through calculateHits and read by mapToFeatureList on each call; nothing here clears it
   * between sequences.
   */
  final private Map<String, Integer> cutterCounts;
  /**
   * Keyed by sequence name; each entry is the bucket list passed in the same getFeatures call, and
   * createSiteHistory and appendSiteSummary look it up during that call.
   */
  final private Map<String, List<String>> noSiteCuttersBySequence;
  final private Map<String, List<String>> oneSiteCuttersBySequence;
  final private Map<String, List<String>> twoSiteCuttersBySequence;
  final private Map<String, List<String>> threeSiteCuttersBySequence;
  final private Map<String, List<String>> moreSiteCuttersBySequence;
  /**
   * Feature count and fragment count of the latest sequence; the history builders turn them into
   * the Found sentences.
   */
  private int siteCount = 0;
  private int fragmentCount = 0;
  /**
   * True when the counted total is at most 15000; passed to calculateFragments.
   */
  private boolean calculateConflicts;
  /**
   * Created by the first sequence that reaches the map branch of getFeatures and extended by later
   * ones; stays null when no map is built.
   */
  private RestrictionMap restrictionMap = null;
  /**
   * Created at the first getFeatures call only when createEnzymeList is set, and set back to null
   * if it ends up with no cutters.
   */
  private SequenceCutterList cutterList = null;
  /**
   * History attached to restrictionMap: created together with the map, then appended to for each
   * further sequence.
   */
  private HistoryEntry mapHistory = null;
  /**
   * When set, the history includes the bucket with the matching cut count; when clear, that bucket
   * is left out.
   */
  private boolean showNoSites = false;
  private boolean showOneSite = false;
  private boolean showTwoSites = false;
  private boolean showThreeSites = false;
  /**
   * Text returned by getStatusDescription; updated before the site search and before fragment
   * assembly of each sequence.
   */
  private String statusDescription = "";
  private final boolean defaultFlag = false;
  /**
   * Latest entry built by createSiteHistory or appendSiteSummary; addLogEntry logs it.
   */
  private HistoryEntry sequenceHistory = null;
  /**
   * Number of getFeatures calls so far; 0 triggers creating the enzyme list, and reaching the
   * total sequence count triggers finishing it.
   */
  private int processedSequences = 0;

  public void setStatusDescription(String statusDescription)
  {
    this.statusDescription = statusDescription;
  }

  /**
   * The four show flags only choose which buckets the instance history methods print; the search
   * itself is steered by cutterOptions.
   */
  public void setShowNoSites(boolean showNoSites)
  {
    this.showNoSites = showNoSites;
  }

  public void setShowOneSite(boolean showOneSite)
  {
    this.showOneSite = showOneSite;
  }

  public void setShowTwoSites(boolean showTwoSites)
  {
    this.showTwoSites = showTwoSites;
  }

  public void setShowThreeSites(boolean showThreeSites)
  {
    this.showThreeSites = showThreeSites;
  }

  /**
   * The buckets and maps are final and created once here, so getFeatures has to clear and reuse
   * them rather than replace them.
   */
  RestrictionSitesAlgorithm(WorkbenchManager workbenchManager) throws InterruptedException
  {
    super(workbenchManager);
    cutterOptions = new BitSet(4);
    noSiteCutters = new ArrayList<String>();
    oneSiteCutters = new ArrayList<String>();
    twoSiteCutters = new ArrayList<String>();
    threeSiteCutters = new ArrayList<String>();
    moreSiteCutters = new ArrayList<String>();
    cutterCounts = new HashMap<String, Integer>();
    noSiteCuttersBySequence = new HashMap<String, List<String>>();
    oneSiteCuttersBySequence = new HashMap<String, List<String>>();
    twoSiteCuttersBySequence = new HashMap<String, List<String>>();
    threeSiteCuttersBySequence = new HashMap<String, List<String>>();
    moreSiteCuttersBySequence = new HashMap<String, List<String>>();
  }

  public void setInputData(ClcObject[] data)
  {
    inputData = data;
  }

  /**
   * Returns the stored array, or throws a plain Exception when neither setInputData nor
   * resetInputData has supplied one.
   */
  public ClcObject[] getInputData() throws Exception
  {
    try
    {
      if (inputData == null)
      {
        throw new Exception("Array 'InputData* is NULL ");
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return inputData;
  }

  /**
   * Takes the input objects from the base class as the current input.
   */
  public void resetInputData()
  {
    setInputData(super.getInputObjects());
  }

  /**
   * Builds the wizard back to front: step two is made first because step one needs it as its next
   * step, and step two hands over to the caller's nextStep.
   */
  public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager workbenchManager, ClcWizardStepModel nextStep)
  {
    RestrictionSitesStep2 step2 = new RestrictionSitesStep2(workbenchManager, this, nextStep);
    step2.setView(new RestrictionSitesStep2View(step2));
    RestrictionSitesStep1 step1 = new RestrictionSitesStep1(workbenchManager, this, step2, 0);
    step1.setView(new RestrictionSitesStep1View(step1));
    return step1;
  }

  @Override
  protected String getFeatureName()
  {
    return "restriction site";
  }

  /**
   * Handles one sequence: finds hits, stores buckets, and returns one feature per site; when a map
   * is wanted it also assembles fragments and grows the shared map and history. Child activities
   * of 0.33 and 0.67 go to the hit search and fragment assembly.
   */
  @Override
  protected java.util.List<Feature> getFeatures(final Sequence sequence, Activity activity) throws PersistenceException, AlgorithmException, InterruptedException
  {
    Sequence sequenceCopy;
      // Create enzyme list at first call
      if (processedSequences == 0)
      {
          // The enzyme list is only made when the user asked for it; otherwise cutterList stays
          // null for the whole run.
          if (createEnzymeList)
          {
            cutterList = new SequenceCutterList();
          }
      }
      sequenceCopy = sequence;
      // The bucket fields are shared across calls, so the previous sequence's names must be
      // removed before calculateHits fills them again.
      noSiteCutters.clear();
      oneSiteCutters.clear();
      twoSiteCutters.clear();
      threeSiteCutters.clear();
      moreSiteCutters.clear();
      setStatusDescription(sequence.getName() + ": Searching for restriction sites");
      // Returns the hits keyed by cutter, given the cut bounds, the bucket flags, the shared
      // counts, cutterList and a third of the progress.
      Map<SequenceCutter, List<RestrictionHit>> map = RestrictionSiteFragmentFinder.calculateHits(cutters, sequenceCopy, minCuts, maxCuts, noSiteCutters, oneSiteCutters, twoSiteCutters, threeSiteCutters, moreSiteCutters, cutterOptions, cutterCounts, false, cutterList, activity.getChildActivity(0.33));

      // Stored under the sequence name so the history helpers called further down in this same
      // call can find the buckets by name.
      noSiteCuttersBySequence.put(sequenceCopy.getName(), noSiteCutters);
      oneSiteCuttersBySequence.put(sequenceCopy.getName(), oneSiteCutters);
      twoSiteCuttersBySequence.put(sequenceCopy.getName(), twoSiteCutters);
      threeSiteCuttersBySequence.put(sequenceCopy.getName(), threeSiteCutters);
      moreSiteCuttersBySequence.put(sequenceCopy.getName(), moreSiteCutters);

      List<Feature> addedFeatures =
              new ArrayList<Feature>(RestrictionSiteFragmentFinder.mapToFeatureList(sequenceCopy, map, cutterCounts));
      // One feature per site, so siteCount is the number of sites on this sequence; the history
      // sentences use it.
      siteCount = addedFeatures.size();

      // Index 0 is createMapObjects; with it off no fragments or map are computed and
      // fragmentCount keeps its previous value.
      if (getWillCreateObjects()[0])
      {
        // Entries are ordered by cutter name via String.compareTo, the same rule as
        // CutterNameComparator, so the map lists enzymes in name order.
        List<Map.Entry<SequenceCutter, List<RestrictionHit>>> sortedList
                = new ArrayList<Map.Entry<SequenceCutter, List<RestrictionHit>>>(map.entrySet());
        Collections.sort(sortedList, new Comparator<Map.Entry<SequenceCutter, List<RestrictionHit>>>()
        {
          public int compare(Map.Entry<SequenceCutter, List<RestrictionHit>> entry1, Map.Entry<SequenceCutter, List<RestrictionHit>> entry2)
          {
            return entry1.getKey().getName().compareTo(entry2.getKey().getName());
          }
        });
        // One CutterAndSites per cutter with hits, in name order.
        List<CutterAndSites> cutterAndSitesList = new ArrayList<CutterAndSites>();
        int sites = 0;

        for (Map.Entry<SequenceCutter, List<RestrictionHit>> entry : sortedList)
        {
          sites += entry.getValue().size();
          cutterAndSitesList.add(new CutterAndSites(sequence, entry.getKey(), entry.getValue()));
        }

        List<RestrictionFragment> fragmentList = new ArrayList<RestrictionFragment>();
        // With no cutter entries there is nothing to cut at, so the else branch makes the whole
        // sequence one fragment.
        if (!cutterAndSitesList.isEmpty())
        {
          setStatusDescription(sequence.getName() + ": Assembling restriction fragments");
          // Fragment assembly gets the conflict setting chosen in calculate and the remaining two
          // thirds of the progress.
          fragmentList = RestrictionSiteFragmentFinder.calculateFragments(sequenceCopy, cutterAndSitesList, calculateConflicts, activity.getChildActivity(0.67));
          fragmentCount = fragmentList.size();
          if (fragmentCount == 0)
          {
            // no fragments assembled: the whole sequence becomes a single fragment
            RestrictionFragment fragment = new RestrictionFragment(false);
            fragment.setRegionStart(1);
            fragment.setRegionEnd(sequenceCopy.getLength());
            fragmentList.add(fragment);
            fragmentCount = 1;
          }
        }
        else
        {
          // For a sequence of length 500 the fallback fragment spans 1 to 500, so fragmentCount is
          // 1 in both fallback cases.
          RestrictionFragment fragment = new RestrictionFragment(false);
          fragment.setRegionStart(1);
          fragment.setRegionEnd(sequenceCopy.getLength());
          fragmentList.add(fragment);
          fragmentCount = 1;
        }

          // The first mapped sequence creates the map with both table models and a new history
          // entry; later sequences add their enzymes and fragments to it.
          if (restrictionMap == null)
          {
            restrictionMap = new RestrictionMap(sequenceCopy, fragmentList, cutterAndSitesList,
                    new  RestrictionMapTableModel(cutterAndSitesList), new RestrictionFragmentTableModel(sequenceCopy, fragmentList));
            restrictionMap.getObjectHolder().updateCache(restrictionMap);
            
            // createSiteHistory also stores the entry in sequenceHistory, which addLogEntry later
            // logs.
            mapHistory = createSiteHistory(sequenceCopy.getName());
            mapHistory.addReferredObject(sequenceCopy);
            restrictionMap.addHistory(mapHistory);
          }
          else
          {
            restrictionMap.addEnzymes(sequenceCopy, cutterAndSitesList);
            restrictionMap.addFragments(sequenceCopy, fragmentList);
            restrictionMap.getObjectHolder().updateCache(restrictionMap);
            // appendSiteSummary adds this sequence's buckets and counts to the same entry, so one
            // history covers every sequence in the map.
            mapHistory = appendSiteSummary(sequenceCopy.getName(), mapHistory);
            mapHistory.addReferredObject(sequenceCopy);
          }

      }
      // Add history to the enzyme list when all sequences are processed
        processedSequences++;
        // processedSequences counts every call, mapped or not; the list is finished once, when the
        // counter reaches the number of sequences, e.g. on the third call for three sequences.
        if (createEnzymeList && processedSequences == getAllSequences().size())
        {
            // If there are no enzymes, discard the enzyme list
            if (cutterList.getCutters().isEmpty())
            {
              // An empty list is dropped by nulling it, so getOutputObjects leaves it out; the
              // features for this last sequence are still returned.
              cutterList.increaseUsage();
              cutterList.decreaseUsage();
              cutterList = null;
              return addedFeatures;
            }
          // Disable undo for creation of cutter list
          cutterList.startNoUndoBlock();
          // The history names every cutter in the list in sorted order and refers to the map when
          // one was built.
          HistoryEntry history = new HistoryEntry("New enzyme list created", manager);
            history.addParameterEntry("Cutting enzymes", cutterNames(cutterList.getCutters()));
            if (restrictionMap != null)
            {
              history.addReferredObject(restrictionMap);
            }
          cutterList.addHistory(history);
          cutterList.endNoUndoBlock();
        }
      return addedFeatures;
  }

  /**
   * Shows the confirmation dialog and returns the chosen option; callers go on only when it is 3.
   * When car is true the message adds that enzyme conflicts will not be calculated.
   */
  private static int confirmManySites(WorkbenchManager workbenchManager, int numFeatures, boolean car, NumberFormat numberFormat)
  {
    String msg = "There are up to " + StringTools.getCountString(numFeatures, "restriction site", numberFormat) + ". " + (car ? "Enzyme conflicts will not be calculated." : "") + "\n\n" + "Do you want to proceed?";
    return ClcMessages.showConfirm(
            workbenchManager.getCurrentMainFrame(),
            msg, "Warning", 0);
  }

  /**
   * Sorts the list in place by the cutters' natural order, which through an Arrays.asList view
   * also reorders the backing array. Three cutters A, B, C give "A, B, " from the loop and then
   * "C"; an empty list gives an empty string.
   */
  private static String cutterNames(List<SequenceCutter> cutters)
  {
    Collections.sort(cutters);
    StringBuffer usedEnzymesSB = new StringBuffer();
    String usedEnzymes = "";
    for (int i = 0; i < cutters.size() - 1; i++)
    {
      String cutterName = cutters.get(i).getName();
      usedEnzymesSB.append(cutterName + ", ");
    }
    if (cutters.size() > 0)
    {
      usedEnzymesSB.append(cutters.get(cutters.size() - 1).getName());
    }
    usedEnzymes = usedEnzymesSB.toString();
    return usedEnzymes;
  }

  /**
   * With annotation off the sequence is left untouched and the result only says whether any
   * features were found, which needs seqMod to be a FeatureModification; with it on the base class
   * applies the change.
   */
  @Override
  protected boolean modifySequence(Sequence sequence, SequenceModification seqMod) throws PersistenceException
  {
    try
    {
      if (annotateSequences == false) // Annotation not selected: only report whether features were found
      {
          return !((AbstractAddFeaturesAlgorithm.FeatureModification) seqMod).features.isEmpty();
          
      }
      else
      {
        return super.modifySequence(sequence, seqMod);
      }
    }
    catch (PersistenceException e)
    {
      throw e;
    }
  }

  @Override
  protected String getPluralFeatureName()
  {
    return "restriction sites";
  }

  /**
   * When a map history exists and the first modified object's class is NucleotideSequenceList or
   * one of its supertypes, a clone of the map history is returned. Otherwise the entry lists
   * enzymes, bounds and the chosen buckets, which hold the latest sequence's names.
   */
  @Override
  protected HistoryEntry createSequenceHistory(List<SequenceModification> mods, boolean sequenceName)
  {
    HistoryEntry combinedSummaryHistory = new HistoryEntry("Restriction sites annotation", manager);
    if (this.mapHistory != null && this.getModifiedObjects() != null &&
            this.getModifiedObjects().size() > 0 && this.getModifiedObjects().get(0).getClass().isAssignableFrom(NucleotideSequenceList.class))
    {
      return mapHistory.clone();
    }
    else
    {
      // cutterNames sorts this view, so the cutters array itself ends up in sorted order.
      combinedSummaryHistory.addParameterEntry("Enzymes used", cutterNames(Arrays.asList(cutters)));
      // Bounds are written only when minCuts is set; maxCuts is written alongside it whatever its
      // value.
      if (minCuts > -1)
      {
        combinedSummaryHistory.addParameterEntry("Minimum number of cuts", new Integer(minCuts).toString());
        combinedSummaryHistory.addParameterEntry("Maximum number of cuts", new Integer(maxCuts).toString());
      }
      if (showNoSites && noSiteCutters.size() > 0)
      {
        combinedSummaryHistory.addParameterEntry("Cutters with NO restriction site", joinNames(noSiteCutters));
      }
      if (showOneSite && oneSiteCutters.size() > 0)
      {
        combinedSummaryHistory.addParameterEntry("Cutters with ONE restriction site", joinNames(oneSiteCutters));
      }
      if (showTwoSites && twoSiteCutters.size() > 0)
      {
        combinedSummaryHistory.addParameterEntry("Cutters with TWO restriction sites", joinNames(twoSiteCutters));
      }
      if (showThreeSites && threeSiteCutters.size() > 0)
      {
        combinedSummaryHistory.addParameterEntry("Cutters with THREE restriction sites", joinNames(threeSiteCutters));
      }
      // The N-sites bucket has no show flag; it appears whenever bounds are in use and it is
      // non-empty.
      if (minCuts > -1 && moreSiteCutters.size() > 0)
      {
        combinedSummaryHistory.addParameterEntry("Cutters with N restriction sites", joinNames(moreSiteCutters));
      }
      // The fragment sentence below is appended to whatever comment setComment leaves on the
      // entry.
      setComment(combinedSummaryHistory, mods);
      // fragmentCount comes from the latest mapped sequence; with map creation off it never leaves
      // 0, so no fragment sentence is added.
      if (fragmentCount == 1)
      {
        combinedSummaryHistory.setComment(combinedSummaryHistory.getComment() + "\nFound 1 restriction fragment.");
      }
      else if (fragmentCount == 0)
      {
        // only mention missing fragments when a restriction map is created
        if (createMapObjects)
        {
          combinedSummaryHistory.setComment(combinedSummaryHistory.getComment() + "\nFound no restriction fragments.");
        }
      }
      else if (fragmentCount > 1)
      {
        combinedSummaryHistory.setComment(combinedSummaryHistory.getComment() + "\nFound " + fragmentCount + " restriction fragments.");
      }
    }
    return combinedSummaryHistory;
  }

  /**
   * Sorts the caller's list in place, then joins with ", "; e.g. [c, a, b] gives "a, b, c" and
   * leaves the list sorted, and an empty list gives an empty string.
   */
  private static String joinNames(final List<String> list)
  {
    Collections.sort(list);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.size(); i++)
    {
      if (0 < sb.length())
      {
        sb.append(", ");
      }
      sb.append(list.get(i));
    }
    return sb.toString();
  }

  /**
   * Starts the summary for the first mapped sequence: enzymes, bounds and the buckets whose show
   * flag is set, then a comment with a sequence header and site and fragment sentences. The guards
   * test the bucket fields and the text reads the by-name maps; inside getFeatures both hold the
   * same lists.
   */
  private HistoryEntry createSiteHistory(String sequenceName)
  {
    HistoryEntry sequenceSummaryHistory = new HistoryEntry("Restriction sites and fragments", manager);
    sequenceSummaryHistory.addParameterEntry("Enzymes used", cutterNames(Arrays.asList(cutters)));
    if (minCuts > -1)
    {
      sequenceSummaryHistory.addParameterEntry("Minimum number of cuts", Integer.toString(minCuts));
      sequenceSummaryHistory.addParameterEntry("Maximum number of cuts", Integer.toString(maxCuts));
    }
    if (showNoSites && noSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with NO restriction site at " + sequenceName, joinNames(noSiteCuttersBySequence.get(sequenceName)));
    }
    if (showOneSite && oneSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with ONE restriction site at " + sequenceName, joinNames(oneSiteCuttersBySequence.get(sequenceName)));
    }
    if (showTwoSites && twoSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName, joinNames(twoSiteCuttersBySequence.get(sequenceName)));
    }
    if (showThreeSites && threeSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName, joinNames(threeSiteCuttersBySequence.get(sequenceName)));
    }
    if (minCuts > -1 && moreSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with N restriction sites at " + sequenceName, joinNames(moreSiteCuttersBySequence.get(sequenceName)));
    }
    // The comment is replaced, not extended. E.g. 2 sites and 3 fragments give the header line,
    // then indented lines "Found 2 restriction sites." and "Found 3 restriction fragments."
    sequenceSummaryHistory.setComment("Sequence " + sequenceName + ":\n  ");
    if (this.siteCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "Found 1 restriction site." );
    }
    else if (siteCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "Found no restriction sites.");
    }
    else if (this.siteCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "Found " + this.siteCount + " restriction sites.");
    }
    if (fragmentCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found 1 restriction fragment.");
    }
    else if (fragmentCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found no restriction fragments.");
    }
    else if (fragmentCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found " + fragmentCount + " restriction fragments.");
    }
    // Kept so addLogEntry can log the latest summary.
    this.sequenceHistory = sequenceSummaryHistory;
    return sequenceSummaryHistory;
  }

  /**
   * Adds a later sequence to an existing entry: only its buckets and counts, without enzymes or
   * bounds, and a new sequence block on the end of the comment instead of replacing it.
   */
  private HistoryEntry appendSiteSummary(String sequenceName, HistoryEntry sequenceSummaryHistory)
  {
    if (showNoSites && noSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with NO restriction site at " + sequenceName, joinNames(noSiteCuttersBySequence.get(sequenceName)));
    }
    if (showOneSite && oneSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with ONE restriction site at " + sequenceName, joinNames(oneSiteCuttersBySequence.get(sequenceName)));
    }
    if (showTwoSites && twoSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName, joinNames(twoSiteCuttersBySequence.get(sequenceName)));
    }
    if (showThreeSites && threeSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName, joinNames(threeSiteCuttersBySequence.get(sequenceName)));
    }
    if (minCuts > -1 && moreSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with N restriction sites at " + sequenceName, joinNames(moreSiteCuttersBySequence.get(sequenceName)));
    }
    // The earlier text stays; e.g. a second sequence with 1 site and 2 fragments adds its header
    // line, then "Found 1 restriction site." and "Found 2 restriction fragments.", each indented
    // on its own line.
    sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\nSequence " + sequenceName + ":");
    if (this.siteCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found 1 restriction site." );
    }
    else if (this.siteCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found no restriction sites.");
    }
    else if (this.siteCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found " + this.siteCount + " restriction sites.");
    }
    if (fragmentCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found 1 restriction fragment.");
    }
    else if (fragmentCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found no restriction fragments.");
    }
    else if (fragmentCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found " + fragmentCount + " restriction fragments.");
    }
    this.sequenceHistory = sequenceSummaryHistory;
    return sequenceSummaryHistory;
  }

  /**
   * No setting is checked; the algorithm always reports itself ready.
   */
  public boolean isReadyToRun()
  {
    return true;
  }

  /**
   * Used by countHits, calculateHits and the history entries, so it has to be set before calculate
   * runs.
   */
  public void setCutters(SequenceCutter[] cutters)
  {
    this.cutters = cutters;
  }

  /**
   * -1, the default, means no lower bound; the history checks minCuts alone to decide whether to
   * show both bounds.
   */
  public void setMinCuts(int minCuts)
  {
    this.minCuts = minCuts;
  }

  public void setMaxCuts(int maxCuts)
  {
    this.maxCuts = maxCuts;
  }

  /**
   * Bit indexes 0 to 3 hold noSite, oneSite, twoSite and threeSite in that order.
   */
  void setCutterOptions(boolean noSite, boolean oneSite, boolean twoSite, boolean threeSite)
  {
    this.cutterOptions.set(0, noSite);
    this.cutterOptions.set(1, oneSite);
    this.cutterOptions.set(2, twoSite);
    this.cutterOptions.set(3, threeSite);
  }

  /**
   * Same order as getWillCreateObjects and the tooltip array: map first, enzyme list second.
   */
  public String[] getCreationDescriptions()
  {
    return new String[]
            {
              "Create restriction map", "Create list of cutting enzymes"
            };
  }

  public boolean[] getWillCreateObjects()
  {
    return new boolean[]
            {
              createMapObjects, createEnzymeList
            };
  }

  /**
   * doCreate needs at least two entries: index 0 for the map, index 1 for the enzyme list.
   */
  public void setWillCreateObjects(boolean[] doCreate)
  {
    createMapObjects = doCreate[0];
    createEnzymeList = doCreate[1];
  }

  /**
   * Defaults: map on, enzyme list off, since defaultFlag is false.
   */
  public void setWillCreateObjectsToDefault()
  {
    createMapObjects = true;
    createEnzymeList = defaultFlag;
  }

  /**
   * Returns the map and the enzyme list that exist, leaving out a null map and a null or empty
   * list; with neither it returns an empty array.
   */
  public ClcObject[] getOutputObjects()
  {
    if (restrictionMap != null && cutterList != null && cutterList.getCutters().size() > 0)
    {
      return new ClcObject[]
              {
                restrictionMap, cutterList
              };
    }
    else if (cutterList != null && cutterList.getCutters().size() > 0)
    {
      return new ClcObject[]
              {
                cutterList
              };
    }
    else if (restrictionMap != null && (cutterList == null || cutterList.getCutters().size() == 0))
    {
      return new ClcObject[]
              {
                restrictionMap
              };
    }
    else
    {
      return new ClcObject[]
              {
              };
    }
  }

  /**
   * Based on the settings, not on what was built: inputs plus one per chosen new object plus one
   * once history is logged; e.g. 2 inputs with map on, list off and history logged give 2 + 1 + 0
   * + 1 = 4.
   */
  public int getOutputObjectsCount()
  {
    int history = 0;
    if (historyLogged)
    {
      history = 1;
    }
    return getInputObjects().length + (createMapObjects ? 1 : 0) + (createEnzymeList ? 1 : 0) + history;
  }

  /**
   * Counts sites over all sequences first, reporting to a fresh ProgressMeasurer. E.g. 20000 sites
   * turn conflicts off and ask the user; exactly 15000 keeps conflicts on and asks nothing.
   */
  @Override
  public void calculate() throws PersistenceException, AlgorithmException, InterruptedException
  {
    setStatusDescription("Counting restriction sites");
    int totalSitesForAllSequences = RestrictionSiteFragmentFinder.countHits(this.cutters, getAllSequences(), minCuts, maxCuts, this.cutterOptions, false, new ProgressMeasurer());
    if (15000 < totalSitesForAllSequences)
    {
      calculateConflicts = false;
    }
    else
    {
      calculateConflicts = true;
    }
    // 3 means proceed
    int confirm = 3;
    if (15000 < totalSitesForAllSequences)
    {
      // The conflict note is added to the message only when a map is to be created.
      confirm = confirmManySites(manager, totalSitesForAllSequences, getWillCreateObjects()[0], numberFormat);
    }
    // Any answer other than 3 ends the run before the base calculation, so nothing is annotated or
    // created.
    if (confirm != 3)
    {
      return;
    }
    try
    {
      super.calculate();
      if (restrictionMap != null)
      {
        // Gel lanes are normalised once, after every sequence has been added to the map.
        restrictionMap.normalizeGelLanes();
      }
    }
    catch (PersistenceException e)
    {
      throw e;
    }
  }

  public Class<?>[] getOutputTypes()
  {
    return null;
  }

  public String[] getModificationDescriptions()
  {
    return new String[]
            {
              "Add restriction sites as annotations to sequence(s)"
            };
  }
  
  /**
   * Sequences are modified only when annotateSequences is set.
   */
  public boolean getWillModifyObjectsAnyway()
  {
    return false;
  }  

  public boolean[] getWillModifyObjects()
  {
    return new boolean[]
            {
              annotateSequences
            };
  }

  /**
   * modify needs at least one entry; index 0 is the annotation flag.
   */
  public void setWillModifyObjects(boolean[] modify)
  {
    annotateSequences = modify[0];
  }

  public void setWillModifyObjectsToDefault()
  {
    annotateSequences = true;
  }

  /**
   * Adds the three output choices to the base state only when that state is a Map; any other state
   * is returned unchanged.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Serializable getUserState()
  {
    Serializable userState = super.getUserState();
    if (userState instanceof Map)
    {
      Map<Serializable, Serializable> uStateMap = (Map<Serializable, Serializable>) userState;

      uStateMap.put("state_add_anno", annotateSequences);
      uStateMap.put("state_add_map", createMapObjects);
      uStateMap.put("state_add_list", createEnzymeList);
    }
    return userState;
  }

  /**
   * Restores the three choices from a Map state; a missing key keeps the current value, and a
   * value must be a Boolean or the cast fails.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void setUserState(Serializable userState)
  {
    super.setUserState(userState);
    if (userState instanceof Map)
    {
      Map<Serializable, Serializable> uStateMap = (Map<Serializable, Serializable>) userState;

      Boolean value = (Boolean) uStateMap.get("state_add_anno");
      if (value != null)
      {
        annotateSequences = value;
      }

      value = (Boolean) uStateMap.get("state_add_map");
      if (value != null)
      {
        createMapObjects = value;
      }

      value = (Boolean) uStateMap.get("state_add_list");
      if (value != null)
      {
        createEnzymeList = value;
      }
    }
  }

  /**
   * When getFeatures left no summary, one is built from anObject's name, which needs anObject to
   * be a Sequence; the summary reaches the log table only on the first call.
   */
  @Override
  public void addLogEntry(ClcObject anObject, String additionalStringInfo)
  {
    super.addLogEntry(anObject, additionalStringInfo);
    if (sequenceHistory == null)
    {
      String sequenceName = ((Sequence) anObject).getName();
      sequenceHistory = createSiteHistory(sequenceName);
    }
    if (!this.historyLogged)
    {
      logTable.addHistory(sequenceHistory);
      historyLogged = true;
    }
  }

  public String getStatusDescription()
  {
    return this.statusDescription;
  }

  /**
   * Same order as getCreationDescriptions: one product id gets a one-line map tooltip, and every
   * other product gets an HTML list of three views.
   */
  @Override
  public String[] getCreationDescriptionsToolTipText()
  {
    String visualizationTooltip;
    if (ProgramInfo.getProductId().equalsIgnoreCase("clcfreewb"))
    {
      visualizationTooltip = "The restriction map can be shown as a table of enzymes with their cut positions";
    }
    else
    {
      visualizationTooltip = "<html>The restriction map can be shown as:<br>"
              + "- a table of cut sites<br>"
              + "- a table of fragments with overhangs<br>"
              + "- a virtual gel</html>";
    }

    return new String[]
            {
              visualizationTooltip, "Creates a list of all cutting enzymes"
            };
  }

  @Override
  public String[] getModificationDescriptionsToolTipText()
  {
    return new String[]
            {
              "The restriction sites found on the sequence are added as annotations"
            };
  }

  /**
   * Builds a map without any instance state: it returns null for null cutters or when the user
   * declines, and otherwise returns one map over all sequences, with a history entry when cutters
   * is non-empty.
   */
  public static RestrictionMap buildRestrictionMap( final List<SequenceCutter> cutters, final List<Sequence> sequenceList, boolean promptUser, WorkbenchManager workbenchManager) throws InterruptedException
  {
    if (cutters == null)
    {
      return null;
    }

    // Counting uses countOnly with no bounds (-1, -1) and an empty option BitSet, reporting to a
    // fresh ProgressMeasurer.
    SequenceCutter[] cutterArray = cutters.toArray(new SequenceCutter[cutters.size()]);
    boolean countOnly = true;
    boolean calculateConflicts;
    NumberFormat numberFormat = NumberFormat.getIntegerInstance();
    int totalSitesForAllSequences = RestrictionSiteFragmentFinder.countHits(cutterArray, sequenceList, -1, -1, new BitSet(), countOnly, new ProgressMeasurer());
    if (15000 < totalSitesForAllSequences)
    {
      calculateConflicts = false;
    }
    else
    {
      calculateConflicts = true;
    }
    // 3 means proceed
    int confirm = 3;
    // The user is asked only when promptUser is true; without a prompt a large total just turns
    // conflicts off and carries on.
    if (15000 < totalSitesForAllSequences && promptUser == true)
    {
      boolean nothing = true;
      // Here the conflict sentence is always included in the message.
      confirm = confirmManySites(workbenchManager, totalSitesForAllSequences, nothing, numberFormat);
    }

    if (confirm != 3)
    {
      return null;
    }

    Map<String, List<String>> noSiteCuttersBySequence = new HashMap<String, List<String>>(sequenceList.size());
    Map<String, List<String>> oneSiteCuttersBySequence = new HashMap<String, List<String>>(sequenceList.size());
    Map<String, List<String>> twoSiteCuttersBySequence = new HashMap<String, List<String>>(sequenceList.size());
    Map<String, List<String>> threeSiteCuttersBySequence = new HashMap<String, List<String>>(sequenceList.size());
    Map<String, List<String>> moreSiteCuttersBySequence = new HashMap<String, List<String>>(sequenceList.size());
    int siteCount;
    int fragmentCount;
    int seqIdx = 0;
    RestrictionMap restrictionMap = null;
    HistoryEntry currentHistory = null;
    for (Sequence sequence : sequenceList)
    {
      // Fresh bucket lists per sequence, so each by-name entry keeps its own sequence's names.
      List<String> noSiteCutters = new ArrayList<String>();
      List<String> oneSiteCutters = new ArrayList<String>();
      List<String> twoSiteCutters = new ArrayList<String>();
      List<String> threeSiteCutters = new ArrayList<String>();
      List<String> moreSiteCutters = new ArrayList<String>();
      Map<SequenceCutter, List<RestrictionHit>> map = RestrictionSiteFragmentFinder.calculateHits(cutterArray, sequence, noSiteCutters, oneSiteCutters, twoSiteCutters, threeSiteCutters, moreSiteCutters);
      noSiteCuttersBySequence.put(sequence.getName(), noSiteCutters);
      oneSiteCuttersBySequence.put(sequence.getName(), oneSiteCutters);
      twoSiteCuttersBySequence.put(sequence.getName(), twoSiteCutters);
      threeSiteCuttersBySequence.put(sequence.getName(), threeSiteCutters);
      moreSiteCuttersBySequence.put(sequence.getName(), moreSiteCutters);

      List<Map.Entry<SequenceCutter, List<RestrictionHit>>> sortedList =
              new ArrayList<Map.Entry<SequenceCutter, List<RestrictionHit>>>(map.entrySet());
      // Name order through CutterNameComparator, the same rule as the instance path.
      Collections.sort(sortedList, new CutterNameComparator());

      List<CutterAndSites> cutterAndSitesList = new ArrayList<CutterAndSites>();
      int sites = 0;
      for (Map.Entry<SequenceCutter, List<RestrictionHit>> entry : sortedList)
      {
        sites += entry.getValue().size();
        // seqIdx follows the loop, so sequenceList.get(seqIdx) is the current sequence.
        cutterAndSitesList.add(new CutterAndSites(sequenceList.get(seqIdx), entry.getKey(), entry.getValue()));
      }
      siteCount = sites;

      List<RestrictionFragment> fragmentList = new ArrayList<RestrictionFragment>();
      // This tests the total hit count; with no hits the whole sequence, 1 to its length, is the
      // single fragment.
      if (siteCount > 0)
      {
        fragmentList = RestrictionSiteFragmentFinder.calculateFragments(sequence, cutterAndSitesList, calculateConflicts);
      }
      else //no sites -> set sequence as single fragment
      {
        RestrictionFragment fragment = new RestrictionFragment(false);
        fragment.setRegionStart(1);
        fragment.setRegionEnd(sequence.getLength());
        fragmentList.add(fragment);
      }
      // Taken from the list size, so the no-hits fallback gives 1.
      fragmentCount = fragmentList.size();
      // The first sequence creates the map; a history is written only when cutters is non-empty,
      // so currentHistory stays null otherwise and the append branch skips it by the same test.
      if (restrictionMap == null)
      {
        restrictionMap = new RestrictionMap(sequence, fragmentList, cutterAndSitesList,
                new RestrictionMapTableModel(cutterAndSitesList), new RestrictionFragmentTableModel(sequence, fragmentList));
        restrictionMap.getObjectHolder().updateCache(restrictionMap);
        if (cutters.size() > 0)
        {
          currentHistory = createSiteAndFragmentHistory(sequence.getName(), cutters, siteCount, fragmentCount, noSiteCutters, oneSiteCutters, twoSiteCutters, threeSiteCutters, moreSiteCutters, workbenchManager);
          currentHistory.addReferredObject(sequence);
          restrictionMap.addHistory(currentHistory);
        }
      }
      else
      {
          restrictionMap.addEnzymes(sequence, cutterAndSitesList);
          restrictionMap.addFragments(sequence, fragmentList);
          restrictionMap.getObjectHolder().updateCache(restrictionMap);
          if (cutters.size() > 0)
          {
            appendSummaryToEntry(currentHistory, sequence.getName(), siteCount, fragmentCount, noSiteCutters, oneSiteCutters, twoSiteCutters, threeSiteCutters, moreSiteCutters);
            currentHistory.addReferredObject(sequence);
          }
      }
      seqIdx++;
    }
    // Gel lanes are normalised once, after the loop.
    restrictionMap.normalizeGelLanes();
    return restrictionMap;
  }

  /**
   * Like createSiteHistory but driven by its arguments: it lists every non-empty bucket, with no
   * show flags and no bounds, and labels the last bucket as more than three sites.
   */
  private static HistoryEntry createSiteAndFragmentHistory(String sequenceName, List<SequenceCutter> cutters, int siteCount, int fragmentCount, List<String> noSiteCutters, List<String> oneSiteCutters, List<String> twoSiteCutters, List<String> threeSiteCutters, List<String> moreSiteCutters, WorkbenchManager workbenchManager)
  {
    HistoryEntry sequenceSummaryHistory = new HistoryEntry("Restriction sites and fragments", workbenchManager);
    sequenceSummaryHistory.addParameterEntry("Enzymes used", cutterNames(cutters));

    if (noSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with NO restriction site at " + sequenceName, joinNames(noSiteCutters));
    }
    if (oneSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with ONE restriction site at " + sequenceName, joinNames(oneSiteCutters));
    }
    if (twoSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName, joinNames(twoSiteCutters));
    }
    if (threeSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName, joinNames(threeSiteCutters));
    }
    if (moreSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with MORE than three restriction sites at " + sequenceName, joinNames(moreSiteCutters));
    }
    // The comment is a sequence header and then one indented line each for sites and fragments;
    // e.g. 0 sites and 1 fragment give "Found no restriction sites." and "Found 1 restriction
    // fragment."
    sequenceSummaryHistory.setComment("Sequence " + sequenceName + ":\n  ");
    if (siteCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "Found 1 restriction site." );
    }
    else if (siteCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "Found no restriction sites.");
    }
    else if (siteCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "Found " + siteCount + " restriction sites.");
    }
    if (fragmentCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found 1 restriction fragment.");
    }
    else if (fragmentCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found no restriction fragments.");
    }
    else if (fragmentCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found " + fragmentCount + " restriction fragments.");
    }
    return sequenceSummaryHistory;
  }

  /**
   * Adds a later sequence to the entry from createSiteAndFragmentHistory: its non-empty buckets as
   * parameters and a new sequence block on the end of the existing comment.
   */
  private static void appendSummaryToEntry(HistoryEntry sequenceSummaryHistory, String sequenceName, int siteCount, int fragmentCount, List<String> noSiteCutters, List<String> oneSiteCutters, List<String> twoSiteCutters, List<String> threeSiteCutters, List<String> moreSiteCutters)
  {
    if (noSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with NO restriction site at " + sequenceName, joinNames(noSiteCutters));
    }
    if (oneSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with ONE restriction site at " + sequenceName, joinNames(oneSiteCutters));
    }
    if (twoSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with TWO restriction sites at " + sequenceName, joinNames(twoSiteCutters));
    }
    if (threeSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with THREE restriction sites at " + sequenceName, joinNames(threeSiteCutters));
    }
    if (moreSiteCutters.size() > 0)
    {
      sequenceSummaryHistory.addParameterEntry("Cutters with MORE than three restriction sites at " + sequenceName, joinNames(moreSiteCutters));
    }
    // Keeps the earlier text and starts a new block; the site and fragment sentences each follow
    // on their own indented line.
    sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\nSequence " + sequenceName + ":");
    if (siteCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found 1 restriction site." );
    }
    else if (siteCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found no restriction sites.");
    }
    else if (siteCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found " + siteCount + " restriction sites.");
    }
    if (fragmentCount == 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found 1 restriction fragment.");
    }
    else if (fragmentCount == 0)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found no restriction fragments.");
    }
    else if (fragmentCount > 1)
    {
      sequenceSummaryHistory.setComment(sequenceSummaryHistory.getComment() + "\n  Found " + fragmentCount + " restriction fragments.");
    }
  }

}
