/*
 * Object listener that refreshes the editor's fields after sequence changes. It reacts only to
 * residue-replacement and list-permutation events, queuing a refresh of the editor on the Swing
 * event thread; all other events are ignored.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

import javax.swing.SwingUtilities;

class SequenceChangeListener implements ObjectListener {
  final ClcObjectInfoEditor editor;

  SequenceChangeListener(ClcObjectInfoEditor editor) {
    this.editor = editor;
  }

  void scheduleRefresh () {
    // invokeLater runs the refresh on the event thread even when the event fires on another
    // thread, and only after the current event handling has returned.
    SwingUtilities.invokeLater (new RefreshRunnable (this));
  }

  public void eventOccurred(ObjectEvent e) {
    if (e instanceof SequenceResiduesReplacedEvent ||
        e instanceof SequenceListPermutedEvent) {
      scheduleRefresh ();
    }
  }
}
