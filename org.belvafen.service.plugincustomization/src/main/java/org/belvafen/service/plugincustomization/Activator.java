package org.belvafen.service.plugincustomization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.belvafen.bus.core.CorePlugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in customization plug-in: its log, messages and images.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.belvafen.service.plugincustomization";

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
		log(msg, severity, null);
	}

	public static void log(String msg, int severity, Throwable t) {
		CorePlugin.log(Activator.class, new Status(severity, PLUGIN_ID, msg, t));
	}

	/**
	 * The message of the given key in the plug-in's message bundle, or the key when it has none.
	 */
	public static String getResourceString(String key) {
		try {
			return ResourceBundle.getBundle(PLUGIN_ID + ".messages", Locale.getDefault(),
					Activator.class.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The image at the given path in the plug-in, or the missing image.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}
}
