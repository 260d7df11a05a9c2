/*
 * Provides two fixed section data units whose captions are the lowercase words report and sample.
 */
package com.zalvevio.api.clc.report.combine;

public enum PredefinedSectionDataUnits implements SectionDataUnits {
	
	REPORT {
		@Override
		public String getCaption() {
			return "report";
		}
	},
	
	SAMPLE {
		@Override
		public String getCaption() {
			return "sample";
		}
	},
	
}
