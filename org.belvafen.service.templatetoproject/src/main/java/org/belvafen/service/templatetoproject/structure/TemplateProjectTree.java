package org.belvafen.service.templatetoproject.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;

/**
 * A tree which describe a file or a directory and there sons
 */
public class TemplateProjectTree
{
	/** The parent tree, or null if this tree is the root */
	private TemplateProjectTree parentTree = null;
	/** Name of the file or the directory which is describe by this tree */
	private String name = "";
	/** Path of the file or the directory which is describe by this tree */
	private String path = "";
	/** True if this tree is a directory. False if it is a file */
	private boolean isDirectory = true;

	/** Map of the directories which are in the directory which is describe by this tree */
	private Map<String, InfosDirectory> mapInfosDirectory = new HashMap<String, InfosDirectory>();
	/** Map of the files which are in the directory which is describe by this tree */
	private Map<String, InfosFile> mapInfosFile = new HashMap<String, InfosFile>();

	/** Map of the sons trees which are (directories and files) */
	private Map<String, TemplateProjectTree> mapProjectTree = new HashMap<String, TemplateProjectTree>();

	/**
	 * Contructor
	 * 
	 * @param parent : the parent tree
	 * @param mapDirectory : the map of directory which are sons
	 * @param mapFile : the map of file which are sons
	 * @param name : the name of the file or directory
	 * @param path : the path of the file or directory
	 * @param isDirectory : true if the directory or the file is a directory
	 */
	public TemplateProjectTree(TemplateProjectTree parent, Map<String, InfosDirectory> mapDirectory, Map<String, InfosFile> mapFile, String name, String path, boolean isDirectory)
	{
		// The given maps are stored as they are, not copied. The whole subtree is built here,
		// once, by recursing through each InfosDirectory's nested maps.
		this.parentTree = parent;
		this.mapInfosDirectory = mapDirectory;
		this.mapInfosFile = mapFile;
		this.name = name;
		this.path = path;
		this.isDirectory = isDirectory;

		// CREATION OF DIRECTORY SONS 
		Iterator<String> iterDir = mapInfosDirectory.keySet().iterator();
		while (iterDir.hasNext())
		{
			// GET DATA ABOUT THE DIRECTORY
			InfosDirectory aInfoD = mapInfosDirectory.get(iterDir.next());
			Map<String, InfosDirectory> aMapD = aInfoD.getMapInfosDirectory();
			Map<String, InfosFile> aMapF = aInfoD.getMapInfosFile();
			String aNameD = aInfoD.getDirectoryName();
			String aPath = aInfoD.getDirectoryPath();
			// ADD THE SUB-TEMPLATEPROJECTTREE
			TemplateProjectTree tpt = new TemplateProjectTree(this, aMapD, aMapF, aNameD, aPath, true);
			// PUT THE SUB-TEMPLATEPROJECTTREE IN THE MAP
			mapProjectTree.put(aNameD, tpt);
		}
		// CREATION OF FILE SONS 
		Iterator<String> iterFile = mapInfosFile.keySet().iterator();
		// Sons are keyed by name and files are added after directories, so a file named like a
		// sibling directory replaces that directory's subtree.
		while (iterFile.hasNext())
		{
			// GET DATA ABOUT THE FILE
			InfosFile aInfoF = mapInfosFile.get(iterFile.next());
			String aNameF = aInfoF.getFileName();
			// File sons get fresh empty maps, so both map getters return empty maps for a file
			// node.
			String aPath = aInfoF.getFilePath();
			// ADD THE SUB-TEMPLATEPROJECTTREE
			TemplateProjectTree tpt = new TemplateProjectTree(this, new HashMap<String, InfosDirectory>(), new HashMap<String, InfosFile>(), aNameF, aPath, false);
			// PUT THE SUB-TEMPLATEPROJECTTREE IN THE MAP
			mapProjectTree.put(aNameF, tpt);
		}
	}

	/**
	 * Method which return the parent of this tree or null if this tree is the root
	 * 
	 * @return TemplateProjectTree or null
	 */
	public TemplateProjectTree getParent()
	{
		return parentTree;
	}

	/**
	 * Method which return the sons of this tree
	 * 
	 * @return List<TemplateProjectTree>
	 */
	public List<TemplateProjectTree> getSons()
	{
		// A new list on each call, so changing it leaves the tree as it is. Order follows the
		// HashMap, not the template.
		return new ArrayList<TemplateProjectTree>(mapProjectTree.values());
	}

	/**
	 * Method which return the name of this tree
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Method to set the name of this tree
	 * 
	 * @param nameProjectTree : the name
	 */
	public void setName(String nameProjectTree)
	{
		// Changes only the displayed name. The key under which the parent holds this son, and the
		// path, stay as they were.
		this.name = nameProjectTree;
	}

	/**
	 * Method which return the path of this tree
	 * 
	 * @return String
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Method which return TRUE if this tree is a directory otherwise it return false
	 * 
	 * @return boolean
	 */
	public boolean isDirectory()
	{
		return isDirectory;
	}

	/**
	 * Method which return the map of all directories contains in this tree, empty if it is a file
	 * 
	 * @return Map<String, InfosDirectory>
	 */
	public Map<String, InfosDirectory> getMapInfosDirectory()
	{
		// Returns the map given to the constructor. Changing it adds or removes no sons, since
		// those were built once.
		return mapInfosDirectory;
	}

	/**
	 * Method which return the map of all files contains in this tree, empty if it is a file
	 * 
	 * @return Map<String, InfosFile>
	 */
	public Map<String, InfosFile> getMapInfosFile()
	{
		return mapInfosFile;
	}
}
