package com.zalvevio.api.clc.resource;

import com.zalvevio.api.base.util.StringTools;

/**
 * Shared user-facing message constants. Messages containing %1$s take one positional format
 * argument.
 */
public final class StringResources {

		/**
		 * For several tracks in one analysis. The single-track variant follows.
		 */
		public static final String TRACK_ANALYSIS_INCOMPATIBLE_GENOMES = StringTools.id( "Tracks selected for this analysis differ in chromosome sets or lengths. Genomes of tracks used in an analysis must be compatible." );

		public static final String TRACK_GENERIC_INCOMPATIBLE_GENOMES = StringTools.id( "Track selected differs in chromosome sets or lengths. Please select a track with a compatible genome." );

		/**
		 * The message indicating that this job was cancelled by a user with the
		 * parameter indicating the name of the user who caused the job to be cancelled.
		 */
		public static final String JOB_CANCELLED_BY_USER = StringTools.id( "This job was cancelled by the user %1$s" );

		/**
		 * The message indicating that this job was suspended by a user with the
		 * parameter indicating the name of the user who suspended the job.
		 */
		public static final String JOB_SUSPENDED_BY_USER = StringTools.id( "This job is suspended by the user %1$s" );

		/**
		 * %1$s receives the cancellation reason rather than a user name.
		 */
		public static final String JOB_CANCELLED_REASON = StringTools.id( "This job was cancelled due to %1$s" );

		public static final String JOB_CANCELLED = StringTools.id( "This job was cancelled" );


		
		/**
		 * Support, finance, sales and tutorial contact strings are kept here, so every caller
		 * shows the same values.
		 */
		public static final String SUPPORT_URL = StringTools.id( "https://vendor.example/technical-support/contact-support" );
		public static final String SUPPORT_MAIL = StringTools.id( "support@vendor.example" );
		public static final String SUPPORT_NAME = StringTools.id( "Product Support" );

		public static final String FINANCE_MAIL = StringTools.id( "orders@vendor.example" );
		public static final String SALES_MAIL = StringTools.id( "sales@vendor.example" );

		public static final String TUTORIALS_URL = StringTools.id( "https://vendor.example/support/tutorials" );

		/**
		 * Private constructor, so the class is never instantiated.
		 */
		private StringResources() { }

}
