/*
 * Reads, validates and writes one annotation across the selected rows of a sequence list. A string
 * value is checked and converted by a parser looked up by annotation name. A rejected value is
 * reported through InvalidValueCallback and nothing is written, while a null string asks for
 * removal instead. updateAnnotations wraps all writes in one undo and event block and runs the
 * per-row loop through an UpdateAnnotationsRunner, which either runs it directly or behind a
 * cancellable busy window with progress. It then tells the SequenceListAnnotationsUpdatedCallback
 * whether columns must be rebuilt or only rows refreshed.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.SequenceEditingTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse.SequenceKnownAnnotationParser;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse.SequenceKnownAnnotationParsers;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.gui.busy.BusyRunnable;
import com.zalvevio.api.free.gui.busy.BusyRunner;
import com.zalvevio.api.free.gui.busy.BusyRunnerInput;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class SequenceAnnotationCommons {

	/**
	 * Returns the value shared by every selected row, or null as soon as one differs. For example,
	 * values "A", "A", "B" give null at the third index. Objects.equals treats two nulls as equal,
	 * so null also means that no row has the annotation, and callers cannot tell that case from a
	 * mixed selection. Index 0 is read without a check, so an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Object getAnnotationValueIfUnique(SequenceList list, String annotationKey, int[] sortedSelectedIndices) {
		IoList<BasicSequence> ioList = list.asIoListofBasicSequences();
		BasicSequence firstBs = ioList.get(sortedSelectedIndices[0]);
		Object first = firstBs.getAnnotation(annotationKey);
		for (int i=1; i<sortedSelectedIndices.length; i++) {
			BasicSequence subsequentBs = ioList.get(sortedSelectedIndices[i]);
			Object subsequent = subsequentBs.getAnnotation(annotationKey);
			if (!Objects.equals(first, subsequent)) {
				return null;
			}
		}
		return first;
	}

	/**
	 * Keeps only those keys from the list statistics that are Strings and recognized by
	 * SequenceAnnotationKeys; keys of any other type are skipped. The result follows the set's
	 * iteration order.
	 */
	public static Collection<String> getRecognizedAnnotationKeys(SequenceList list) {
		Collection<String> newAnnotationKeys = new ArrayList<String>();
		Set<Object> annotationKeys = list.getStatistics().getAnnotationKeys();
		for (Object annotationKey : annotationKeys) {
			if (annotationKey instanceof String stringAnnotationKey && SequenceAnnotationKeys.isRecognizedAnnotationKey(stringAnnotationKey)) {
				newAnnotationKeys.add(stringAnnotationKey);
			}
		}
		return newAnnotationKeys;
	}

	/**
	 * Null if zero-length after trimming
	 */
	public static String trim(String s) {
		return StringUtils.trimToNull(s);
	}

	/**
	 * GUI overload that supplies the shared WorkbenchManager as context, an error dialog as the
	 * invalid-value callback and a busy window as the runner, all owned by owner.
	 */
	public static boolean trySetAnnotationValue(SequenceList list, String actionName, int[] sortedSelectedIndices, String annotationKey, String annotationName, String stringValue, Component owner, SequenceListAnnotationsUpdatedCallback updatedCallback) {
		WorkbenchManager manager = WorkbenchManager.getSharedInstance();
		InvalidValueCallback invalidValueCallback = new DialogInvalidValueCallback(owner);
		UpdateAnnotationsRunner runner = new BusyWindowUpdateAnnotationsRunner(owner);
		return trySetAnnotationValue(list, actionName, sortedSelectedIndices, annotationKey, annotationName, stringValue, manager, runner, invalidValueCallback, updatedCallback);
	}
	/**
	 * Returns false only when the parser rejects stringValue; in that case the callback has
	 * already run and no row is touched. Otherwise the update runs and true is returned.
	 */
	public static boolean trySetAnnotationValue(SequenceList list, String actionName, int[] sortedSelectedIndices, String annotationKey, String annotationName, String stringValue, ApplicationContext context, UpdateAnnotationsRunner runner, InvalidValueCallback invalidValueCallback, SequenceListAnnotationsUpdatedCallback updatedCallback) {
		Object annotationValue;
		if (stringValue != null) {
			SequenceKnownAnnotationParser parser = SequenceKnownAnnotationParsers.getForAnnotationNameOrAllowAll(annotationName);
			String validateMessage = parser.validateValue(stringValue);
			if (validateMessage != null) {
				invalidValueCallback.onInvalidValue(validateMessage);
				return false;
			}
			// The stored value is the parser's converted object, not the raw string.
			annotationValue = parser.getAnnotationValue(stringValue);
		} else {
			// A null input maps to the removal marker rather than to a null value.
			annotationValue = SequenceEditingTools.ANNOTATION_VALUE_REMOVE;
		}
		updateAnnotations(list, actionName, sortedSelectedIndices, annotationKey, annotationName, annotationValue, context, runner, updatedCallback);
		return true;
	}

	public static void updateAnnotations(SequenceList list, String actionName, int[] sortedSelectedIndices, String annotationKey, String annotationName, Object annotationValue, ApplicationContext context, UpdateAnnotationsRunner runner, SequenceListAnnotationsUpdatedCallback updatedCallback) {
		// The whole batch becomes one undo step and one event block; the finally clause closes the
		// block even when the runner throws.
		list.startUndoAndEventBlock(actionName);
		try {
			// Holders are used because the lambda can only capture effectively final locals, yet
			// it must report outcomes back to this method.
			AtomicBoolean anyAddRemoveHolder = new AtomicBoolean(false);
			AtomicBoolean anyEditHolder = new AtomicBoolean(false);
			runner.execute(activity -> {
				int count = sortedSelectedIndices.length;
				for (int i=0; i<count; i++) {
					int selectedIndex = sortedSelectedIndices[i];
					BasicSequence bs = list.getBasicSequence(selectedIndex);
					Sequence sequence;
					// A row already held as a full Sequence is used directly; otherwise the full
					// sequence is fetched by index.
					if (bs instanceof Sequence) {
						sequence = (Sequence)bs;
					} else {
						sequence = list.getSequence(selectedIndex);
					}
					SequenceEditingTools.SetAnnotationOutcome outcome = SequenceEditingTools.setAnnotation(context, sequence, annotationKey, annotationName, annotationValue);
					switch (outcome) {
					case EDITED:
						anyEditHolder.set(true);
						break;
					case ADDED:
					case REMOVED:
						anyAddRemoveHolder.set(true);
						break;
					default:
						break; // Do nothing
					}
					// Progress is reported as i of count after each row, and checkStop gives the
					// runner a point to end the loop between rows.
					activity.setProgress(i, count);
					activity.checkStop();
				}
			});
			// Avoid clearing and re-filling the columns if the value was only "edited" (no value added or removed)
			if (anyAddRemoveHolder.get()) {
				updatedCallback.onAnnotationsAddedOrRemoved();
			}
			// Both callbacks can fire for one batch, for example when one selected row already had
			// the annotation (edited) and another did not (added).
			if (anyEditHolder.get()) {
				updatedCallback.onSelectedRowsEdited();
			}
		} finally {
			list.endUndoAndEventBlock();
		}
	}

	/**
	 * Receives the parser's validation message for a rejected value.
	 */
	public static interface InvalidValueCallback {

		void onInvalidValue(String message);
	}
	/**
	 * One unit of work, given an Activity for progress reporting and stop checks.
	 */
	public static interface UpdateAnnotationsRunnable {

		void run(Activity activity) throws InterruptedException;
	}
	/**
	 * Decides how the work is run. updateAnnotations reads the outcome flags right after execute
	 * returns, so only rows finished by then reach the callback.
	 */
	public static interface UpdateAnnotationsRunner {

		void execute(UpdateAnnotationsRunnable runnable);
	}
	/**
	 * Runs the work on the calling thread with NullActivity, so there is no progress display and
	 * no cancellation.
	 */
	public static class SimpleUpdateAnnotationsRunner implements UpdateAnnotationsRunner {

		public static final UpdateAnnotationsRunner SIMPLE_INSTANCE = new SimpleUpdateAnnotationsRunner();

		@Override
		public void execute(UpdateAnnotationsRunnable runnable) {
			try {
				runnable.run(NullActivity.INSTANCE);
			} catch (InterruptedException e) {
				// Should not ever happen
				throw new RuntimeException("Unexpected interrupted");
			}
		}
	}
	/**
	 * Runs the work through BusyRunner in a busy window over owner that shows progress and can be
	 * cancelled; the message defaults to "Updating attribute".
	 */
	public static class BusyWindowUpdateAnnotationsRunner implements UpdateAnnotationsRunner {

		private final Component owner;
		private final String message;

		public BusyWindowUpdateAnnotationsRunner(Component owner) {
			this(owner, "Updating attribute");
		}
		public BusyWindowUpdateAnnotationsRunner(Component owner, String message) {
			this.owner = owner;
			this.message = message;
		}
		@Override
		public void execute(UpdateAnnotationsRunnable runnable) {
			BusyRunnerInput busyRunnerInput = BusyRunnerInput.begin()
					.message(message)
					.progressable()
					.cancellable()
					.ownerComponent(owner)
					.runnable(new UpdateAnnotationsRunnableAsBusyRunnable(runnable))
					.finish();
			BusyRunner.run(busyRunnerInput);
		}

		/**
		 * Adapter that hands BusyRunner's Activity straight to the wrapped runnable.
		 */
		private static class UpdateAnnotationsRunnableAsBusyRunnable implements BusyRunnable {
			private final UpdateAnnotationsRunnable runnable;

			public UpdateAnnotationsRunnableAsBusyRunnable(UpdateAnnotationsRunnable runnable) {
				this.runnable = runnable;
			}

			@Override
			public void run(Activity activity) throws InterruptedException {
				runnable.run(activity);
			}
		}
	}

	/**
	 * Shows the validation message in an error dialog over ownerDialog.
	 */
	private static class DialogInvalidValueCallback implements InvalidValueCallback {

		private final Component ownerDialog;
		public DialogInvalidValueCallback(Component ownerDialog) {
			this.ownerDialog = ownerDialog;
		}
		@Override
		public void onInvalidValue(String validateMessage) { ClcMessages.showError(ownerDialog, "Invalid attribute value", validateMessage); }
	}
}
