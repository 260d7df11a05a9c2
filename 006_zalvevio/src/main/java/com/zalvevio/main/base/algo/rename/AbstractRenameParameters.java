/*
 * Declares the keys for a rename operation: a mode selector plus text, count and regex keys, each
 * placed in the parameter group of the mode that uses it. The constructor gathers all nine keys
 * into one container, which backs default values and key lookup. isEnabled and
 * getKeysForRenameMode use the chosen mode, or its group, to pick out the keys that matter.
 * validateInterdependencies checks that the active mode has enough input, and it runs only through
 * the standalone key checker, which adds it after the ordinary validation. Subclasses supply the
 * search guides offered for the name text fields.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.regex.RegExpSearchGuides;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractRenameParameters extends AlgoParametersInterpreter {
	/* Define parameter groups for key dependencies */
    public final ParameterGroup top = ParameterGroup.topLevel( "top", "Parameters" );
    /**
     * Groups are declared before the keys because field initializers run in textual order, and
     * each key's inGroup call needs its group to be already set.
     */
    public final ParameterGroup modeGroup = ParameterGroup.childOf( top, "Rename options" );
    /**
     * Each mode group is titled with its mode's display name, so a group's title is the same text
     * as the matching entry in the mode selector.
     */
    public final ParameterGroup addToNameGroup = ParameterGroup.childOf( top, RenameMode.ADD_TO_NAME.getName() );  
    public final ParameterGroup removeFromNameGroup = ParameterGroup.childOf( top, RenameMode.REMOVE_FROM_NAME.getName() ); 
    public final ParameterGroup replacePartGroup = ParameterGroup.childOf( top, RenameMode.REPLACE_PART.getName() );
    public final ParameterGroup replaceFullGroup = ParameterGroup.childOf( top, RenameMode.REPLACE_FULL.getName() );
    
	/** Renaming mode */
	public final EnumKey< RenameMode > renameMode = 
		Keys.newEnumKey( this, "renameMode", RenameMode.class )
			.withOptionKey( "rename-mode" )
			.labelled( "How to rename" )
			.mandatory()
			.defaultsTo( RenameMode.ADD_TO_NAME )
			.inGroup( modeGroup )
			.done();

	// ADD_TO_NAME

	/** Text to add to beginning of name */
	public final GuidedStringKey addToNameBeginning =
		Keys.newGuidedStringKey( this, "addToNameBeginning" )
			.withOptionKey( "add-to-name-begin" )
			.labelled( "Add to start of name" )
			.setGuides( getNameSearchGuides() )
			.optional()
			.inGroup( addToNameGroup )
			.done();


	/** Text to add to end of name */
	public final GuidedStringKey addToNameEnding =
		Keys.newGuidedStringKey( this, "addToNameEnding" )
			.withOptionKey( "add-to-name-end" )
			.labelled( "Add to end of name" )
			.setGuides( getNameSearchGuides() )
			.optional()
			.inGroup( addToNameGroup )
			.done();


	// REMOVE_FROM_NAME

	/** Amount of text to remove from beginning of name */
	public final IntegerKey removeFromBeginningCount =
		Keys.newIntegerKey( this, "removeFromBeginningCount" )
			.withOptionKey( "remove-from-begin-count" )
			.labelled( "Remove from start of name" )
			.describedAs( "The number of characters to remove from the start of the name" )
			.optional()
			.minMax( 0, null )
			.defaultsTo( 0 )
			.inGroup( removeFromNameGroup )
			.done();

	/** Amount of text to remove from the end of name */
	public final IntegerKey removeFromEndingCount =
		Keys.newIntegerKey( this, "removeFromEndingCount" )
			.withOptionKey( "remove-from-end-count" )
			.labelled( "Remove from end of name" )
			.describedAs( "The number of characters to remove from the end of the name" )
			.optional()
			.minMax( 0, null )
			.defaultsTo( 0 )
			.inGroup( removeFromNameGroup )
			.done();

	// REPLACE_PART

	/** Subject to replace */
	public final GuidedStringKey replacePartToReplace =
		Keys.newGuidedStringKey( this, "replacePartToReplace" )
			.withOptionKey( "replace-part-to-replace" )
			.labelled( "Replace" )
			.describedAs( "The part of the name to be replaced" )
			.setGuides( RegExpSearchGuides.getSearchGuides( "Regular Expression: " ) )
			.optional()
			.inGroup( replacePartGroup )
			.done();

	/** Subject to replace with */
	public final GuidedStringKey replacePartReplaceWith =
		Keys.newGuidedStringKey( this, "replacePartReplaceWith" )
			.withOptionKey( "replace-part-replace-with" )
			.labelled( "With" )
			.describedAs( "The term to use when partially replacing a name" )
			.setGuides( getNameSearchGuides() )
			.optional()
			.inGroup( replacePartGroup )
			.done();

	/** Replacement subject is to be treated as regexp */
	public final BooleanKey replacePartRegex =
		Keys.newBooleanKey( this, "replacePartRegex" )
			.withOptionKey( "replace-part-regex" )
			.labelled( "Interpret '" + replacePartToReplace.getShortDescription() + "' and '" + StringUtils.uncapitalize( replacePartReplaceWith.getShortDescription() ) + "' as Java regular expressions" )
			.describedAs( "Interpret terms provided for partial replacement as regular expressions" )
			.mandatory()
			.defaultsTo( false )
			.inGroup( replacePartGroup )
			.done();

	/** replacement text */
	public final GuidedStringKey replaceFullReplaceWith =
		Keys.newGuidedStringKey( this, "replaceFullReplaceWith" )
			.withOptionKey( "replace-full-replace-with" )
			.labelled( "Replace with" )
			.describedAs( "The new name for the element" )
			.setGuides( getNameSearchGuides() )
			.optional()
			.inGroup( replaceFullGroup )
			.done();

	/**
	 * Holds all nine keys. It is built in the constructor, which runs after the superclass
	 * constructor and after every field initializer, so each key field is already set when it is
	 * used here.
	 */
	private final KeyContainer keys;

	/* ctor */
	public AbstractRenameParameters( AlgoParameters parameters ) {
		super( parameters );
		keys = new KeyContainer(
			renameMode,
			addToNameBeginning,
			addToNameEnding,
			removeFromBeginningCount,
			removeFromEndingCount,
			replacePartToReplace,
			replacePartReplaceWith,
			replacePartRegex,
			replaceFullReplaceWith );
	}

	/**
	 * Called once for each of the four name-text keys from their field initializers. These run
	 * while this class is being constructed, before any subclass field is assigned, so an
	 * implementation must not depend on subclass instance state.
	 */
	protected abstract List<SearchGuide> getNameSearchGuides();

	@Override
	public void setToDefault() {
		// Delegates to the container, which covers all nine keys. The keys that declare defaults
		// return to ADD_TO_NAME, 0, 0 and false.
		keys.setToDefault();
	}

	public Set<String> getKeys() {
		// Key names come from the same container as getKeyObjects, so both describe the same nine
		// keys.
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public KeyChecker createKeyChecker( ApplicationContext applicationContext ) {
		// This checker validates only through the inherited validate, so the cross-key rules in
		// validateInterdependencies are not run by it.
		return new RenameKeyChecker( applicationContext );
	}

	public KeyChecker createKeyCheckerForStandalone( ApplicationContext applicationContext ) {
		// Adds validateInterdependencies on top of the plain checker's validation, so
		// mode-specific completeness is enforced only for callers that ask for this checker.
		return new RenameStandaloneKeyChecker( applicationContext );
	}

	public void validateInterdependencies( ParameterValidationHandler validatorHandler, ApplicationContext applicationContext ) {
		// Only the keys of the chosen mode are checked, and values left in other modes' keys are
		// ignored.
		RenameMode mode = renameMode.get();
		switch( mode ) {
			case ADD_TO_NAME:
				// Passes if either text is non-blank. Whitespace-only text counts as blank, so "
				// " in both fields fails.
				if( StringUtils.isBlank( addToNameBeginning.get() ) && StringUtils.isBlank( addToNameEnding.get() ) )
					validatorHandler.postInconsistentParameters( "Name to add must be given", addToNameBeginning, addToNameEnding );
				break;

			case REMOVE_FROM_NAME:
				Integer fromBeginning = removeFromBeginningCount.get();
				Integer fromEnding = removeFromEndingCount.get();
				// A null count is treated like 0. For example, begin 0 with end 3 passes, while
				// begin null with end 0 fails.
				if( ( fromBeginning == null || 0 == fromBeginning ) && ( fromEnding == null || 0 == fromEnding ) )
					validatorHandler.postInconsistentParameters( "Number of characters to remove must be given", removeFromBeginningCount, removeFromEndingCount );
				break;
	
			case REPLACE_PART:
				// Uses isEmpty rather than isBlank, so a whitespace-only term such as " " is
				// accepted as the text to replace.
				if( StringUtils.isEmpty( replacePartToReplace.get() ) )
					validatorHandler.postMissingParameter( replacePartToReplace );
				else if( replacePartRegex.get() )
					try {
						// The pattern is compiled only to test its syntax and the result is
						// discarded. An unbalanced pattern such as "a(b" is reported against the
						// replace key with the parser's description of the error, and the
						// replacement text is not compiled.
						String regex = replacePartToReplace.get();
						Pattern.compile( regex );
					}
					catch( PatternSyntaxException e ) {
						validatorHandler.postInvalidParameter( "Invalid pattern: " + e.getDescription(), replacePartToReplace );
					}
				break;
	
			case REPLACE_FULL:
				// Whitespace-only text counts as missing, the same rule used for ADD_TO_NAME.
				if( StringUtils.isBlank( replaceFullReplaceWith.get() ) )
					validatorHandler.postMissingParameter( replaceFullReplaceWith );
				break;
		}
	}

	public Collection< ? extends Key<?> > getKeysForRenameMode( RenameMode renameMode ) {
		// Keys are matched by reference against the mode's group. renameMode sits in modeGroup, so
		// it is never part of the result; REMOVE_FROM_NAME, for example, yields just the two count
		// keys.
		ParameterGroup groupForRenameMode = getParameterGroupForRenameMode( renameMode );
		
		Collection<Key<?>> result = new ArrayList<Key<?>>();
		
		Collection<Key<?>> keyObjects = getKeyObjects();
		for( Key<?> key : keyObjects ) {
			if( groupForRenameMode == key.getGroup() )
				result.add( key );
		}
		
		return result;
	}
	
	private ParameterGroup getParameterGroupForRenameMode( RenameMode renameMode ) {
		// Maps each mode to the group its keys were placed in when they were declared.
		switch( renameMode ) {
		case ADD_TO_NAME:
			return addToNameGroup;
		case REMOVE_FROM_NAME:
			return removeFromNameGroup;
		case REPLACE_PART:
			return replacePartGroup;
		case REPLACE_FULL:
			return replaceFullGroup;
		}
		
		// The compiler does not treat a switch statement over an enum as covering every constant,
		// so this throw is needed. It is reached only for a constant that has no case above.
		throw new IllegalArgumentException( "Unexpected rename-mode" );
	}

	public boolean isEnabled( Key< ? > key ) {
		// The mode is read again on each call, so the answer follows later changes to the mode
		// key.
		RenameMode mode = renameMode.get();
	
		// Keys are matched against the fields with equals.
		if( addToNameBeginning.equals( key ) || addToNameEnding.equals( key ) )
			return RenameMode.ADD_TO_NAME == mode;
		else if( removeFromBeginningCount.equals( key ) || removeFromEndingCount.equals( key ) )
			return RenameMode.REMOVE_FROM_NAME == mode;
		else if( replacePartToReplace.equals( key ) || replacePartRegex.equals( key ) || replacePartReplaceWith.equals( key ) )
			return RenameMode.REPLACE_PART == mode;
		else if( replaceFullReplaceWith.equals( key ) )
			return RenameMode.REPLACE_FULL == mode;

		// Reached for renameMode itself and for any key not listed above, and all of these stay
		// enabled.
		return true;
	}

	/**
	 * An inner class, so it can call the outer instance's isEnabled and validate. Its caching base
	 * is given this interpreter's underlying parameters.
	 */
	private class RenameKeyChecker extends CachingKeyChecker {
		/**
		 * Passed on to validate here and to validateInterdependencies in the standalone subclass.
		 */
		protected final ApplicationContext applicationContext;

		public RenameKeyChecker( ApplicationContext applicationContext ) {
			super( AbstractRenameParameters.this.getAlgoParameters() );
			this.applicationContext = applicationContext;
		}

		@Override
		public boolean isEnabled( Key< ? > key, AlgoInputSelection input, Activity activity ) throws InterruptedException {
			// The input selection and the activity are ignored, since enablement depends only on
			// the current mode.
			return AbstractRenameParameters.this.isEnabled( key );
		}

		@Override
		public void validate( Collection< ? extends Key< ? >> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity ) throws InterruptedException {
			// The keys argument is ignored, and the whole interpreter is validated through the
			// inherited validate.
			AbstractRenameParameters.this.validate( handler, applicationContext, activity );
		}
	}
	
	/**
	 * Extends the plain checker only to add the cross-key rules after the base validation.
	 */
	private class RenameStandaloneKeyChecker extends RenameKeyChecker {
		public RenameStandaloneKeyChecker( ApplicationContext applicationContext ) {
			super( applicationContext );
		}

		@Override
		public void validate( Collection< ? extends Key< ? >> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity ) throws InterruptedException {
			super.validate( keys, input, handler, activity );
			// Runs after the base validation, so problems from both sets of rules go to the same
			// handler within one call.
			validateInterdependencies( handler, applicationContext );
		}
	}

	/**
	 * Each constant carries a display name and a description. getName returns this display text
	 * rather than the constant name that Enum.name gives, and the groups above use it as their
	 * titles.
	 */
	public enum RenameMode implements Named, Described {
		ADD_TO_NAME( "Add text to name", "Add given text before or after the name" ),
		REMOVE_FROM_NAME( "Shorten name", "Remove a given number of characters from the beginning or end of the name" ),
		REPLACE_PART( "Replace part of name", "Replace part of the name by supplying text or a regular expression" ),
		REPLACE_FULL( "Replace full name", "Replaces the existing name with a new name" );

		private final String name;
		private final String description;

		private RenameMode( String name, String description ) {
			this.name = name;
			this.description = description;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return description;
		}
		
		public static Collection<RenameMode> getAll() {
			// Returns a fixed-size list backed by a fresh values() array, in declaration order.
			return Arrays.asList( values() );
		}
	}
}
