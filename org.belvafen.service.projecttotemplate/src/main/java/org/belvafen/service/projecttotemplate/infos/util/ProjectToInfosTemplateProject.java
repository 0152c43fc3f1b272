package org.belvafen.service.projecttotemplate.infos.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;

/**
 * Reads a project directory into name-keyed maps of InfosDirectory and InfosFile, nested the same
 * way as the directories.
 */
public class ProjectToInfosTemplateProject 
{
    
    /**
     * Map of infos for the files (name,infos of the file) of the project
     */
    private Map<String, InfosFile> mapInfosFile;
    
    /**
     * Map of infos for the directories (name,infos of the directory) of the project 
     */ 
    private Map<String, InfosDirectory> mapInfosDirectory; 
 
    public ProjectToInfosTemplateProject()
    {
       mapInfosDirectory=new HashMap<String,InfosDirectory>();
       mapInfosFile=new HashMap<String,InfosFile>(); 
    }
    
    public Map<String, InfosDirectory> getMapInfosDirectory()
    {
        return mapInfosDirectory;
    }
    
    public Map<String, InfosFile> getMapInfosFile()
    {
        return mapInfosFile;
    }
    
    public boolean getInfosTemplateProjectFromDirectory(String directoryPath)
    {
        boolean success = true;
        File directoryFile= new File(directoryPath); 
        // A directory that does not exist is not a failure. The maps stay empty and true is
        // returned.
        if (directoryFile.exists())
        {
            File[] listFile=directoryFile.listFiles();
                   
            success = getInfosProject(listFile,mapInfosDirectory,mapInfosFile,"");
        }
        return success;  
    }
    /**
     * Fills the given maps recursively with the infos of the files and directories of the list
     * 
     * @param listFile the files to analyse
     * @param infosDirectoryMap the map receiving the infos of the directories
     * @param infosFileMap the map receiving the infos of the files
     * @param relativePath the path of the listed files relative to the project
     * @return true if the reading is correct
     */
    private boolean getInfosProject(File[] listFile, Map<String,InfosDirectory>infosDirectoryMap,Map<String,InfosFile>infosFileMap, String relativePath)
    {
        // A listing that failed (a regular file, or a directory that cannot be read) is null.
        boolean success = listFile != null;
        String pathRelative = "";
        String name ="";
        // The loop stops at the first failure, and the entries read before it stay in the maps.
        for (int i=0;success && i < listFile.length;i++)
        {
                        
            File file = listFile[i];     
            
            if(file.isDirectory())
            {      
                // get info of a sub directory
                name = file.getName();
                // relativePath starts as "", so every path begins with a separator. For example,
                // src/Main.java becomes File.separator + "src" + File.separator + "Main.java".
                pathRelative= relativePath+File.separator+name;
                
                // Children go into fresh maps, so each InfosDirectory holds only its own level.
                Map<String,InfosDirectory>subInfosDirectoryMap= new HashMap<String,InfosDirectory>();
                Map<String,InfosFile>subInfosFileMap = new HashMap<String,InfosFile>();               
      
                success = getInfosProject(file.listFiles(),subInfosDirectoryMap,subInfosFileMap,pathRelative);    
                
                // add the new infoDirectory and send to the caller methode if function well
                if( success)
                {
                    // The directory is added only after its whole subtree was read successfully.
                    InfosDirectory infosD = new InfosDirectory(name,pathRelative,subInfosDirectoryMap,subInfosFileMap);
                    infosDirectoryMap.put(infosD.getDirectoryName(),infosD);
                }
                else
                {
                    return success;
                }                
            }    
            else 
            {
                // Entries that are neither files nor directories are skipped.
                if(file.isFile())
                {
                    // get infos of the file and add it to the map

                    name= file.getName();
                   
                    pathRelative = relativePath+File.separator+name;
                    
                    InfosFile infosF = new InfosFile(name,pathRelative);                    
                    
                    // The key is the plain name, which is unique within one directory. The same
                    // name in another directory lives in a different map.
                    infosFileMap.put(infosF.getFileName(),infosF);  
                }
            }   
        }
        return success;
    }


}
