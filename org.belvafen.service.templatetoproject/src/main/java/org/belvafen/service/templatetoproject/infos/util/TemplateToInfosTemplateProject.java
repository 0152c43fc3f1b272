package org.belvafen.service.templatetoproject.infos.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.service.templatetoproject.Activator;
import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;
import org.belvafen.service.templatetoproject.infos.InfosTemplateProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is used to manage and build objects (InfosFile, InfosDirectory,...)
 * from the xml file which describe the template
 */
public class TemplateToInfosTemplateProject
{
	/** String which define the separator for variable */
	private static final String VARCHAR = "%";
	/** Map of all InfosDirectory in the main repository */
	private Map<String, InfosDirectory> mapInfosDirectory = new HashMap<String, InfosDirectory>();
	/** Map of all InfosFile in the main repository */
	private Map<String, InfosFile> mapInfosFile = new HashMap<String, InfosFile>();
	/** Map of all variable find in the template */
	private Map<String, String> mapVariables = new TreeMap<String, String>();
	/** Name of the the template */
	private String templateName = "";
	/** Path of the file template */
	private String templatePathZipFile = "";
	/** Name of the project which must be copied */
	private String oldProjectName = "";

	/**
	 * Constructor
	 */
	public TemplateToInfosTemplateProject()
	{
		super();
	}

	/**
	 * Method to get the name of the template
	 * 
	 * @return : the name of the template
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Method to get the old name of the project
	 * 
	 * @return : the old name of the project
	 */
	public String getOldProjectName()
	{
		return oldProjectName;
	}

	/**
	 * Method to get the path of the template file
	 * 
	 * @return : the path of the template file
	 */
	public String getTemplatePathZipFile()
	{
		return templatePathZipFile;
	}

	/**
	 * Method to get the map of all InfosDirectory which are in the main repository
	 * 
	 * @return : Map<String, InfosDirectory>
	 */
	public Map<String, InfosDirectory> getMapInfosDirectory()
	{
		return mapInfosDirectory;
	}

	/**
	 * Method to get the map of all InfosFile which are in the main repository
	 * 
	 * @return : Map<String, InfosFile>
	 */
	public Map<String, InfosFile> getMapInfosFile()
	{
		return mapInfosFile;
	}

	/**
	 * Method to get the map of all variables found in the template
	 * 
	 * @return : Map<String, String>
	 */
	public Map<String, String> getMapVariables()
	{
		return mapVariables;
	}

