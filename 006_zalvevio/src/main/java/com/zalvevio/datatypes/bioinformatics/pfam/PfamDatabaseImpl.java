/*
 * Stores a set of named binary entries, each held as a byte array behind a lazy reference,
 * together with a database name and a numeric version. Objects are assembled through the nested
 * builder. Each entry checks out a fresh byte array, opens a write session on it and copies bytes
 * in at an advancing offset. On finishing, the entry checks the array back in and appends its
 * name, length and reference to three parallel lists that share one index. Serialization writes
 * only names, lengths and reference ids, restoreState rebuilds the references from those ids, and
 * cloning re-streams every entry through a new builder.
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

public class PfamDatabaseImpl extends AbstractClcObject implements LazyReferenceUser, Replaceable, PfamDatabase {

    private static final long serialVersionUID = 8828593325682363981L;
    /**
     * Chunk size used when addEntry copies from an input stream.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    private String name;
    private double version;
    /**
     * filenames, lengths and files are parallel lists where index i in each describes the same
     * entry; EntryBuilder.finish and restoreState append to all three together.
     */
    private final List<String> filenames = CreateList.of();
    private final List<Integer> lengths = CreateList.of();
    private final List<ByteArrayLazyReference> files = CreateList.of();

    /**
     * Wraps one database object created up front; finished entries go straight into its lists, and
     * finish hands back that same object.
     */
    public static final class PfamDatabaseBuilder implements Cleanupable{

        private final PfamDatabaseImpl db = new PfamDatabaseImpl();

        public static PfamDatabaseBuilder createBuilder(){
            return new PfamDatabaseBuilder();
        }

        public EntryBuilder buildEntry(final String name, final int length){
            return new EntryBuilder(name, length);
        }

        /**
         * Reads the stream to its end in chunks of DEFAULT_BUFFER_SIZE bytes and reports progress
         * as bytes read over the declared length; for a length of 16384, progress is 0.5 after the
         * first full 8192-byte read. Progress is forced to 1 at the end. The stream is not closed
         * here, and the declared length sizes the backing array.
         */
        public PfamDatabaseBuilder addEntry(final String name, final int length, final InputStream inputStream, final Activity activity) throws IOException {
            EntryBuilder builder = new EntryBuilder(name,length);
            BufferedInputStream input = new BufferedInputStream(inputStream);
            byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];
            int r = 0;
            long count = 0;
            // read returns -1 at end of stream, which ends the loop.
            while((r = input.read(bytes)) > 0){
                builder.addBytes(bytes, 0, r);
                count += r;
                activity.setProgress((double)count / (double)length);
            }
            builder.finish();
            activity.setProgress(1);
            return this;
        }

        /**
         * The file length becomes the declared entry length, so it must fit in an int; a larger
         * file raises a RuntimeException before any byte is read. The entry is named after the
         * file's simple name, and try-with-resources closes the file stream.
         */
        public PfamDatabaseBuilder addEntry(File f, Activity activty) throws FileNotFoundException, IOException {
            try (InputStream in = new FileInputStream(f);) {
                int length;
                if (f.length() <= Integer.MAX_VALUE)
                    length = (int)f.length();
                else
                    throw new RuntimeException("File is too large. At most " + Integer.MAX_VALUE + " bytes are allowed.");
                addEntry(f.getName(), length, in, activty);
            }
            return this;
        }

        /**
         * Call only after every entry is finished, since it returns the same object the entries
         * were written into.
         */
        public PfamDatabaseImpl finish(final String dbName, final double dbVersion){
            db.name = dbName;
            db.version = dbVersion;

            // The display name is set between startNoUndoBlock and endNoUndoBlock, the same
            // pairing createObjectInner uses around copyFields.
            db.startNoUndoBlock();
            db.setName(PfamDatabaseResource.formatDescription(dbName, dbVersion));
            db.endNoUndoBlock();
            return db;
        }

        /**
         * Discards, with their children, only references whose entries were finished; an entry
         * still in progress is not yet in db.files, and its session is closed by
         * EntryBuilder.cleanup.
         */
        @Override
        public void cleanup() {
            for(ByteArrayLazyReference ref : db.files){
                ref.discardWithChildren();
            }
        }

        /**
         * Builds one entry by appending bytes in order; finish records it in the database and must
         * be called once.
         */
        public final class EntryBuilder implements Cleanupable{

            private final String name;
            private final ByteArrayLazyReference bytesRef;
            private IoArray.Session.Byte session;
            private int bytesCount;

            private EntryBuilder(final String name, final int length){
                this.name = name;
                // The reference gets a new unique id and the declared length, which later sizes
                // the array it creates.
                this.bytesRef = new ByteArrayLazyReference(db, length, LazyReference.getNewUniqueId());
                // The write session stays open until finish or cleanup closes it.
                this.session = this.bytesRef.checkOut().createSession();
                bytesCount = 0;
            }

            public EntryBuilder addBytes(final byte[] bytes) {
                return addBytes(bytes, 0, bytes.length);
            }

            public EntryBuilder addBytes(final byte[] bytes, final int offset, final int count) {
                // bytesCount is the write offset: calls with 100 and then 50 bytes write at
                // offsets 0 and 100, leaving bytesCount at 150.
                session.arrayCopy(bytes, offset, bytesCount, count);
                bytesCount += count;
                return this;
            }

            /**
             * The session is closed and the array checked back in before the entry is recorded.
             * The recorded length is the array's own length, taken from the declared size rather
             * than from bytesCount.
             */
            public PfamDatabaseBuilder finish() {
                session.close();
                bytesRef.checkIn(session.getIoArray());
                db.filenames.add(name);
                db.lengths.add(session.getIoArray().length());
                db.files.add(bytesRef);
                session = null;
                return PfamDatabaseBuilder.this;
            }

            /**
             * Closes an open session without recording the entry; it does nothing once finish has
             * cleared the session.
             */
            @Override
            public void cleanup() {
                if(session != null){
                    session.close();
                    session = null;
                }
            }
        }
    }
    
    /**
     * Creates its object on demand as a byte IoArray of the length fixed at construction.
     */
    private static final class ByteArrayLazyReference extends LazyReference<IoArray.Byte> {

        private static final long serialVersionUID = 1662922601656409355L;
        private final int length;

        ByteArrayLazyReference(final LazyReferenceUser parent, final int length, final String uniqueId) {
            super(parent, uniqueId);
            this.length = length;
        }

        /**
         * Used by restoreState to keep the id that writeReplace saved.
         */
        ByteArrayLazyReference(final LazyReferenceUser parent, final int length, final String uniqueId, final int id) {
            this(parent, length, uniqueId);

            setId(id);
        }

        @Override
        protected IoArray.Byte createObject() {
            IoArray.Byte result = IoArrayFactory.createByteArray(length);
            // An array that itself tracks lazy references is given this reference as its parent.
            if (result instanceof LazyReferenceUser) {
                ((LazyReferenceUser) result).setLazyReferenceParent(this);
            }
            return result;
        }
    }

    /**
     * Makes a copy by streaming each entry's bytes, with its stored name and length, through a new
     * builder. An IOException is logged and rethrown unchecked, and the base-class fields are
     * copied inside a no-undo block.
     */
    protected ClcObject createObjectInner() {
        PfamDatabaseBuilder cloneBuilder = PfamDatabaseImpl.PfamDatabaseBuilder.createBuilder();
        
        try {
            for(int i = 0; i < files.size(); i++){
                ByteArrayLazyReference r = files.get(i);
                IoArray.Byte b = r.checkOut();

                cloneBuilder.addEntry(filenames.get(i), lengths.get(i), new IoArrayInputStream(b), NullActivity.INSTANCE);
            }
        } catch (IOException e) {
            ClcLogger.Algo.error("Could not clone pfam database", e);
            throw new RuntimeException(e);
        }

        PfamDatabaseImpl clone = cloneBuilder.finish(name, version);

        clone.startNoUndoBlock();
        super.copyFields(clone);
        clone.endNoUndoBlock();
        return clone;
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // Exposes the entry references read-only as this object's lazy children.
        return Collections.unmodifiableList(files);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        PfamDatabaseValue value = new PfamDatabaseValue();
        super.writeReplaceClcObject(value);
        value.dbName = name;
        value.dbVersion = version;
        value.filenames = filenames.toArray(new String[filenames.size()]);
        value.lengths = new int[lengths.size()];
        value.ids = new int[files.size()];
        value.uniqueIds = new String[files.size()];

        for(int i = 0; i < files.size(); i++){
            ByteArrayLazyReference r = files.get(i);
            value.lengths[i] = lengths.get(i);
            value.ids[i] = r.getId();
            value.uniqueIds[i] = r.getUniqueId();
        }
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        PfamDatabaseValue bytesValue = (PfamDatabaseValue)value;
        super.restoreStateClcObject(bytesValue);
        this.name = bytesValue.dbName; this.version = bytesValue.dbVersion;

        for(int i = 0; i < bytesValue.ids.length; i++){
            this.filenames.add(bytesValue.filenames[i]);
            this.lengths.add(bytesValue.lengths[i]);
            this.files.add(new ByteArrayLazyReference(this, bytesValue.lengths[i], bytesValue.uniqueIds[i], bytesValue.ids[i]));
        }
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/pfam_database_16_n_p.png");
    }

    @Override
    public String getTypeName() {
        return "Pfam database";
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        PfamDatabaseImpl otherDB = (PfamDatabaseImpl) o;
        if(!filenames.equals(otherDB.filenames))
            return false;
        if(!lengths.equals(otherDB.lengths))
            return false;
        if(files.size() != otherDB.files.size())
            return false;
        return true;
    }

    public String getDatabaseName() {
        return this.name;
    }

    public double getDatabaseVersion() {
        return this.version;
    }

    @Override
    public String getClassKey() {
        return "PfamDatabase";
    }

    @Override
    public int size() {
        return filenames.size();
    }

    @Override
    public String getFilename(int index) {
        return filenames.get(index);
    }

    @Override
    public IoArrayInputStream getInputStream(int index) {
        return new IoArrayInputStream(files.get(index).checkOut());
    }
}
