/*
 * Renames each selected object to a name computed from the rename parameters, handing each actual
 * rename to the supplied executor. A single GenerateNameContext spans the whole run, so all inputs
 * share one date and the enumeration advances once per input that is not refused. Inputs whose new
 * name would be blank while the old one is not are left unchanged, and after the loop they are
 * reported together in one warning exception.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

@NonExclusive
public abstract class RenameObjectAlgo extends AbstractRenameAlgo<ClcObject> {
	public static long algoVersionUID = 8342607318967118494L;
	public static final String CLASS_KEY = "rename_elements";
	public static final String NAME = "Rename Elements";
	public static final double VERSION = 1.0;

	public RenameObjectAlgo( ApplicationContext applicationContext ) {
		super( applicationContext );
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	protected RenameObjectParameters getInterpreter( AlgoParameters parameters ) {
		return new RenameObjectParameters( parameters );
	}

	@Override
	public void calculate( OutputHandler handler, CallableExecutor objectModificationExecutor ) throws AlgoException, InterruptedException {
		List<ClcObject> inputs = getInputs();
		int count = inputs.size();

		Collection<ClcObject> havingBlankNames = new ArrayList<ClcObject>();

		Activity activity = getActivity();

		// One interpreter is built for the whole run from the current parameters.
		RenameObjectParameters params = getInterpreter( getParameters() );
		GenerateNameContext ctx = new GenerateNameContext();

		for( int i = 0; i < count; i++ ) {
			final ClcObject input = inputs.get( i );
			final String inputName = input.getName();

			activity.setCurrentActivity( "Renaming " + inputName );

			final String outputName = getNewName( input, params, ctx );

			// A blank result is refused only when the old name was non-blank. A refused input
			// skips the rename, the stop check, the progress update and ctx.next(), so the next
			// input receives the same enumeration number.
			if( StringUtils.isBlank( outputName ) && StringUtils.isNotBlank( inputName ) ) {
				havingBlankNames.add( input );
			}
			else {
				// These values must be final because the anonymous Callable captures them.
				final ClcObject output = input;

				if( !outputName.equals( inputName ) ) {
					handler.postStatus( "Renaming '" + inputName + "' to '" + outputName + "'", this );
					objectModificationExecutor.execute( new Callable<Object>() {
						public Object call() throws Exception {
							setObjectName( output, outputName );
							return null;
						}
					} );
				}
				else {
					handler.postStatus( "Not renaming '" + inputName + "', the new name is the same as the old", this );
				}

				activity.checkStop();
				activity.setProgress( i, count );
				ctx.next();
			}
		}

		// This is thrown only after every other input has been handled. For example, blank results
		// for "A" and "B" give "New names were empty for A, B".
		if( havingBlankNames.size() > 0 ) {
			String msg;
			if( havingBlankNames.size() > 1 ) {
				Collection<String> originalNamesBecomingBlank = new ArrayList<String>( havingBlankNames.size() );
				for( ClcObject input : havingBlankNames )
					originalNamesBecomingBlank.add( input.getName() );

				msg = "New names were empty for " + StringUtils.join( originalNamesBecomingBlank, ", " );
			}
			else {
				String originalName = havingBlankNames.iterator().next().getName();
				msg = "New name was empty for " + originalName;
			}

			throw new AlgoWarningException( msg );
		}
	}

	/**
	 * With a parent, the rename goes through the parent's renameChild, and only a parentless
	 * object is renamed directly with setName.
	 */
	protected void setObjectName( ClcObject target, String newName ) throws AlgoException {
		PersistenceContainer parent = target.getParent();
		if( parent != null )
			parent.renameChild( target, newName );
		else
			target.setName( newName );
	}

	@Override
	protected String getNameByPattern( String pattern, ClcObject object, GenerateNameContext ctx ) {
		// Pattern expansion for objects is delegated to ObjectNameGenerator together with the
		// run's context.
		return ObjectNameGenerator.getName( pattern, object, ctx );
	}
}