	/**
	 * Method to Parse the xml file which describe the template and build each node of the InfosTemplateProject
	 * 
	 * @param templatePath : path of the xml file of the template
	 * @return an InfosTemplateProject, filled with what could be read from the xml file
	 */
	public InfosTemplateProject getInfosTemplateProject(String templatePath)
	{
		// The maps and name fields belong to this object, so a second call starts from the
		// previous results. mapVariables is never cleared and keeps collecting variables across
		// calls.
		InfosTemplateProject infosTemplateProject = new InfosTemplateProject();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Comments are left out of the tree and CDATA is merged into the surrounding text, so
		// neither shows up as a child node in the loops below.
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		try
		{
			// DO NOT RESOLVE EXTERNAL ENTITIES OR DTDS
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document document = parser.parse(new File(templatePath + File.separator));

			// getElementsByTagName searches the whole document. With several template elements,
			// each one overwrites templateName and templatePathZipFile, so the last one wins. A
			// missing attribute reads as an empty string, not null.
			NodeList templateList = document.getElementsByTagName("template");
			int nbTemplate = templateList.getLength();
			for (int i = 0; i < nbTemplate; i++)
			{
				Element templateNode = (Element) templateList.item(i);
				templateName = templateNode.getAttribute("name");
				templatePathZipFile = templateNode.getAttribute("pathzip");

				// Every project element below this template is visited, at any depth. The file and
				// directory maps are replaced on each pass, so only the last project's contents
				// are kept, while every project's variables go into the shared map.
				NodeList projectList = templateNode.getElementsByTagName("project");
				int nbProject = projectList.getLength();
				for (int k = 0; k < nbProject; k++)
				{
					// GET OLD PROJECT NODE'S ATTRIBUTE
					Element projectNode = (Element) projectList.item(k);
					// 1. GET OLD PROJECT NODE'S NAME ATTRIBUTE
					oldProjectName = projectNode.getAttribute("oldProjectName");
					// 2. SET OLD PROJECT NODE'S NAME ATTRIBUTE
					infosTemplateProject.setOldProjectName(oldProjectName);
					// 3. PARSE THE NAME OF THE PROJECT TO GET VARIABLES ( %....% )
					findVariable(oldProjectName);

					// 4. GET THE MAP OF FILE DIRECTLY IN THE MAIN REPOSITORY
					mapInfosFile = getInfosFile(projectNode, "");
					// 5. GET THE MAP OF DIRECTORY DIRECTLY IN THE MAIN REPOSITORY
					mapInfosDirectory = getInfosDirectory(mapInfosDirectory, projectNode, "");

				}
			}
		}
		catch (ParserConfigurationException e)
		{
			// Parse errors are logged, not thrown, and the setters below still run. The caller
			// always gets an InfosTemplateProject, holding the defaults or the values left by an
			// earlier call on this object.
			Activator.log("ParserConfiguration error : " + e.getMessage(), IStatus.ERROR, e);
		}
		catch (SAXException e)
		{
			Activator.log("Error while parsing document : " + e.getMessage(), IStatus.ERROR, e);
		}
		catch (IOException e)
		{
			Activator.log("Error while opening file : " + e.getMessage(), IStatus.ERROR, e);
		}

		// SET MAP OF DIRECTORY IN THE INFOSTEMPLATEPROJECT
		infosTemplateProject.setInfosDirectoryMap(mapInfosDirectory);
		// SET MAP OF FILE IN THE INFOSTEMPLATEPROJECT
		infosTemplateProject.setInfosFileMap(mapInfosFile);
		// SET THE TEMPLATE'S NAME IN THE INFOSTEMPLATEPROJECT
		infosTemplateProject.setTemplateName(templateName);
		// SET THE NAME OF THE TEMPLATE EXTRACT'S FILE IN THE INFOSTEMPLATEPROJECT
		infosTemplateProject.setTemplatePathZipFile(templatePathZipFile);
		// SET THE MAP OF VARIABLES IN THE INFOSTEMPLATEPROJECT
		infosTemplateProject.setTemplateVariables(mapVariables);
		return infosTemplateProject;
	}

	/**
	 * Method which return the Map of all File between tag directory
	 * 
	 * @param tagParent : the main node or a directory node which has some file and directory with it
	 * @param path : the path of the directory where the file will be find
	 * @return : Map<String, InfosFile>
	 */
	private Map<String, InfosFile> getInfosFile(Element tagParent, String path)
	{
		Map<String, InfosFile> infosFileMap = new HashMap<String, InfosFile>();
		String filePath = "";
		String fileName = "";

		// Only direct children of tagParent are examined. Files deeper down are collected when
		// getInfosDirectory recurses into their own directory.
		NodeList fileList = tagParent.getChildNodes();
		int nbFile = fileList.getLength();
		for (int j = 0; j < nbFile; j++)
		{
			Node fileNode = fileList.item(j);
			// IF THE NODE IS A FILE TAG AND THEN AN INFOSFILE
			if (fileNode.getNodeType() != Node.TEXT_NODE && fileNode.getNodeName().compareTo("file") == 0)
			{
				Element fileNodeElement = (Element) fileNode;
				// 1. GET FILE NODE'S NAME
				fileName = fileNodeElement.getAttribute("name");
				// 2. PARSE THE NAME OF THE FILE TO GET VARIABLES ( %....% )
				findVariable(fileName);
				// Paths get a leading separator. Under path "" a file "a.txt" becomes "/a.txt" on
				// Unix, and under "/src" it becomes "/src/a.txt".
				filePath = path + File.separator + fileName;
				// 3. BUILD THE INFOSFILE AND PUT IT IN THE MAP
				InfosFile infosFile = new InfosFile(fileName, filePath);
				// A later entry with the same key replaces the earlier one, and HashMap order is
				// not document order.
				infosFileMap.put(infosFile.getFileName(), infosFile);
			}
		}
		return infosFileMap;
	}

