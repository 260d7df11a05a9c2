/*
 * Serializable holder for one docking run: its name, the docked ligand, the task number, the
 * flexible bond count and a list of PoseResult entries. Each entry pairs a pose with its name and
 * score, plus a secondary score and an RMSD that are set later. Poses can be added and read only
 * from within the package.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Pose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DockingResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private String resultName;
	/**
	 * Serialization succeeds only if the held Ligand and each Pose are serializable too.
	 */
	private List<PoseResult> poseResults;
	private Ligand ligand;
	private int taskNumber;
	private int flexibleBonds;

	public DockingResult() {
		poseResults = new ArrayList<PoseResult>();
	}

	public String getName() {
		return resultName;
	}

	public void setName(String resultName) {
		this.resultName = resultName;
	}

	public void setLigand(Ligand ligand) {
		this.ligand = ligand;
	}

	public Ligand getLigand() {
		return ligand;
	}

	public void setTaskNumber(int taskNumber) {
		this.taskNumber = taskNumber;
	}

	public int getTaskNumber() {
		return taskNumber;
	}

	void addPose(PoseResult pr) {
		poseResults.add(pr);
	}

	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	List<PoseResult> getPoses() {
		return poseResults;
	}

	public void setFlexibleBonds(int flexibleBonds) {
		this.flexibleBonds = flexibleBonds;
	}

	public int getFlexibleBonds() {
		return flexibleBonds;
	}

	@Override
	public String toString() {
		return "Docking result for " + resultName;
	}

	/**
	 * Simple helper class to keep calculated score together with corresponding pose.
	 * Also keeps the name of the pose.
	 */
	static class PoseResult implements Serializable {
		private static final long serialVersionUID = 5015600433391315103L;
		/**
		 * rmsd and secondaryScore stay 0.0 until their setters run; the constructor sets only the
		 * name, pose and score.
		 */
		private double score, secondaryScore, rmsd;;
		private Pose pose;
		private String poseName;

		public PoseResult(String name, Pose pose, double score)
		{
			this.poseName = name;
			this.pose=pose;
			this.score=score;
		}

		public String getName() {
			return this.poseName;
		}

		public Pose getPose()
		{
			return pose;
		}

		public double getScore() {
			return this.score;
		}

		public double getRmsd() {
			return rmsd;
		}

		public void setRmsd(double rmsd) {
			this.rmsd = rmsd;
		}

		public double getSecondaryScore() {
			return secondaryScore;
		}

		public void setSecondaryScore(double secondaryScore) {
			this.secondaryScore = secondaryScore;
		}
	}
}
