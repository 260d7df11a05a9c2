/*
 * Searches each input molecule project for binding pockets and writes the pockets back into that
 * same project. calculate walks the inputs in order; for each one, predictBindingPockets builds a
 * grid around all of the project's proteins, fills it with copies of their atoms, and asks the
 * grid for pockets filtered by volume and ray hits. The project is changed inside a callable
 * handed to the object modification executor, which sets the pocket container, adds a history
 * entry and closes the per-project activity. The class is also a permission controller that denies
 * every permission and asks for no notify, warn or reserved permissions.
 */
package com.zalvevio.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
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
import com.zalvevio.api.structure.base.datatypes.BindingPocket;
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

/**
 * Finds binding pockets in the proteins of Molecule Projects and adds them to the projects.
 */
public class FindBindingPocketsAlgo extends Algo implements PermissionController {
    public  static long algoVersionUID = 7415952L;
    
    public static final String ID = "find_binding_pockets";
    
    /**
     * One description backs both the modifying input channel and the default output channel, so
     * the project that is read is the same project that is posted back.
     */
    public static final ChannelDescription<Project> MODIFYING = new ChannelDescription<Project>("Molecule Project", "Molecule Project", Project.class, "input_output_project");
    
    public FindBindingPocketsAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(MODIFYING.createModifyingInputChannel());
        addOutputChannel(MODIFYING.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Find Binding Pockets";
    }

    @Override
    public String getClassKey() {
        return ID;
    }
    
