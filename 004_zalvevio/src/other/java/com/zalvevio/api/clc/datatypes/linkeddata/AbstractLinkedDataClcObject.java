package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *A Linked data container is an object that can contain a list of (file-tag, data) elements.
 *All elements have a human readable tag.
 *Tags are in most cases (but not necessarily) correlated with file names of Linked data files.
 *They can be used to retrieve one or more pieces of data, stored under one (or multiple) tag names.
 *<p>
 *Different tags may point to the same file.
 */
public abstract class AbstractLinkedDataClcObject extends AbstractClcObject 
		implements Replaceable, LinkedDataClcObject, LazyReferenceUser, SizeEstimateable {

	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = 8828593325682363982L;


	/**
	 * This is the whole size estimate. It does not grow with the number or size of the stored
	 * elements.
	 */
	private static final int BASE_SIZE = 100;
	
	/** The linked data elements reference. */
	private LinkedDataElementsLazyReference linkedDataElementsReference = 
			new LinkedDataElementsLazyReference(this);
			
	/** 
	 * stores the mapping between tags and files on BLOB level .
	 * But no data here at this level.
	 */
	private TagCollection tags;
	
	/**
	 * Constructor
	 */
	public AbstractLinkedDataClcObject() {
		super();
		// restoreState replaces this collection with the one that was read back.
		tags = new TagCollection();
		initSubObjectChangeListening();
	}

	/**
	 * Re-checks in the linked data elements whenever this object changes.
	 */
	private void initSubObjectChangeListening() {
		addClcObjectListener(new ClcObjectListenerAdapter() {

			@Override
			public void objectChanged(ClcObject originator) {
				// While the reference id is 0, nothing is checked in.
				if(linkedDataElementsReference.getId() != 0) {
					//the check in is done to "Tell the world" that subparts have changed.
					linkedDataElementsReference.checkIn(
							linkedDataElementsReference.checkOut());
				}
			}

		});

	}
	
	
	/**{@inheritDoc} */
	public String getClassKey(){
		return "com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject";
	}
	
	/**{@inheritDoc} */
	 public String getTypeName() {
		 return "Linked Data Container";
	 }	
	 
		/**
		 * Write replace of the clc object, needed so that subclasses can actually serialize
		 * too.
		 * 
		 * @param rca the holder of replacement fields
		 * 
		 * @throws ObjectStreamException 
		 */
		protected final void writeReplace(LinkedDataClcObjectValue rca) throws ObjectStreamException 
		{
			// Base fields are written first. The fields below only describe the element list and
			// tags.
			super.writeReplaceClcObject(rca);
			// restoreState passes uniqueId and id to the reference constructor, so the restored
			// object reattaches to the same stored list.
			rca.uniqueId = linkedDataElementsReference.getUniqueId();
			rca.id =  linkedDataElementsReference.getId();
			// The same TagCollection instance is stored, not a copy.
			rca.tags = tags;
		}
		
		/** {@inheritDoc} */
		public void restoreState(Object replacement) throws ObjectStreamException 
		{
			// Any other replacement type is ignored and the current state is kept.
			if (replacement instanceof LinkedDataClcObjectValue) {
				LinkedDataClcObjectValue rca = (LinkedDataClcObjectValue) replacement;
				super.restoreStateClcObject(rca);
				// This replaces the reference created by the field initializer.
				linkedDataElementsReference = new LinkedDataElementsLazyReference(this, rca.uniqueId, rca.id);
				tags = rca.tags;
			}
		}
		/** {@inheritDoc} */
		@Override
		public List<LazyReference<?>> getLazyChildren() 
		{
			// The element list is the only lazy child. Tags are held directly.
			return Collections.singletonList((LazyReference<?>) linkedDataElementsReference);
		}
		
		/**
		 * Lazy reference to linked data elements
		 */
		private final class LinkedDataElementsLazyReference extends LazyReference<IoList<LinkedDataElementImpl>> 
		{
			private static final long serialVersionUID = 7530959923282882101L;
			
			/**
			 * Constructor
			 * 
			 * @param holder the holder
			 * @param uniqueId the unique id of the reference
			 * @param id the id of the reference
			 */
			LinkedDataElementsLazyReference(AbstractLinkedDataClcObject holder, String uniqueId, int id) {
				super(holder, uniqueId);
				// The id is set after super so the restored reference points at the stored list.
				setId(id);
			}
			
			/** 
			* Constructor
			* 
			* @param holder the holder
			 */
			public LinkedDataElementsLazyReference(AbstractLinkedDataClcObject holder) {
				// A fresh reference always gets a new unique id.
				super(holder, getNewUniqueId());
			}		
			
			/** {@inheritDoc} */
			@Override
			protected IoList<LinkedDataElementImpl> createObject() 
			{
				return new DefaultIoList<LinkedDataElementImpl>(1);
			}

			/**
			 * Provide a parametrized checkout for convenience
			 * 
			 * @return the underlying object for this reference
			 */
			@Override
			public IoList<LinkedDataElementImpl> checkOut() {
				// This override only narrows the return type, so callers need no cast.
				return super.checkOut();
			}			
		}
		
		/** 
		 * {@inheritDoc}
		 */
		@Override
		public int getEstimatedSizeInBytes() 
		{
			int size = BASE_SIZE;
			
			return size;
		}
		
		/**{@inheritDoc} */
		@Override
		protected boolean sameContentsAsInner(AbstractClcObject other)
		{
			// Throws ClassCastException if other is not an AbstractLinkedDataClcObject. Tags are
			// not compared, only the element lists.
			AbstractLinkedDataClcObject podcO = (AbstractLinkedDataClcObject) other;
		
			if (!sameContents(podcO.linkedDataElementsReference.checkOut(), 
					linkedDataElementsReference.checkOut())) {
				return false;
			}
			return true;
		}
		
		/**
		 * Check if the content of the two collections are equal
		 * 
		 * @param contents1 the first collection
		 * 
		 * @param contents2 the second collection
		 * 
		 * @return true if both collections hold equal elements in the same order
		 */
		protected final boolean sameContents(IoList<LinkedDataElementImpl> contents1, 
				IoList<LinkedDataElementImpl> contents2) 
		{
			if (contents1 == null || contents2 == null) {
				// Null is equal only to null.
				return contents1 == contents2;
			}
			// Because sizes match, it2 cannot run out while the loop is driven by it1.
			if (contents1.size() != contents2.size()) {
				return false;
			}
			Iterator<LinkedDataElementImpl> it1 = contents1.iterator();
			Iterator<LinkedDataElementImpl> it2 = contents2.iterator();
			while (it1.hasNext()) {
				// This calls the equals(LinkedDataElementImpl) overload, which compares data,
				// offset, length and fileUID.
				if (!(it1.next().equals(it2.next()))) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Copies the fields and the linked data of this object into the given object.
		 * 
		 * @param other the target object
		 */
		protected final void createObjectInner(AbstractLinkedDataClcObject other)
		{
			// Copying happens inside a no-undo block, so it is not recorded as an undoable edit.
			// It must be paired with endNoUndoBlock.
			other.startNoUndoBlock();
			super.copyFields(other);
			//clone linked data
			IoList<LinkedDataElementImpl> otherLinkedData = other.linkedDataElementsReference.checkOut();
			// Each element is copied with createCopy, so the target gets its own data arrays.
			cloneLinkedData(other, linkedDataElementsReference.checkOut(), otherLinkedData);
			// Checking the list back in publishes the cloned elements in the target.
			other.linkedDataElementsReference.checkIn(otherLinkedData);
			// Source and copy share one TagCollection instance.
			other.tags = this.tags;

			other.endNoUndoBlock();
		}
		
		/**
		 * Clone linked data from one AbstractLinkedDataClcObject to another.
		 * 
		 * @param other the target object
		 * 
		 * @param thisLinkedData the elements to clone
		 * 
		 * @param otherLinkedData where to place clones
		 */
		private void cloneLinkedData(AbstractLinkedDataClcObject other, IoList<LinkedDataElementImpl> thisLinkedData,
				IoList<LinkedDataElementImpl> otherLinkedData) 
		{
			//use an iterator as a producer
			Iterator<LinkedDataElementImpl> cloningIt = new Iterator<LinkedDataElementImpl>() {
				// Elements are cloned one at a time as replace pulls them, not all up front.
				private final Iterator<LinkedDataElementImpl> inner = thisLinkedData.iterator();
				
				
				@Override
				public boolean hasNext() {
					return inner.hasNext();
				}

				@Override
				public LinkedDataElementImpl next() {
					return inner.next().createCopy();
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}

			};
			//and the normal replace operation as the consumer
			otherLinkedData.replace(0, 0, thisLinkedData.size(), cloningIt, null);

		}


		/** {@inheritDoc} */
		public String getFileUID(String tag) {
			return tags.getFileUID(tag);
		}
		
		/** {@inheritDoc} */
		public List<String> getAllFileUIDs() {
			return tags.getAllFileUIDs();
		}


		/** {@inheritDoc} */
		public File getFile(Path folder, String tag) throws FileNotFoundException {

			// Throws IllegalArgumentException if the file UID resolves outside the linked data
			// folder.
			File result = LinkedDataClcObjectUtils.getLinkedFilename(folder, getFileUID(tag)).toFile();
			if(!result.exists()) {
				throw new FileNotFoundException("File not found:" + result.toPath().toAbsolutePath().toString());
			}
			return LinkedDataClcObjectUtils.getLinkedFilename(folder, getFileUID(tag)).toFile();

		}


		/** {@inheritDoc} */
		public InputStream getInputStream(String tag) {
			IoList<LinkedDataElementImpl> data = linkedDataElementsReference.checkOut();
			// Iteration starts at the first element registered for the tag.
			Iterator<LinkedDataElementImpl> it = data.movableIterator(tags.getFirstElementIndex(tag));
			// The stream ends after the tag's element count, or at the first element with a
			// different file UID.
			return new LinkedDataInputStream(getFileUID(tag), it , tags.getElementCount(tag));
		}

		/**
		 * InputStream class for reading input from a file, represented as a set
		 * of Linked Data Elements.
		 *
		 */
		private static final class LinkedDataInputStream extends InputStream {

			private Iterator<LinkedDataElementImpl> it;
			String fileUID;
			/**
			 * Read position inside activeElem.data. It is reset to 0 for each new element.
			 */
			int activeOffset = 0;
			LinkedDataElementImpl activeElem = null;
			int elementsLeft;

			
			/**
			 * Constructor
			 */
			LinkedDataInputStream(String fileUID, Iterator<LinkedDataElementImpl> it, int elementCount) {
				super();
				this.fileUID = fileUID;
				this.it = it;
				this.elementsLeft = elementCount;
				// Loaded eagerly. A null element means the stream is empty from the start.
				activeElem = getNextWithValidTag();
				activeOffset = 0;
			}

			/**
			 * @return the next element if it has the right file UID, null otherwise
			 */
			private LinkedDataElementImpl getNextWithValidTag() {
				LinkedDataElementImpl elem = null;
				// elementsLeft caps how many elements this stream may consume.
				if(it.hasNext() && elementsLeft>0) {
					elem = it.next();
					// A mismatching element is still taken from the iterator, and null ends the
					// stream.
					if(elem.fileUID.equals(fileUID)) {
						--elementsLeft;
						return elem;
					}
				}
				return null;
			}

			@Override
			public int read() throws IOException {
				if (!verifyStream()) {
					return -1;
				}
				// Masking gives 0..255, so a byte value of -1 is not mistaken for end of stream.
				return activeElem.data[activeOffset++] & 0xFF;
			}

			@Override
			public int read(byte[] b) throws IOException {
				
				if (!verifyStream()) {
					return -1;
				}
				// A read never spans two elements. For example, length 10, offset 7 and an 8-byte
				// buffer return 3 bytes.
				int copyLen = Math.min(b.length, activeElem.length - activeOffset);
				System.arraycopy(activeElem.data, activeOffset, b, 0, copyLen);
				activeOffset += copyLen;
				return copyLen;
				
			}
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (!verifyStream()) {
					return -1;
				}
				// Capped at the rest of the current element. A len of 0 returns 0 without
				// advancing.
				int copyLen = Math.min(len, activeElem.length - activeOffset);
				System.arraycopy(activeElem.data, activeOffset, b, off, copyLen);
				activeOffset += copyLen;
				return copyLen;
			}
			
			
			/**
			 * Makes sure that current block is still valid
			 * 
			 * @return true if the stream is valid, false otherwise
			 */
			private boolean verifyStream() {
				// A null element means the end has been reached, and every further read returns
				// -1.
				if (activeElem == null) {
					return false;
				}
				// The stream moves to the next element only when the current one is fully read.
				if (activeOffset == activeElem.length) {
					activeElem = getNextWithValidTag();
					activeOffset = 0;
					if (activeElem == null) {
						return false;
					}
				}
				return true;
			}
		}
		
		/**
		 * Abstraction for a builder class for an AbstractLinkedDataClcObject.
		 */
		public interface Builder extends Cleanupable {
			/**
			 * Add an inputsteam (edible data source) with the given tag to the object being built.
			 * 
			 * 
			 * @param in the data source
			 * 
			 * @param tag data identifier
			 * 
			 * @param name some human readable descriptive name
			 * 
			 * @throws IOException
			 */
			public void addInputStream(InputStream in, String tag, String name) throws IOException;
			
			/**
			 * Add an inputstream to the  object being built.
			 * 
			 * 
			 * @param inputStream the data source
			 * 
			 * @param tag data identifier
			 * 
			 * @param name some human readable descriptive name
			 * 
			 * @param suffix appended to the name
			 * 
			 * @throws IOException
			 */
			public void addInputStream(InputStream inputStream, String tag, String name, String suffix) throws IOException;
			
			/**
			 * Add a file  object being built.
			 * 
			 * 
			 * @param file the data source
			 * 
			 * @param tag data identifier
			 * 
			 * @param name some human readable descriptive name
			 * 
			 * @throws IOException
			 */
			public void addFile(File file, String tag, String name) throws IOException;
			
			
			/**
			 * Add a file to the  object being built.
			 * 
			 * Resulting file UID is the name followed by the suffix.
			 * 
			 * 
			 * @param file the data source
			 * 
			 * @param tag data identifier
			 * 
			 * @param name some human readable descriptive name 
			 * 
			 * @param suffix appended to the name
			 * 
			 * @throws IOException
			 */
			public void addFile(File file, String tag, String name, String suffix) throws IOException;
			

			/**
			 * @return the created and filled impl object
			 */
			public AbstractLinkedDataClcObject finish();
		}
		
		
		/**
		 * Builder that fills the linked data elements and tags of an AbstractLinkedDataClcObject container.
		 *
		 */
		private static final class BuilderImpl implements Builder {
			/**
			 * Upper bound in bytes on the data held by one element, since each read fills at most
			 * this buffer.
			 */
			public static final int MAX_BLOCK_SIZE = 32_000_000;

			private AbstractLinkedDataClcObject container;
			IoList<LinkedDataElementImpl> rows;
			private TagCollection tags;

			/** Temporary buffer for reading input streams */
			private byte[] byteBuffer = new byte[MAX_BLOCK_SIZE];


			/**
			 * Constructor for a builder adding data to a AbstractLinkedDataClcObject container
			 * 
			 * @param container 
			 */
			private BuilderImpl(AbstractLinkedDataClcObject container) {
				this.container = container;
				// Elements collect in this checked-out list. They are stored only when finish
				// checks the list in.
				rows = container.linkedDataElementsReference.checkOut();
				// This is the container's own collection, so registrations change the container's
				// tags at once.
				tags = container.tags;
			}

			/**
			 * Basic method to register
			 * 
			 * 
			 * @param b the buffer holding the bytes
			 * @param len the number of bytes to use from the buffer
			 * @param tag tagname to register the new bytes with
			 * @param offset where the bytearray starts in the file, optional
			 * @return the updated offset of the blob.
			 */
			private long addBytes(byte[] b, int len, String tag,long offset) {
				tags.addElementWithFileUID(tag);
				// Copying out len bytes matters because the buffer is reused by the next read.
				// Each element owns exactly its bytes.
				rows.add(new LinkedDataElementImpl(tag,Arrays.copyOfRange(b, 0, len),offset,len));
				
				// Running position in the file. Blocks of 32,000,000 and then 5 bytes get offsets
				// 0 and 32,000,000.
				offset+=len;
				return offset;

			}
		
			/**
			 * Add an inputstream as a sequence of bytearray blobs of at most MAX_BLOCK_SIZE bytes,
			 * making it completely opaque to form and version.
			 * 
			 * @param in the data source, closed when fully read
			 * @param tagNr the tag to register
			 * @param tag the file UID the data is stored under
			 * @throws IOException
			 */
			private void addInputStreamAsFile(final InputStream in,String tagNr, final String tag) throws IOException {

				int len = 0;
				long offset = 0;
				// The tag is mapped to the file UID before any of its data is added.
				tags.register(tagNr, tag);
				
				BufferedInputStream bin = new BufferedInputStream(in);
				// Each read may return fewer bytes than the buffer holds, so element sizes vary.
				// The loop stops at -1.
				while ((len = bin.read(byteBuffer)) > 0) {
					offset = addBytes(byteBuffer, len, tag,offset);
				}
				// Closing the buffered stream also closes in.
				bin.close();

			}


			public void addInputStream(final InputStream in,final String tagNr,final String tag) throws IOException {
						
				// The file UID is prefixed with the current size of the tag set. With 2 tags
				// registered, "x.fa" becomes "2x.fa".
				addInputStreamAsFile(in, tagNr ,Integer.toString(tags.getTagSet().size())+tag);
				
			}


			/** {@inheritDoc} */
			public void addInputStream(InputStream inputStream, String tagNr, String fullName, String suffix)
					throws IOException {
				// No prefix is added here, so the same fullName and suffix always give the same
				// file UID.
				final String tag = fullName+suffix;
				addInputStreamAsFile(inputStream, tagNr , tag);

			}

			/** {@inheritDoc} */
			public void addFile(File file, String tagNr, String tag) throws IOException {

				// The FileInputStream is closed by addInputStreamAsFile once it has been read to
				// the end.
				addInputStream(new FileInputStream(file),tagNr,tag);

			}


			/** {@inheritDoc} */
			public void addFile(File file, String tag, String fullName, String suffix) throws IOException {
				addInputStream(new FileInputStream(file),tag,fullName,suffix);

			}


			/**
			 * Finishes building the object, and return the resulting built object
			 * 
			 * @return the AbstractLinkedDataClcObject built
			 */
			@Override
			public AbstractLinkedDataClcObject finish() {
				container.tags = tags;
				// Checking in makes the added elements part of the container's stored state.
				container.linkedDataElementsReference.checkIn(rows);
				return container;
			}

			@Override
			public void cleanup() {
				// nothing to release
			}

		}
			
		/**
		 * Creates a builder that adds data to the given container.
		 * 
		 * @param container the container to fill
		 * @return the builder
		 */
		protected static Builder createBuilder(AbstractLinkedDataClcObject container) {
			// The builder checks out the container's element list as soon as it is created.
			return new BuilderImpl(container);
		}


}
