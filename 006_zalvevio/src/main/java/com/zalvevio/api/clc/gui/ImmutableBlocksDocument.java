/*
 * A Swing Document that wraps a PlainDocument and keeps one list entry per character, mapping each
 * character to a block object or to null for free text. Text added with addBlock behaves as one
 * unit: insertString refuses offsets strictly inside a block, and remove refuses to cut one,
 * instead asking BlockSelectionListeners to select the whole affected blocks. Every mutation
 * updates the mapping and the inner document together so their lengths match. Reads, positions and
 * document listeners are delegated unchanged to the inner document.
 */
package com.zalvevio.api.clc.gui;

import com.zalvevio.api.base.util.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * A {@link Document} where the text is associated to objects of type <code>T</code> and cannot be split.
 */
public class ImmutableBlocksDocument<T> implements Document {

    private final Document inner = new PlainDocument();
    /**
     * Entry i belongs to character i. Consecutive entries holding the same reference form one
     * block, and null marks typed text.
     */
    private final List<T> textIndexToBlock = new ArrayList<T>();
    /**
     * A copy-on-write list lets a listener add or remove listeners while
     * fireBlockSelectionListeners is iterating, without ConcurrentModificationException.
     */
    private final List<BlockSelectionListener> listeners = new CopyOnWriteArrayList<BlockSelectionListener>();

    /**
     * Bind a {@link JTextField} with this document.
     * @param textField the field that should be bound to this document.
     */
    public void bind(final JTextField textField) {
        // Each bind call adds one more listener, so a document bound twice selects in both fields.
        textField.setDocument(this);
        addBlockSelectionListener(new BlockSelectionListener() {
            @Override
            public void blockSelected(int start, int end) {
                textField.select(start, end);
            }
        });
    }

    /**
     * @return An unmodifiable version of the underlying list that maps text indices to blocks of type <code>T</code>.
     */
    public List<T> indexToBlock() {
        return Collections.unmodifiableList(textIndexToBlock);
    }

    /**
     * Iterate through all blocks.
     * @param callback a method that is being called for each invocation.
     */
    public void iterate(IteratorCallBack<T> callback) {
        // Emits maximal runs of identical references, null runs included; for example the entries
        // [null, B, B, null] give (null, 0, 1), (B, 1, 3) and (null, 3, 4), each with its text.
        final int n = textIndexToBlock.size();
        if (n == 0) {
            return;
        }
        try {
            int start = 0;
            T currentBlock = textIndexToBlock.get(start);
            for (int i = 1; i < n; ++i) {
                final T block = textIndexToBlock.get(i);
                if (block != currentBlock) {
                    callback.next(currentBlock, start, i, getText(start, i - start));
                    start = i;
                    currentBlock = block;
                }
            }
            callback.next(currentBlock, start, n, getText(start, n - start));
        } catch (BadLocationException ex) {
            throw new AssertionError(ex); // this should never happen
        }
    }
    
    /**
     * Null blocks are rejected because null already means free text in the mapping.
     */
    public void addBlock(int offset, String str, T blockObject) throws BadLocationException {
        if (blockObject == null) {
            throw new NullPointerException("null block object");
        }
        if (StringTools.isEmptyOrNull(str)) {
            throw new IllegalArgumentException("Cannot add block with no text " + blockObject);
        }
        // An offset strictly inside an existing block makes the call a silent no-op; block edges
        // are allowed.
        if (insideBlock(offset)) {
            return; // refuse to add block inside another block
        }
        // The mapping is extended before the inner insert, so document listeners notified during
        // insertString already see the new block entries.
        textIndexToBlock.addAll(offset, Collections.nCopies(str.length(), blockObject));
        inner.insertString(offset, str, null);
    }

    public void clear() {
        textIndexToBlock.clear();
        try {
            inner.remove(0, inner.getLength());
        } catch (BadLocationException ex) {
            throw new AssertionError(ex); // this cannot happen
        }
    }

    /**
     * True only strictly inside a block: for a block B spanning offsets 2 to 5, offsets 3 and 4
     * are inside, while 2 and 5 are edges where text may go. The comparison uses reference
     * identity.
     */
    public boolean insideBlock(int offset) {
        return 0 < offset && offset < textIndexToBlock.size()
            && textIndexToBlock.get(offset) != null
            && textIndexToBlock.get(offset - 1) == textIndexToBlock.get(offset);
    }