    @Override
    public double getVersion() {
        return 1.4;
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters p = super.createNewDefaultParameterObject();
        // The interpreter wraps p and writes the binding pocket defaults into it, so the returned
        // object carries those values.
        new FindBindingPocketsParameters(p).setToDefault();
        return p;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters ap) {
        return new FindBindingPocketsParameters(ap);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Each input adds at most one problem: non-projects are rejected, and so are projects
        // without a protein, which lets calculate cast and predictBindingPockets call get(0) on
        // the protein list.
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (object instanceof Project) {
                if (!((Project)object).hasProtein()) {
                    problems.put("Molecule Project '" + object.getName() + "' contains no protein");
                }
            } else {
                problems.put("Input is not a Molecule Project, name: " + object.getName());
            }
        }
    }

    /**
     * The child activity gets a share of the overall progress, so with three inputs each gets
     * 1.0/3. checkStop runs before any status is posted, so a cancel throws InterruptedException
     * first.
     */
    private Activity startActivity(OutputHandler postStatusTo, String activityDescription, double size ) throws InterruptedException {
        Activity childActivity = getActivity().getChildActivity(size);
        childActivity.checkStop();
        childActivity.setCurrentActivity(activityDescription);
        postStatusTo.postStatus(activityDescription, this);
        return childActivity;
    }
    
    /**
     * Checks for a stop before marking the child activity complete, so a cancelled run does not
     * report full progress.
     */
    private void endActivity( Activity cancellable) throws InterruptedException {
        cancellable.checkStop();
        cancellable.setProgress(1);
    }
    
    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public void calculate(
        final OutputHandler handler,
        CallableExecutor objectModificationExecutor ) throws AlgoException, InterruptedException {
        final FindBindingPocketsParameters params = new FindBindingPocketsParameters(getParameters());
        // Kept as a named reference because inside the anonymous Callable, this refers to the
        // Callable and not to the algorithm.
        final FindBindingPocketsAlgo myAlgo = this;
        OutputChannel<Project> outputChannel = getOutputChannel(MODIFYING);
        // Posting is bracketed by startPosting and endPosting around the whole loop, with one
        // postOutputObject per input project.
        outputChannel.startPosting();
        for (ClcObject object : this.getInputObjectsIteratorProvider() ) {
            final Project project = (Project) object;
            Activity childActivity = startActivity( handler, "Finding binding pockets for " + project.getName(), 1.0 / getInputObjectsCount() );
            // Prediction runs on the calling thread and does not touch the project. Only the
            // writes below go through the executor.
            final BindingPocketContainer bindingPocketContainer = predictBindingPockets( project, childActivity, handler );
            // endActivity is called inside the callable, so this project's progress reaches 1 only
            // after its modifications have run.
            objectModificationExecutor.execute( new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // All of the writes below fall in one undo and event block that is closed by
                    // endUndoAndEventBlock.
                    project.startUndoAndEventBlock("Adding binding pockets to Molecule Project: " + project.getName());
                    if (bindingPocketContainer.isEmpty()) {
                        handler.postMessage("No binding pockets found for Molecule Project: " + project.getName(), myAlgo);
                    }
                    ProjectFacade pf = new ProjectFacade(project, getApplicationContext(), FindBindingPocketsAlgo.this);
                    pf.setBindingPocketContainer(bindingPocketContainer);
                    
                    HistoryEntry historyEntry = new HistoryEntry("Find Binding Pockets", getApplicationContext());
                    params.enrichHistoryEntry(historyEntry);
                    if(bindingPocketContainer.getBindingPockets().isEmpty()) {
                        historyEntry.setComment("No binding pockets were found. Try adjusting the settings.");
                    } else {
                        int count = bindingPocketContainer.getBindingPockets().size();
                        // With a count of 3, pluralize fills the %s and adjusts the pluralized
                        // word. An empty result instead gets the fixed advice comment above.
                        historyEntry.setComment(TextUtils.pluralize("Found %s binding pocket(s)", count));
                    }
                    project.addHistory(historyEntry);
                    
                    project.endUndoAndEventBlock();
                    endActivity(childActivity);
                    return null;
                }
            });
            handler.postOutputObjects(project, this);
            outputChannel.postOutputObject(project);
        }
        outputChannel.endPosting();
    }

    private BindingPocketContainer predictBindingPockets( Project project, Activity activity, OutputHandler handler ) throws InterruptedException, AlgoException {
        // Starts from the first protein's box and expands it with every other protein's box, so
        // the grid encloses all proteins of the project.
        BoundingBox box = project.getProteins().get(0).getBoundingBox();
        for (int i = 1;i<project.getProteins().size();i++) {
            box.expandBoundingBox(project.getProteins().get(i).getBoundingBox());
        }
        Vector3 center = box.getCenter();
        double radius = box.getMaxRadius();
        // Pads the enclosing radius by 3.5. A box with a max radius of 20 yields a grid box built
        // from radius 23.5 around the same center.
        radius+=3.5;
        List<Atom> atoms = new ArrayList<>();
        for (Protein p: project.getProteins()) {
            for( Atom atom: p.getAtoms()) {
                // new Atom(atom) gives the grid its own Atom objects rather than the ones held by
                // the proteins.
                atoms.add(new Atom(atom));
            }
        }

        BindingPocketGrid grid = null;
        // The probe size, cell size and resolution are fixed here and are not taken from the user
        // parameters.
        double MIN_PROBE = 1.2;
        double CELL_SIZE = 0.8;
        boolean LOWER_RESOLUTION = false;
        try {
            grid = new BindingPocketGrid(BoundingBox.create(center, radius), CELL_SIZE, atoms, MIN_PROBE, LOWER_RESOLUTION, null);
        } catch (OutOfMemoryError ex) {
            throw new AlgoException("Not enough memory to probe for binding pockets.", ex);
        } catch (NegativeArraySizeException ex) {
            throw new AlgoException("Not enough memory to probe for binding pockets.", ex);
        }
        FindBindingPocketsParameters params = new FindBindingPocketsParameters(getParameters());
        int minVolume = (Integer) params.getMinCavityVolume().get();
        // Pockets have no upper volume limit. Only the user's minimum cavity volume filters by
        // size.
        int maxVolume = Integer.MAX_VALUE;
        int minRayHits = 12; // Default
        if( (Boolean) params.getIncludeMoreExposedCavities().get() ) {
            minRayHits = 8; // Accept more exposed cavities
        }
        List<BindingPocket> bindingPockets = grid.findBindingPockets( minVolume , maxVolume,  minRayHits, activity  );
        activity.setProgress(1.0);
        // The container keeps the grid's box and cell size alongside the pockets.
        BindingPocketContainer c = new BindingPocketContainer( grid.getBoundingBox(), grid.getCellSize() );
        c.setBindingPockets(bindingPockets);
        return c;
    }

    @Override
    public void alignParametersToChannelUse( Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems ) {
        // An empty set of used channels is reported as a problem.
        if (usedChannels.isEmpty()) {
            problems.put("At least one output must be specified");
            return;
        }
    }

    /**
     * Every permission is denied on any object while the algorithm holds control, and no notify,
     * warn or reserved permissions are requested.
     */
    public Permissions getDeniedPermissions( ClcObject clcObject, Object permissionSeeker ) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions( ClcObject clcObject, Object permissionSeeker ) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions( ClcObject clcObject, Object permissionSeeker ) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions( ClcObject clcObject, Object permissionSeeker ) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Find binding pockets in progress";
    }

}
