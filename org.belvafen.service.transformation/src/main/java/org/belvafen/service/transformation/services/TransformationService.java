/*
 * Runs a transformation as a bus service. serviceRun reads four entries from the parameter map: Id
 * (String), Models (a Map of String to String), ProjectPath (IPath) and IsXml (Boolean). It passes
 * them to the Transformation constructor and returns null.
 */
package org.belvafen.service.transformation.services;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.IService;
import org.belvafen.service.transformation.Transformation;

public class TransformationService implements IService
{
    /*
     * (non-Javadoc)
     * 
     * @see org.belvafen.bus.core.IService#serviceRun(java.util.Map)
     */
    public Object serviceRun(Map<String, Object> parameters)
    {

        // The presence and type checks below only write ERROR entries to the CorePlugin log. None
        // of them returns, so the reads and casts further down run whatever the checks report.
        if (!parameters.containsKey("Id"))
        {
            CorePlugin.log("The parameter Id must be set.", IStatus.ERROR);
        }
        if (!parameters.containsKey("Models"))
        {
            CorePlugin.log("The parameter Models must be set.", IStatus.ERROR);
        }
        if (!parameters.containsKey("ProjectPath"))
        {
            CorePlugin.log("The parameter ProjectPath must be set.", IStatus.ERROR);
        }
        if (!parameters.containsKey("IsXml"))
        {
            CorePlugin.log("The parameter IsXml must be set.", IStatus.ERROR);
        }
        if (!(parameters.get("Id") instanceof String))
        {
            CorePlugin.log("The parameter Id must be a String.", IStatus.ERROR);
        }
        if (!(parameters.get("Models") instanceof Map<?, ?>))
        {
            CorePlugin.log("The parameter Models must be a Map.", IStatus.ERROR);
        }
        if(!(parameters.get("ProjectPath") instanceof IPath))
        {
            CorePlugin.log("The parameter ProjectPath must be a IPath.", IStatus.ERROR);
        }
        if(!(parameters.get("IsXml") instanceof Boolean))
        {
            CorePlugin.log("The parameter IsXml must be a Boolean.", IStatus.ERROR);
        }

        CorePlugin.log("Entering Transformation service.", IStatus.INFO);
        String id = (String) parameters.get("Id");

        // The instanceof Map check cannot see element types, so this cast is unchecked;
        // TransformationPage, for one, supplies a HashMap of parameter names to path strings.
        @SuppressWarnings("unchecked")
        Map<String, String> models = (Map<String, String>) parameters.get("Models");
        
        IPath projectPath = (IPath) parameters.get("ProjectPath");
        
        Boolean isXml = (Boolean) parameters.get("IsXml");

        // The last argument is always null and the new instance is not kept. Apart from logging,
        // this constructor call is the only effect of the service.
        new Transformation(id, models, projectPath, isXml, null);

        CorePlugin.log("Leaving Transformation service.", IStatus.INFO);

        return null;
    }
}
