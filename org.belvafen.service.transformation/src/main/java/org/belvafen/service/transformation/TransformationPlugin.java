package org.belvafen.service.transformation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the transformation plug-in: its messages and images.
 */
public class TransformationPlugin extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "org.belvafen.service.transformation";

    private static TransformationPlugin plugin;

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

    public static TransformationPlugin getDefault()
    {
        return plugin;
    }

    /**
     * @return the message of the given key, or the key itself when the message bundle lacks it
     */
    public static String getResourceString(String key)
    {
        try
        {
            return ResourceBundle.getBundle("org.belvafen.service.transformation.messages").getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }

    /**
     * @return the image of this plug-in at the given path, or the missing image
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        return ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, path)
            .orElse(ImageDescriptor.getMissingImageDescriptor());
    }
}
