package org.belvafen.service.projecttotemplate.infos;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.infos.util.InfosTemplateProjectToTemplate;
import org.belvafen.service.projecttotemplate.infos.util.ProjectToInfosTemplateProject;

/**
 * The model of a template: its name, the zip path and the project tree. The constants are the tag
 * and attribute names of the template XML. TEMPLATENAME, DIRECTORYNAME and FILENAME share "name"
 * because each is used on a different tag.
 */
public class InfosTemplateProject 
{
	/**
	 * The tag used if the node is a template tag
	 */
	public final static String TEMPLATE="template";
	
	/**
	 * The tag used if the node is a directory tag
	 */
	public final static String DIRECTORY="directory";
	
	/**
	 * The tag used if the node is a file tag
	 */
	public final static String FILE="file";
	
	/**
	 * The tag used if the node is a project tag
	 */
	public final static String PROJECT="project";
	
	//// Attributes of the tag template ////
	
	/**
	 * Name of the template
	 */
    public final static String TEMPLATENAME = "name";
    
    /**
     * Path of the zip file
     */
    public final static String TEMPLATEPATHZIPFILE = "pathzip";
	
	//// Attributes of the tag project ////
    /**
     * Old name of the project
     */
    public final static String PROJECTOLDNAME = "oldProjectName";
    
	//// Attributes of the tag directory  ////
	/**
	 * Name of the directory
	 */
	public final static String DIRECTORYNAME = "name";
		
	//// Attributes of the tag file  ////
	/**
	 * Name of the file
	 */
	public final static String FILENAME = "name";
	
	/**
	 * Path of the file
	 */
	public final static String FILEPATH = "path";

    /**
     * Map of infos for the files (name,infos of the file) of the template project
     */
    private Map<String, InfosFile> mapInfosFile;
    
    /**
     * Map of infos for the directories (name,infos of the directory) of the template project 
     */ 
    private Map<String, InfosDirectory> mapInfosDirectory;
    
    /**
     * Name of the template
     */
    private String templateName;
   
    /**
     * Path of the zip file
     */
    private String templatePathZipFile;   
    
    /**
     * Old name of the project
     */ 
    private String oldProjectName;
        
    /**
     * Constructor of the class
     */
    
    public InfosTemplateProject()
    {
        mapInfosDirectory=new HashMap<String,InfosDirectory>();
        mapInfosFile=new HashMap<String,InfosFile>();
        templateName="";
        oldProjectName="";
        templatePathZipFile="";
    }
    
    /**
     * Constructor of the class
     */
    
    public InfosTemplateProject(String nameTemplate, String projectDirectoryPath)
    {
        ProjectToInfosTemplateProject ptite=new ProjectToInfosTemplateProject();
        boolean readInfosProject = true;
        // The old project name is the last segment of the directory path, for example "demo" for
        // "/ws/demo".
        File projectDirectory= new File(projectDirectoryPath != null ? projectDirectoryPath : "");
        
        oldProjectName= projectDirectory.getName();
        templateName = nameTemplate;
    	// The maps are only filled when the path is non-empty. Otherwise they keep the null of
    	// this constructor, and templatePathZipFile is never set here.
    	if(projectDirectoryPath != null  && !projectDirectoryPath.equals(""))
    	{  
            // On a read failure the maps still hold whatever was collected before the failure.
            // Only a log entry marks the problem.
            readInfosProject = ptite.getInfosTemplateProjectFromDirectory(projectDirectoryPath);
            mapInfosDirectory = ptite.getMapInfosDirectory();
            mapInfosFile = ptite.getMapInfosFile();
            
            if(!readInfosProject)
            {
    	         Activator.log("Problem : The project selected is not read corectly. Internal error.", IStatus.ERROR); 
            }
    	}
    	else
    	{
    	    Activator.log("The path of the project is incorrect : 'null' or 'void'", IStatus.ERROR);
    	}
    }
    
    
    /**
     * The maps are stored as given, not copied. oldNameProject is stored as the old project
     * name.
     */
    public InfosTemplateProject (String nameTemplate, String oldNameProject, String pathZipFile, Map<String,InfosDirectory> infosDirectoryMap, Map<String,InfosFile> infosFileMap)
    {
        mapInfosDirectory=infosDirectoryMap;
        templatePathZipFile=pathZipFile;
        mapInfosFile=infosFileMap;
        templateName = nameTemplate;
        oldProjectName = oldNameProject;
    }
    
