package org.belvafen.service.projecttotemplate.infos.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;
import org.belvafen.service.projecttotemplate.infos.InfosTemplateProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a template from an InfosTemplateProject: an XML description of the tree and a zip of the
 * project files. Files ending in EXTSERVICES are left out of both.
 */
public class InfosTemplateProjectToTemplate
{
    /**
     * Extension containing services and which will be ignored for ours
     * functions
     */
    private static final String EXTSERVICES           = ".services";

    /**
     * Map of infos for the files (name,infos of the file) of the template
     * project
     */
    private Map<String, InfosFile>      mapInfosFile      = new HashMap<String, InfosFile>();

    /**
     * Map of infos for the directories (name,infos of the directory) of the
     * template project
     */
    private Map<String, InfosDirectory> mapInfosDirectory = new HashMap<String, InfosDirectory>();

    /**
     * Name of the template
     */
    private String                      templateName      = "";

    /**
     * Path of the zip file
     */
    private String                      templatePathZipFile = "";

    /**
     * OldName of the project
     */
    private String                      oldProjectName = "";

    /**
     * Constructor of the class InfosTemplateProjectToTemplate
     *
     */

    public InfosTemplateProjectToTemplate(InfosTemplateProject infosTemplateProject, String oldNameProject)
    {
        // The maps are shared with the source object, not copied.
        mapInfosDirectory = infosTemplateProject.getMapInfosDirectory();
        mapInfosFile = infosTemplateProject.getMapInfosFile();
        templateName = infosTemplateProject.getTemplateName();
        templatePathZipFile = infosTemplateProject.getTemplatePathZipFile();
        oldProjectName = oldNameProject;
    }

    /**
     * The method createTemplateProject creates the xml template project  document in the system from an object InfosTemplateProjectToTemplate
     *
     * @param pathTemplate the path where the XML file will be create
     * @param pathZipFile the path of the zip file specific of the template
     *
     * @return the boolean isCreated is true if the creation is correct
     */

