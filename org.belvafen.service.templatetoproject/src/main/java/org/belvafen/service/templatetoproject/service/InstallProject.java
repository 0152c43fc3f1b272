package org.belvafen.service.templatetoproject.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.bus.core.IService;
import org.belvafen.service.templatetoproject.Activator;
import org.belvafen.service.templatetoproject.infos.InfosTemplateProject;

/**
 * Class which create a plugin project and all repository with the old project
 */
public class InstallProject implements IService
{
	/**
	 * Constructor
	 */
	public InstallProject()
	{
		super();
	}

	/**
	 * Service which creates a project from the parameters given to the service.
	 * 
	 * @param parameters :
	 *            Map<String, Object> must contains 3 parameters : PathTemplateProject (String), PathProject
	 *            (String), InfosTemplateProject (InfosTemplateProject)
	 * @return null
	 */
	public Object serviceRun(Map<String, Object> parameters)
	{
		// Missing or mistyped parameters are logged, not thrown. The path then stays empty, which
		// stops the installation at the check below. Every path through this method returns null.
		String pathProject = "";
		String pathTemplateProject = "";

		// CHECK THE PARAMETERS MAP
		if (parameters == null)
		{
			Activator.log("Parameters list is null. It must have 3 parameters", IStatus.ERROR);
			return null;
		}
		// GET THE "PATHTEMPLATEPROJECT" PARAMETER IN THE PARAMETERS MAP
		if (parameters.containsKey("PathTemplateProject"))
		{
			// instanceof is false for a null value, so a key mapped to null is reported as the
			// wrong type.
			if (parameters.get("PathTemplateProject") instanceof String)
				pathTemplateProject = (String) parameters.get("PathTemplateProject");
			else
				Activator.log("The 'PathTemplateProject' parameter must be a String", IStatus.ERROR);
		}
		else
			Activator.log("Parameters number is not correct. It must have the parameter : 'PathTemplateProject'", IStatus.ERROR);

		// GET THE "PATHPROJECT" PARAMETER IN THE PARAMETERS MAP
		if (parameters.containsKey("PathProject"))
		{
			if (parameters.get("PathProject") instanceof String)
				pathProject = (String) parameters.get("PathProject");
			else
				Activator.log("The 'PathProject' parameter must be a String", IStatus.ERROR);
		}
		else
			Activator.log("Parameters number is not correct. It must have the parameter : 'PathProject'", IStatus.ERROR);

		// GET THE "InfosTemplateProject" PARAMETER IN THE PARAMETERS MAP
		if (parameters.containsKey("InfosTemplateProject"))
		{
			if (parameters.get("InfosTemplateProject") instanceof InfosTemplateProject)
			{
				// GET THE INFOSTEMPLATEPROJECT
				InfosTemplateProject infosTemplateProject = (InfosTemplateProject) parameters.get("InfosTemplateProject");
				// Both paths must be non-empty, although only pathProject is passed to
				// installProject.
				if (pathProject.equals("") || pathTemplateProject.equals(""))
				{
					Activator.log("The template is not installed like a project in : " + pathProject, IStatus.ERROR);
				}
				else
				// CONSTRUCT THE PROJECT AND MAP ITS REPOSITORY
				if (infosTemplateProject.installProject(pathProject))
				{
					Activator.log("Successfully install this template in : " + pathProject, IStatus.OK);
				}
				else
				{
					Activator.log("Not install this template in : " + pathProject, IStatus.WARNING);
				}

			}
			else
				Activator.log("The 'InfosTemplateProject' parameter must be a InfosTemplateProject object", IStatus.ERROR);
		}
		else
			Activator.log("Parameters number is not correct. It must have the parameter : 'InfosTemplateProject'", IStatus.ERROR);

		return null;

	}

}
