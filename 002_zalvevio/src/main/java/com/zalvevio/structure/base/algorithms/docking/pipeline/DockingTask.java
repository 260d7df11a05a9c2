/*
 * Runs one docking job per pipeline task. A shared object builds a grid force field once, from the
 * binding site setup of the first Molecule Project in the parameters. Each task then restores its
 * parameters from the map, loads one molecule from a molecule table by URL and index, docks it
 * with DockingEngine and pushes the DockingResult to the output channel. The force field reaches
 * the task only through setData, so setData must be called before run. The docking mode carried by
 * DockingTask2 decides whether the rigid docking, RMSD and symmetry settings are passed to the
 * engine.
 */
package com.zalvevio.structure.base.algorithms.docking.pipeline;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.pipeline.DataSharing;
import com.zalvevio.api.clc.pipeline.SharedData;
import com.zalvevio.api.clc.pipeline.Task;
import com.zalvevio.api.clc.pipeline.TaskResultChannel;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade.DockingMode;
import com.zalvevio.api.structure.base.algorithms.docking.DockingParameters;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldFacade;
import com.zalvevio.api.structure.base.utils.AutomorphismUtils;
import com.zalvevio.api.structure.base.utils.RandomUtils;
import com.zalvevio.client.thin.model.command.pipeline.AssignedResources;
import com.zalvevio.structure.base.algorithms.docking.DockingEngine;
import com.zalvevio.structure.base.algorithms.docking.DockingResult;
import com.zalvevio.structure.base.algorithms.docking.DockingTask2;

import java.util.HashMap;
import java.util.List;

