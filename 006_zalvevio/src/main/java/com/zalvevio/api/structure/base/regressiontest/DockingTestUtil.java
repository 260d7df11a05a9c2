/*
 * Docks molecules against the binding site of the Project given at construction, and also scores a
 * single ligand with two force fields to build a one-row results table. Both docking methods
 * follow the same sequence: create an ADVANCED-mode algo, fill its parameters, attach the input
 * table, check parameters and input, calculate, and then return the first collected output if it
 * is a DockingResultsTable. Each docking call replaces the stored DockingParameters, so
 * getDockingParameters returns the ones from the most recent docking call, or null if no docking
 * call has run yet.
 */
package com.zalvevio.api.structure.base.regressiontest;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade;
import com.zalvevio.api.structure.base.algorithms.docking.DockingParameters;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldFacade;
import com.zalvevio.api.structure.base.forcefields.ForceFieldTermDescriptor;
import com.zalvevio.api.structure.base.utils.Logger;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DockingTestUtil {

    /**
     * Supplies the binding site setup used for rescoring, and is also placed into the docking
     * parameters as the molecule project.
     */
    private Project project;
    /**
     * Replaced by every dockLigand or dockCompounds call; rescoreLigand leaves it unchanged.
     */
    private DockingParameters dockingParameters;

    public DockingTestUtil(Project project) {
        this.project = project;
    }

    @SneakyThrows
    public DockingResultsTable dockLigand(Ligand ligand) {
        // ADVANCED mode is used here and again in the DockingParameters wrapper below, so keep the
        // two in step when changing the mode.
        Algo algo = DockingAlgoFacade.getInstance().createDockingAlgo(null, DockingAlgoFacade.DockingMode.ADVANCED);
        AlgoParameters algoParameters = algo.createNewDefaultParameterObject();
        dockingParameters = new DockingParameters(algoParameters, DockingAlgoFacade.DockingMode.ADVANCED);
        // Settings for a single ligand: up to five poses, 500 iterations, with RMSD; dockCompounds
        // uses 1 pose, 150 iterations and no RMSD.
        dockingParameters.numberOfPosesReturned.put(5);
        dockingParameters.totalIterations.put(500);
        dockingParameters.calculateRmsd.put(true);
        dockingParameters.moleculeProject.putClcObject(project);
        // All parameter values are written before setParameters, and the activity is attached
        // because it is read again after calculation to mark progress as complete.
        algo.setParameters(algoParameters);
        algo.setActivity(new ProgressMeasurer());
        MoleculeTable moleculeTable = LargeMoleculeTable.create("Ligands", DataHeader.EMPTY_HEADER);
        // Replaces the ligand's data with an empty list under the same empty header the table was
        // created with.
        ligand.setMoleculeData(new MoleculeData(new ArrayList(), DataHeader.EMPTY_HEADER));
        moleculeTable.addMolecule(ligand);
        algo.setInputObjectsIteratorProvider(AlgoTools.getIteratorProvider(CreateList.of(moleculeTable)));
        final CollectingOutputHandler collectingOutputHandler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList();
        try {
            final ListTarget errors = new ListTarget();
            // Problems are reported into errors, not thrown; when there are any, they are posted
            // as messages and recorded as an AlgoWarningException, and calculate still runs
            // afterwards.
            algo.checkParametersAndInput(errors);
            if (errors.size() > 0) {
                collectingOutputHandler.postMessage("Errors occurred. " + algo.getName() + " is aborted:", algo);
                for (String e : (List<String>) (List) errors.getList()) {
                    collectingOutputHandler.postMessage(e, algo);
                }
                final AlgoWarningException e = new AlgoWarningException(errors.getList());
                exceptions.add(e);
            }
            // Outputs and messages go to collectingOutputHandler, which is read after the try
            // block.
            algo.calculate(collectingOutputHandler, AlgoTools.getImediateExecutor());
        } catch (InterruptedException e) {
            exceptions.add(e);
        } catch (AlgoException e) {
            exceptions.add(e);
        }
        // Progress is set to 1.0 whether or not the calculation failed.
        algo.getActivity().setProgress(1.0);
        // Only an AlgoException makes the method print its message and return null; an
        // InterruptedException is skipped by the continue, and the method goes on to read the
        // output.
        if (exceptions.size() > 0) {
            for (Exception e : exceptions) {
                if (!(e instanceof AlgoException)) {
                    continue;
                }
                System.out.println("Error: " + e.getMessage());
                return null;
            }
        }
        // Only the first collected output is examined; any type other than DockingResultsTable
        // yields null instead of a cast failure.
        ClcObject outputObject = (ClcObject) collectingOutputHandler.getOutputObjects().get(0);
        DockingResultsTable dockingResults = null;
        if (outputObject instanceof DockingResultsTable) {
            dockingResults = (DockingResultsTable) outputObject;
        }
        return dockingResults;
    }

    public DockingParameters getDockingParameters() {
        return this.dockingParameters;
    }

    /**
     * Scores the ligand as given, without docking, and returns a table with one Pose row: the
     * flexible-bond count, then the grid terms, then the non-grid terms.
     */
    public DockingResultsTable rescoreLigand(Ligand ligand) {
        Logger.time();
        ForceFieldFacade facade = ForceFieldFacade.getInstance();
        // Both force fields are built from the project's binding site setup; the ligand info is
        // computed once from ffSetup and reused for the grid field.
        ForceField ffSetup = facade.createPlantsForceField(this.project.getBindingSiteSetup(), NullActivity.INSTANCE);
        ForceField ffGridSetup = facade.createPlantsGridForceField(this.project.getBindingSiteSetup(), NullActivity.INSTANCE);
        Logger.time("Finished initializing forcefield");
        Logger.time();
        ForceFieldCachedInfo info = ffSetup.createLigandInfo(ligand);
        Logger.time("Finished preparing ligand");
        // calcScore fills these lists with one descriptor per term, and their order sets the
        // column order.
        List<ForceFieldTermDescriptor> detailedList = new ArrayList<ForceFieldTermDescriptor>();
        List<ForceFieldTermDescriptor> detailedGridList = new ArrayList<ForceFieldTermDescriptor>();
        ffSetup.calcScore(info, ligand, detailedList);
        ffGridSetup.calcScore(info, ligand, detailedGridList);

        final List<String> headerList = new ArrayList<String>();
        headerList.add("#Flexible Bonds");

        // Terms in reject are dropped from both lists; internal ligand terms are dropped only from
        // the grid list, so they appear once, taken from the non-grid field.
        final Set<String> reject = new HashSet<String>(Arrays.asList(new String[]{"Energy offset (constant)", "Binding Penalty"}));
        final Set<String> internal = new HashSet<String>(Arrays.asList(new String[]{"Total Internal Ligand interactions", "Torsional Potential", "Clash Potential", "#Torsion pairs (debug)", "#Clash pairs (debug)"}));
        // Header and data loops must use identical filters in identical order. For example, grid
        // terms [A, Clash Potential, Binding Penalty] and non-grid terms [A, Clash Potential] give
        // columns #Flexible Bonds, A [grid], A, Clash Potential.
        for (ForceFieldTermDescriptor ffd : detailedGridList) {
            if (reject.contains(ffd.getName()) || internal.contains(ffd.getName())) {
                continue;
            }
            headerList.add(ffd.getName() + " [grid]");
        }
        for (ForceFieldTermDescriptor ffd : detailedList) {
            if (reject.contains(ffd.getName())) {
                continue;
            }
            headerList.add(ffd.getName());
        }

        DataHeader header = new DataHeader(headerList);
        DockingResultsTable resultTable = DockingResultsTable.create(this.project.getName() + " Docking Results", header);

        Pose pose = new Pose(ligand);
        List<Object> dataList = new ArrayList<Object>();
        // The first value fills the '#Flexible Bonds' column with the pose's torsion count.
        dataList.add(pose.getTorsionTree().getTorsionCount());
        for (ForceFieldTermDescriptor ffd : detailedGridList) {
            if (reject.contains(ffd.getName()) || internal.contains(ffd.getName())) {
                continue;
            }
            dataList.add(ffd.getValue());
        }
        for (ForceFieldTermDescriptor ffd : detailedList) {
            if (reject.contains(ffd.getName())) {
                continue;
            }
            dataList.add(ffd.getValue());
        }
        // The row uses the same header object as the table, keeping values aligned with the
        // columns.
        MoleculeData data = new MoleculeData(dataList, header);
        pose.setMoleculeData(data);
        resultTable.addMolecule(pose);
        return resultTable;
    }


    /**
     * Same flow as dockLigand, but the whole given table is the input and its molecules' data is
     * left as it is; keeps 1 pose with 150 iterations and no RMSD, and returns null on an
     * AlgoException.
     */
    @SneakyThrows
    public DockingResultsTable dockCompounds(LargeMoleculeTable moleculeTable) {
        Algo algo = DockingAlgoFacade.getInstance().createDockingAlgo(null, DockingAlgoFacade.DockingMode.ADVANCED);
        AlgoParameters algoParameters = algo.createNewDefaultParameterObject();
        dockingParameters = new DockingParameters(algoParameters, DockingAlgoFacade.DockingMode.ADVANCED);
        dockingParameters.numberOfPosesReturned.put(1);
        dockingParameters.totalIterations.put(150);
        dockingParameters.calculateRmsd.put(false);
        dockingParameters.moleculeProject.putClcObject(project);
        algo.setParameters(algoParameters);
        algo.setActivity(new ProgressMeasurer());
        algo.setInputObjectsIteratorProvider(AlgoTools.getIteratorProvider(CreateList.of(moleculeTable)));
        final CollectingOutputHandler collectingOutputHandler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList();
        try {
            final ListTarget errors = new ListTarget();
            algo.checkParametersAndInput(errors);
            if (errors.size() > 0) {
                collectingOutputHandler.postMessage("Errors occurred. " + algo.getName() + " is aborted:", algo);
                for (String e : (List<String>) (List) errors.getList()) {
                    collectingOutputHandler.postMessage(e, algo);
                }
                final AlgoWarningException e = new AlgoWarningException(errors.getList());
                exceptions.add(e);
            }
            algo.calculate(collectingOutputHandler, AlgoTools.getImediateExecutor());
        } catch (InterruptedException e) {
            exceptions.add(e);
        } catch (AlgoException e) {
            exceptions.add(e);
        }
        algo.getActivity().setProgress(1.0);
        if (exceptions.size() > 0) {
            for (Exception e : exceptions) {
                if (!(e instanceof AlgoException)) {
                    continue;
                }
                System.out.println("Error: " + e.getMessage());
                return null;
            }
        }
        ClcObject outputObject = (ClcObject) collectingOutputHandler.getOutputObjects().get(0);
        DockingResultsTable dockingResults = null;
        if (outputObject instanceof DockingResultsTable) {
            dockingResults = (DockingResultsTable) outputObject;
        }
        return dockingResults;
    }
}
