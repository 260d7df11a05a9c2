/*
 * Holds a set of named byte files as one database object with a name and version, each file kept
 * in its own lazily created byte array. Builder assembles an instance: each EntryWriter allocates
 * an array of the declared size and writes bytes into it in order. On commit it appends the
 * entry's filename, length and reference to three parallel lists that share one index per entry.
 * Serialization flattens those lists into a PfamDatabaseValue and restoreState rebuilds references
 * with the same ids, while cloning streams every entry through a new Builder.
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
import com.zalvevio.base.algo.pfam.PfamDatabaseResource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.pfam.PfamDatabaseValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class PfamDatabaseImpl extends AbstractClcObject implements LazyReferenceUser, Replaceable, PfamDatabase
{

	private static final long serialVersionUID = 8828593325682363981L;

	@Override
	public String getClassKey()
	{
		return "PfamDatabase";
	}

	@Override
	public Icon getIcon()
	{
		return IconLoader.loadIcon("clcobjects/pfam_database_16_n_p.png");
	}

	public static final int DEFAULT_BUFFER_SIZE = 8192;

	public static final class Builder implements Cleanupable
	{

		/**
		 * The instance being filled; build returns this same object, so one Builder yields one
		 * database.
		 */
		private final PfamDatabaseImpl database = new PfamDatabaseImpl();

		public static Builder create()
		{
			return new Builder();
		}

		public EntryWriter openEntry(final String name, final int size)
		{
			return this.new EntryWriter(name, size);
		}

		/**
		 * Copies stream into a new entry of size bytes, reporting bytesRead/size as progress and
		 * 1.0 after commit. The loop stops at the first read that returns 0 or less.
		 */
		public Builder addStream(final String name, final int size, final InputStream stream, final Activity activity) throws IOException
		{
			final EntryWriter writer = this.new EntryWriter(name, size);

			final BufferedInputStream bis = new BufferedInputStream(stream);
			final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			long bytesRead = 0;
			int read = 0;
			while ((read = bis.read(buffer)) > 0)
			{
				writer.writeRange(buffer, 0, read);
				bytesRead += read;
				activity.setProgress((double) bytesRead / size);
			}
			writer.commit();
			activity.setProgress(1.0);
			return this;
		}

		public Builder addFile(final File file, final Activity activity) throws FileNotFoundException, IOException
		{
			try (InputStream stream = new FileInputStream(file))
			{
				// The check runs inside the try, so the stream is still closed when a file over
				// Integer.MAX_VALUE bytes is refused.
				if (file.length() > Integer.MAX_VALUE){
					throw new RuntimeException("File is too large. At most 2147483647 bytes are allowed.");
				}
				this.addStream(file.getName(), (int) file.length(), stream, activity);
			}
			return this;
		}

		public PfamDatabaseImpl build(final String name, final double version)
		{
			// The raw name and version are stored first, then the display name is set from both.
			database.name = name;
			database.version = version;
			database.startNoUndoBlock();
			database.setName(PfamDatabaseResource.formatDescription(name, version));
			database.endNoUndoBlock();
			return database;
		}

		/**
		 * Writes one entry in order: each writeRange copies at offset and then advances offset by
		 * len, so successive ranges land back to back in the array of the declared length.
		 */
		public final class EntryWriter implements Cleanupable
		{

			private final String filename;

			private final ByteArrayLazyReference reference;

			private IoArray.Session.Byte session;

			private int offset;

			private EntryWriter(final String filename, final int length)
			{
				this.filename = filename;
				this.reference = new ByteArrayLazyReference(database, length, LazyReference.getNewUniqueId());
				// The array is checked out and a session opened up front; session stays non-null
				// until commit or cleanup closes it.
				this.session = this.reference.checkOut().createSession();
				this.offset = 0;
			}

			public EntryWriter write(final byte[] bytes)
			{
				return this.writeRange(bytes, 0, bytes.length);
			}

			public EntryWriter writeRange(final byte[] bytes, final int off, final int len)
			{
				session.arrayCopy(bytes, off, offset, len);
				offset += len;
				return this;
			}

			/**
			 * Closes the session before checking the array back in, then records filename, array
			 * length and reference together so the three lists stay aligned. Call it at most once,
			 * since it sets session to null.
			 */
			public Builder commit()
			{
				session.close();
				reference.checkIn(session.getIoArray());
				database.filenames.add(filename);
				database.lengths.add(session.getIoArray().length());
				database.files.add(reference);
				session = null;
				return Builder.this;
			}

			/**
			 * Only closes an open session; an uncommitted entry is never added to the database's
			 * lists.
			 */
			@Override
			public void cleanup()
			{
				if (session != null)
				{
					session.close();
					session = null;
				}
			}

		}

		@Override
		public void cleanup()
		{
			// Discards only committed entries, since uncommitted writers never add their reference
			// to files.
			for (final ByteArrayLazyReference reference : database.files)
			{
				reference.discardWithChildren();
			}
		}

	}

	/**
	 * Lazy reference to one entry's bytes. It keeps the length so createObject can allocate an
	 * array of that size, and the four-argument form also restores a saved id.
	 */
	private static final class ByteArrayLazyReference extends LazyReference<IoArray.Byte>
	{

		private static final long serialVersionUID = 1662922601656409355L;

		private final int length;

		ByteArrayLazyReference(final LazyReferenceUser lrp, final int length, final String uniqueId)
		{
			super(lrp, uniqueId);
			this.length = length;
		}

		ByteArrayLazyReference(final LazyReferenceUser lrp, final int length, final String uniqueId, final int id)
		{
			this(lrp, length, uniqueId);
			this.setId(id);
		}

		@Override
		protected IoArray.Byte createObject()
		{
			final IoArray.Byte result = IoArrayFactory.createByteArray(length);
			if (result instanceof LazyReferenceUser)
			{
				((LazyReferenceUser) result).setLazyReferenceParent(this);
			}
			return result;
		}

	}

	private String name;

	private double version;

	/**
	 * filenames, lengths and files are parallel: index i of each describes the same entry.
	 */
	private final List<String> filenames = CreateList.of();

	private final List<Integer> lengths = CreateList.of();

	private final List<ByteArrayLazyReference> files = CreateList.of();

	/**
	 * Deep-copies by reading each entry through an IoArrayInputStream into a new Builder, then
	 * copies inherited fields with copyFields. An IOException is logged and rethrown unchecked.
	 */
	protected ClcObject createObjectInner()
	{
		final Builder builder = PfamDatabaseImpl.Builder.create();
		try
		{
			for (int i = 0; i < files.size(); i++)
			{
				final IoArray.Byte byteArray = files.get(i).checkOut();
				builder.addStream(filenames.get(i), lengths.get(i), new IoArrayInputStream(byteArray), NullActivity.INSTANCE);
			}
		}
		catch (final IOException ex)
		{
			ClcLogger.Algo.error("Could not clone pfam database", ex);
			throw new RuntimeException(ex);
		}
		final PfamDatabaseImpl result = builder.build(name, version);
		result.startNoUndoBlock();
		copyFields(result);
		result.endNoUndoBlock();
		return result;
	}

	@Override
	public List<LazyReference<?>> getLazyChildren()
	{
		// Read-only view over files: callers see entries added later but cannot change the list.
		return Collections.<LazyReference<?>> unmodifiableList(files);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		// Flattens the parallel lists into arrays of the same order, keeping each reference's id
		// and unique id so restoreState can rebuild references with the same ids.
		final PfamDatabaseValue result = new PfamDatabaseValue();
		super.writeReplaceClcObject(result);
		result.dbName = name;
		result.dbVersion = version;
		result.filenames = filenames.toArray(new String[filenames.size()]);
		result.lengths = new int[lengths.size()];
		result.ids = new int[files.size()];
		result.uniqueIds = new String[files.size()];
		for (int i = 0; i < files.size(); i++)
		{
			final ByteArrayLazyReference lazyRef = files.get(i);
			result.lengths[i] = lengths.get(i);
			result.ids[i] = lazyRef.getId();
			result.uniqueIds[i] = lazyRef.getUniqueId();
		}
		return result;
	}

	@Override
	public void restoreState(final Object replacement) throws ObjectStreamException
	{
		final PfamDatabaseValue value = (PfamDatabaseValue) replacement;
		super.restoreStateClcObject(value);
		name = value.dbName;
		version = value.dbVersion;
		// The entry count comes from ids, so filenames, lengths and uniqueIds must be at least as
		// long.
		for (int i = 0; i < value.ids.length; i++)
		{
			filenames.add(value.filenames[i]);
			lengths.add(value.lengths[i]);
			files.add(new ByteArrayLazyReference(this, value.lengths[i], value.uniqueIds[i], value.ids[i]));
		}
	}

	@Override
	public String getTypeName()
	{
		return "Pfam database";
	}

	@Override
	protected boolean sameContentsAsInner(final AbstractClcObject executable)
	{
		final PfamDatabaseImpl other = (PfamDatabaseImpl) executable;
		// Compares names, lengths and entry count only; the bytes of the entries are not compared.
		if (!filenames.equals(other.filenames))
		{
			return false;
		}
		if (!lengths.equals(other.lengths))
		{
			return false;
		}
		if (files.size() != other.files.size())
		{
			return false;
		}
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
		return filenames.get(index);
	}

	@Override
	public IoArrayInputStream getInputStream(final int index)
	{
		// Each call checks out the array and opens a new session; closing the returned stream
		// closes that session.
		return new IoArrayInputStream(files.get(index).checkOut());
	}

}
