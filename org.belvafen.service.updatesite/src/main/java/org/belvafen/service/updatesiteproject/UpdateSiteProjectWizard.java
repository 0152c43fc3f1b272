package org.belvafen.service.updatesiteproject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.belvafen.bus.core.CorePlugin;
import org.belvafen.service.updatesite.FilesTreatment;
import org.belvafen.service.updatesite.SourceDestination;
import org.belvafen.service.updatesite.UpdateSiteWizard;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ftp.FtpException;
import org.eclipse.ftp.IDirectoryEntry;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The wizard which makes a feature including features chosen on a local, FTP or SFTP update site: a folder
 * "name_version" with its feature.xml and files, and the chosen features beside it. It shares the connection of
 * the update site wizard.
 */
public class UpdateSiteProjectWizard extends UpdateSiteWizard
{
	private BrowseUpdateSiteProjectPage browsePage;

	private FeatureUpdateSiteProjectPage featurePage;

	/** The features chosen for the project. */
	private Map mapPA = new TreeMap();

	/** The folder of the selected project, else of the workspace. */
	private String projectPath;

	/** The folder in which the feature is made, null for the project path. */
	private String targetPath;

	private String nameFeatureProject = ""; //$NON-NLS-1$

	private String versionFeatureProject = ""; //$NON-NLS-1$

	private String eclipseUpdateJpgPath = ""; //$NON-NLS-1$

	private String cplV10HtmlPath = ""; //$NON-NLS-1$

	private String licenceHtmlPath = ""; //$NON-NLS-1$

	private String descriptionFeatureProject = ""; //$NON-NLS-1$

	private String urlDescriptionFeatureProject = ""; //$NON-NLS-1$

	/** The other attributes of feature.xml, in their order; an empty one is left out. */
	private Map attributes = new LinkedHashMap();

