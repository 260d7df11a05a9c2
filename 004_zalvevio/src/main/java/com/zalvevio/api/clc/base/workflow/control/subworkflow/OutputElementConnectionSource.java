package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * Represents the "A" part (the "source- or from-part") of a connection.
 */
public class OutputElementConnectionSource implements ConnectionSourceWithOwner, ConnectionSourceWithToChannel
{
	/**
	 * Pass this as originalToChannelClassKey when the channel does not matter;
	 * getOriginalToChannelClassKey then returns null.
	 */
	public static final String ORIGINAL_TO_CHANNEL_CLASS_KEY_IRRELEVANT = null;
	private final CrossSubWorkflowOutputElement outputElement;
	private final String originalToChannelClassKey;

	/**
	 * @param outputElement              the element that delivers the output
	 * @param originalToChannelClassKey  the channel-class-key that this output is connected to
	 */
	public OutputElementConnectionSource(CrossSubWorkflowOutputElement outputElement, String originalToChannelClassKey)
	{
		this.outputElement = outputElement;
		this.originalToChannelClassKey = originalToChannelClassKey;
	}

	public CrossSubWorkflowOutputElement getOutputElement()
	{
		return outputElement;
	}

	public String getOutputElementName()
	{
		// Name, owner and text all come from the output element, so a null element fails on use
		// rather than in the constructor.
		return outputElement.getName();
	}

	@Override
	public SubWorkflowKey getOwner()
	{
		return outputElement.getOwner();
	}

	@Override
	public String getOriginalToChannelClassKey()
	{
		return originalToChannelClassKey;
	}

	@Override
	public String toString()
	{
		return outputElement.toString();
	}


}
