/*
 * Stores linked files inside a data object as an ordered list of byte blocks, each tagged with a
 * file UID and held behind a lazily loaded reference. A Builder checks the list out and splits
 * each added stream into blocks of at most 32,000,000 bytes. It records tag-to-UID mappings in the
 * TagCollection, and finish checks the list back in. Readers get either a stream that walks the
 * blocks from a tag's first index or a File resolved under the local linked folder. Serialization
 * writes the reference ids and the tags, and restoreState rebuilds the reference from them.
 */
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
 * Represents a basic object for containing linked data objects. For creating a
 * child class, clients only need to store static data in another object, then
 * use the Builder provided in this class to add linked data elements of that
 * static data object, to form a complete replacement.
 */
public abstract class AbstractLinkedDataClcObject extends AbstractClcObject implements Replaceable, LinkedDataClcObject, LazyReferenceUser, SizeEstimateable {

    /**
     * A fixed size estimate returned by getEstimatedSizeInBytes, whatever the number of stored
     * blocks.
     */
    private static final int BASE_SIZE = 100;
    private static final long serialVersionUID = 8828593325682363982L;
    private TagCollection tags;

 
    
    
    /**
     * A new object gets a fresh unique id; restoreState replaces this reference with one bound to
     * the saved ids.
     */
    private LinkedDataElementsLazyReference linkedDataElementsReference = new LinkedDataElementsLazyReference(this);

    
    /**
     * Simple constructor with empty data.
     */
    public AbstractLinkedDataClcObject(){
        super();
        this.tags =new TagCollection();
        initSubObjectChangeListening();
    }
    
    
    
