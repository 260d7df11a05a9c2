/*
 * Runs a binding-pocket search on each input Molecule Project and writes the result back into that
 * same project. Input checks report any input that is not a project, or that holds no protein. For
 * each project, calculate opens a child activity for its share of progress, then builds a probe
 * grid around the union of the proteins' bounding boxes from copies of their atoms, and asks the
 * grid for pockets. The resulting container and a history entry are stored through the callable
 * executor inside one undo/event block, and the project is posted to the output channel. The class
 * also answers permission queries, reporting every permission as denied for any input.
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

/**
 * Algo for finding binding pockets.
 * 
 */
public class FindBindingPocketsAlgo extends Algo implements PermissionController
{
	public static long serialVersionUID = 7415952L;

	/** The class key for the algorithm. */
	public static final String classKey = "find_binding_pockets";

	/** The input / outputchannel */
	public static final ChannelDescription<Project> projectChannel = new ChannelDescription<Project>("Molecule Project", "Molecule Project", Project.class, "input_output_project");

	/**
	 * Constructor.
	 * 
	 * @param appContext the application context
	 */
	public FindBindingPocketsAlgo(ApplicationContext appContext)
	{
		super(appContext);
		// One channel serves as both input and output, which is why calculate posts the input
		// Project objects themselves as output.
		addInputOutputChannel(projectChannel.createDefaultInputOutputChannel());
	}

	@Override
	public String getName()
	{
		return "Find Binding Pockets";
	}

	@Override
	public String getClassKey()
	{
		return classKey;
	}

