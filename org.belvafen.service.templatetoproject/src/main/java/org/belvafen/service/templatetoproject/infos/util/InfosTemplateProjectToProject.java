package org.belvafen.service.templatetoproject.infos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.templatetoproject.Activator;
import org.belvafen.service.templatetoproject.infos.InfosTemplateProject;

/**
 * This class creates the project of a template: a folder holding every directory of the template and
 * the files of its zip, with the template variables replaced by their values in every name, then the
 * workspace project of this folder
 */
public class InfosTemplateProjectToProject
{
	/** The template to install */
	private InfosTemplateProject infosTemplateProject;

	/**
	 * Constructor
	 * 
	 * @param infosTemplateProject : the template to install, with the values of its variables
	 */
	public InfosTemplateProjectToProject(InfosTemplateProject infosTemplateProject)
	{
		this.infosTemplateProject = infosTemplateProject;
	}

	/**
	 * Method which creates the folder of the project and the project, created and opened in the workspace
	 * 
	 * @param pathProject : the folder of the new project, whose last segment is the project name
	 * @return true if the project is created
	 */
	public boolean installProject(String pathProject)
	{
		File projectDirectory = new File(pathProject);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(projectDirectory.getName());
		// AN EXISTING PROJECT IS LEFT AS IT IS
		if (project.exists())
		{
			Activator.log("The project " + project.getName() + " already exists in the workspace", IStatus.ERROR);
			return false;
		}
		try
		{
			// 1. THE FOLDER, EVERY DIRECTORY (EMPTY ONES HAVE NO ZIP ENTRY) AND THE FILES OF THE ZIP
			projectDirectory.mkdirs();
			createDirectories(infosTemplateProject.getMapInfosDirectory(), projectDirectory);
			extractZipFile(infosTemplateProject.getTemplatePathZipFile(), projectDirectory);
			// 2. THE PROJECT; A LOCATION IS SET ONLY OUTSIDE THE WORKSPACE ROOT, WHICH REFUSES ONE INSIDE IT
			IProjectDescription description = workspace.newProjectDescription(project.getName());
			IPath location = new Path(projectDirectory.getAbsolutePath());
			if (!location.removeLastSegments(1).equals(workspace.getRoot().getLocation()))
			{
				description.setLocation(location);
			}
			project.create(description, null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			return true;
		}
		catch (CoreException | IOException e)
		{
			Activator.log("The template is not installed in " + pathProject + " : " + e.getMessage(), IStatus.ERROR, e);
			return false;
		}
	}

	/**
	 * Method which creates the directories of the map and their sub-directories
	 * 
	 * @param mapInfosDirectory : the directories to create
	 * @param parent : the folder which holds them
	 */
	private void createDirectories(Map<String, InfosDirectory> mapInfosDirectory, File parent)
	{
		for (InfosDirectory infosDirectory : mapInfosDirectory.values())
		{
			File directory = new File(parent, replaceVariables(infosDirectory.getDirectoryName()));
			directory.mkdirs();
			createDirectories(infosDirectory.getMapInfosDirectory(), directory);
		}
	}

	/**
	 * Method which extracts every file of the zip under the folder of the project
	 * 
	 * @param pathZipFile : the zip of the template, whose entries are paths relative to the project
	 * @param projectDirectory : the folder of the project
	 * @throws IOException if the zip cannot be read or a file cannot be written
	 */
	private void extractZipFile(String pathZipFile, File projectDirectory) throws IOException
	{
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(pathZipFile)))
		{
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				File file = new File(projectDirectory, replaceVariables(entry.getName()));
				file.getParentFile().mkdirs();
				Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Method which replaces each template variable of a name (or a path) by its value
	 * 
	 * @param name : the name
	 * @return the name with the values of the variables
	 */
	private String replaceVariables(String name)
	{
		for (Map.Entry<String, String> variable : infosTemplateProject.getMapTemplateVariables().entrySet())
		{
			name = name.replace(variable.getKey(), variable.getValue());
		}
		return name;
	}
}
