package org.belvafen.service.transformation;

import java.io.File;
import java.util.Map;

import org.belvafen.bus.core.CorePlugin;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Runs one declared transformation, in its constructor: the input model file becomes the output model
 * file in the target workspace container, which is then refreshed. Failures are logged, never thrown.
 */
public class Transformation
{
    /**
     * @param id the id of the transformation (its bus type)
     * @param models the file path per model parameter name; a relative path lies in the target container
     * @param projectPath the workspace path of the target container
     * @param isXml true when the input is plain XML rather than XMI (logged only)
     * @param monitor the progress monitor of the refresh, or null
     */
    public Transformation(String id, Map<String, String> models, IPath projectPath, boolean isXml,
        IProgressMonitor monitor)
    {
        CorePlugin.log(getClass(), "Transformation " + id + ", XML input: " + isXml, IStatus.INFO);
        TransformationInfo info = TransformationHelper.getInstance().getTransfoInfoById(id);
        if (info == null)
        {
            CorePlugin.log(getClass(), "Unknown transformation " + id, IStatus.ERROR);
            return;
        }
        IResource container = projectPath == null ? null
            : ResourcesPlugin.getWorkspace().getRoot().findMember(projectPath);
        if (!(container instanceof IContainer))
        {
            CorePlugin.log(getClass(), "No workspace container " + projectPath, IStatus.ERROR);
            return;
        }
        File base = container.getLocation().toFile();
        File in = file(base, models, info.getListInParams().get(0));
        File out = file(base, models, info.getListOutParams().get(0));
        if (in == null || out == null || !in.isFile())
        {
            CorePlugin.log(getClass(), "Missing model file for " + id + ": " + models, IStatus.ERROR);
            return;
        }
        try
        {
            String result = new Xmi1toXmi2(in.getPath(), out.getPath(), info.getEncoding(), info.getMetamodelName())
                .runImport();
            CorePlugin.log(getClass(), id + " of " + in + " to " + out + ": " + result,
                "OK".equals(result) ? IStatus.INFO : IStatus.ERROR);
        }
        catch (RuntimeException e)
        {
            CorePlugin.log(getClass(), id + " of " + in + " failed", IStatus.ERROR, e);
        }
        try
        {
            container.refreshLocal(IResource.DEPTH_ONE, monitor);
        }
        catch (CoreException e)
        {
            CorePlugin.log(e);
        }
    }

    /**
     * @return the absolute file of a model parameter, or null when it has no path
     */
    private static File file(File base, Map<String, String> models, String param)
    {
        String path = models == null ? null : models.get(param);
        if (path == null || path.isEmpty())
            return null;
        return new File(path).isAbsolute() ? new File(path) : new File(base, path);
    }
}
