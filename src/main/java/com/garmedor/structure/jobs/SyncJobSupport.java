/*
 * Wraps a piece of work in a job that is scheduled at once and belongs to a private family. The
 * job manager can then find or cancel all such jobs through that family alone.
 */
package com.garmedor.structure.jobs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Runs and tracks the jobs that copy or move folder entries (the quit confirmation asks about them). */
public final class SyncJobSupport {

	private static final Object FAMILY = SyncJobSupport.class;

	private SyncJobSupport() {
	}

	public static Job schedule(String name, ICoreRunnable work) {
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					work.run(monitor);
					return Status.OK_STATUS;
				} catch (CoreException ex) {
					// A CoreException thrown by the work becomes the job's result status, so the
					// job manager reports that error.
					return ex.getStatus();
				} catch (OperationCanceledException ex) {
					// Work that stops by throwing OperationCanceledException ends as cancelled
					// rather than failed.
					return Status.CANCEL_STATUS;
				}
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == FAMILY;
			}
		};
		job.schedule();
		return job;
	}

	public static boolean hasRunningSyncs() {
		return Job.getJobManager().find(FAMILY).length > 0;
	}

	public static void cancelRunningSyncs() {
		Job.getJobManager().cancel(FAMILY);
	}
}
