package org.belvafen.service.templatetoproject;

import org.belvafen.bus.core.CorePlugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the template to project plug-in: its log and images.
 */
public class Activator extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "org.belvafen.service.templatetoproject";

	private static Activator plugin;

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault()
	{
		return plugin;
	}

	public static void log(String msg, int severity)
	{
		log(msg, severity, null);
	}

	public static void log(String msg, int severity, Throwable t)
	{
		CorePlugin.log(Activator.class, new Status(severity, PLUGIN_ID, msg, t));
	}

	/**
	 * @return the image of the plug-in at this path, or the missing image
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}
}
