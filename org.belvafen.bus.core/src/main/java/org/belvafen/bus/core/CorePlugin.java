package org.belvafen.bus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The activator of the bus core, and the log of the bus and of its services.
 */
public class CorePlugin extends Plugin {

	public static final String PLUGIN_ID = "org.belvafen.bus.core";

	private static CorePlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static CorePlugin getDefault() {
		return plugin;
	}

	public static void log(String msg, int severity) {
		log(CorePlugin.class, new Status(severity, PLUGIN_ID, msg));
	}

	public static void log(Class<?> source, String msg, int severity) {
		log(source, msg, severity, null);
	}

	public static void log(Class<?> source, String msg, int severity, Throwable t) {
		log(CorePlugin.class, new Status(severity, PLUGIN_ID, "[" + source.getSimpleName() + "] " + msg, t));
	}

	public static void log(Throwable t) {
		log(CorePlugin.class, t instanceof CoreException ? ((CoreException) t).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage(), t));
	}

	/**
	 * Write a status to the log of the bundle that holds the given class, or to System.err when that class
	 * is not loaded by a bundle (outside OSGi). Never throws.
	 */
	public static void log(Class<?> bundleClass, IStatus status) {
		if (FrameworkUtil.getBundle(bundleClass) != null) {
			ILog.of(bundleClass).log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null)
				status.getException().printStackTrace();
		}
	}
}
