/*
 * Bundles the options a SectionBuilderFactory reads: a container builder, three display flags, a
 * dry-instantiate flag and a section filter. Instances are made only through the nested Builder.
 * Its defaults are all flags false, no container builder and
 * TrueSectionBuilderPredicate.TRUE_INSTANCE. The fixed options are final fields, while a
 * string-keyed map lets callers attach extra values after construction.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;

import java.util.HashMap;
import java.util.Map;

public class SectionBuilderFactoryInput {
	
	private final ReportElementContainerBuilder reportElementContainerBuilder;
	private final boolean showPlots;
	private final boolean addDetailedOutliersTables;
	private final boolean singleSample;
	
	private final boolean dryInstantiate;
	private final SectionBuilderPredicate predicate;
	
	/**
	 * The only mutable state: setValue adds or replaces entries on a finished instance.
	 */
	private final Map<String, Object> keyToValue = new HashMap<String, Object>();
	
	/**
	 * Private, so an instance can only come from Builder.finish(), directly or through
	 * forDryInstantiate.
	 */
	private SectionBuilderFactoryInput(final ReportElementContainerBuilder reportElementContainerBuilder, final boolean showPlots,
			final boolean addDetailedOutliersTables, final boolean singleSample, final boolean dryInstantiate,
			final SectionBuilderPredicate predicate) {
		this.reportElementContainerBuilder = reportElementContainerBuilder;
		this.showPlots = showPlots;
		this.addDetailedOutliersTables = addDetailedOutliersTables;
		this.singleSample = singleSample;
		
		this.dryInstantiate = dryInstantiate;
		this.predicate = predicate;
	}
	
	public ReportElementContainerBuilder getReportElementContainerBuilder() {
		return reportElementContainerBuilder;
	}
	
	public boolean isShowPlots() {
		return showPlots;
	}
	
	public boolean isAddDetailedOutliersTables() {
		return addDetailedOutliersTables;
	}
	
	public boolean isSingleSample() {
		return singleSample;
	}
	
	public SectionBuilderPredicate getPredicate() {
		return predicate;
	}
	
	public void setValue(final String key, final Object value) {
		keyToValue.put(key, value);
	}
	
	/**
	 * Returns null both for a key that was never set and for a key stored with a null value.
	 */
	public Object getValue(final String key) {
		return keyToValue.get(key);
	}
	
	public boolean isDryInstantiate() {
		return dryInstantiate;
	}
	
	public static Builder begin() {
		return new Builder();
	}
	
	/**
	 * Shortcut with dryInstantiate true and every other option at its Builder default. As a
	 * result, getReportElementContainerBuilder returns null.
	 */
	public static SectionBuilderFactoryInput forDryInstantiate() {
		return begin().dryInstantiate(true).finish();
	}
	
	public static class Builder {
		
		/**
		 * Stays null unless set, because finish() does not require it.
		 */
		private ReportElementContainerBuilder reportElementContainerBuilder;
		private boolean showPlots = false;
		private boolean addDetailedOutliersTables = false;
		private boolean singleSample = false;
		
		private boolean dryInstantiate = false;
		/**
		 * Replaced only by predicate(...); passing null there stores null.
		 */
		private SectionBuilderPredicate predicate = TrueSectionBuilderPredicate.TRUE_INSTANCE;
		
		public Builder reportElementContainerBuilder(
				final ReportElementContainerBuilder reportElementContainerBuilder) {
			this.reportElementContainerBuilder = reportElementContainerBuilder;
			return this;
		}
		
		public Builder showPlots(final boolean showPlots) {
			this.showPlots = showPlots;
			return this;
		}
		
		public Builder addDetailedOutliersTables(final boolean addDetailedOutliersTables) {
			this.addDetailedOutliersTables = addDetailedOutliersTables;
			return this;
		}
		
		public Builder singleSample(final boolean singleSample) {
			this.singleSample = singleSample;
			return this;
		}
		
		public Builder dryInstantiate(final boolean dryInstantiate) {
			this.dryInstantiate = dryInstantiate;
			return this;
		}
		
		public Builder predicate(SectionBuilderPredicate predicate) {
			this.predicate = predicate;
			return this;
		}
		
		/**
		 * Each call makes a new instance with its own empty value map, so one Builder can yield
		 * several independent inputs.
		 */
		public SectionBuilderFactoryInput finish() {
			return new SectionBuilderFactoryInput(reportElementContainerBuilder, showPlots, addDetailedOutliersTables, singleSample, dryInstantiate, predicate);
		}
		
	}
	
}
