package com.garmedor.structure.jobs;

import org.eclipse.core.runtime.jobs.Job;

/** Finds and cancels the running folder comparisons (the Jobs of the family {@link #FAMILY}). */
public final class FolderCompareJobSupport {

	public static final Object FAMILY = FolderCompareJobSupport.class;

	private FolderCompareJobSupport() {
	}

	public static boolean hasRunningFolderCompareJobs() {
		return Job.getJobManager().find(FAMILY).length > 0;
	}

	public static void cancelRunningFolderCompareJobs() {
		Job.getJobManager().cancel(FAMILY);
	}
}
