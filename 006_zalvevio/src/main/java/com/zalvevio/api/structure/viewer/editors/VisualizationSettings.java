/*
 * Holds the viewer's camera and rendering state (pivot, translation, rotation, projection, fog,
 * two lights, background color, hydrogen visibility and clipping) and sends it to OpenGL only when
 * needed. Setters store values and raise dirty flags. checkForUpdates applies projection, fog,
 * light1, light0 and clear color in that order, and each step returns at once unless its flag is
 * set, clearing the flag before issuing GL calls. setDirty raises every flag, so the next
 * checkForUpdates reissues the whole state.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.jogamp.opengl.GL2;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;

/**
 * The settings defining how the objects are drawn in the view. Specifics are projection, reflectiveness,
 * color, translation, rotation center et c.
 */
public final class VisualizationSettings
{
	/**
	 * isClippingEnabled treats every mode except NO_CLIPPING_MODE as active, but only while the
	 * clipping distance is above zero.
	 */
	public enum ClippingMode
	{
		NO_CLIPPING_MODE,
		SURFACE_CLIPPING_MODE,
		SURFACE_AND_MACROMOLECULES_CLIPPING_MODE;
	}

	/** The center of rotation, which is by default the same as the translation. */
	private Vector3 pivot = new Vector3( 0, 0, 0 );

	/** The center of translation, which is by default at the origin. */
	private Vector3 translation = new Vector3( 0, 0, 0 );

	/**
	 * This class never writes these axis vectors; the getters hand out the same instances for
	 * callers to fill, and transient keeps them out of Java serialization.
	 */
	private transient MutableVector3 screenIn = new MutableVector3();
	private transient MutableVector3 screenRight = new MutableVector3();
	private transient MutableVector3 screenUp = new MutableVector3();

	/** The current rotation of the object. */
	private MutableMatrix4 rotationMatrix = MutableMatrix4.createIdentity();

	/**
	 * farFog is derived in setFogStrength, and the defaults agree with it: strength 50 gives
	 * farFog = 18 + 1 + 6 = 25.
	 */
	private boolean fogEnabled = true; // wether the fog effect should be enabled or not
	private float nearFog = 18.0f; // the depth where objects begin to fade
	private float fogStrength = 50.0f; // value between 0 and 100
	private float farFog = 25.0f; // the depth where the fog is at full strength
	private float fogDensity = 0.35f; // the density of fog
	/**
	 * Starts true so that the first checkForUpdates sends the fog state.
	 */
	private boolean fogDirty = true;
	private float clippingDistance = 0f; // 0f means no clipping
	private ClippingMode clippingMode = ClippingMode.NO_CLIPPING_MODE;
	private boolean showAllHydrogens = true;
	private boolean showPolarHydrogens = true;
	private boolean orthographicProjectionEnabled = false; // wether next frame should use orthographic projection
	private double perspectiveAngle = 22.0;
	/**
	 * Starts true so that the first frame sets the viewport and the projection matrix.
	 */
	private boolean projectionDirty = true; // signal for next frame that new screen geometry
	private Vector3 backgroundColor = new Vector3( 0f );
	private boolean backgroundColorDirty = true;
	private DefaultColorSchemes defaultColorScheme = new DefaultColorSchemes();

	/**
	 * Bound to the fixed-function GL light slots 0 and 1; checkForUpdates updates light1 before
	 * light0.
	 */
	private LightSource light0 = new LightSource( GL2.GL_LIGHT0, 
			new Vector3( 0, 120, 30 ), 
			new Vector3( 0.2 ), 
			new Vector3( 0.5, 0.4, 0.3 ),
			new Vector3( 0.5 ) );
	private LightSource light1 = new LightSource( GL2.GL_LIGHT1, 
			new Vector3( -10, 20, 100 ), 
			new Vector3( 0.1 ), 
			new Vector3( 0.4 ),
			new Vector3( 0.11 ) );

	/**
	 * Used as the near and far planes for both glOrtho and gluPerspective; the model view is
	 * shifted to z = -20, which puts the origin between them.
	 */
	private static final double FAR_CLIPPING_VALUE = 60;
	private static final double NEAR_CLIPPING_VALUE = 5;

	public MutableMatrix4 getRotationMatrix()
	{ return rotationMatrix; }

	public Vector3 getBackgroundColor()
	{ return backgroundColor; }

	/**
	 * Also marks fog dirty because updateFog takes the fog color from the background color, so fog
	 * fades objects into the background.
	 */
	public void setBackgroundColor( Vector3 color )
	{
		backgroundColor = color;
		backgroundColorDirty = true;
		fogDirty = true;
	}

	public boolean isShowAllHydrogens()
	{ return showAllHydrogens; }
	public void setShowAllHydrogens( boolean showAllHydrogens )
	{ this.showAllHydrogens = showAllHydrogens; }
	public boolean isShowPolarHydrogens()
	{ return showPolarHydrogens; }
	public void setShowPolarHydrogens( boolean showPolarHydrogens )
	{ this.showPolarHydrogens = showPolarHydrogens; }