public class DockingTask
        implements
        Task<HashMap<String, Parameter<?>>, DockingTask2, DockingResult>,
        DataSharing<DockingTask.DockingSharedData> {

    /**
     * Data computed once and shared by tasks: the parameter map goes in through calculate, and the
     * resulting force field is read with getForceField, which returns null until calculate has
     * run.
     */
    public static class DockingSharedData extends
            SharedData<HashMap<String, Parameter<?>>> {
        private static final long serialVersionUID = -3805295475087495456L;

        private ForceField forceField;

        public DockingSharedData(ApplicationContext context) {
            this.context = context;
        }

        public ForceField getForceField() {
            return forceField;
        }

        /**
         * Builds DockingParameters in ADVANCED mode only to reach the molecule project parameter,
         * then creates the grid force field from that project's binding site setup without
         * progress reporting.
         */
        @Override
        public void calculate(HashMap<String, Parameter<?>> parameters) {
            AlgoParameters params = new AlgoParameters();
            params.restoreFromMap(parameters);
            DockingParameters dockingParams = new DockingParameters(params,
                    DockingMode.ADVANCED);
            ForceFieldFacade facade = ForceFieldFacade.getInstance();
            forceField = facade.createPlantsGridForceField(
                    getBindingSiteSetup2(context, dockingParams),
                    NullActivity.INSTANCE);
        }

        /**
         * Set only by the constructor; calculate needs it to resolve the molecule project.
         */
        private ApplicationContext context;

    }

    /**
     * Set by setData; run reads the force field from it, so calling run before setData ends in a
     * NullPointerException.
     */
    private DockingSharedData sharedData;

    @Override
    public void run(String taskKey, HashMap<String, Parameter<?>> parameters,
            DockingTask2 delegateProviderTask,
            TaskResultChannel<DockingResult> outputChannel, AssignedResources resources,
            ApplicationContext context, Activity activity)
            throws PersistenceException, AuthenticationFailureException,
            InvalidClcUrlException, Exception {

        // Returns before anything is loaded if the activity was stopped, so nothing is pushed to
        // the channel.
        if (activity.shouldStop()) {
            return;
        }

        AlgoParameters params = new AlgoParameters();
        params.restoreFromMap(parameters);
        DockingParameters dockingParams = new DockingParameters(params,
                delegateProviderTask.getDockingMode());
        // Symmetries delivered with the task; they are replaced below by freshly computed ones
        // when RMSD is calculated outside SCREENING mode.
        List symmetryPairs = delegateProviderTask.getSymmetries();

        ForceField forceField = sharedData.getForceField();

        Molecule baseRigid = null;
        // The table URL and the molecule index both come from DockingTask2, so each task loads its
        // own molecule from persistence.
        ClcObjectUrl url = (ClcObjectUrl) ClcUrlFactory.createClcUrl(delegateProviderTask.getMoleculeTableUrl());
        MoleculeTable moleculeTable = (MoleculeTable) ClcUrlFactory.getPersistenceStructureFrom(context,
                url).getObject();

        baseRigid = moleculeTable.getMolecules().get(delegateProviderTask.getMoleculeIndex());

        Ligand ligand = (Ligand) baseRigid;
        // A Pose is replaced by a new Ligand built from it before docking.
        if (baseRigid instanceof Pose) {
            ligand = new Ligand(baseRigid);
        }

        // Symmetries only feed the RMSD calculation, which is never set on the engine in SCREENING
        // mode, so the automorphism search is skipped there.
        if (delegateProviderTask.getDockingMode() != DockingMode.SCREENING) {
            if (dockingParams.calculateRmsd.get()) {
                AutomorphismUtils automorphismUtils = new AutomorphismUtils();
                symmetryPairs = automorphismUtils.getSymmetries(ligand);
            }
        }

        ForceFieldCachedInfo forceFieldCachedInfo = forceField
                .createLigandInfo(ligand);
        DockingResult result = new DockingResult();
        // The pose supplied by the task is added to the result before the engine is created with
        // that result.
        result.addPose(delegateProviderTask.getPose());

        RandomUtils randomUtils = new RandomUtils();
        boolean useRandomSeed = dockingParams.useRandomSeed.get();
        // The generator is seeded from the parameters only when useRandomSeed is set; otherwise it
        // keeps its own seeding.
        if (useRandomSeed) {
            long seed = dockingParams.randomSeed.get();
            randomUtils.getRandomGenerator().setSeed(seed);
        }
        DockingEngine engine = new DockingEngine(result, forceField,
                forceFieldCachedInfo, getBindingSiteSetup2(context, dockingParams),
                NullActivity.INSTANCE, delegateProviderTask.getDockingSettings(), randomUtils);

        engine.setRunIterations(dockingParams.runIterations.get());
        // Rigid docking is passed on only in ADVANCED and SCREENING modes; in other modes the
        // engine keeps its own setting.
        if (delegateProviderTask.getDockingMode() == DockingMode.ADVANCED
                || delegateProviderTask.getDockingMode() == DockingMode.SCREENING) {
            engine.setRigidDocking(dockingParams.rigidDocking.get());
        }
        // RMSD is set only outside SCREENING mode, and symmetries only when RMSD is on, which
        // matches the conditions of the search above.
        if (delegateProviderTask.getDockingMode() != DockingMode.SCREENING) {
            engine.setCalculateRmsd(dockingParams.calculateRmsd.get());
            if (dockingParams.calculateRmsd.get()) {
                engine.setSymmetries(symmetryPairs);
            }
        }
        engine.dock(ligand);
        // The engine received result at construction; the result is pushed once, after dock
        // returns.
        outputChannel.push(result);
    }

    /**
     * Returns the binding site setup of the first Molecule Project given in the
     * docking parameters.
     */
    private static BindingSiteSetup getBindingSiteSetup2(ApplicationContext context,
            DockingParameters dockingParams) {
        // Only the first object is used. An empty list fails at get(0), and with assertions
        // disabled a non-Project fails at the cast.
        List objects = dockingParams.moleculeProject.getClcObjects(context);
        assert objects.get(0) instanceof Project;
        Project project = (Project) objects.get(0);
        return project.getBindingSiteSetup();
    }

    @Override
    public void setData(DockingSharedData data) {
        // Stores the shared data whose force field run reads.
        sharedData = data;
    }
}
