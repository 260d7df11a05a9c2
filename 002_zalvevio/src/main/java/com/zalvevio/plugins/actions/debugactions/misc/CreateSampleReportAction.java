/*
 * Debug algorithm action that produces a fixed demo sample report. The action adds itself to the
 * misc debug group, supplies no restrictor and no help id, and creates the nested algo. The algo's
 * calculate builds a report holding one data item with a position-indexed count series, stamps it
 * with an algo history entry and posts it to the output handler.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.SampleReportIndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import javax.swing.JComponent;

public class CreateSampleReportAction extends AlgoAction {
	private static final long serialVersionUID = 1590849664518722215L;

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName() {
		return "Create SampleReport";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "CreateSampleReportAction";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	/**
	 * Group registration happens in this hook; the class has no init override of its own.
	 */
	protected void addToActionGroup() {
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
	}

	@Override
	public Algo createAlgo() {
		return new SampleReportAlgo(getManager());
	}

	/**
	 * Returns null for any warning receptor, so no restrictor is created for this action.
	 */
	public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
		return null;
	}

	protected String getHelpPropertyID() {
		return null;
	}
	
	/**
	 * Algo behind the action; it builds the report from constants only and reads no input objects.
	 */
	private static class SampleReportAlgo extends Algo {
		public SampleReportAlgo(ApplicationContext context) {
			super(context);
		}

		/**
		 * Returns null whatever parameters are passed in.
		 */
		protected AlgoParametersInterpreter getInterpreter(final AlgoParameters params) {
			return null;
		}

		@Override
		public String getName() {
			return "Create SampleReport";
		}

		@Override
		public String getClassKey() {
			return "create_sample_report_algo";
		}

		public double getVersion() {
			return 1.0;
		}

		/**
		 * Everything is built through factories from FactoryManager, and exactly one report is
		 * posted per run.
		 */
		@Override
		public void calculate(final OutputHandler handler, final CallableExecutor exec)
				throws AlgoException, InterruptedException {
			FactoryManager factories = FactoryManager.getInstance();
			SampleReportFactory reportFactory = factories.getSampleReportFactory();
			StatisticsFactory statsFactory = factories.getStatisticsFactory();
			
			// create a report
			SampleReportBuilder reportBuilder = reportFactory.createReportBuilder();
			
			// create an item with some data
			SampleReportItemType itemType = reportFactory.createReportItemType(
					"report_type_id", "Report type name", "Report type description");

			IndexedAxis posAxis = reportFactory.createPositionAxis(
					"posid", "position name", "position description"
					);
			CountAxis valueAxis = reportFactory.createCountAxis(
					"count_axis_id", "Value axis name", "Value axis description"
					);
			// Counter built from the fixed arguments 0 and 10 and filled by two fixed add calls;
			// finish produces the counts that the indexed-counts item pairs with the position and
			// count axes.
			IndexedCounter counter = statsFactory.createIndexedCounter(0L, 10L);
			counter.add(0L, 10L); counter.add(9L, 5L);
			SampleReportIndexedCounts counts = reportFactory.createIndexedCountsItem(
					posAxis, valueAxis, counter.finish());

			// One data item, under the sample id "sampleId" and the item type above, is added
			// before done builds the report.
			reportBuilder.createDataItemsBuilder().add(reportFactory.createDataItemFromData(
					"sampleId", itemType, counts));
			SampleReport report = reportBuilder.done();
			
			// The history entry is attached after done, to the built report, inside a no-undo
			// block.
			report.startNoUndoBlock();
			// the history entry is created the way we would when using an algo
			HistoryEntry historyEntry =
			    AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(report, this);
			historyEntry.setComment("Created SampleReport");
			report.addHistory(historyEntry);
			report.endNoUndoBlock();
			
			// Posts a one-element list holding the report, with this algo passed alongside it.
			handler.postOutputObjects(CreateList.of(report), this);
		}
	}
}
