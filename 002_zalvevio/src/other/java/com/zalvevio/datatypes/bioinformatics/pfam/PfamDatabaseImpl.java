/*
 * Holds a Pfam database as a named, versioned list of files, each kept as a byte array behind a
 * lazy reference. Instances are built through PfamDatabaseBuilder: each entry is streamed through
 * an EntryWriter into a fresh array, and finish appends its filename, length and reference to
 * three parallel lists that every reader indexes together. For serialization writeReplace flattens
 * those lists into a PfamDatabaseValue, and restoreState rebuilds the references from the stored
 * lengths and ids without touching the bytes.
 */
package com.zalvevio.datatypes.bioinformatics.pfam;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.pfam.PfamDatabaseValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;

public class PfamDatabaseImpl extends AbstractClcObject implements LazyReferenceUser, Replaceable, PfamDatabase
{
	@Override
	public String getClassKey()
	{
		return "PfamDatabase";
	}

	@Override
	public Icon getIcon()
	{
		return IconLoader.loadIcon( "clcobjects/pfam_database_16_n_p.png" );
	}

	/**
	 * Clones by streaming every stored file back through a new builder, so the copy gets arrays of
	 * its own rather than sharing references; an IOException while copying is logged and rethrown
	 * unchecked.
	 */
	@Override
	protected ClcObject createObjectInner()
	{
		final PfamDatabaseBuilder builder = PfamDatabaseBuilder.create();
		try
		{
			for( int i = 0; i < files.size(); ++i )
			{
				final IoArray.Byte array = files.get( i ).checkOut();
				builder.addEntry( filenames.get( i ), lengths.get( i ), new IoArrayInputStream( array ), NullActivity.INSTANCE );
			}
		}
		catch( final IOException e )
		{
			ClcLogger.Algo.error( "Could not clone pfam database", e );
			throw new RuntimeException( e );
		}
		final PfamDatabaseImpl result = builder.build( name, version );
		result.startNoUndoBlock();
		super.copyFields( result );
		result.endNoUndoBlock();
		return result;
	}

	/**
	 * Lazy reference to a byte IoArray whose length is kept so createObject can allocate the array
	 * at that size.
	 */
	private static final class ByteArrayLazyReference extends LazyReference<IoArray.Byte>
	{
		private static final long serialVersionUID = 1662922601656409355L;

		private final int length;

		ByteArrayLazyReference(
				final LazyReferenceUser parent,
				final int length,
				final String uniqueId)
		{
			super( parent, uniqueId );
			this.length = length;
		}

		/**
		 * Used by restoreState, which sets the stored id back onto the reference next to its
		 * unique id.
		 */
		ByteArrayLazyReference(
				final LazyReferenceUser parent,
				final int length,
				final String uniqueId,
				final int id)
		{
			this( parent, length, uniqueId );
			setId( id );
		}

		@Override
		protected IoArray.Byte createObject()
		{
			IoArray.Byte result;
			result = IoArrayFactory.createByteArray( length );
			// Arrays that are lazy-reference users get this reference as their parent.
			if( result instanceof LazyReferenceUser )
				((LazyReferenceUser) result).setLazyReferenceParent( this );
			return result;
		}
	}

	/**
	 * Callers can walk the file references but cannot add or remove entries through this list.
	 */
	@Override
	public List<LazyReference<?>> getLazyChildren()
	{
		return Collections.unmodifiableList( files );
	}

	/**
	 * Owns one new database from construction on; entries join it in the order they finish, build
	 * fills in name and version, and cleanup discards the arrays of every entry finished so far.
	 */
	public static final class PfamDatabaseBuilder implements Cleanupable
	{
		/**
		 * US locale keeps the version text the same on any system, e.g. 27.0 formats as 27 and
		 * 1234.5 as 1,234.5.
		 */
		private static final NumberFormat versionFormat = NumberFormat.getInstance( Locale.US );

		private final PfamDatabaseImpl database;

		public static PfamDatabaseBuilder create()
		{
			return new PfamDatabaseBuilder();
		}

		public PfamDatabaseBuilder()
		{
			database = new PfamDatabaseImpl();
		}

		/**
		 * The caller fills the returned writer with write calls and must call finish; the entry
		 * joins the database only at finish.
		 */
		public EntryWriter openEntry(
				final String filename,
				final int length)
		{
			return new EntryWriter( filename, length );
		}

		/**
		 * Copies the whole stream into a new entry; length sizes the array and scales progress,
		 * e.g. 4096 of 16384 bytes read reports 0.25, and progress is set to 1.0 once read returns
		 * zero or less.
		 */
		public PfamDatabaseBuilder addEntry(
				final String filename,
				final int length,
				final InputStream stream,
				final Activity activity) throws IOException
		{
			final EntryWriter w = new EntryWriter( filename, length );
			final BufferedInputStream is = new BufferedInputStream( stream );
			final byte[] buffer = new byte[ DEFAULT_BUFFER_SIZE ];
			long position = 0;
			int nRead = 0;
			while( (nRead = is.read( buffer )) > 0 )
			{
				w.write( buffer, 0, nRead );
				position += nRead;
				activity.setProgress( position / (double) length );
			}
			w.finish();
			activity.setProgress( 1.0 );
			return this;
		}

		/**
		 * Writes into one array through an open session; position is the array offset where the
		 * next write lands.
		 */
		public final class EntryWriter implements Cleanupable
		{
			private final String filename;
			private final ByteArrayLazyReference lazyFile;
			private IoArray.Session.Byte session;
			private int position;

