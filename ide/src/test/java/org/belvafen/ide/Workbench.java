package org.belvafen.ide;

import java.util.concurrent.Callable;

import org.eclipse.ui.PlatformUI;

/**
 * The workbench of the tests, for jobs inside OSGi.
 */
public final class Workbench {

	private Workbench() {
	}

	/** Runs a job on the workbench's UI thread and returns its result. */
	public static <T> T ui(Callable<T> job) throws Exception {
		return PlatformUI.getWorkbench().getDisplay().syncCall(job::call);
	}

	/** Waits for the workbench's window. */
	public static class Started implements Callable<Boolean> {
		public Boolean call() throws Exception {
			for (int i = 0; i < 1200; i++) {
				if (PlatformUI.isWorkbenchRunning()
						&& ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null))
					return true;
				Thread.sleep(100);
			}
			throw new IllegalStateException("The workbench did not start");
		}
	}
}
