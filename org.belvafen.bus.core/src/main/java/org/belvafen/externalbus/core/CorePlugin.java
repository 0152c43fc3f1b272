/*
 * Forwards the external services' log entries to the bus core log under this PLUGIN_ID, prefixing
 * messages with the source class's simple name.
 */
package org.belvafen.externalbus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The log of the external services.
 */
public class CorePlugin {

	public static final String PLUGIN_ID = "org.belvafen.externalbus.core";

	public static void log(Class<?> source, String msg, int severity) {
		org.belvafen.bus.core.CorePlugin.log(CorePlugin.class,
				new Status(severity, PLUGIN_ID, "[" + source.getSimpleName() + "] " + msg));
	}

	public static void log(Throwable t) {
		// A CoreException keeps its own status; any other throwable becomes an ERROR status.
		org.belvafen.bus.core.CorePlugin.log(CorePlugin.class, t instanceof CoreException
				? ((CoreException) t).getStatus() : new Status(IStatus.ERROR, PLUGIN_ID, t.getMessage(), t));
	}
}