	/**
	 * Heavy atoms are always shown, and every atom is shown while showAllHydrogens is set.
	 * Otherwise a hydrogen is shown only when polar hydrogens are enabled and the molecule reports
	 * it as polar, so with both flags false no hydrogens are drawn.
	 */
	public boolean showAtom( Molecule molecule, Atom atom )
	{
		if ( atom.isHeavy() || showAllHydrogens )
			return true;
					
		return showPolarHydrogens && molecule.isPolarHydrogenCached( atom );
	}

	public boolean isOrthographicProjectionEnabled()
	{ return orthographicProjectionEnabled; }
	/**
	 * A real change resets translation to zero and forces the projection to be rebuilt; setting
	 * the current value does nothing.
	 */
	public void setOrthographicProjectionEnabled( boolean enabled )
	{
		if ( orthographicProjectionEnabled != enabled )
		{
			orthographicProjectionEnabled = enabled;
			projectionDirty = true;
			setTranslation( Vector3.ZERO );
		}
	}

	public double getPerspectiveAngle()
	{ return perspectiveAngle; }
	public void setPerspectiveAngle( double angle )
	{
		if ( perspectiveAngle != angle )
		{
			perspectiveAngle = angle;
			projectionDirty = true;
			setTranslation( Vector3.ZERO );
		}
	}
	/**
	 * Returns tan of half the perspective angle, so the default 22 degrees gives tan(11°) ≈ 0.194;
	 * in orthographic mode it returns a fixed 0.05 instead.
	 */
	public float getPerspectiveFactor()
	{
		float ret = (float)Math.tan( Math.toRadians( getPerspectiveAngle() / 2.0 ) );
		if ( isOrthographicProjectionEnabled() )
			ret = 0.05f; // don't set to zero!
		return ret;
	}

	public boolean isFogEnabled()
	{ return fogEnabled; }

	public void setFogEnabled( boolean fogEnabled )
	{
		if ( this.fogEnabled != fogEnabled )
		{
			this.fogEnabled = fogEnabled;
			fogDirty = true;
		}
	}

	public float getNearFog()
	{ return nearFog; }

	public float getFarFog()
	{ return farFog; }

	/**
	 * Maps strength 0..100 to pro = (100 - strength) / 100, scaled by 12 below 0.5 and by 6 + 80 *
	 * (pro - 0.5) above it, so both branches give 6 at 0.5. Strength 100 gives farFog = nearFog +
	 * 1 = 19, and strength 0 gives 18 + 1 + 46 = 65. The input is not clamped: strength 110 gives
	 * pro = -0.1 and farFog = 17.8.
	 */
	public void setFogStrength( float fogStrength )
	{
		if ( this.fogStrength == fogStrength )
			return;
		
		this.fogStrength = fogStrength;
		float pro = (100 - fogStrength) / 100;
		if ( pro < 0.5 )
			pro *= 12.0;
		else
			pro = 6 + 80 * (pro-0.5f);
		farFog = nearFog + 1 + pro; // the fogStrength will decrease as farFog increases
		
		fogDirty = true;
	}

	public float getFogDensity()
	{ return fogDensity; }
	
	/**
	 * Must run with a current GL context. Because updateProjection leaves GL_MODELVIEW selected
	 * and reset to the -20 shift, the later steps run with that matrix mode active.
	 */
	void checkForUpdates( Context3D context, float mappingWidth, float mappingHeight )
	{
		updateProjection( context, mappingWidth, mappingHeight);
		updateFog( context );
		getLight1().updateLights( context );
		getLight0().updateLights( context );
		updateClearColor( context );
	}

	/**
	 * Forces the next checkForUpdates to reissue the projection, fog, both lights and the clear
	 * color.
	 */
	void setDirty()
	{
		fogDirty = true;
		backgroundColorDirty = true;
		getLight0().setDirty();
		getLight1().setDirty();
		projectionDirty = true;
	}

	private void updateClearColor( Context3D context )
	{
		if ( !backgroundColorDirty )
			return;

		backgroundColorDirty = false;
		context.getGl().glClearColor(
				( float ) backgroundColor.getX(), ( float ) backgroundColor.getY(),
				( float ) backgroundColor.getZ(), 1 );
	}

