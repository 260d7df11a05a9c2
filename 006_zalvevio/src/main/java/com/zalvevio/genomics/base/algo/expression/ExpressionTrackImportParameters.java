/*
 * Holds the settings for importing an expression table against gene and/or transcript tracks. The
 * settings are a table file, a value type, a header flag, a reference type, two optional track
 * inputs and two modes for unmatched and ambiguous names, each placed in a display group. All keys
 * sit in one container that drives defaults, key listing and key objects. Validation reports a
 * missing track when the chosen reference type needs it, and checks genome compatibility when both
 * track kinds are used. A nested key checker disables the track the reference type does not use
 * and sends its validation back through the outer class.
 */
package com.zalvevio.genomics.base.algo.expression;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.algorithm.parameter.validate.GenomeCompatibleChecker;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameters;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterReferenceType;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public class ExpressionTrackImportParameters extends AlgoParametersInterpreter implements ExpressionTrackImporterParameters
{
	/**
	 * Class key returned by getClassKey to identify this parameter set.
	 */
	public static final String ID = "import_expression_data_params"; //$NON-NLS-1$
	/**
	 * Local name of the table file key, public so other code can refer to the same key.
	 */
	public static final String FILE_LOCAL_KEY = "tableFile"; //$NON-NLS-1$

	/**
	 * Used both as a group title and as the label of the one key in that group, so the two always
	 * show the same text.
	 */
	private static final String FEATURE_NOT_FOUND_MODE_LABEL = "Unmatched genes/transcripts"; //$NON-NLS-1$
	private static final String FEATURE_AMBIGOUS_MODE_LABEL = "Ambiguous genes/transcripts"; //$NON-NLS-1$

	/**
	 * Root group; each of the four groups below is created as a child of it.
	 */
	public final ParameterGroup top = ParameterGroup.topLevel( "parameters", "Parameters" ); //$NON-NLS-1$ //$NON-NLS-2$
	public final ParameterGroup expressionDataGroup = ParameterGroup.childOf( top, "Expression Data" ); //$NON-NLS-1$
	public final ParameterGroup referencesGroup = ParameterGroup.childOf( top, "References" ); //$NON-NLS-1$
	public final ParameterGroup featureNotFoundGroup = ParameterGroup.childOf( top, FEATURE_NOT_FOUND_MODE_LABEL );
	public final ParameterGroup featureAmbiguousGroup = ParameterGroup.childOf( top, FEATURE_AMBIGOUS_MODE_LABEL );

	/**
	 * Mandatory; the filter limits which files can be picked.
	 */
	public final FileKey file = Keys.newFileKey( this, FILE_LOCAL_KEY )
			.withOptionKey( "table-file" ) //$NON-NLS-1$
			.labelled( "Table file" ) //$NON-NLS-1$
			.describedAs( "File with expressions. The first column must be the gene or transcript names unless columns are explicitly specified" ) //$NON-NLS-1$
			.filter( ExpressionTrackImporterParameterConstants.TABLE_FILE_FILTER )
			.inGroup( expressionDataGroup )
			.mandatory()
			.done();

	public final EnumKey < ExpressionType > expressionType = Keys.newEnumKey( this, "expressionType", ExpressionType.class ) //$NON-NLS-1$
			.withOptionKey( "expression-type" )//$NON-NLS-1$
			.labelled( "Type of values" ) //$NON-NLS-1$
			.describedAs( "Indicate what the values consist of" ) //$NON-NLS-1$
			.inGroup( expressionDataGroup )
			.defaultsTo( ExpressionTrackImporterParameterConstants.EXPRESSION_TYPE_DEFAULT )
			.mandatory()
			.done();

	/**
	 * Defaults to true, so the first row is read as sample names unless the user turns it off.
	 */
	public final BooleanKey tableHasHeaders = Keys.newBooleanKey( this, "tableHasHeaders" ) //$NON-NLS-1$
			.withOptionKey( "table-has-headers" ) //$NON-NLS-1$
			.labelled( "Table has headers" ) //$NON-NLS-1$
			.describedAs( "The first row is the headers (sample names). It can be specified exactly which columns are samples." ) //$NON-NLS-1$
			.inGroup( expressionDataGroup )
			.mandatory()
			.defaultsTo( Boolean.valueOf( true ) )
			.done();

	/**
	 * Decides which of the two track keys are required and enabled; both validateInner and the
	 * checker's isEnabled switch on this value.
	 */
	public final EnumKey < ExpressionTrackImporterReferenceType > referenceType = Keys.newEnumKey(
			this, "referenceType", ExpressionTrackImporterReferenceType.class ) //$NON-NLS-1$
			.withOptionKey( "expression-type" )//$NON-NLS-1$
			.labelled( "Type of values" ) //$NON-NLS-1$
			.mandatory()
			.defaultsTo( ExpressionTrackImporterReferenceType.getDefault() )
			.inGroup( referencesGroup )
			.done();

	/**
	 * Declared optional with at most one track so that generic checks accept it empty; whether a
	 * gene track is really needed is decided in validateInner from referenceType.
	 */
	public final ClcObjectKey geneTrack = Keys.newTrackKey( ExpressionTrackImporterParameterConstants.GENE_TRACK_SPEC, this, "geneTrack" ) //$NON-NLS-1$
			.withOptionKey( "gene-track" ) //$NON-NLS-1$
			.labelled( "Gene track" ) //$NON-NLS-1$
			.inGroup( referencesGroup )
			.optional()
			.withMultiplicity( 0, 1 )
			.workflowSettings( WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT )
			.done();

	/**
	 * Same rules as geneTrack but for transcripts; stored under the local name "mrnaTrack" and
	 * read back through getMrnaTrack.
	 */
	public final ClcObjectKey transcriptTrack = Keys.newTrackKey( ExpressionTrackImporterParameterConstants.TRANSCRIPT_TRACK_SPEC, this, "mrnaTrack" ) //$NON-NLS-1$
			.withOptionKey( "mrna-track" ) //$NON-NLS-1$
			.labelled( "mRNA track" ) //$NON-NLS-1$
			.inGroup( referencesGroup )
			.optional()
			.withMultiplicity( 0, 1 )
			.workflowSettings( WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT )
			.done();

	/**
	 * Mode applied to names with no matching feature; its per-value description text comes from
	 * the formatter in the constants class.
	 */
	public final EnumKey < FeatureMatchFailedMode > featureNotFoundMode = Keys.newEnumKey(
			this, "featureNotFoundMode", FeatureMatchFailedMode.class ) //$NON-NLS-1$
			.withOptionKey( "feature-not-found-mode" )//$NON-NLS-1$
			.labelled( FEATURE_NOT_FOUND_MODE_LABEL )
			.descriptionFormatter( ExpressionTrackImporterParameterConstants.FEATURE_NOT_FOUND_DESCRIPTION_MAPPER )
			.inGroup( featureNotFoundGroup )
			.mandatory()
			.defaultsTo( ExpressionTrackImporterParameterConstants.FEATURE_NOT_FOUND_MODE_DEFAULT )
			.done();

	/**
	 * Mode applied to names that match more than one feature, described through its own formatter.
	 */
	public final EnumKey < FeatureMatchFailedMode > featureAmbiguousMode = Keys.newEnumKey(
			this, "featureAmbiguousMode", FeatureMatchFailedMode.class ) //$NON-NLS-1$
			.withOptionKey( "feature-ambiguous-mode" )//$NON-NLS-1$
			.labelled( FEATURE_AMBIGOUS_MODE_LABEL )
			.descriptionFormatter( ExpressionTrackImporterParameterConstants.FEATURE_AMBIGUOUS_DESCRIPTION_MAPPER )
			.inGroup( featureAmbiguousGroup )
			.mandatory()
			.defaultsTo( ExpressionTrackImporterParameterConstants.FEATURE_AMBIGUOUS_MODE_DEFAULT )
			.done();

	/**
	 * Holds all eight keys; setToDefault, getKeys and getKeyObjects all work through it, so a key
	 * missing from this list is skipped by defaults and listings.
	 */
	private final KeyContainer keys = new KeyContainer(
			file,
			expressionType,
			tableHasHeaders,
			referenceType,
			geneTrack,
			transcriptTrack,
			featureNotFoundMode,
			featureAmbiguousMode );

	public ExpressionTrackImportParameters( final AlgoParameters parameters )
	{
		super( parameters );
	}

	@Override
	public void setToDefault()
	{
		// Resets every key in the container, e.g. tableHasHeaders goes back to true.
		keys.setToDefault();
	}

	public String getClassKey()
	{
		return ID;
	}

	public Set < String > getKeys()
	{
		return keys.getKeySet();
	}

	@Override
	public Collection < Key < ? >> getKeyObjects()
	{
		return keys.getKeys();
	}

	@Override
	public KeyChecker createKeyChecker( final ApplicationContext applicationContext )
	{
		// Each call builds a new checker bound to the given context, which it later passes to
		// validation.
		return new ExpressionTrackImportKeyChecker( applicationContext );
	}

	@Override
	protected void validateInner( final ParameterValidationHandler validatorHandler, final ApplicationContext applicationContext, final Activity activity ) throws InterruptedException
	{
		// Generic checks run first; the reference-type rules below only add further messages.
		super.validateInner( validatorHandler, applicationContext, activity );

		// Read once so all three checks below work on the same choice.
		final ExpressionTrackImporterReferenceType rt = referenceType.get();

		// gene track is required when either genes or both genes and transcript
		// is selected
		final boolean hasGene = geneTrack.get() != null;
		// For example, GENES_ONLY with no gene track posts geneTrack as missing, while
		// TRANSCRIPTS_ONLY skips this check.
		switch ( rt )
		{
		case GENES_AND_TRANSCRIPTS:
		case GENES_ONLY:
			if ( !hasGene )
			{
				validatorHandler.postMissingParameter( geneTrack );
			}
			break;
		// Any other reference type needs no gene track.
		default:
			break;
		}

		// transcript track is required when either transcripts or both genes and
		// transcript is selected
		final boolean hasTranscript = transcriptTrack.get() != null;
		// For example, TRANSCRIPTS_ONLY with no transcript track posts transcriptTrack as missing,
		// while GENES_ONLY skips it.
		switch ( rt )
		{
		case GENES_AND_TRANSCRIPTS:
		case TRANSCRIPTS_ONLY:
			if ( !hasTranscript )
			{
				validatorHandler.postMissingParameter( transcriptTrack );
			}
			break;
		default:
			break;
		}

		// when genes and transcripts are selected the chromosomes on the input
		// tracks must be compatible
		if ( ExpressionTrackImporterReferenceType.GENES_AND_TRANSCRIPTS == rt )
		{
			// Each loaded track is checked on its own key, so any message points at the input it
			// concerns.
			final GenomeCompatibleChecker checker = new GenomeCompatibleChecker( validatorHandler );

			// A null result skips the check; an unset track has already been reported as missing
			// above.
			final FeatureTrack gene = ( FeatureTrack ) geneTrack.getClcObject( applicationContext );
			if ( gene != null )
			{
				checker.check( gene, geneTrack );
			}
			final FeatureTrack transcript = ( FeatureTrack ) transcriptTrack.getClcObject( applicationContext );
			if ( transcript != null )
			{
				checker.check( transcript, transcriptTrack );
			}

		}
	}

	@Override
	public File getTableFile()
	{
		return file.getFile();
	}

	@Override
	public boolean isTableHasHeaders()
	{
		return tableHasHeaders.get();
	}

	@Override
	public ExpressionTrackImporterReferenceType getReferenceType()
	{
		return referenceType.get();
	}

	@Override
	public FeatureTrack getGeneTrack( final ApplicationContext applicationContext )
	{
		// May return null when no track is chosen, the same case validateInner guards against.
		final FeatureTrack track = ( FeatureTrack ) geneTrack.getClcObject( applicationContext );
		return track;
	}

	@Override
	public FeatureTrack getMrnaTrack( final ApplicationContext applicationContext )
	{
		final FeatureTrack track = ( FeatureTrack ) transcriptTrack.getClcObject( applicationContext );
		return track;
	}

	@Override
	public ExpressionType getExpressionType()
	{
		return expressionType.get();
	}

	@Override
	public FeatureMatchFailedMode getFeatureNotFoundMode()
	{
		return featureNotFoundMode.get();
	}

	@Override
	public FeatureMatchFailedMode getFeatureAmbiguousMode()
	{
		return featureAmbiguousMode.get();
	}

	/**
	 * Key checker handed out by createKeyChecker; it keeps the context so that its validate can
	 * call the outer validation.
	 */
	private class ExpressionTrackImportKeyChecker extends CachingKeyChecker
	{
		private final ApplicationContext applicationContext;

		public ExpressionTrackImportKeyChecker( final ApplicationContext applicationContext )
		{
			// Built on the outer instance's AlgoParameters, so it sees the same stored values.
			super( ExpressionTrackImportParameters.this.getAlgoParameters() );
			this.applicationContext = applicationContext;
		}

		@Override
		public boolean isEnabled(
				final Key < ? > key,
				final AlgoInputSelection input,
				final Activity activity ) throws InterruptedException
		{
			// disable gene and transcript tracks when they are not relevant for
			// the chosen reference type
			if ( geneTrack.equals( key ) )
			{
				// Read on each call, so enabling follows the current reference choice.
				final ExpressionTrackImporterReferenceType rt = referenceType.get();
				switch ( rt )
				{
				case GENES_AND_TRANSCRIPTS:
				case GENES_ONLY:
					return true;
				case TRANSCRIPTS_ONLY:
					return false;
				// Any other reference type falls through to the final return and leaves the key
				// enabled.
				default:
					break;
				}
			}

			if ( transcriptTrack.equals( key ) )
			{
				final ExpressionTrackImporterReferenceType rt = referenceType.get();
				switch ( rt )
				{
				case GENES_AND_TRANSCRIPTS:
				case TRANSCRIPTS_ONLY:
					return true;
				case GENES_ONLY:
					return false;
				default:
					break;
				}
			}

			// Every other key is always enabled.
			return true;
		}

		@Override
		public void validate(
				final Collection < ? extends Key < ? >> keys,
				final AlgoInputSelection input,
				final ParameterValidationHandler handler,
				final Activity activity ) throws InterruptedException
		{
			// Ignores the given keys and input and runs the full outer validation with the stored
			// context.
			ExpressionTrackImportParameters.this.validate( handler, applicationContext, activity );
		}
	}
}