    public T blockOf(int index) {
        return insideBlock(index) ? textIndexToBlock.get(index) : null;
    }

    /**
     * Uses equals and returns the first matching index, or -1 when the block is absent.
     */
    public int startOfBlock(T blockObject) {
        return textIndexToBlock.indexOf(blockObject);
    }

    /**
     * Exclusive end: a block whose last character is at index 4 yields 5, and an absent block
     * yields -1 unchanged.
     */
    public int endOfBlock(T blockObject) {
        final int ix = textIndexToBlock.lastIndexOf(blockObject);
        return ix < 0 ? ix : ix + 1;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // Inserting at a block edge is allowed; the new characters map to null, so they never join
        // the neighbouring block.
        if (str.length() == 0 || insideBlock(offs)) {
            return; // refuse to insert a string inside a block
        }
        textIndexToBlock.addAll(offs, Collections.nCopies(str.length(), (T) null));
        inner.insertString(offs, str, a);
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        if (len == 0) {
            return;
        }
        // With a block B at offsets 2 to 5, remove(3, 1) deletes nothing and fires a selection of
        // (2, 5); an edge outside any block keeps its own offset.
        if (insideBlock(offs) || insideBlock(offs + len)) {
            // refuse to remove part of a block; ask the listeners to select the whole blocks instead
            final T block1 = blockOf(offs);
            final T block2 = blockOf(offs + len);
            final int selStart = block1 == null ? offs : startOfBlock(block1);
            final int selEnd = block2 == null ? offs + len : endOfBlock(block2);
            fireBlockSelectionListeners(selStart, selEnd);
            return;
        }
        // The mapping shrinks before the inner removal, matching the order used for inserts.
        textIndexToBlock.subList(offs, offs + len).clear();
        inner.remove(offs, len);
    }

    public interface BlockSelectionListener {
        /**
         * Invoked when a region of the document should be selected.
         */
        void blockSelected(int selStart, int selEnd);
    }

    public void addBlockSelectionListener(BlockSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeBlockSelectionListener(BlockSelectionListener listener) {
        listeners.remove(listener);
    }

    private void fireBlockSelectionListeners(final int selStart, final int selEnd) {
        for (BlockSelectionListener listener : listeners) {
            listener.blockSelected(selStart, selEnd);
        }
    }

    /**
     * end is exclusive, and content is the text from start to end; block is null for typed text.
     */
    public interface IteratorCallBack<U> {
        void next(U block, int start, int end, String content);
    }

    /**
     * From here on every Document method forwards to the inner PlainDocument, so listeners receive
     * its events.
     */
    @Override
    public void addDocumentListener(DocumentListener listener) {
        inner.addDocumentListener(listener);
    }

    @Override
    public void addUndoableEditListener(UndoableEditListener listener) {
        inner.addUndoableEditListener(listener);
    }

    @Override
    public Position createPosition(int offs) throws BadLocationException {
        return inner.createPosition(offs);
    }

    @Override
    public Element getDefaultRootElement() {
        return inner.getDefaultRootElement();
    }

    @Override
    public Position getEndPosition() {
        return inner.getEndPosition();
    }

    @Override
    public int getLength() {
        return inner.getLength();
    }

    @Override
    public Object getProperty(Object key) {
        return inner.getProperty(key);
    }

    @Override
    public Element[] getRootElements() {
        return inner.getRootElements();
    }

    @Override
    public Position getStartPosition() {
        return inner.getStartPosition();
    }

    @Override
    public void getText(int offset, int length, Segment txt) throws BadLocationException {
        inner.getText(offset, length, txt);
    }

    @Override
    public String getText(int offset, int length) throws BadLocationException {
        return inner.getText(offset, length);
    }

    @Override
    public void putProperty(Object key, Object value) {
        inner.putProperty(key, value);
    }

    @Override
    public void removeDocumentListener(DocumentListener listener) {
        inner.removeDocumentListener(listener);
    }

    @Override
    public void removeUndoableEditListener(UndoableEditListener listener) {
        inner.removeUndoableEditListener(listener);
    }

    @Override
    public void render(Runnable r) {
        inner.render(r);
    }

}
