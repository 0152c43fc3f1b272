package org.belvafen.service.templatetoproject.infos;

import java.util.Map;
import java.util.TreeMap;

import org.belvafen.service.templatetoproject.infos.util.InfosTemplateProjectToProject;
import org.belvafen.service.templatetoproject.infos.util.TemplateToInfosTemplateProject;

/**
 * The template of the project to template plug-in, with the variables of its names and the
 * installation of the template as a new project.
 */
public class InfosTemplateProject extends org.belvafen.service.projecttotemplate.infos.InfosTemplateProject
{
	/** Map of the template variables (%....%) and of their values */
	private Map<String, String> mapTemplateVariables = new TreeMap<String, String>();

	/**
	 * Constructor
	 */
	public InfosTemplateProject()
	{
		super();
	}

	/**
	 * Method to set the map of the template variables, kept as given
	 * 
	 * @param templateVariables : the variables and their values
	 */
	public void setTemplateVariables(Map<String, String> templateVariables)
	{
		mapTemplateVariables = templateVariables;
	}

	/**
	 * Method to get the map of the template variables; the values put in it are used by installProject
	 * 
	 * @return Map<String, String>
	 */
	public Map<String, String> getMapTemplateVariables()
	{
		return mapTemplateVariables;
	}

	/**
	 * Method to read the xml file of a template into this object
	 * 
	 * @param templatePath : path of the xml file of the template
	 * @return this object
	 */
	public InfosTemplateProject getInfosTemplateProject(String templatePath)
	{
		InfosTemplateProject read = new TemplateToInfosTemplateProject().getInfosTemplateProject(templatePath);
		setInfosDirectoryMap(read.getMapInfosDirectory());
		setInfosFileMap(read.getMapInfosFile());
		setTemplateName(read.getTemplateName());
		setTemplatePathZipFile(read.getTemplatePathZipFile());
		setOldProjectName(read.getOldProjectName());
		setTemplateVariables(read.getMapTemplateVariables());
		return this;
	}

	/**
	 * Method to create the project of this template in the workspace
	 * 
	 * @param pathProject : the folder of the new project, whose last segment is the project name
	 * @return true if the project is created
	 */
	public boolean installProject(String pathProject)
	{
		return new InfosTemplateProjectToProject(this).installProject(pathProject);
	}
}
