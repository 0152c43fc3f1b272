package org.belvafen.service.projecttotemplate.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;

/**
 * Representation of the Tree structure used to display project architecture
 * 
 */


public class TemplateProjectTree {

	/** The parent of the current tree */
	private TemplateProjectTree parentTree = null;

	/** The name of the current tree */
	private String name = "";
	
	private String path = "";
	
	private boolean isDirectory = true;

	/** The list of all corresponding directories under the current tree */
	private Map<String, InfosDirectory> mapInfosDirectory = new HashMap<String, InfosDirectory>();
	
	/** The list of all corresponding files under the current tree */
	private Map<String, InfosFile> mapInfosFile = new HashMap<String, InfosFile>();
	
	/** all information needed for project template display */
	private Map <String, TemplateProjectTree> mapProjectTree = new HashMap<String, TemplateProjectTree>();

	/**
	 * create a instance TemplateProjectTree
	 * @param parent
	 * @param mapDirectory
	 * @param mapFile
	 * @param name
	 */
	public TemplateProjectTree(TemplateProjectTree parent,Map<String, InfosDirectory> mapDirectory,  Map<String, InfosFile> mapFile , String name, String path, boolean isDirectory) {
		// Builds the whole subtree at once: each directory entry becomes a child built recursively
		// from its own maps, and each file becomes a leaf with empty maps.
		this.parentTree = parent;
		// The maps are kept by reference, so the getters return the same maps the caller passed
		// in.
		this.mapInfosDirectory = mapDirectory;
        this.mapInfosFile = mapFile;
		this.name = name;
		this.path = path;
        this.isDirectory = isDirectory;
		Iterator<String>iterDir = mapInfosDirectory.keySet().iterator();
		while (iterDir.hasNext()) {
			InfosDirectory aInfoD = mapInfosDirectory.get(iterDir.next()); 
       		Map<String, InfosDirectory> aMapD = aInfoD.getMapInfosDirectory();
      		Map<String, InfosFile> aMapF = aInfoD.getMapInfosFile();
      		String aNameD = aInfoD.getDirectoryName(); 
      		String aPath = aInfoD.getDirectoryPath();
			TemplateProjectTree tpt = new TemplateProjectTree(this,aMapD,aMapF,aNameD, aPath, true);
			// Children are keyed by name, so among siblings a later entry replaces an earlier one
			// of the same name; files are added after directories, so a file hides a directory
			// with the same name.
			mapProjectTree.put(aNameD, tpt);
		}
		Iterator<String>iterFile = mapInfosFile.keySet().iterator();
		while (iterFile.hasNext()) {
       		InfosFile aInfoF = mapInfosFile.get(iterFile.next());
      		String aNameF = aInfoF.getFileName();
      		String aPath = aInfoF.getFilePath();
			TemplateProjectTree tpt = new TemplateProjectTree(this,new HashMap<String, InfosDirectory>(), new HashMap<String, InfosFile>(),aNameF, aPath, false);
			mapProjectTree.put(aNameF, tpt);
		}
	}

	/**
	 * @return the parent of the current Tree
	 */
	public TemplateProjectTree getParent() {
		return parentTree;
	}

	/**
	 * @return the sons of the current Tree
	 */
	public List<TemplateProjectTree> getSons() {
		// A new list is built on each call, in HashMap order, so the order of sons is not fixed.
		return new ArrayList<TemplateProjectTree>(mapProjectTree.values());
	}

	/**
	 * @return the name of the current Tree
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param nameProjectTree : the name of the current Tree
	 */
	public void setName(String nameProjectTree) {
		this.name = nameProjectTree;
	}
	
	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
	public Map<String, InfosDirectory> getMapInfosDirectory() {
		return mapInfosDirectory;
	}

	public Map<String, InfosFile> getMapInfosFile() {
		return mapInfosFile;
	}

}