	/**
	 * aspectRatio is height / width, so 800x600 gives 0.75. The orthographic box then spans x
	 * -1..1 and y -0.75..0.75, and gluPerspective gets width / height (1.333) with
	 * perspectiveAngle as its vertical field of view.
	 */
	private void updateProjection( Context3D context, float mappingWidth, float mappingHeight )
	{
		if ( !projectionDirty )
			return;

		projectionDirty = false;

		double left = -1;
		double right = 1;
		double bottom = -1;
		double top = 1;
		float aspectRatio = mappingHeight / mappingWidth;
		bottom *= aspectRatio;
		top *= aspectRatio;

		context.getGl().glViewport( 0, 0, ( int ) mappingWidth, ( int ) mappingHeight );
		context.getGl().glMatrixMode( GL2.GL_PROJECTION );
		context.getGl().glLoadIdentity();

		if ( orthographicProjectionEnabled )
		{
			context.getGl().glOrtho( left, right, bottom, top, NEAR_CLIPPING_VALUE, FAR_CLIPPING_VALUE );
		}
		else
		{
			double screenAngle = perspectiveAngle;

			double ratio = 1.0 / aspectRatio;
			context.getGlu().gluPerspective( screenAngle, ratio, NEAR_CLIPPING_VALUE, FAR_CLIPPING_VALUE );
		}

		// Resets the model view as well, discarding any earlier model-view transform, and moves
		// the scene 20 units into the screen.
		context.getGl().glMatrixMode( GL2.GL_MODELVIEW );
		context.getGl().glLoadIdentity();
		context.getGl().glTranslated( 0, 0, -20 );
	}

	/**
	 * fogMode here is only 0 or 1, so enabled fog is linear from nearFog to farFog, colored with
	 * the background.
	 */
	private void updateFog( Context3D context )
	{
		if ( !fogDirty )
			return;

		fogDirty = false;

		int fogMode = 0;
		if ( fogEnabled )
			fogMode = 1;

		switch ( fogMode )
		{
			case 1 : context.getGl().glFogi( GL2.GL_FOG_MODE, GL2.GL_LINEAR ); break;
			case 2 : context.getGl().glFogi( GL2.GL_FOG_MODE, GL2.GL_EXP ); break;
			case 3 : context.getGl().glFogi( GL2.GL_FOG_MODE, GL2.GL_EXP2 ); break;
			case 0 : // fog mode == 0 means disable fog
			{
				// Returns before sending any fog parameters; setFogEnabled marks fog dirty, so
				// they are all sent again when fog is re-enabled.
				context.getGl().glDisable( GL2.GL_FOG );
				return;
			}
		}
		context.getGl().glFogfv( GL2.GL_FOG_COLOR, backgroundColor.toFloatArray4(), 0 );
		context.getGl().glFogf( GL2.GL_FOG_DENSITY, fogDensity );

		context.getGl().glHint( GL2.GL_FOG_HINT, GL2.GL_DONT_CARE );
		context.getGl().glFogf( GL2.GL_FOG_START, nearFog );
		context.getGl().glFogf( GL2.GL_FOG_END, farFog );
		context.getGl().glEnable( GL2.GL_FOG );
	}

	public Vector3 getPivot()
	{ return pivot; }
	public void setPivot( Vector3 pivot )
	{ this.pivot = pivot; }

	public Vector3 getTranslation()
	{ return translation; }
	public void setTranslation( Vector3 translation )
	{ this.translation = translation; }

	public DefaultColorSchemes getDefaultColorScheme()
	{ return defaultColorScheme; }
	public void setDefaultColorScheme( DefaultColorSchemes defaultColorScheme )
	{ this.defaultColorScheme = defaultColorScheme; }

	public LightSource getLight0()
	{	return light0;	}
	public void setLight0( LightSource light )
	{ light0 = light; }

	public LightSource getLight1()
	{	return light1;	}
	public void setLight1( LightSource light )
	{	light1 = light;	}

	public MutableVector3 getScreenIn()
	{
		return screenIn;
	}

	public MutableVector3 getScreenRight()
	{
		return screenRight;
	}

	public MutableVector3 getScreenUp()
	{
		return screenUp;
	}

	/**
	 * Matrices whose isValid returns false are ignored and the previous rotation is kept; a valid
	 * matrix is stored by reference.
	 */
	public void setRotationMatrix( MutableMatrix4 newRotationMatrix )
	{
		if ( !newRotationMatrix.isValid() )
			return;
		
		this.rotationMatrix = newRotationMatrix;
	}

	/**
	 * Must be called whenever the mapping size passed to checkForUpdates changes, because
	 * updateProjection sets no viewport while the flag is clear.
	 */
	void setProjectionDirty()
	{ this.projectionDirty = true; }

	public void setClippingDistance( float newDistance )
	{
		if ( this.clippingDistance == newDistance )
			return;
		
		this.clippingDistance = newDistance;
	}

	public float getClippingDistance()
	{
		return clippingDistance;
	}

	public boolean isClippingEnabled()
	{
		return clippingMode != ClippingMode.NO_CLIPPING_MODE && getClippingDistance() > 0.0;
	}

	public void setClippingMode( ClippingMode mode )
	{
		this.clippingMode = mode;
	}

	public ClippingMode getClippingMode()
	{
		return clippingMode;
	}
}
