package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.process.Activity;

import java.util.List;

/**
 * The IoListTools is a class with static helper methods used in sorting IoLists.
 */
public class IoListTools {

	private IoListTools() {
		// Empty Implementation
	}

	/**
	 * Use this method to visit all the elements in an IoList
	 * in the order for a SortingVisitor.
	 */
	public static <E> void visitSortingVisitor(final List<E> list, final IoList.SortingVisitor<? super E> sortingVisitor, final Activity activity) throws InterruptedException {
		sortingVisitor.visitStart();
		int progress = 0;
		// Each element is visited twice, so progress runs over 2 * size and is about 0.5 after the
		// unsorted pass.
		final double jobSize = 2 * list.size();
		for (final E e : list) {
			sortingVisitor.visitUnsorted(e);
			// The mask hits every 1024 elements (progress 1024, 2048, ...), limiting how often
			// checkStop and setProgress run.
			if (((++progress) & 0x3ff) == 0) {
				activity.checkStop();
				activity.setProgress(progress / jobSize);
			}
		}
		sortingVisitor.visitMid();
		int elementIndex = 0;
		for (final E e : list) {
			sortingVisitor.visitSorted(elementIndex++, e);
			if (((++progress) & 0x3ff) == 0) {
				activity.checkStop();
				activity.setProgress(progress / jobSize);
			}
		}
		sortingVisitor.visitEnd();
		activity.setProgress(1d);
	}

}
