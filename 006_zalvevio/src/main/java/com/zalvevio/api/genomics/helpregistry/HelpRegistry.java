package com.zalvevio.api.genomics.helpregistry;

/**
 * A help registry holds the first help id and help set name registered with it.
 */
public abstract class HelpRegistry
{

	private HelpIdAndSetName registeredHelpIdSetAndName = null;

	protected HelpRegistry()
	{
		super();
	}

	/**
	 * Only the first registration is kept and later ones are ignored. Registering null leaves the
	 * registry empty.
	 */
	protected synchronized void register(HelpIdAndSetName helpIdSetAndName)
	{
		if (registeredHelpIdSetAndName == null)
			registeredHelpIdSetAndName = helpIdSetAndName;
	}

	/**
	 * Throws until a non-null value has been registered.
	 */
	protected synchronized HelpIdAndSetName get()
	{
		if (registeredHelpIdSetAndName == null)
			throw new IllegalStateException("Nothing has been registered yet");
		else
			return registeredHelpIdSetAndName;
	}

}
