/*
 * Adds computed molecular properties as data columns to the molecules of one or more molecule
 * tables, then posts the resulting tables. calculate first totals the molecule counts of all
 * inputs so that each table's child activity gets a share of progress in proportion to its size,
 * and then builds one new table per input through addPropertiesToTable. For every Ligand or Pose,
 * the enabled calculators run on that molecule, and mergeMoleculeData folds their values into one
 * header and value list, which then replaces the molecule's data. The table's data headers are
 * merged afterwards, and a history entry records the parameters and the outcome. While the class
 * runs, it also answers permission queries.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.MoleculeTableFacade;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.algorithms.molecularproperties.CalculateMolecularPropertiesParameters;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.structure.base.algorithms.LogPCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares one thread as both the minimum and the maximum for this algorithm.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class CalculateMolecularPropertiesAlgo extends Algo implements PermissionController {
   public static long versionStamp = 19158540508197L;
   /**
    * Input and output are both molecule tables, and each requires at least one object, as
    * Multiplicity.AT_LEAST_ONE states.
    */
   public static final ChannelDescription<MoleculeTable> INPUT_CHANNEL = ChannelDescription.create("Molecule Table", MoleculeTable.class, "input_molecule_table", Multiplicity.AT_LEAST_ONE);
   public static final ChannelDescription<MoleculeTable> OUTPUT_CHANNEL = ChannelDescription.create("Molecule Table", MoleculeTable.class, "output_molecule_table", Multiplicity.AT_LEAST_ONE);

   /**
    * Registers the default input and output channels built from the two descriptions; calculate
    * and checkParametersAndInput read from these channels and post to them.
    */
   public CalculateMolecularPropertiesAlgo(ApplicationContext applicationContext) {
      super(applicationContext);
      this.addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
      this.addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
   }

   /**
    * Runs two passes over the inputs. The first only totals molecules. The second processes the
    * tables in order and collects one output per input, so outputs line up with inputs. All
    * outputs are posted together at the end, both to the handler and to OUTPUT_CHANNEL.
    */
   public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
      List<MoleculeTable> outputTables = new ArrayList();
      int moleculesSum = 0;

      Iterator<?> sumIterator = this.getInputObjectsIteratorProvider().iterator();
      while(sumIterator.hasNext()) {
         MoleculeTable mt = (MoleculeTable)sumIterator.next();
         // Math.max keeps the divisor for the progress fractions at 1 or more, so empty inputs
         // never divide by zero. With tables of 3 and 7 molecules, the sum is 10 and the fractions
         // below are 0.3 and 0.7.
         moleculesSum = Math.max(1, moleculesSum + mt.getMoleculeCount());
      }

      Iterator<?> inputIterator = this.getInputObjectsIteratorProvider().iterator();
      while(inputIterator.hasNext()) {
         MoleculeTable tableInput = (MoleculeTable)inputIterator.next();
         Activity aci = this.startChildActivity(outputHandler, "Calculating molecular properties for " + tableInput.getName(), (double)tableInput.getMoleculeCount() / (double)moleculesSum);
         MoleculeTable moleculeTable = this.addPropertiesToTable(tableInput, aci);
         this.finishActivity(aci);
         outputTables.add(moleculeTable);
      }

      outputHandler.postOutputObjects(outputTables, this);
      this.postToChannel(OUTPUT_CHANNEL, outputTables);
   }

   /**
    * Builds the output table from tableInput.createObject() inside a no-undo block and fills in
    * the properties. Only Ligand and Pose molecules are changed. Other molecules keep their data
    * but still count toward progress. The history comment depends on whether any ligand was found.
    */
   private MoleculeTable addPropertiesToTable(MoleculeTable tableInput, Activity aci) throws InterruptedException, AlgoException {
      this.setCurrentActivity("Calculate properties for " + tableInput.getName());
      MoleculeTable moleculeTable = (MoleculeTable)tableInput.createObject();
      moleculeTable.startNoUndoBlock();
      moleculeTable.setName(moleculeTable.getName() + " with properties");
      CalculateMolecularPropertiesParameters params = new CalculateMolecularPropertiesParameters(this.getParameters());
      // Each flag switches one calculator on. The order of the blocks below sets the order of
      // newly added columns: Lipinski or LogP first, then element counts, then flexible bonds.
      boolean elementCount = (Boolean)params.getElementCounts().get();
      boolean lipinski = (Boolean)params.getLipinskiRuleOfFive().get();
      boolean logP = (Boolean)params.getLogP().get();
      boolean flexibleBondsCount = (Boolean)params.getFlexibleBonds().get();
      int percentage = 0;
      int numberOfLigands = 0;
      // addedPropertiesCount is summed only from the first ligand, so it counts columns per
      // molecule, not values across the table. For example, Lipinski plus element counts gives 4 +
      // 7 = 11.
      int addedPropertiesCount = 0;

      for(Molecule molecule : moleculeTable.getMolecules()) {
         // Called once per molecule, so a stop request is noticed between molecules.
         this.checkStop();
         if (molecule instanceof Ligand || molecule instanceof Pose) {
            ++numberOfLigands;
            // The existing headers and values are taken from this copy and edited in place below.
            // The calculators read the table's molecule, and the result is set back onto that
            // molecule, not onto the copy.
            Molecule newMolecule = molecule.createDeepCopy();
            List<Object> newMoleculeDataList;
            List<String> newHeaders;
            // A molecule without data starts from empty lists, so every calculated value becomes a
            // new column.
            if (newMolecule.getMoleculeData() != null) {
               newMoleculeDataList = newMolecule.getMoleculeData().getData();
               newHeaders = newMolecule.getMoleculeData().getHeader().getHeaders();
            } else {
               newMoleculeDataList = new ArrayList();
               newHeaders = new ArrayList();
            }

            if (lipinski) {
               LipinskiCalculator calculator = new LipinskiCalculator();
               MoleculeData data = calculator.computeData(molecule);
               this.mergeMoleculeData(newHeaders, newMoleculeDataList, data);
               if (numberOfLigands == 1) {
                  addedPropertiesCount += data.getData().size();
               }
            }

            // the Lipinski data already contains LogP
            if (logP && !lipinski) {
               LogPCalculator calculator = new LogPCalculator();
               MoleculeData data = calculator.describe(molecule);
               this.mergeMoleculeData(newHeaders, newMoleculeDataList, data);
               if (numberOfLigands == 1) {
                  addedPropertiesCount += data.getData().size();
               }
            }

            if (elementCount) {
               ElementCountCalculator atomCountCalculator = new ElementCountCalculator();
               MoleculeData atomCountMoleculeData = atomCountCalculator.computeData(molecule);
               this.mergeMoleculeData(newHeaders, newMoleculeDataList, atomCountMoleculeData);
               if (numberOfLigands == 1) {
                  addedPropertiesCount += atomCountMoleculeData.getData().size();
               }
            }

            if (flexibleBondsCount) {
               FlexibleBondsCalculator flexibleBondsCalculator = new FlexibleBondsCalculator();
               MoleculeData atomCountMoleculeData = flexibleBondsCalculator.computeData(molecule);
               this.mergeMoleculeData(newHeaders, newMoleculeDataList, atomCountMoleculeData);
               if (numberOfLigands == 1) {
                  addedPropertiesCount += atomCountMoleculeData.getData().size();
               }
            }

            // The merged lists replace the molecule's data, and METADATA_CHANGED is reported for
            // this molecule.
            molecule.setMoleculeData(new MoleculeData(newMoleculeDataList, new DataHeader(newHeaders)));
            molecule.emitMoleculeChanged(MoleculeChangedEvent.ChangeType.METADATA_CHANGED);
         }

         ++percentage;
         // Progress counts every molecule, ligand or not, so with 4 molecules it steps through
         // 0.25, 0.5, 0.75 and 1.0.
         aci.setProgress((double)percentage / (double)moleculeTable.getMoleculeCount());
      }

      // Header merging runs only when at least one molecule was changed. A PermissionException
      // from the facade is rethrown as AlgoException, which ends the run.
      if (numberOfLigands > 0) {
         MoleculeTableFacade moleculeTableFacade = new MoleculeTableFacade(moleculeTable, this.getApplicationContext(), this);

         try {
            moleculeTableFacade.mergeDataHeaders(moleculeTable.getMolecules());
         } catch (ProjectFacade.PermissionException e) {
            throw new AlgoException(e);
         }
      }

      HistoryEntry historyEntry = new HistoryEntry("Calculate Molecular Properties", this.getApplicationContext());
      params.enrichHistoryEntry(historyEntry);
      String comment = "";
      // With no ligands, the history entry still gets added, with a comment saying why nothing was
      // calculated.
      if (numberOfLigands > 0) {
         comment = StringTools.getCountString(addedPropertiesCount, "property", "Calculated %s molecular");
      } else {
         comment = "Could not calculate molecular properties. No ligands or Docking results in molecule table";
      }

      historyEntry.setComment(comment);
      moleculeTable.addHistory(historyEntry);
      moleculeTable.endNoUndoBlock();
      // Sets full progress explicitly, because an empty table never reaches the progress update
      // inside the loop.
      aci.setProgress((double)1.0F);
      return moleculeTable;
   }

   // Adds new columns and overwrites values of columns that already exist
   private void mergeMoleculeData(List<String> currentHeaders, List<Object> currentData, MoleculeData dataToAdd) {
      // Headers and data are parallel lists changed in place. The map is built only up to
      // currentData.size(), so headers must be at least as long as data. If a header appears
      // twice, put keeps the later index. Example: headers [LogP, N] with data [1.2, 3], merged
      // with LogP=2.0 and H=5, gives [LogP, N, H] and [2.0, 3, 5].
      Map<String, Integer> currentHeaderIndexMap = new HashMap();

      for(int i = 0; i < currentData.size(); ++i) {
         currentHeaderIndexMap.put(currentHeaders.get(i), i);
      }

      for(int i = 0; i < dataToAdd.getHeader().getHeaders().size(); ++i) {
         String headerToAdd = (String)dataToAdd.getHeader().getHeaders().get(i);
         Object valueToAdd = dataToAdd.getData().get(i);
         if (!currentHeaderIndexMap.containsKey(headerToAdd)) {
            currentData.add(valueToAdd);
            currentHeaders.add(headerToAdd);
            // New headers are indexed right away, so a header repeated inside dataToAdd overwrites
            // the value just appended instead of adding a second column.
            currentHeaderIndexMap.put(headerToAdd, currentHeaders.size() - 1);
         } else {
            int index = (Integer)currentHeaderIndexMap.get(headerToAdd);
            currentData.set(index, valueToAdd);
         }
      }

   }

   public String getName() {
      return "Calculate Molecular Properties";
   }

   public String getClassKey() {
      return "calculate_molecular_properties";
   }

   public double getVersion() {
      return (double)1.5F;
   }

   /**
    * Applies the defaults through the parameters interpreter, which writes into p, and returns p
    * itself rather than the interpreter.
    */
   public AlgoParameters createNewDefaultParameterObject() {
      AlgoParameters p = super.createNewDefaultParameterObject();
      CalculateMolecularPropertiesParameters params = new CalculateMolecularPropertiesParameters(p);
      params.setToDefault();
      return p;
   }

   protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
      return new CalculateMolecularPropertiesParameters(algoParameters);
   }

   /**
    * Adds one message for each offending input: an empty molecule table, or an object that is not
    * a molecule table. Valid inputs add nothing.
    */
   public void checkParametersAndInput(Target<String> target) {
      super.checkParametersAndInput(target);

      Iterator<?> inputIterator = this.getInputObjectsIteratorProvider().iterator();
      while(inputIterator.hasNext()) {
         ClcObject inp = (ClcObject)inputIterator.next();
         if (inp instanceof MoleculeTable) {
            if (((MoleculeTable)inp).getMoleculeCount() == 0) {
               target.put("Molecule Table '" + inp.getName() + "' contains no molecules");
            }
         } else {
            target.put("Input is not a Molecule Table, name: " + inp.getName());
         }
      }

   }

   public boolean isSuspendable() {
      return true;
   }

   /**
    * Creates a child activity that takes the given fraction of the parent's progress. checkStop
    * runs first, so a pending stop ends the run before the status message is set and posted.
    */
   private Activity startChildActivity(OutputHandler outputHandler, String message, double fraction) throws InterruptedException {
      Activity aci = this.getActivity().getChildActivity(fraction);
      aci.checkStop();
      aci.setCurrentActivity(message);
      outputHandler.postStatus(message, this);
      return aci;
   }

   /**
    * Checks for a stop once more, then marks the child activity complete.
    */
   private void finishActivity(Activity aci) throws InterruptedException {
      aci.checkStop();
      aci.setProgress((double)1.0F);
   }

   /**
    * Reports a message only when no output channel is in use; any non-empty set passes.
    */
   public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> set, Target<String> target) {
      if (set.isEmpty()) {
         target.put("At least one output must be specified");
      }

   }

   /**
    * Returns ALL_PERMISSIONS as denied for any object and context. The notify, warn and reserved
    * methods below return NO_PERMISSIONS, and getReason supplies the reason text that goes with
    * these answers.
    */
   public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
      return Permissions.ALL_PERMISSIONS;
   }

   public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
      return Permissions.NO_PERMISSIONS;
   }

   public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
      return Permissions.NO_PERMISSIONS;
   }

   public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
      return Permissions.NO_PERMISSIONS;
   }

   public String getReason() {
      return "Calculate molecular properties in progress";
   }
}
