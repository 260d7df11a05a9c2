/*
 * Finds binding pockets in the proteins of each input Molecule Project and writes the result back
 * into that same project, which is then posted as output. For each input, detectBindingPockets
 * builds a probe grid over a sphere that encloses every protein and asks it for pockets. A
 * Callable then stores the resulting container on the project, posts a message if nothing was
 * found, and records a history entry, all between startUndoAndEventBlock and endUndoAndEventBlock.
 * Each input gets a child activity worth an equal share of overall progress. The four permission
 * methods deny all permissions on any object and for any purpose, with none set to warn, notify or
 * reserve.
 */
package com.zalvevio.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.algorithms.bindingpocket.FindBindingPocketsParameters;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.grids.BindingPocketGrid;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class FindBindingPocketsAlgo extends Algo implements PermissionController {
    public static long serialVersionUID = 7415952L;
    public static final String CLASS_KEY = "find_binding_pockets";
    /**
     * One channel carries the projects in and the modified projects out, so the algorithm's output
     * objects are its input objects.
     */
    public static final ChannelDescription<Project> MOLECULE_PROJECT_CHANNEL = new ChannelDescription<Project>("Molecule Project", "Molecule Project", Project.class, "input_output_project");

    public FindBindingPocketsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // Registers the single channel as both input and output, so there is no separate output
        // channel to configure.
        addInputOutputChannel(MOLECULE_PROJECT_CHANNEL.createDefaultInputOutputChannel());
    }

    @Override
    public String getName() {
        return "Find Binding Pockets";
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return 1.3;
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // The interpreter wraps ret and writes its defaults into it, so the returned parameter
        // object already holds the default settings.
        final AlgoParameters ret = super.createNewDefaultParameterObject();
        final FindBindingPocketsParameters interpreter = new FindBindingPocketsParameters(ret);
        interpreter.setToDefault();
        return ret;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new FindBindingPocketsParameters(params);
    }

    @Override
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        // Problems are put into the target rather than thrown, so every bad input is reported in
        // one pass, not only the first.
        for (final ClcObject object : getInputObjectsIteratorProvider()) {
            if (object instanceof Project) {
                final Project moleculeProject = (Project) object;
                // This guard matters because detectBindingPockets reads the first protein without
                // checking that the list is empty.
                if (!moleculeProject.hasProtein()) {
                    target.put("Molecule Project '" + object.getName() + "' contains no protein");
                }
            } else {
                target.put("Input is not a Molecule Project, name: " + object.getName());
            }
        }
    }

    /**
     * The child activity receives progressFrac of the parent's progress range. checkStop runs
     * before the name and status are set, so a stop request raises InterruptedException before
     * anything is shown.
     */
    private Activity startChildActivity(OutputHandler outputHandler, String activityName, double progressFrac) throws InterruptedException {
        final Activity activity = getActivity().getChildActivity(progressFrac);
        activity.checkStop();
        activity.setCurrentActivity(activityName);
        outputHandler.postStatus(activityName, this);
        return activity;
    }

    /**
     * Checks for a stop request once more, then marks the child activity as fully complete.
     */
    private void finishActivity(Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setProgress(1.0);
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        final FindBindingPocketsParameters params = new FindBindingPocketsParameters(getParameters());
        final OutputChannel<Project> outputChannel = getOutputChannel(MOLECULE_PROJECT_CHANNEL);
        // startPosting precedes the loop and endPosting follows it, so every project is posted
        // between the two calls.
        outputChannel.startPosting();
        for (final ClcObject obj : getInputObjectsIteratorProvider()) {
            // Make stuff final so it can be used below
            final Project moleculeProject = (Project) obj;
            // Each input gets an equal share of the progress, for example 0.25 each when there are
            // 4 inputs.
            final Activity activity = startChildActivity(outputHandler, "Finding binding pockets for " + moleculeProject.getName(), 1.0 / getInputObjectsCount());
            // The grid search runs on the calling thread. Only the changes to the project are
            // handed to the executor.
            final BindingPocketContainer bindingPockets = detectBindingPockets(moleculeProject, activity, outputHandler);

            Callable<Object> run = new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    moleculeProject.startUndoAndEventBlock("Adding binding pockets to Molecule Project: " + moleculeProject.getName());
                    // This check uses the container's own isEmpty, while the history comment below
                    // tests its pocket list. Both only add text and never stop the update.
                    if (bindingPockets.isEmpty()) {
                        outputHandler.postMessage("No binding pockets found for Molecule Project: " + moleculeProject.getName(), FindBindingPocketsAlgo.this);
                    }
                    final ProjectFacade facade = new ProjectFacade(moleculeProject, getApplicationContext(), FindBindingPocketsAlgo.this);
                    facade.setBindingPocketContainer(bindingPockets);

                    final HistoryEntry entry = new HistoryEntry("Find Binding Pockets", getApplicationContext());
                    params.enrichHistoryEntry(entry);
                    if (bindingPockets.getBindingPockets().isEmpty()) {
                        entry.setComment("No binding pockets were found. Try adjusting the settings.");
                    } else {
                        // The live count is passed to pluralize, for example 3 pockets gives a
                        // comment built from the pattern with 3.
                        entry.setComment(TextUtils.pluralize("Found %s binding pocket(s)", bindingPockets.getBindingPockets().size()));
                    }

                    moleculeProject.addHistory(entry);

                    moleculeProject.endUndoAndEventBlock();

                    // Progress is completed inside the callable, after the project has been
                    // updated, rather than when detection returns.
                    finishActivity(activity);
                    return null;
                }
            };
            executor.execute(run);
            // The project is announced to the handler and posted on the channel only after execute
            // returns.
            outputHandler.postOutputObjects(moleculeProject, this);
            outputChannel.postOutputObject(moleculeProject);
        }
        outputChannel.endPosting();
    }

    private BindingPocketContainer detectBindingPockets(Project moleculeProject, Activity activity, OutputHandler outputHandler) throws InterruptedException, AlgoException {
        // The union of all protein bounding boxes is formed by expanding the first protein's box
        // with each of the others.
        BoundingBox bounds = moleculeProject.getProteins().get(0).getBoundingBox();
        for (int i = 1; i < moleculeProject.getProteins().size(); i++) {
            bounds.expandBoundingBox(moleculeProject.getProteins().get(i).getBoundingBox());
        }
        Vector3 searchCenter = bounds.getCenter();
        // The search sphere is centred on the combined box, with 3.5 added to its maximum radius
        // as a margin. For example, a maximum radius of 20 gives 23.5.
        double searchRadius = bounds.getMaxRadius() + 3.5;
        // Copy of all protein atoms to pass to grid
        List<Atom> atoms = new ArrayList<Atom>();
        // Atoms from all proteins go into one flat list, so the grid treats the proteins as a
        // single structure.
        for (Protein protein : moleculeProject.getProteins()) {
            for (Atom atom : protein.getAtoms()) {
                atoms.add(new Atom(atom));
            }
        }
        BindingPocketGrid bindingPocketGrid = null;
        try {
            // The probe radius, grid spacing and no-reset flag are fixed here and cannot be
            // changed through the parameters.
            double probeRadius = 1.2;
            double gridSpacing = 0.8;
            boolean doReset = false;
            bindingPocketGrid = new BindingPocketGrid(BoundingBox.create(searchCenter, searchRadius), gridSpacing, atoms, probeRadius, doReset, null);
        } catch (NegativeArraySizeException e) {
            throw new AlgoException("Not enough memory to probe for binding pockets.", e);
        } catch (OutOfMemoryError e) {
            throw new AlgoException("Not enough memory to probe for binding pockets.", e);
        }

        FindBindingPocketsParameters params = new FindBindingPocketsParameters(getParameters());
        int minPocketVolume = params.getMinCavityVolume().get();
        // No limit is placed on the number of pockets. Only the volume and exposure thresholds
        // filter them.
        int maxNumberOfPockets = Integer.MAX_VALUE;
        int minNumberOfWatersLines = 12;
        // The exposure threshold drops from 12 to 8 when more exposed cavities are requested.
        if (params.getIncludeMoreExposedCavities().get()) minNumberOfWatersLines = 8;
        List pockets = bindingPocketGrid.findBindingPockets(minPocketVolume, maxNumberOfPockets, minNumberOfWatersLines, activity);

        activity.setProgress(1.0);
        // The container takes its box and cell size from the grid rather than from searchCenter
        // and searchRadius, so it matches the grid that produced the pockets.
        BindingPocketContainer bindingPockets = new BindingPocketContainer(bindingPocketGrid.getBoundingBox(), bindingPocketGrid.getCellSize());
        bindingPockets.setBindingPockets(pockets);
        return bindingPockets;
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problemDescTarget) {
        // Reports a problem when no channel is in use, since the channel is the only place results
        // go.
        if (usedChannels.isEmpty()) problemDescTarget.put("At least one output must be specified");
    }

    @Override
    public Permissions getDeniedPermissions(ClcObject object, Object proposedPurpose) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject object, Object proposedPurpose) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject object, Object proposedPurpose) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject object, Object proposedPurpose) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        return "Find binding pockets in progress";
    }
}