	public UpdateSiteProjectWizard()
	{
		setWindowTitle("Update Site Project");
		projectPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		String[] names = {"label", "provider-name", "image", "os", "arch", "ws", "nl", "colocation-affinity", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"primary", "exclusive", "plugin", "application"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < names.length; i++)
		{
			attributes.put(names[i], ""); //$NON-NLS-1$
		}
		attributes.put("primary", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.put("exclusive", "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		IResource resource = selection == null ? null : Adapters.adapt(selection.getFirstElement(), IResource.class);
		if (resource != null && resource.getProject() != null && resource.getProject().getLocation() != null)
		{
			projectPath = resource.getProject().getLocation().toOSString();
		}
	}

	public void addPages()
	{
		connectionPage = new ConnectUpdateSiteProjectPage(this, "connectionPage");
		connectionPage.setTitle("Connection");
		connectionPage.setDescription("Choose how to reach the update site");
		browsePage = new BrowseUpdateSiteProjectPage(this, "browsePage");
		browsePage.setTitle("Features");
		browsePage.setDescription("Choose the features of the update site that the new feature includes");
		featurePage = new FeatureUpdateSiteProjectPage(this, "featurePage");
		featurePage.setTitle("Feature");
		featurePage.setDescription("The attributes and files of the new feature");
		addPage(connectionPage);
		addPage(browsePage);
		addPage(featurePage);
	}

	public boolean canFinish()
	{
		return featurePage.finish() && browsePage.finish();
	}

	/**
	 * Makes the feature "name_version" in the target folder, with its feature.xml and the chosen files, and copies
	 * the chosen features beside it.
	 */
	public boolean performFinish()
	{
		getIOErrorVector().clear();
		File target = new File(getTargetPath());
		File featureDir = new File(target, nameFeatureProject + "_" + versionFeatureProject); //$NON-NLS-1$
		featureDir.mkdirs();
		try
		{
			writeFeatureXML(new File(featureDir, "feature.xml")); //$NON-NLS-1$
		}
		catch (ParserConfigurationException e)
		{
			getIOErrorVector().add("feature.xml : " + e.getMessage());
		}
		catch (TransformerException e)
		{
			getIOErrorVector().add("feature.xml : " + e.getMessage());
		}
		String[] files = {eclipseUpdateJpgPath, cplV10HtmlPath, licenceHtmlPath};
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				File file = new File(files[i]);
				Files.copy(file.toPath(), new File(featureDir, file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				getIOErrorVector().add(files[i] + " : " + e.getMessage());
			}
		}
		for (Iterator it = mapPA.keySet().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			try
			{
				if (getProtocolConnexion() == 2)
				{
					FilesTreatment.copyAsJar(new File(((SourceDestination) mapPA.get(name)).getSource()), target);
				}
				else
				{
					fetchFeature(name, checkPath(target.getPath(), true));
				}
			}
			catch (IOException e)
			{
				getIOErrorVector().add(name + " : " + e.getMessage());
			}
			catch (FtpException e)
			{
				getIOErrorVector().add(name + " : " + e.getMessage());
			}
		}
		showErrors();
		disconnect();
		// The files show at once when the target lies in the workspace
		IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(target.toURI());
		for (int i = 0; i < containers.length; i++)
		{
			try
			{
				containers[i].refreshLocal(IResource.DEPTH_INFINITE, null);
			}
			catch (CoreException e)
			{
				CorePlugin.log(e);
			}
		}
		return true;
	}

	/**
	 * Writes the feature.xml of the new feature: its id, version and other attributes, its description and one
	 * includes element per chosen feature ("id_version" or "id_version.jar").
	 */
	private void writeFeatureXML(File file) throws ParserConfigurationException, TransformerException
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element feature = document.createElement("feature"); //$NON-NLS-1$
		document.appendChild(feature);
		feature.setAttribute("id", nameFeatureProject); //$NON-NLS-1$
		feature.setAttribute("version", versionFeatureProject); //$NON-NLS-1$
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();)
		{
			String attribute = (String) it.next();
			if (!"".equals(attributes.get(attribute))) //$NON-NLS-1$
			{
				feature.setAttribute(attribute, (String) attributes.get(attribute));
			}
		}
		Element description = document.createElement("description"); //$NON-NLS-1$
		feature.appendChild(description);
		if (!"".equals(urlDescriptionFeatureProject)) //$NON-NLS-1$
		{
			description.setAttribute("url", urlDescriptionFeatureProject); //$NON-NLS-1$
		}
		description.appendChild(document.createTextNode(descriptionFeatureProject));
		for (Iterator it = mapPA.keySet().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			if (name.endsWith(".jar")) //$NON-NLS-1$
			{
				name = name.substring(0, name.lastIndexOf(".")); //$NON-NLS-1$
			}
			int separator = name.indexOf("_") < 0 ? name.length() : name.indexOf("_"); //$NON-NLS-1$ //$NON-NLS-2$
			Element includes = document.createElement("includes"); //$NON-NLS-1$
			feature.appendChild(includes);
			includes.setAttribute("id", name.substring(0, separator)); //$NON-NLS-1$
			includes.setAttribute("version", name.substring(Math.min(separator + 1, name.length()))); //$NON-NLS-1$
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3"); //$NON-NLS-1$ //$NON-NLS-2$
		transformer.transform(new DOMSource(document), new StreamResult(file));
	}

	/**
	 * Copies a feature of the remote update site into the local copy of that site, to be read there.
	 * @param featureName the name of the feature in the features folder of the site
	 */
	public void copyTemporaryFeature(String featureName)
	{
		try
		{
			fetchFeature(featureName, getUpdateSitePath());
		}
		catch (IOException e)
		{
			CorePlugin.log(e);
		}
		catch (FtpException e)
		{
			CorePlugin.log(e);
		}
	}

	/**
	 * Downloads a feature (a file, or a folder over FTP) of the features folder of the remote update site.
	 */
	private void fetchFeature(String featureName, String localDir) throws IOException, FtpException
	{
		String remoteDir = browsePage.getDirectory() + "features/"; //$NON-NLS-1$
		if (getProtocolConnexion() == 1)
		{
			getClientSFTP().get(remoteDir + featureName, localDir + featureName);
			return;
		}
		IDirectoryEntry[] entries = getClientFTP().listFiles(remoteDir, false, null);
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i].getName().equals(featureName))
			{
				FilesTreatment.copyPluginFeatureFromFTP(remoteDir, localDir, entries[i], getClientFTP(), null);
			}
		}
	}

	/**
	 * Checks a file chosen for the feature: it must exist and be of the kind's type.
	 * @param kind "Software Agreement" or "Public License" (.html or .htm), "Project image" (.jpg, .gif or .png)
	 * @param path the path of the file
	 * @return true when the file fits, else false after an error message
	 */
	public boolean checkFilePath(String kind, String path)
	{
		String[] types = kind.equals("Project image") ? new String[] {".jpg", ".gif", ".png"} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			: new String[] {".html", ".htm"}; //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < types.length; i++)
		{
			if (path.toLowerCase().endsWith(types[i]) && new File(path).isFile())
			{
				return true;
			}
		}
		MessageDialog.openError(getShell(), "Invalid file", "The " + kind + " must be an existing "
			+ String.join(", ", types) + " file : " + path);
		return false;
	}

	public String getProjectPath()
	{
		return projectPath;
	}

	/**
	 * @return the folder in which the feature is made
	 */
	public String getTargetPath()
	{
		return targetPath == null ? projectPath : targetPath;
	}

	public void setTargetPath(String targetPath)
	{
		this.targetPath = targetPath;
	}

	public Map getMapPA()
	{
		return mapPA;
	}

	public String getNameFeatureProject()
	{
		return nameFeatureProject;
	}

	public void setNameFeatureProject(String name)
	{
		nameFeatureProject = name;
	}

	public String getVersionFeatureProject()
	{
		return versionFeatureProject;
	}

	public void setVersionFeatureProject(String version)
	{
		versionFeatureProject = version;
	}

	public String getEclipseUpdateJpgPath()
	{
		return eclipseUpdateJpgPath;
	}

	public void setEclipseUpdateJpgPath(String path)
	{
		eclipseUpdateJpgPath = path;
	}

	public String getCplV10HtmlPath()
	{
		return cplV10HtmlPath;
	}

	public void setCplV10HtmlPath(String path)
	{
		cplV10HtmlPath = path;
	}

	public String getLicenceHtmlPath()
	{
		return licenceHtmlPath;
	}

	public void setLicenceHtmlPath(String path)
	{
		licenceHtmlPath = path;
	}

	public void setDescriptionFeatureProject(String description)
	{
		descriptionFeatureProject = description;
	}

	public void setUrlDescriptionFeatureProject(String url)
	{
		urlDescriptionFeatureProject = url;
	}

	public void setLabelFeatureProject(String label)
	{
		attributes.put("label", label); //$NON-NLS-1$
	}

	public void setProviderNameFeatureProject(String providerName)
	{
		attributes.put("provider-name", providerName); //$NON-NLS-1$
	}

	public void setImageFeatureProject(String image)
	{
		attributes.put("image", image); //$NON-NLS-1$
	}

	public void setOsFeatureProject(String os)
	{
		attributes.put("os", os); //$NON-NLS-1$
	}

	public void setArchFeatureProject(String arch)
	{
		attributes.put("arch", arch); //$NON-NLS-1$
	}

	public void setWsFeatureProject(String ws)
	{
		attributes.put("ws", ws); //$NON-NLS-1$
	}

	public void setNlFeatureProject(String nl)
	{
		attributes.put("nl", nl); //$NON-NLS-1$
	}

	public void setColocationFeatureProject(String colocation)
	{
		attributes.put("colocation-affinity", colocation); //$NON-NLS-1$
	}

	public void setPrimaryFeatureProject(String primary)
	{
		attributes.put("primary", primary); //$NON-NLS-1$
	}

	public void setExclusiveFeatureProject(String exclusive)
	{
		attributes.put("exclusive", exclusive); //$NON-NLS-1$
	}

	public void setPluginFeatureProject(String plugin)
	{
		attributes.put("plugin", plugin); //$NON-NLS-1$
	}

	public void setApplicationFeatureProject(String application)
	{
		attributes.put("application", application); //$NON-NLS-1$
	}
}
