package org.belvafen.service.updatesite;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the update site plug-in, which holds both update site wizards.
 */
public class UpdateSitePlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "org.belvafen.service.updatesite";

	private static UpdateSitePlugin plugin;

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

	public static UpdateSitePlugin getDefault()
	{
		return plugin;
	}

	/**
	 * The image of this plug-in at the given path, or the "missing image" image, never null.
	 * 
	 * @param path the path of the image in the plug-in, e.g. "icons/feature-obj.gif"
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, path.replace('\\', '/'));
		return descriptor == null ? ImageDescriptor.getMissingImageDescriptor() : descriptor;
	}
}