	/**
	 * Method which return the Map of all Directory between tag directory
	 * 
	 * @param tagParent : the main node or a directory node which has some directory and file with it
	 * @param path : the path of the directory where other directory will be find
	 * @return : Map<String, InfosDirectory>
	 */
	private Map<String, InfosDirectory> getInfosDirectory(Map<String, InfosDirectory> mapInfoDirectory, Element tagParent, String path)
	{
		Map<String, InfosDirectory> infosDirectoryMap = new HashMap<String, InfosDirectory>();
		String directoryName = "";
		String directoryPath = "";

		NodeList repositoryList = tagParent.getChildNodes();
		int nbDirectory = repositoryList.getLength();
		for (int j = 0; j < nbDirectory; j++)
		{
			Node tagDirectory = repositoryList.item(j);
			// IF THE NODE IS A DIRECTORY TAG AND THEN AN INFOSDIRECTORY
			if (tagDirectory.getNodeType() != Node.TEXT_NODE && tagDirectory.getNodeName().compareTo("directory") == 0)
			{
				// Each directory recurses into its own children, so recursion depth follows the
				// nesting of directory tags. Its path extends the parent's: "src" then "main"
				// gives "/src/main". Only infosDirectoryMap, holding the direct children, is returned.
				Element tagDirectoryElement = (Element) tagDirectory;
				// 1. GET DIRECTORY NODE'S NAME
				directoryName = tagDirectoryElement.getAttribute("name");
				// 2. PARSE THE NAME OF THE DIRECTORY TO GET VARIABLES ( %....% )
				findVariable(directoryName);
				// 3. CONSTRUCT THE DIRECTORY PATH
				directoryPath = path + File.separator + directoryName;
				// 4. GET THE MAP OF DIRECTORY WHICH HAS IN IT
				Map<String, InfosDirectory> subInfosDirectoryMap = getInfosDirectory(mapInfoDirectory, tagDirectoryElement, directoryPath);
				// 5. GET THE MAP OF FILE WHICH HAS IN IT
				Map<String, InfosFile> subInfosFileMap = getInfosFile(tagDirectoryElement, directoryPath);
				// 6. BUILD THE INFOSDIRECTORY AND PUT IT IN THE MAP
				InfosDirectory infosDirectory = new InfosDirectory(directoryName, directoryPath, subInfosDirectoryMap, subInfosFileMap);
				infosDirectoryMap.put(infosDirectory.getDirectoryName(), infosDirectory);
			}
		}
		return infosDirectoryMap;
	}

	/**
	 * Method which parse a name (file, directory, project) and extract the different variables in the name
	 * to construct a map of these variables
	 * 
	 * @param string : string which must be analyse
	 */
	public void findVariable(String string)
	{
		// Each pair of percent signs marks one variable, stored with both signs as the key and an
		// empty value. Example: "my%name%_%ver%.txt" adds "%name%", then "%ver%", and leaves
		// ".txt". The TreeMap keeps keys sorted and stores a repeated variable once.
		String result = "";
		String toProcess = string;
		boolean finished = false;

		while (!finished)
		{
			// When no percent sign is left, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, which ends the loop. A remaining part that starts with
			// a percent sign never closed selects nothing, which ends it too.
			try
			{
				// STRING SELECTED IN THE INITIAL STRING (NODE NAME) REPLACED
				result = toProcess.substring(toProcess.indexOf(VARCHAR), toProcess.indexOf(VARCHAR, toProcess.indexOf(VARCHAR) + 1) + 1);
				// STRING MODIFIED ( WITHOUT BEGIN AND THE STRING SELECTED )
				toProcess = toProcess.substring(toProcess.indexOf(result) + result.length(), toProcess.length());
				// IF THE VARIBALE SELECTED MATCH THE PATTERN ( %....% )
				if (result.length() > 2)
				{
					// Two adjacent percent signs give a length of 2; they are only reported, not
					// stored.
					mapVariables.put(result, "");
				}
				else if (result.isEmpty())
					finished = true;
				else
					Activator.log("Strange template variable found. Check your XML file", IStatus.WARNING);
			}
			catch (StringIndexOutOfBoundsException e)
			{
				finished = true;
			}
		}
	}
}