	@Override
	public double getVersion()
	{
		return 1.3;
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject()
	{
		// Defaults are written through the parameters wrapper onto the generic object, so later
		// wrappers built over the same object by getInterpreter or calculate read them.
		AlgoParameters p = super.createNewDefaultParameterObject();
		(new FindBindingPocketsParameters(p)).setToDefault();
		return p;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters p)
	{
		return new FindBindingPocketsParameters(p);
	}

	@Override
	public void checkParametersAndInput(Target<String> liveTarget)
	{
		super.checkParametersAndInput(liveTarget);

		// Every input is checked and each problem is put on liveTarget, so several inputs can
		// produce several messages in one pass.
		for (ClcObject obj : getInputObjectsIteratorProvider())
		{
			if (obj instanceof Project)
			{
				if (!((Project) obj).hasProtein())
				{
					liveTarget.put("Molecule Project '" + obj.getName() + "' contains no protein");
				}
			}
			else
			{
				liveTarget.put("Input is not a Molecule Project, name: " + obj.getName());
			}
		}
	}

	/**
	 * Starts a new activity with the specified activity name and progress fraction.
	 * 
	 * @param activityName the name of the activity.
	 * @param fraction the progress fraction.
	 * @return the new activity.
	 * @throws InterruptedException if the user has stopped the run.
	 */
	private Activity startActivity(OutputHandler outputHandler, String activityName, double fraction) throws InterruptedException
	{
		// The child activity owns `fraction` of the parent's progress; checkStop runs first, so a
		// stopped run throws InterruptedException before any status is posted.
		Activity activity = getActivity().getChildActivity(fraction);
		activity.checkStop();
		activity.setCurrentActivity(activityName);
		outputHandler.postStatus(activityName, this);
		return activity;
	}

	/**
	 * Finishes the specified activity.
	 * 
	 * @param activity the activity to finish.
	 * @throws InterruptedException if the user has stopped the run.
	 */
	private void finishActivity(Activity activity) throws InterruptedException
	{
		// Checking for a stop before setting progress to 1.0 means a stopped run never shows this
		// step as complete.
		activity.checkStop();
		activity.setProgress(1.0);
	}

	@Override
	public boolean isSuspendable()
	{
		return false;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor ce) throws AlgoException, InterruptedException
	{
		// Parameters are read once here and captured as finals so the anonymous callable below can
		// use them.
		final FindBindingPocketsParameters param = new FindBindingPocketsParameters(getParameters());
		final OutputHandler myHandler = outputHandler;
		final FindBindingPocketsAlgo myAlgo = this;
		OutputChannel outputChannel = getOutputChannel(projectChannel);
		outputChannel.startPosting();
		for (ClcObject obj : getInputObjectsIteratorProvider())
		{
			// The unchecked cast assumes every input is a Project; checkParametersAndInput is
			// where other input types are reported.
			final Project project = (Project) obj;
			// Each input gets an equal share of overall progress, e.g. with 4 inputs each activity
			// covers 0.25.
			final Activity predictionActivity = startActivity(myHandler, "Finding binding pockets for " + project.getName(), 1.0 / getInputObjectsCount());
			// The search itself runs here on the calling thread; only storing the result and
			// finishing the activity go through the executor.
			final BindingPocketContainer bindingPocketContainer = findBindingPockets(project, predictionActivity, myHandler);
			// Store the result in the project through the executor
			ce.execute(new Callable<Object>()
			{

				@Override
				public Object call() throws Exception
				{
					// Everything from here to endUndoAndEventBlock, the container and the history
					// entry, forms one undoable change with events blocked meanwhile.
					project.startUndoAndEventBlock("Adding binding pockets to Molecule Project: " + project.getName());
					if (bindingPocketContainer.isEmpty())
					{
						myHandler.postMessage("No binding pockets found for Molecule Project: " + project.getName(), myAlgo);
					}
					ProjectFacade pf = new ProjectFacade(project, getApplicationContext(), FindBindingPocketsAlgo.this);
					pf.setBindingPocketContainer(bindingPocketContainer);
					HistoryEntry he = new HistoryEntry("Find Binding Pockets", getApplicationContext());
					param.enrichHistoryEntry(he);
					if (bindingPocketContainer.getBindingPockets().isEmpty())
					{
						he.setComment("No binding pockets were found. Try adjusting the settings.");
					}
					else
					{
						// The comment is built from the count, e.g. 3 pockets pluralizes the
						// template with 3.
						he.setComment(TextUtils.pluralize("Found %s binding pocket(s)", bindingPocketContainer.getBindingPockets().size()));
					}
					project.addHistory(he);
					project.endUndoAndEventBlock();
					// The activity is only marked finished once the result is stored in the
					// project, inside the callable.
					finishActivity(predictionActivity);
					return null;
				}
			});
			outputHandler.postOutputObjects(project, this);
			outputChannel.postOutputObject(project);
		}
		outputChannel.endPosting();
	}

	/**
	 * Builds the probe grid and extracts pockets for one project; get(0) below needs the project
	 * to hold at least one protein.
	 */
	private BindingPocketContainer findBindingPockets(Project molecule, Activity activity, OutputHandler outputHandler) throws InterruptedException, AlgoException
	{
		// get the bounding box
		BoundingBox boundingBox = molecule.getProteins().get(0).getBoundingBox();
		try
		{
			// The first protein's box is grown in turn by each further protein's box, giving one
			// box covering all of them.
			for (int i = 1; i < molecule.getProteins().size(); i++)
			{
				boundingBox.expandBoundingBox(molecule.getProteins().get(i).getBoundingBox());
			}
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		Vector3 center = boundingBox.getCenter();
		double maxBoxRad = boundingBox.getMaxRadius();
		FindBindingPocketsParameters param = new FindBindingPocketsParameters(getParameters());
		final double probeRad = 1.2;
		final double surfaceRad = 3.5;
		final double cellSize = 0.8;
		// The grid extends the box radius by the surface margin, e.g. a max radius of 20 gives a
		// grid radius of 23.5 sampled in cells of 0.8.
		final double boxRad = maxBoxRad + surfaceRad;
		// get the protein atoms to be used for the cavity sampling, the atoms
		// are copied
		List<Atom> proteinAtoms = new ArrayList<Atom>();
		for (Protein protein : molecule.getProteins())
		{
			for (Atom atom : protein.getAtoms())
			{
				// Atoms from all proteins go into one list as copies made with the Atom copy
				// constructor, so the grid holds its own Atom objects.
				atom = new Atom(atom);
				proteinAtoms.add(atom);
			}
		}
		final boolean createCavityWallAtoms = false;
		BindingPocketGrid grid = null;
		try
		{
			grid = new BindingPocketGrid(BoundingBox.create(center, boxRad), cellSize, proteinAtoms, probeRad, createCavityWallAtoms, null);
		}
		catch (OutOfMemoryError e)
		{
			// A grid too large for memory can fail with an OutOfMemoryError, or with a
			// NegativeArraySizeException when an int size overflows; both become the same
			// AlgoException.
			throw new AlgoException("Not enough memory to probe for binding pockets.", e);
		}
		catch (NegativeArraySizeException e)
		{
			throw new AlgoException("Not enough memory to probe for binding pockets.", e);
		}
		final int minAtomCountInCavity = Integer.MAX_VALUE;
		final int maxCavitySamples = 12;
		int minCavitySamples;
		// Twelve samples are required by default; including more exposed cavities lowers the
		// minimum to 8.
		minCavitySamples = maxCavitySamples;
		if (param.getIncludeMoreExposedCavities().get())
		{
			minCavitySamples = maxCavitySamples - 4;
		}
		List bindingPockets = grid.findBindingPockets(param.getMinCavityVolume().get(), minAtomCountInCavity, minCavitySamples, activity);
		// Progress is set to 1.0 here after the search; finishActivity sets it again once the
		// result is stored.
		activity.setProgress(1.0);
		// The container keeps the grid's own bounding box and cell size alongside the pockets.
		BindingPocketContainer bpc = new BindingPocketContainer(grid.getBoundingBox(), grid.getCellSize());
		bpc.setBindingPockets(bindingPockets);
		return bpc;
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> used, Target<String> solver)
	{
		// An empty set of used channels is reported as an error, since the run would produce no
		// output.
		if (used.isEmpty())
		{
			solver.put("At least one output must be specified");
		}
	}

	public Permissions getDeniedPermissions(ClcObject inputObject, Object inputFile)
	{
		// All permissions are denied for every input, whatever the object or file passed.
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject inputObject, Object inputFile)
	{
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject inputObject, Object inputFile)
	{
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject inputObject, Object inputFile)
	{
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason()
	{
		// Text given as the reason while these permissions apply.
		return "Find binding pockets in progress";
	}
}