    private void initSubObjectChangeListening() {
        this.addClcObjectListener(new ClcObjectListenerAdapter() {
            public void objectChanged(ClcObject o) {
                // On each change, once the reference has a nonzero id, the list is checked out and
                // straight back in; while the id is 0, nothing happens.
                if (AbstractLinkedDataClcObject.this.linkedDataElementsReference.getId() != 0) {
                    AbstractLinkedDataClcObject.this.linkedDataElementsReference.checkIn(
                            AbstractLinkedDataClcObject.this.linkedDataElementsReference.checkOut());
                }
            }
        });
    }

    
    
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject";
    }

    
    
    @Override
    public String getTypeName() {
        return "Linked Data Container";
    }
    

    

    protected final void writeReplace(LinkedDataClcObjectValue value) throws ObjectStreamException {

        super.writeReplaceClcObject(value);

        // Only the reference identifiers are written, not the blocks themselves, and the tags
        // object is placed in the value as it is.
        value.uniqueId = this.linkedDataElementsReference.getUniqueId();
        value.id = this.linkedDataElementsReference.getId();        
        value.tags = tags;
    }

    
    
  
    @Override
    public void restoreState(Object value) throws ObjectStreamException {

        // Values of any other type are ignored, leaving the current reference and tags unchanged.
        if (value instanceof LinkedDataClcObjectValue) {

            LinkedDataClcObjectValue linkedValue = (LinkedDataClcObjectValue) value;
            super.restoreStateClcObject(linkedValue);

            this.linkedDataElementsReference = new LinkedDataElementsLazyReference(this, 
                    linkedValue.uniqueId, linkedValue.id);
          
            tags = linkedValue.tags;
        }

    }

       
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.singletonList((LazyReference<?>) this.linkedDataElementsReference);
    }

   
    
    /**
     * A lazy reference to the block list, identified by a unique id string and a numeric id; both
     * are saved by writeReplace and passed back in by restoreState.
     */
    private final class LinkedDataElementsLazyReference 
            extends LazyReference<IoList<LinkedDataElementImpl>> {

        private static final long serialVersionUID = 7530959923282882101L;

        public LinkedDataElementsLazyReference(AbstractLinkedDataClcObject abstractLinkedDataClcObject) {
            super(abstractLinkedDataClcObject, LazyReference.getNewUniqueId());
        }

        LinkedDataElementsLazyReference(AbstractLinkedDataClcObject containerObject, String uniqueId, int id) {
            super(containerObject, uniqueId);
            this.setId(id);

        }

        @Override
        protected IoList<LinkedDataElementImpl> createObject() {
            // Supplies the initial block list, which starts empty.
            IoList<LinkedDataElementImpl> result = new DefaultIoList(1);
    
            return result;
        }

        @Override
        public IoList<LinkedDataElementImpl> checkOut() {
            IoList<LinkedDataElementImpl> list = super.checkOut();
            return list;
        }
    }

    @Override
    public int getEstimatedSizeInBytes() {
        return BASE_SIZE;
    }

  
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
               
        // Only the block lists take part in the comparison; the tags are not compared.
        AbstractLinkedDataClcObject otherContainer = (AbstractLinkedDataClcObject) o;       

        // Compare index data
        if (!this.sameContents(
                otherContainer.linkedDataElementsReference.checkOut(),
                this.linkedDataElementsReference.checkOut())) {
            return false;
        }


        // If we got here, the two objects are indistinguishable.
        return true;
    }

    protected final boolean sameContents(IoList<LinkedDataElementImpl> list1,
            IoList<LinkedDataElementImpl> list2) {
        // Two null lists are equal, and a null list never equals a non-null one.
        if (list1 == null || list2 == null) {
            return list1 == list2;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        Iterator<LinkedDataElementImpl> it1 = list1.iterator(),
                it2 = list2.iterator();
        // The sizes already match, so it2 has an element for each element of it1, and blocks are
        // compared pairwise in order with equals.
        while (it1.hasNext()) {
            if (!it1.next().equals(it2.next())) {
                return false;
            }
        }
        return true;
    }

    protected final void createObjectInner(AbstractLinkedDataClcObject clone) {
        // The field copy and the list fill run inside a no-undo block on the clone, which is
        // closed at the end.
        clone.startNoUndoBlock();
        super.copyFields(clone);

        IoList<LinkedDataElementImpl> cloneIndexDataReference
                = clone.linkedDataElementsReference.checkOut();

        // Each source block is copied with createCopy into the clone's checked-out list, and that
        // list is then checked back in.
        this.cloneLinkedData(clone,
                this.linkedDataElementsReference.checkOut(),
                cloneIndexDataReference);

        clone.linkedDataElementsReference.checkIn(cloneIndexDataReference);

        // The clone shares this object's TagCollection instance rather than receiving a copy.
        clone.tags=this.tags;
        
        clone.endNoUndoBlock();
    }

  
	
    
    private void cloneLinkedData(AbstractLinkedDataClcObject clone,
            IoList<LinkedDataElementImpl> ioList,
            IoList<LinkedDataElementImpl> cloneIndexDataReference) {

        // Wraps the source iterator so that each element is copied as it is consumed; remove is
        // not supported.
        Iterator<LinkedDataElementImpl> cloningIterator = new Iterator<LinkedDataElementImpl>() {
            private final Iterator<LinkedDataElementImpl> inner = ioList.iterator();

            public boolean hasNext() {
                return inner.hasNext();
            }

            public LinkedDataElementImpl next() {
                LinkedDataElementImpl old = inner.next();
                LinkedDataElementImpl cloned = old.createCopy();

               
                return cloned;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
        
        
        cloneIndexDataReference.replace(0, 0, ioList.size(), cloningIterator, null);

    }
    
    
    
    @Override
    public String getFileUID(String tag) {
        return tags.getFileUID(tag);
    }
    
    @Override
    public List<String> getAllFileUIDs() {
        return tags.getAllFileUIDs();
    }
    
    

    @Override
    public File getFile(Path localClcFilepath, String tag) throws FileNotFoundException {
        // The file sits under the linked folder for the local path and is named by the tag's file
        // UID; if it is missing, a FileNotFoundException carries its absolute path.
        File file =LinkedDataClcObjectUtils.getLinkedFilename(localClcFilepath,getFileUID(tag)).toFile();
        if (!file.exists())
            throw new FileNotFoundException("File not found:"+file.toPath().toAbsolutePath().toString());
        return LinkedDataClcObjectUtils.getLinkedFilename(localClcFilepath,getFileUID(tag)).toFile();
    }

    @Override
    public InputStream getInputStream(String tag) {
        // The iterator starts at the tag's first block index, and the stream stops after the tag's
        // element count of blocks.
        IoList<LinkedDataElementImpl> elements = this.linkedDataElementsReference.checkOut();
        Iterator<LinkedDataElementImpl> it = 
                elements.movableIterator(tags.getFirstElementIndex(tag));
        
        return new LinkedDataInputStream(getFileUID(tag),it,tags.getElementCount(tag));

       }
    
    
    /**
     * Reads the blocks of one file UID in sequence as a single byte stream, where activeElem and
     * activeOffset mark the current block and the position in it.
     */
    private static final class LinkedDataInputStream extends InputStream {
        private Iterator<LinkedDataElementImpl> it;
        String fileUID;
        
        int  activeOffset=0;
        LinkedDataElementImpl activeElem=null;
        
        int elementsLeft;
                
        LinkedDataInputStream(String fileUID,Iterator<LinkedDataElementImpl> it,int elementCount) {
            this.fileUID=fileUID;
            this.it=it;
            elementsLeft=elementCount;
            activeElem = getNextWithValidTag();            
            activeOffset=0;
        }
        private LinkedDataElementImpl getNextWithValidTag() {
            LinkedDataElementImpl elem=null;
            // Returns null, which ends the stream, when blocks run out, when the count is used up,
            // or when the next block belongs to another UID; such a foreign block is consumed but
            // not counted.
            if (!it.hasNext() || elementsLeft<=0) return null;
            elem=it.next();
            if (elem.fileUID.equals(fileUID)) {
                elementsLeft--;
                return elem;
            }
            return null;
        }
        
        
        @Override
        public int read() throws IOException {
            if (!verifyStream()) return -1;
            // Masks the byte to the range 0 to 255 so that -1 stays reserved for end of stream;
            // for example, byte -1 is returned as 255.
            return activeElem.data[activeOffset++] & 0xFF;
        }
        
            @Override
            public int read(byte[] b) throws IOException {
                if (!verifyStream()) return -1;
                
                // Reads no further than the end of the current block, so a call can return fewer
                // bytes than requested; for example, 10 bytes left in the block and a 64-byte
                // buffer give 10.
                int read = Math.min(b.length,activeElem.length-activeOffset);
                System.arraycopy(activeElem.data, activeOffset, b, 0, read);
                activeOffset+=read;
                return read;                
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!verifyStream()) return -1;
                
                int read = Math.min(len,activeElem.length-activeOffset);
                System.arraycopy(activeElem.data, activeOffset, b, off, read);
                activeOffset+=read;
                return read;                
                
            }
        
            
            private boolean verifyStream() {
                 if (activeElem==null) return false;
                 // When the current block is used up, moves to the next matching block before
                 // reporting that data is available.
                 if (activeOffset==activeElem.length) {
                     activeElem = getNextWithValidTag();                     
                     activeOffset=0;
                     if (activeElem==null) return false;
                 }
                 return true;
                 
            }
            
                
    }
    
    /**
     * The returned builder checks out the container's block list at once.
     */
    protected static Builder createBuilder(AbstractLinkedDataClcObject container) {        
        return new BuilderImpl(container);
    }

    
    
    private static final class BuilderImpl implements Builder {
        public static final int MAX_BLOCK_SIZE = 32*1000*1000;

        /**
         * A reusable read buffer of MAX_BLOCK_SIZE bytes, allocated anew for each builder.
         */
        private byte[] byteBuffer = new byte[MAX_BLOCK_SIZE];

        private TagCollection tags;


        IoList<LinkedDataElementImpl> rows;
        
        private AbstractLinkedDataClcObject container;
        
        
        private BuilderImpl(final AbstractLinkedDataClcObject container) {
            this.container = container;
            // The list stays checked out for the whole build and is checked in only by finish, so
            // finish must follow the last add.
            this.rows=container.linkedDataElementsReference.checkOut();
            this.tags=container.tags;
        }
        
        
        private long addBytes(final byte[] dataBuffer, int len, String fileUID, long newOffset) {
            tags.addElementWithFileUID(fileUID);
            // Stores a copy of the first len bytes, so the shared buffer can be refilled, and
            // returns the next file offset; for example, offset 0 and 1000 bytes give 1000.
            rows.add(new LinkedDataElementImpl(fileUID, Arrays.copyOfRange(dataBuffer, 0, len),
                    newOffset, len));

            return (newOffset + len);
        }

      
        
     private void addInputStreamAsFile(InputStream in, String tag, String fileUID) throws IOException {
            long offset = 0;
            tags.register(tag, fileUID);

            int bytesRead;
            BufferedInputStream bis = 
                    new BufferedInputStream(in);
            // Store the stream as a sequence of elements of at most MAX_BLOCK_SIZE bytes
            while (true) {

                bytesRead = bis.read(this.byteBuffer);
                // Each read fills at most one buffer and yields one block, and the loop ends when
                // a read returns -1 or 0.
                if (bytesRead <=0) break;                
                offset=this.addBytes(byteBuffer,bytesRead,fileUID,offset);
                
            } // while (true)   
            
            // Closing the buffered stream also closes the caller's stream.
            bis.close();
        }
        
        

        @Override
        public void addInputStream(InputStream inputStream,String tag, String extension) throws IOException {
            // Without a name, the UID is the current number of tags followed by the extension; for
            // example, 2 tags and ".txt" give "2.txt".
            addInputStreamAsFile(inputStream,tag,Integer.toString(tags.getTagSet().size())+extension);
        }

        @Override
        public void addInputStream(InputStream inputStream,String tag, String name,String extension) throws IOException {
            addInputStreamAsFile(inputStream,tag,name+extension);
        }

        @Override
        public void addFile(File file,String tag,String extension) throws IOException {
            // The FileInputStream is closed inside addInputStreamAsFile once it has been read to
            // the end.
            addInputStream(new FileInputStream(file),tag,extension);
        }

        @Override
        public void addFile(File file,String tag, String name, String extension) throws IOException {
            addInputStream(new FileInputStream(file),tag,name,extension);
        }


        
        @Override
        public AbstractLinkedDataClcObject finish() {
            // Writes the tags back and checks the list in, then returns the same container the
            // builder was created for.
            container.tags=tags;
            container.linkedDataElementsReference.checkIn(rows);            
            AbstractLinkedDataClcObject result=container;
            return result;
        }

        @Override
        public void cleanup() {
            // Nothing to release
        }
        


    }
	
    
    
    
    public static interface Builder extends Cleanupable {
        /**
         * Adds a linked file to the resulting object under the given tag. The
         * extension is appended to the stored file name.
         **/
        
        public void addFile(File file, String tag, String extension) throws IOException;
        
        public void addFile(File file,String tag, String name, String extension) throws IOException;
        
        public void addInputStream(InputStream inputStream,String tag, String extension) throws IOException;
        
        public void addInputStream(InputStream inputStream,String tag, String name,String extension) throws IOException;
                        
        public AbstractLinkedDataClcObject finish();
        
    }
}
