/*
 * Declares a protein structure algorithm type whose whole contract comes from the eleven
 * interfaces it extends. These cover reporting, creating and modifying objects through a GUI,
 * permission control, sequence evaluation, modifying objects, logging, user-settings state, the
 * base algorithm contract, cleanup and progress measurement.
 */
package com.zalvevio.api.protein.algorithms;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.free.algorithms.framework.Algorithm;
import com.zalvevio.api.free.algorithms.framework.MakeLogAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayCreateObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.MayModifyObjectsGuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ModifyObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ReportElementAlgorithm;
import com.zalvevio.api.free.algorithms.framework.SequenceEvaluatorAlgorithm;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

/**
 * Adds no members of its own, so an implementation must meet every inherited interface;
 * ProteinAlgorithmFactory returns this type.
 */
public interface ProteinStructureAlgorithmIF extends ReportElementAlgorithm, MayCreateObjectsGuiAlgorithm, MayModifyObjectsGuiAlgorithm, PermissionController, SequenceEvaluatorAlgorithm, ModifyObjectsAlgorithm, MakeLogAlgorithm, UserSettingsStateable, Algorithm, Cleanupable, ProgressMeasurable
{
}