    public boolean createTemplateProject(String pathTemplate,String pathZipFile)
    {
        boolean isCreate = false;
        templatePathZipFile = pathZipFile;
        boolean continu = true;
        File destination = new File(pathTemplate);

        // If the user declines to overwrite, nothing is written and false is returned.
        if (destination != null && destination.exists())
        {
            continu = MessageDialog.openQuestion(null, "BELVAFEN Question", "The file " + pathTemplate + " already exists, do you want to overwrite it?");
        }
        if (continu)
        {
        DocumentBuilderFactory factory = DocumentBuilderFactory
                .newInstance();

        try
        {
            DocumentBuilder builder = null;

            builder = factory.newDocumentBuilder();

            // creation of a new document
            Document document = builder.newDocument();
            // creation of the first tag of the xml document : <template/>

            Element templateTag = document
                    .createElement(InfosTemplateProject.TEMPLATE);
            // insertion into the document builded above
            document.appendChild(templateTag);
            // linking of the name and the path of the zip file specific of this templated
            templateTag.setAttribute(InfosTemplateProject.TEMPLATENAME,templateName);
            // The resulting layout is template(name, pathzip) > project(oldProjectName) > file and
            // directory tags. Only names are written; the file paths held in InfosFile are not.
            templateTag.setAttribute(InfosTemplateProject.TEMPLATEPATHZIPFILE,templatePathZipFile);

            // Creation of the tag project : <project/>
            Element projectTag = document.createElement(InfosTemplateProject.PROJECT);
            // linking of the tag project with the first tag
            templateTag.appendChild(projectTag);
            // adding of the old name of the project to the tag project

            projectTag.setAttribute(InfosTemplateProject.PROJECTOLDNAME,oldProjectName);

            // creation of the sub tags into the tag project
            createTagFile(mapInfosFile,projectTag,document);

            // Under the project tag, files come before directories. Within each group the order
            // follows HashMap iteration, so it is not sorted and may differ between runs.
            createTagDirectory(mapInfosDirectory,projectTag,document);

            // The XML file is updated with the document to create
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            // indentation of the document
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This gives three-space indentation on transformers that honour this Xalan property;
            // others may ignore it.
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xalan}indent-amount", "3");

            DOMSource sourceDom = new DOMSource(document);

            StreamResult result = new StreamResult(pathTemplate);

            transformer.transform(sourceDom, result);

            // isCreate becomes true only once transform has returned. Any of the caught exceptions
            // leaves it false.
            isCreate = true;
        }
        catch (ParserConfigurationException e)
        {
        	Activator.log(Activator.getResourceString("InfosTemplateProjectToTemplate.log.exception.parseconfiguration")+" "+e.getMessage(),IStatus.ERROR,e);
        }
        catch (TransformerConfigurationException e1)
        {
        	Activator.log(Activator.getResourceString("InfosTemplateProjectToTemplate.log.exception.transformerconfiguration")+" "+e1.getMessage(),IStatus.ERROR,e1);
        }
        catch (TransformerException e2)
        {
        	Activator.log(Activator.getResourceString("InfosTemplateProjectToTemplate.log.exception.transformer")+" "+e2.getMessage(),IStatus.ERROR,e2);
        }
        }
        return isCreate;
    }

	/**
     * The method creattagDirectory creates the sub-tag of a template project
     * directory
     * 
     * @param mapInfoDirectory
     *            the map into analyse
     * @param tagParent
     *            the tag parent which contain the directory
     * @param document
     */

    private void createTagDirectory(Map<String, InfosDirectory> mapInfoDirectory,Element tagParent, Document document)
    {
        // Subdirectories are written before files inside each directory tag. This is the opposite
        // order from the project level.
        for (String infoDir : mapInfoDirectory.keySet())
        {
            // for each keys of infoDir we select a directory

            InfosDirectory infosDirectory = mapInfoDirectory.get(infoDir);

            // creation of the tag directory
            Element directoryTag = document.createElement(InfosTemplateProject.DIRECTORY);
            // adding of the tag directory to the parent tag
            tagParent.appendChild(directoryTag);

            // add the name to directory tag
            directoryTag.setAttribute(InfosTemplateProject.DIRECTORYNAME,infosDirectory.getDirectoryName());

            // creation of the sub directory with recursive call

            createTagDirectory(infosDirectory.getMapInfosDirectory(),directoryTag, document);

            // creation of the sub-tag file in the directory tag
            createTagFile(infosDirectory.getMapInfosFile(), directoryTag,document);
        }
    }

    /**
     * The method creatTagFile creates the file sub-tags of a template project
     * directory
     * 
     * @param mapInfoFile
     *            the map into analyse
     * @param tagParent
     *            the tag parent which contain the files
     * @param document
     */

    private void createTagFile(Map<String, InfosFile> mapInfoFile,Element tagParent, Document document)
    {
        for (String infoFile : mapInfoFile.keySet())
        {
            // for each keys of infoFile we select a file

            InfosFile infosFile = mapInfoFile.get(infoFile);

            String fileName = infosFile.getFileName();

            // Filtered files get no tag, but the directory that holds them still gets one.
            if(isValideExtension(fileName))
            {
                // creation of the tag file
                Element fileTag = document.createElement(InfosTemplateProject.FILE);
                // adding of the tag file to the parent tag
                tagParent.appendChild(fileTag);

                // add the name to file tag
                fileTag.setAttribute(InfosTemplateProject.FILENAME, fileName);
            }
        }
    }

    /**
     * The method createZipFile creates the zip file in the system from this
     * object
     * 
     * @param pathSource
     *            the path of the directory to zip
     * @param pathDestination
     *            the path where the zip file will be create
     * @return boolean isCreated   is true if the creation of the zip file is correct
     */

    public boolean createZipFile(String pathSource, String pathDestination)
    {
    	boolean isCreated = false;
    	boolean continu = true;
    	
    	
        // A null or empty source, or one that is not a directory, is logged and gives false without
        // asking anything or touching the destination.
        if (pathSource != null && !pathSource.equals("") && new File(pathSource).isDirectory())
        {
            
            File pathFile = new File(pathSource);
            
            File[] files = pathFile.listFiles();
           
            File destination = new File(pathDestination);

            // If the user declines to overwrite, the existing file is kept and false is returned.
            if (destination != null && destination.exists())
            {
                continu = MessageDialog.openQuestion(null, "BELVAFEN Question", "The file " + pathDestination + " already exists, do you want to overwrite it?");    
            }

            if(continu)
            {
           	
	            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pathDestination)))
	            {
	      
	                // An empty prefix puts top-level entries at the zip root. The project folder
	                // itself is not an entry.
	                zipFile(files, zos , "");
	                zos.close();
	                // isCreated is set only after close has returned, since close writes the end
	                // of the zip.
	                isCreated = true;
	            }
	            catch(FileNotFoundException exc)
	            {
	            	Activator.log(Activator.getResourceString("InfosTemplateProjectToTemplate.log.exception.filenotfound")+" "+exc.getMessage(), IStatus.ERROR, exc);
	            }
	            catch(IOException exc)
	            {
	            	Activator.log(Activator.getResourceString("InfosTemplateProjectToTemplate.log.exception.io")+" "+exc.getMessage(), IStatus.ERROR, exc);
	            }
            }
        }
        else
        {
        	Activator.log(Activator.getResourceString("InfosTemplateProjectToTemplate.log.exception.io")+" "+  pathSource + " "+Activator.getResourceString("InfosTemplateProjectToTemplate.log.error.filenotexist"),IStatus.ERROR);
        }
        return isCreated;
    }
    
    public void createZipFileSelected(String pathSource, String pathDestination)
    {
    	
    }
    
    /**
     * The method zipFile creates the zip file recursively from a file(directory)
     * @param files The file into analyse
     * @param zos   The zip stream
     * @param name  the entry of the zip
     * @throws IOException are thrown if there are an error with the multi-reading
     */
    private void zipFile(File[] files, ZipOutputStream zos, String name) throws IOException
    {
        if (files == null)
        {
            throw new IOException("The directory " + name + " cannot be listed");
        }
        for (int i=0; i < files.length; i++)
        {
            File file = files[i];
            
            String fileName = file.getName();
            
            // The entry name is the accumulated prefix plus the file name. For example, Main.java
            // in src gives "src/Main.java", the zip's own separator on every platform.
            ZipEntry ze = new ZipEntry(name + fileName);
            
            // Directories get no entry of their own; only their files do, so an empty directory
            // leaves nothing in the zip.
            if(file.isDirectory())
            {               
               zipFile(file.listFiles(), zos , name+file.getName()+"/");
            }
            else
            {
                // Filtered files are skipped here too, so the zip and the XML list the same files.
                if(isValideExtension(fileName))
                {
                    
	                try (FileInputStream fis = new FileInputStream(file))
	                {
	
	                zos.putNextEntry(ze);
	
	                byte[] buffer = new byte[1024];
	
	                int len;
	
	                // Copies in 1024-byte chunks and writes only the len bytes read, so the last
	                // partial chunk adds no padding.
	                while((len = fis.read(buffer)) != -1)
	                {
	                    zos.write(buffer, 0 ,len);
	                }
	                }
                
                }                
            }
        }
    }
    
    /**
     * 
     * @param fileName  The file name of which the extension is control
     * @return boolean isOK  is true if the extension is valid
     */
    
    private boolean isValideExtension(String fileName)
    {
    	boolean isOK = false;
    	
    	String extension = "";
    	
    	// The extension runs from the last dot. "model.services" and "a.b.services" give
    	// ".services" and are excluded.
    	int index = fileName.lastIndexOf('.');
		if (index > 0) 
		{
			extension = fileName.substring(index);
			
			if(extension!= null && !extension.equals(InfosTemplateProjectToTemplate.EXTSERVICES))
			{
				isOK=true;
			}
		}
		else
		{
			// Names with no dot, or with the dot at index 0 such as ".project", are always
			// accepted.
			isOK = true;
		}
		return isOK;
    }
}
