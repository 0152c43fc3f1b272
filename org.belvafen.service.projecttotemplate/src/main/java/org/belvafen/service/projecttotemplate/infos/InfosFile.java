package org.belvafen.service.projecttotemplate.infos;

/**
 * The name and the path of one file of the project. The path is relative to the project root.
 */
public class InfosFile 
{
    /**
     * Name of the file
     */
    private String fileName;
    
    /**
     * Path of the file
     */
    private String filePath;

    /**
     * Constructor of the class
     */
    
    public InfosFile ()
    {
        // A file built here has empty strings, not null, for both fields until the setters are
        // called.
        fileName="";
        filePath="";
    }
    
    public InfosFile (String nameFile, String pathFile)
    {
        fileName="";
        filePath="";
        fileName=nameFile;
        filePath=pathFile;
    }
    
    /**
     * Modifies the variable filename with the parameter nameFile
     */
    
    public void setFileName (String nameFile)
    {
        fileName=nameFile;
    }
    
    /**
     * Get the file name of the object
     *  
     * @return attribut    filename   the name of the file object 
     */
    
    public String getFileName ()
    {
        return fileName;
    }
    
    /**
     * Modifies the variable filepath with the parameter pathFile
     */
    
    public void setFilePath (String pathFile)
    {
        filePath=pathFile;
    }


    /**
     * Get the file path of the object  
     */
    
    public String getFilePath ()
    {
        return filePath;
    }
}
