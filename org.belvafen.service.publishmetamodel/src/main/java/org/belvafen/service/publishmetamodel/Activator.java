/*
 * Holds the running plug-in instance between start and stop, so getDefault returns null outside
 * that span. log sends messages through CorePlugin as statuses tagged with PLUGIN_ID and the given
 * severity.
 */
package org.belvafen.service.publishmetamodel;

import org.belvafen.bus.core.CorePlugin;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the metamodel publishing plug-in.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "org.belvafen.service.publishmetamodel";

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(String msg, int severity) {
		CorePlugin.log(Activator.class, new Status(severity, PLUGIN_ID, msg));
	}
}
