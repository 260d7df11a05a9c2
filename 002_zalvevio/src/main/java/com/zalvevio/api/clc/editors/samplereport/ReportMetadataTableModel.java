/*
 * Presents a sample report as a table with one row per distinct sample id, in the order ids first
 * appear among the report's items. Column 0 holds the id, and each later column holds one metadata
 * axis. recalculate caches the ids and axis names, and it runs at construction and again on every
 * SampleReportEvent. After a recalculation the model posts a structure-changed notification to the
 * event thread. cleanup detaches the report listener.
 */
package com.zalvevio.api.clc.editors.samplereport;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ReportMetadataTableModel extends RepaintableTableModel implements Cleanupable
{

	private static final long serialVersionUID = 1L;

	private final SampleReport sampleReport;
	private final ObjectListener objectListener;

	/**
	 * Row index maps to a position in this list, and the list is rebuilt in place on every
	 * recalculation.
	 */
	private final List<String> sampleIds = new ArrayList<>();
	/**
	 * Axis names in column order, where axis i is shown in column i + 1.
	 */
	private List<String> axes;

	public ReportMetadataTableModel(SampleReport sampleReport)
	{
		this.sampleReport = sampleReport;
		recalculate();

		objectListener = new ObjectListener()
		{
			@Override
			public void eventOccurred(ObjectEvent event)
			{
				if (event instanceof SampleReportEvent)
				{
					// The cache is rebuilt on the thread that delivers the event; only the table
					// notification is posted to the event dispatch thread.
					recalculate();
					EventQueue.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							fireTableStructureChanged();
						}
					});
				}
			}
		};
		sampleReport.addListener(objectListener);
	}

	@SuppressWarnings("unchecked")
	private void recalculate()
	{
		Set<String> set = new HashSet<>();
		sampleIds.clear();

		// The item list is cast through a raw List, so every element must be a
		// SampleReportDataItem or the loop throws ClassCastException.
		for (SampleReportDataItem e : (List<SampleReportDataItem>) (List) sampleReport.getItems())
		{
			String id = e.getSampleId();
			// set.add returns false for an id already seen, so items with ids A, B, A produce rows
			// A and B.
			if (set.add(id)) sampleIds.add(id);
		}
		axes = sampleReport.getMetadata().getAxisNames();
	}

	@Override
	public String getHeaderText()
	{
		if (sampleReport.getItems().isEmpty())
		{
			return "The report is empty";
		}
		return super.getHeaderText();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		String sampleId = sampleIds.get(rowIndex);
		if (columnIndex == 0)
		{
			return sampleId;
		}
		// Column indexes are shifted by one for the id column, so column 2 reads the value of
		// axes[1] for this row's sample.
		return sampleReport.getMetadata().getValue(sampleId, axes.get(columnIndex - 1));
	}

	@Override
	public int getRowCount()
	{
		return sampleIds.size();
	}

	@Override
	public int getColumnCount()
	{
		// One id column plus one per axis; for example, three axes give four columns.
		return 1 + axes.size();
	}

	@Override
	public String getColumnName(int column)
	{
		if (column == 0) return "Sample";
		return axes.get(column - 1);
	}

	@Override
	public void cleanup()
	{
		sampleReport.removeListener(objectListener);
	}


}
