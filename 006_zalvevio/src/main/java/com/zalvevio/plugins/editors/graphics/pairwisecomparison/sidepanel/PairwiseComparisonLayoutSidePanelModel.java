/*
 * Backs the "Layout" side panel, holding whether headers are locked and which sequence name
 * formatter labels sequences. The formatter choice lives in a list pick model over the default
 * formatters, and a listener turns its selection changes into model changes. The State stores the
 * formatter by name, and loadModel looks that name up again among the default formatters.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.util.model.ListPickModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.PairwiseComparisonEditor;

import java.util.Arrays;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The {@link SidePanelModel} used in the {@link PairwiseComparisonLayoutSidePanelView}.
 * 
 */
public final class PairwiseComparisonLayoutSidePanelModel extends SidePanelModel
{
	private static final String UKEY_LOCK_HEADERS = "lockHeaders";
	private static final String UKEY_SEQUENCE_NAME_FORMAT = "sequenceNameFormat";
	private boolean lockHeaders;
	private final ComboBoxModel<SequenceNameFormatter> sequenceNameFormatterModel;
	/**
	 * While true, fireModelChanged drops events, so loadModel and setToFactory can change several
	 * fields silently.
	 */
	private boolean suppressEvents = false;

	public PairwiseComparisonLayoutSidePanelModel(final PairwiseComparisonEditor editor)
	{
		super("Layout");
		// Defaults are locked headers and the first default formatter, the same values
		// setToFactory restores.
		lockHeaders = true;
		SequenceNameFormatter[] formatters = SequenceNameFormatterTools.getDefaultFormatters();
		sequenceNameFormatterModel = new ListPickModel<>(Arrays.asList(formatters));
		sequenceNameFormatterModel.setSelectedItem(formatters[0]);
		sequenceNameFormatterModel.addListDataListener(new ListDataListener()
		{
			@Override
			public void contentsChanged(ListDataEvent e)
			{
				fireModelChanged();
			}

			@Override
			public void intervalAdded(ListDataEvent e)
			{
				// Do nothing
			}

			@Override
			public void intervalRemoved(ListDataEvent e)
			{
				// Do nothing
			}
		});
	}

	@Override
	protected void fireModelChanged()
	{
		// Dirty hack to silence events when loading
		if (!suppressEvents)
		{
			super.fireModelChanged();
		}
	}

	protected void loadModel(State model)
	{
		suppressEvents = true;
		// If there is no stored entry, the current lockHeaders value is kept as the default.
		lockHeaders = (Boolean) model.get(UKEY_LOCK_HEADERS, Boolean.class, Boolean.valueOf(lockHeaders));
		String s = (String) model.get(UKEY_SEQUENCE_NAME_FORMAT, String.class);
		// With no stored name the current formatter stays selected. A name that matches none of
		// the default formatters selects the first one, because formatters[0] is set before the
		// search.
		if (s != null)
		{
			SequenceNameFormatter[] formatters = SequenceNameFormatterTools.getDefaultFormatters();
			sequenceNameFormatterModel.setSelectedItem(formatters[0]);
			for (int i = 0; i < formatters.length; i++)
			{
				if (formatters[i].getFormatterName().equals(s))
				{
					sequenceNameFormatterModel.setSelectedItem(formatters[i]);
					break;
				}
			}
		}
		suppressEvents = false;
	}

	protected State saveModel()
	{
		State hm = new State();
		hm.put(UKEY_LOCK_HEADERS, lockHeaders);
		// The formatter is saved by its name, which is the value loadModel matches against.
		hm.put(UKEY_SEQUENCE_NAME_FORMAT, getSequenceNameFormatter().getFormatterName());
		return hm;
	}

	@Override
	public String getId()
	{
		return "PairwiseComparisonSidePanelModel";
	}

	public void setLockHeaders(boolean lockHeaders)
	{
		if (this.lockHeaders == lockHeaders) return;
		this.lockHeaders = lockHeaders;
		fireModelChanged();
	}

	public boolean getLockHeaders()
	{
		return lockHeaders;
	}

	public ComboBoxModel<SequenceNameFormatter> getSequenceNameFormatterModel()
	{
		return sequenceNameFormatterModel;
	}

	public void setSequenceNameFormatter(SequenceNameFormatter formatter)
	{
		// Compares by identity. There is no fireModelChanged here; the change is reported only
		// through the contentsChanged listener added in the constructor, if the pick model fires
		// one.
		if (getSequenceNameFormatter() == formatter) return;
		sequenceNameFormatterModel.setSelectedItem(formatter);
	}

	public SequenceNameFormatter getSequenceNameFormatter()
	{
		return (SequenceNameFormatter) sequenceNameFormatterModel.getSelectedItem();
	}

	public void setToFactory()
	{
		suppressEvents = true;
		lockHeaders = true;
		SequenceNameFormatter[] formatters = SequenceNameFormatterTools.getDefaultFormatters();
		// After the reset, exactly one model change is fired once suppression is lifted.
		sequenceNameFormatterModel.setSelectedItem(formatters[0]);
		suppressEvents = false;
		fireModelChanged();
	}
}