			private EntryWriter(final String filename, final int fileLength)
			{
				this.filename = filename;
				this.lazyFile = new ByteArrayLazyReference( database,
						fileLength, LazyReference.getNewUniqueId() );
				// The array is checked out and a session opened at once, and the writer holds that
				// session until finish or cleanup closes it.
				this.session = lazyFile.checkOut().createSession();
				this.position = 0;
			}

			public EntryWriter write(final byte[] buffer)
			{
				return write( buffer, 0, buffer.length );
			}

			/**
			 * Copies length bytes from buffer starting at bufferPosition to the current offset and
			 * advances it, so successive calls append.
			 */
			public EntryWriter write(
					final byte[] buffer,
					final int bufferPosition,
					final int length)
			{
				session.arrayCopy( buffer, bufferPosition, position, length );
				position += length;
				return this;
			}

			/**
			 * Closes the session and checks the array back in, then appends to all three database
			 * lists together so they stay the same size; the recorded length is the array's own
			 * length, not the bytes written.
			 */
			public PfamDatabaseBuilder finish()
			{
				session.close();
				lazyFile.checkIn( session.getIoArray() );
				database.filenames.add( filename );
				database.lengths.add( session.getIoArray().length() );
				database.files.add( lazyFile );
				// With session null, a later cleanup on this writer does nothing.
				session = null;
				return PfamDatabaseBuilder.this;
			}

			@Override
			public void cleanup()
			{
				// Only a writer that has not finished still holds a session.
				if( session != null )
				{
					session.close();
					session = null;
				}
			}
		}

		/**
		 * Adds one entry named after the file's own name, sized by the file's length.
		 */
		public PfamDatabaseBuilder addFile(
				final File file,
				final Activity activity) throws FileNotFoundException, IOException
		{
			try( final FileInputStream fis = new FileInputStream( file ); )
			{
				// Entry lengths are ints, so larger files are rejected before any byte is read;
				// the try block still closes the stream.
				if( file.length() > Integer.MAX_VALUE )
					throw new RuntimeException(
							"File is too large. At most "
							+ Integer.MAX_VALUE
							+ " bytes are allowed." );
				addEntry( file.getName(), (int) file.length(), fis, activity );
			}
			return this;
		}

		/**
		 * Display name is name, " v" and the formatted version, e.g. Pfam and 27.0 give "Pfam
		 * v27"; the builder's single instance is returned, so a second build changes the same
		 * object.
		 */
		public PfamDatabaseImpl build(
				final String name,
				final double version)
		{
			database.name = name;
			database.version = version;
			database.startNoUndoBlock();
			database.setName( name + " v" + versionFormat.format( version ) );
			database.endNoUndoBlock();
			return database;
		}

		@Override
		public void cleanup()
		{
			// An EntryWriter that never finished is not in this list and needs its own cleanup.
			for( final ByteArrayLazyReference file : database.files )
				file.discardWithChildren();
		}
	}

	private static final long serialVersionUID = 8828593325682363981L;

	/**
	 * Chunk size addEntry reads per call.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	@Deprecated
	public PfamDatabaseImpl()
	{
	}

	private String name;
	private double version;
	/**
	 * Index i of filenames, lengths and files describes the same entry.
	 */
	private final List<String> filenames = CreateList.of();
	private final List<Integer> lengths = CreateList.of();
	private final List<ByteArrayLazyReference> files = CreateList.of();

	/**
	 * Stores only names, lengths and each reference's id and unique id, not the file bytes; the
	 * lengths let restoreState recreate references of the right size.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		final PfamDatabaseValue value = new PfamDatabaseValue();
		writeReplaceClcObject( value );
		value.dbName = name;
		value.dbVersion = version;
		value.filenames = filenames.toArray( new String[ filenames.size() ] );
		value.lengths = new int[ lengths.size() ];
		value.ids = new int[ files.size() ];
		value.uniqueIds = new String[ files.size() ];
		for( int i = 0; i < files.size(); ++i )
		{
			final ByteArrayLazyReference file = files.get( i );
			value.lengths[ i ] = lengths.get( i );
			value.ids[ i ] = file.getId();
			value.uniqueIds[ i ] = file.getUniqueId();
		}
		return value;
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		final PfamDatabaseValue value = (PfamDatabaseValue) state;
		restoreStateClcObject( value );
		name = value.dbName;
		version = value.dbVersion;
		// Loops over ids, so filenames, lengths and uniqueIds must hold at least as many elements.
		for( int i = 0; i < value.ids.length; ++i )
		{
			filenames.add( value.filenames[ i ] );
			lengths.add( value.lengths[ i ] );
			files.add( new ByteArrayLazyReference( this, value.lengths[ i ],
					value.uniqueIds[ i ], value.ids[ i ] ) );
		}
	}

	@Override
	public String getTypeName()
	{
		return "Pfam database";
	}

	/**
	 * Decided by filenames and lengths in order plus the file count; the bytes behind the
	 * references are not read.
	 */
	@Override
	protected boolean sameContentsAsInner(final AbstractClcObject other)
	{
		final PfamDatabaseImpl o = (PfamDatabaseImpl) other;
		if( !filenames.equals( o.filenames ) )
			return false;
		if( !lengths.equals( o.lengths ) )
			return false;
		if( files.size() != o.files.size() )
			return false;
		return true;
	}

	public String getDatabaseName()
	{
		return name;
	}

	public double getDatabaseVersion()
	{
		return version;
	}

	@Override
	public int size()
	{
		return filenames.size();
	}

	@Override
	public String getFilename(final int index)
	{
		return filenames.get( index );
	}

	/**
	 * Each call checks the array out and wraps it in a new stream.
	 */
	@Override
	public IoArrayInputStream getInputStream(final int index)
	{
		return new IoArrayInputStream( files.get( index ).checkOut() );
	}
}
