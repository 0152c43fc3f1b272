package org.belvafen.service.projecttotemplate.infos;

import java.util.HashMap;
import java.util.Map;

/**
 * One directory node of the project tree. Its two maps hold the direct children only, keyed by
 * name. Deeper levels are reached through the child InfosDirectory objects.
 */
public class InfosDirectory 
{
    /**
     * Map of infos for the files (name,infos of the file) of the directory 
     */
    private Map<String, InfosFile> mapInfosFile;  
    
    /**
     * Map of infos for the directories (name,infos of the directory) of the directory 
     */
    private Map<String, InfosDirectory> mapInfosDirectory; 
    
    /**
     * Name of the directory 
     */
    private String directoryName;    
    
    /**
     * Path of the directory 
     */
    private String directoryPath;
    
    /**
     * Constructor of the class.
     */
        
    public InfosDirectory (String nameDirectory, String pathDirectory)
    {
        mapInfosDirectory=new HashMap<String,InfosDirectory>();
        mapInfosFile=new HashMap<String,InfosFile>();
        directoryName="";  
        directoryPath= "";   
        directoryName=nameDirectory;
        directoryPath=pathDirectory;
    }
    
    /**
     * The given maps are stored as they are, not copied, so later changes made through the
     * caller's references show up in this object. The two new HashMaps are replaced at once by the
     * arguments.
     */
    public InfosDirectory (String nameDirectory, String pathDirectory,Map<String,InfosDirectory> infosDirectoryMap, Map<String,InfosFile> infosFileMap)
    {
        mapInfosDirectory=new HashMap<String,InfosDirectory>();
        mapInfosFile=new HashMap<String,InfosFile>();
        mapInfosDirectory=infosDirectoryMap;
        mapInfosFile=infosFileMap;
        directoryName="";  
        directoryPath= "";   
        directoryName=nameDirectory;
        directoryPath=pathDirectory;
    }
    
    /**
     * Modifies the variable directoryName with the parameter nameDirectory
     * 
     * @param nameDirectory the name to put in directoryName
     */
    
    public void setDirectoryName (String nameDirectory)
    {
        directoryName = nameDirectory;
    }
    
    /**
     * Modifies the variable directoryPath with the parameter pathDirectory
     * 
     * @param pathDirectory  the name to put in directoryPath
     */
    
    public void setDirectoryPath (String pathDirectory)
    {
        directoryPath = pathDirectory;
    }
        
    /**
     * Modifies the variable mapinfoDirectory with the parameter mapInfoDirectory
     * 
     * @param infosDirectoryMap  the map to put in mapInfosDirectory
     */
    
    public void setInfosDirectoryMap (Map<String,InfosDirectory> infosDirectoryMap)
    {
        // The map is stored as given, not copied; the previous map is dropped.
        mapInfosDirectory = infosDirectoryMap;
    }
    
    /**
     * Modifies the variable mapinfoFile with the parameter mapInfoFile
     * 
     * @param infosFileMap  the map to put in mapInfosFile
     */
    public void setInfosFileMap (Map<String,InfosFile> infosFileMap)
    {
        mapInfosFile = infosFileMap;
    }    
    
    /**
     * Get the directory name of the object
     * 
     * @return directoryName    the directory name of the object   
     */
    
    public String getDirectoryName()
    {
        return directoryName;
    }
    
    /**
     * Get the path of the directory 
     * 
     * @return directoryPath    the directory path of the object  
     */
    
    public String getDirectoryPath()
    {
        return directoryPath;
    }
    
    /**
     * Get the map infos directory of the object 
     * 
     * @return mapInfosDirectory   the map infos directory of the object  
     */
    
    public Map<String,InfosDirectory> getMapInfosDirectory()
    {
        // This returns the live map, so changes to it change this directory's children.
        return mapInfosDirectory;
    }
    
    /**
     * Get the map infos file of the object 
     * 
     * @return mapInfosFile    the map infos file of the object
     */
    
    public Map<String,InfosFile> getMapInfosFile()
    {
        return mapInfosFile;
    }
}
