/*
 * Assembles a chain of wizard steps from the last step backwards. Each prepend makes a new step
 * whose next step is the previous first step, then makes that new step the first step. A step
 * started with prependStep or prependJoiningStep is held as a pending builder. It is built only by
 * commitPendingStep, which reads of firstStep and later prepends run first, so callers can keep
 * configuring the returned builder until then. Joining steps map a chooser's result to the first
 * steps of several builders, letting paths branch and merge.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A wizard builder implementation. This class adds the ability to join other
 * wizard builders as well as add pre-built wizard steps.
 */
final class BranchingWizardBuilder implements WizardBuilder
{

	/**
	 * Passed to every step builder and to the virtual joining step, and shared with forks.
	 */
	private final AlgoParameters parameters;

	private final Set<String> ignoredKeys;

	/**
	 * Head of the chain built so far; it is stale while stepBuilder holds a pending step, so it is
	 * read through getFirstStep.
	 */
	private ClcWizardStepModel firstStep;

	/**
	 * Pending step not yet built; null when nothing is pending.
	 */
	private WizardStepBuilderImpl stepBuilder;

	/**
	 * Duplicate keys collapse in the set, and an empty argument list gives an empty set.
	 */
	BranchingWizardBuilder(final AlgoParameters parameters,
			final ClcWizardStepModel firstStep, final String... ignoredKeys)
	{
		this.parameters = parameters;
		this.firstStep = firstStep;
		this.ignoredKeys = Collections
				.unmodifiableSet(new HashSet<String>(Arrays
						.asList(ignoredKeys)));
	}

	/**
	 * Used by fork, so the fork shares the same unmodifiable key set.
	 */
	private BranchingWizardBuilder(final AlgoParameters parameters,
			final ClcWizardStepModel firstStep,
			final Set<String> ignoredKeys)
	{
		this.parameters = parameters;
		this.firstStep = firstStep;
		this.ignoredKeys = ignoredKeys;

	}

	public AlgoParameters getParameters()
	{
		return parameters;
	}

	public Set<String> getIgnoredKeys()
	{
		return ignoredKeys;
	}

	@Override
	public ClcWizardStepModel getFirstStep()
	{
		commitPendingStep();
		return firstStep;
	}

	/**
	 * Commits first so the fork starts from the same built chain; later prepends on either builder
	 * change only that builder's firstStep.
	 */
	@Override
	public WizardBuilder fork()
	{
		commitPendingStep();
		return new BranchingWizardBuilder(parameters, firstStep, ignoredKeys);
	}

	/**
	 * Replaces the first step with an unnamed branching step. That step asks the chooser to map
	 * the objects selected at it to one of the joined builders, then continues at that builder's
	 * first step.
	 */
	public void prependVirtualJoiningStep(
			final Mapper<ClcObject[], WizardBuilder> branchChooserStrategy,
			final WizardBuilder... builders)
	{
		if (branchChooserStrategy == null)
		{
			throw new IllegalArgumentException(
					"branch chooser strategy cannot be null");
		}
		for (final WizardBuilder builder : builders)
		{
			if (builder == this)
			{
				throw new IllegalArgumentException(
						"Cannot join this builder with itself");
			}
		}

		// Snapshot taken now: steps later prepended to any joined builder, including this one, are
		// not reached through the branch.
		final Map<WizardBuilder, ClcWizardStepModel> firstSteps = new HashMap<WizardBuilder, ClcWizardStepModel>();
		firstSteps.put(this, getFirstStep());
		for (final WizardBuilder builder : builders)
		{
			firstSteps.put(builder, builder.getFirstStep());
		}

		// No pending step can exist here because getFirstStep above has just committed it.
		firstStep = new AlgoWizardStepModel(parameters, null)
		{

			public boolean isBranchingStep()
			{
				return true;
			}

			@Override
			public ClcWizardStepModel next()
			{
				final WizardBuilder mappingOf = branchChooserStrategy
						.getMappingOf(getSelectedObjects());
				// Without this check, a builder that was neither passed in nor this one would give
				// null as the next step.
				if (!firstSteps.containsKey(mappingOf))
				{
					throw new AssertionError(
							"Branch chooser strategy selected unknown next step");
				}
				return firstSteps.get(mappingOf);
			}

			@Override
			public String getUniqueStepID()
			{
				return null;
			}

			public String getShortDescription()
			{
				return null;
			}
		};
	}

	/**
	 * Like prependVirtualJoiningStep, but the branch is a normal pending step with an id and
	 * description, and the chooser is asked without arguments only when the next step is
	 * requested.
	 */
	@Override
	public WizardStepBuilder prependJoiningStep(final String stepId,
			final String description,
			final Source<WizardBuilder> branchChooserStrategy,
			final WizardBuilder... builders)
	{
		if (branchChooserStrategy == null)
		{
			throw new IllegalArgumentException(
					"branch chooser strategy cannot be null");
		}
		for (final WizardBuilder builder : builders)
		{
			if (builder == this)
			{
				throw new IllegalArgumentException(
						"Cannot join this builder with itself");
			}
		}

		final Map<WizardBuilder, ClcWizardStepModel> firstSteps = new HashMap<WizardBuilder, ClcWizardStepModel>();
		// getFirstStep also commits any pending step, so the new pending step below does not
		// overwrite it.
		firstSteps.put(this, getFirstStep());
		for (final WizardBuilder builder : builders)
		{
			firstSteps.put(builder, builder.getFirstStep());
		}

		stepBuilder = new WizardStepBuilderImpl(parameters, ignoredKeys,
				new ClcWizardStepModel.NextStepProvider()
				{

					@Override
					public ClcWizardStepModel getNextStep()
					{
						final WizardBuilder mappingOf = branchChooserStrategy
								.get();
						if (!firstSteps.containsKey(mappingOf))
						{
							throw new AssertionError(
									"Branch chooser strategy selected unknown next step");
						}
						return firstSteps.get(mappingOf);
					}
				}, stepId, description);
		return stepBuilder;
	}

	/**
	 * The given step is not linked to the current chain here, so the chain continues only through
	 * whatever next step that step already has.
	 */
	@Override
	public void prependPreBuiltStep(final ClcWizardStepModel wizardStep)
	{
		commitPendingStep();
		firstStep = wizardStep;
	}

	@Override
	public WizardStepBuilder prependStep(String stepId, String description)
	{
		commitPendingStep();
		stepBuilder = new WizardStepBuilderImpl(parameters, ignoredKeys,
				new ClcWizardStepModel.NextStepProvider()
				{

					@Override
					public ClcWizardStepModel getNextStep()
					{
						return nextStep;
					}

					// The initializer runs when the provider is created, after the commit above,
					// so it fixes the current first step as this step's successor rather than
					// reading the field later.
					private final ClcWizardStepModel nextStep = firstStep;
				}, stepId, description);
		return stepBuilder;
	}

	@Override
	public void prepend(WizardPrepender prepender,
			WizardContentsFactory factory)
	{
		prepender.prepend(this, factory);
	}

	/**
	 * Building is deferred until needed; clearing the builder afterwards makes each pending step
	 * build only once.
	 */
	private void commitPendingStep()
	{
		if (stepBuilder == null)
			return;
		firstStep = stepBuilder.build();
		stepBuilder = null;
	}

}
