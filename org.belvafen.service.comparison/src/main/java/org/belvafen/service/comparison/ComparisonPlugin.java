package org.belvafen.service.comparison;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the model comparison plug-in.
 */
public class ComparisonPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "org.belvafen.service.comparison";

	private static ComparisonPlugin plugin;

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

	public static ComparisonPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * @param path the path of an image of this plug-in, as "icons/saveobject.gif"
	 * @return its descriptor, or the missing image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path);
		return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
	}
}
