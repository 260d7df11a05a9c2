/*
 * Loads classes whose files are stored encrypted: findClass looks up the resource named after the
 * class plus classSuffix, reads it through Encrypter's cipher stream and defines the decrypted
 * bytes. loadClass asks the parent first and falls back to findClass only when Flags.bypass is
 * zero. Because the parent also serves as delegate, addLocation extends the parent's plain search
 * path while registerLocation adds to this loader's own encrypted path.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.baseimplementation.license.Encrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public final class EncryptedClassLoader extends PathClassLoader
{
    /** loader for standard (unencrypted) class files */
    private PathClassLoader delegate;

    /** suffix used for encrypted classes */
    private static final String classSuffix = "".intern();

    public EncryptedClassLoader( PathClassLoader parent )
    {
        super( parent );
	// delegate and parent are the same object.
	delegate = parent;

    }

    @Override
    public final void addLocation( File f ) throws Exception
    {
	delegate.addLocation( f );
    }
    @Override
    public final void registerLocation( File f ) throws Exception
    {
	addURL( f.toURL() );
    }

    @Override
    public final Class loadClass( String name , boolean resolve ) throws ClassNotFoundException
    {
	Class clazz = null;

	// check whether the class has already been loaded
	clazz = findLoadedClass( name );

	// first, try the parent class loader
	try
	{
	  // A class found by the parent replaces any findLoadedClass result; parent errors are
	  // swallowed so the decrypting lookup can run.
	  clazz = getParent().loadClass( name );
	}
	catch ( ClassNotFoundException ex )
	{
	}
	catch ( ClassFormatError e )
	{
	}

	if ( (Flags.bypass == 0) && ( clazz == null ) ) {
	  try
	  {
	    clazz = findClass( name );
	  }
	   catch ( ClassNotFoundException e )
	  {
	    // When the decrypting lookup fails, the parent is asked again so that its
	    // ClassNotFoundException reaches the caller.
	    return getParent().loadClass( name );
	  }
        }


    if ( resolve )
      resolveClass( clazz );

    return clazz;
}

    @Override
    protected final Class findClass( String name ) throws ClassNotFoundException
    {

	boolean tifu = Flags.bypass != 0;
	// getResource searches the parent's path first and then this loader's registered URLs.
	URL url = getResource( name.replace( '.' , '/' ) + classSuffix );
	if ( url == null )
	{

	  throw new ClassNotFoundException(name);
	}

        Class clazz = null;
	InputStream in = null;
        try
        {

	// the class bytes are decrypted while reading
	in = Encrypter.getCipherInputStream( url.openStream() );


	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buffer = new byte[8192];
	int read = 0;
	// Copies the decrypted stream in 8 KB chunks until read returns 0 or -1.
	while( (read = in.read( buffer )) > 0 )
	  {
	    if (tifu)
	      break;
	    out.write( buffer , 0 , read );
	    }
	buffer = out.toByteArray();
	// Any Exception from opening the stream through to defining the class becomes
	// ClassNotFoundException for the name, and the finally block closes the stream.
	clazz = defineClass( name , buffer , 0 , buffer.length );
	}         catch ( Exception e )         {         throw new ClassNotFoundException(name);         }          finally         {         try         {         if ((tifu) || (in != null) )         in.close();         }         catch ( Exception e )         {         }         }
	return clazz;
    }

}