    /**
     * Modifies the variable templateName with the parameter nameTemplate
     * 
     * @param nameTemplate    the name to put in templateName
     */
    
    public void setTemplateName (String nameTemplate)
    {   
         templateName = nameTemplate;
    }
    
    /**
     * Modifies the variable templatePathZipFile with the parameter pathZipFile
     * 
     * @param pathZipFile    the path to put in templatePathZipFile
     */
    
    public void setTemplatePathZipFile (String pathZipFile)
    {   
        templatePathZipFile = pathZipFile;
    }  
    
    /**
     * Modifies the variable oldProjectName with the parameter oldNameProject
     * 
     * @param oldNameProject the name to put in oldProjectName
     */
    
    public void setOldProjectName (String oldNameProject)
    {
        oldProjectName=oldNameProject;
    }
    
    /**
     * Modifies the variable mapinfoDirectory with the parameter mapInfoDirectory
     * 
     * @param infosDirectoryMap    the map to put in mapInfosDirectory
     */
    
    public void setInfosDirectoryMap (Map<String,InfosDirectory> infosDirectoryMap)
    {
        mapInfosDirectory = infosDirectoryMap;
    }
    
    /**
     * Modifies the variable mapinfoFile with the parameter mapInfoFile
     * 
     * @param infosFileMap    the map to put in mapInfosFile
     */
    
    public void setInfosFileMap (Map<String,InfosFile> infosFileMap)
    {
        mapInfosFile = infosFileMap;
    }
    
    /**
     * Get the template name of the object
     * 
     * return   templateName     the template name of the object
     */
    
    public String getTemplateName()
    {
        return templateName;
    }

    /**
     * Get the path of the zip file 
     * 
     * return templatePathZipFile    the template zip path of the object
     */
    
    public String getTemplatePathZipFile()
    {
        return templatePathZipFile;
    }

    /**
     * Get the map infos directory of the object 
     * 
     * return    mapInfosDirectory   the map infos directory of the object
     */
    
    public Map<String,InfosDirectory> getMapInfosDirectory()
    {        
        return mapInfosDirectory;
    }

    /**
     * Get the map infos file of the object
     * 
     * return mapInfosFile  the map infos file of the object
     * 
     */
    
    public Map<String,InfosFile> getMapInfosFile()
    {
        return mapInfosFile;
    }
    
    /**
     * Get the old project name 
     * 
     * return oldProjectName    the old project name of the object
     */
    
    public String getOldProjectName()
    {
        return oldProjectName;
    }
    
    /**
     * The method createZipFile creates the zip file in the system from this object
     * @param pathZipFile the path where the zip file will be create
     * @param pathProject  the path of the project used
     */
    
    public boolean createZipFile (String pathProject, String pathZipFile )
    {
        // Each call builds a new converter from the current state, so setters called before this
        // take effect.
        InfosTemplateProjectToTemplate itpp = new InfosTemplateProjectToTemplate(this,this.oldProjectName);
        return itpp.createZipFile(pathProject, pathZipFile);
    }
    
    public void createZipFileSelected (String pathProject, String pathZipFileInProject)
    {
    	InfosTemplateProjectToTemplate itpp = new InfosTemplateProjectToTemplate(this,this.oldProjectName);
        itpp.createZipFileSelected(pathProject, pathZipFileInProject);
    }
    
    /**
     * The method createTemplateProject creates the xml file with his contain.
     * 
     * @param pathTemplateXML  the path where the xml file will be create
     * @param pathName the path of the zip file
     * 
     * @return boolean isCreate  is true if the informations is well transforms into xml document normally
     */
    
    public boolean createTemplateProject ( String pathTemplateXML  ,String pathName )
    { 
        // The converter takes templatePathZipFile from pathName, not from this object's field.
        InfosTemplateProjectToTemplate itpp = new InfosTemplateProjectToTemplate(this,this.oldProjectName);
        return itpp.createTemplateProject(pathTemplateXML, pathName);
    }
}
