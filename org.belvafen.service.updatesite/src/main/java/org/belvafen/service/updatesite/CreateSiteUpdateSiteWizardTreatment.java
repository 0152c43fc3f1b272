package org.belvafen.service.updatesite;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import org.eclipse.ftp.FtpException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.belvafen.bus.core.CorePlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the state of the CreateSite wizard (features, categories, archive mappings and the site
 * description), reads it from site.xml and writes it back to site.xml.
 */
public class CreateSiteUpdateSiteWizardTreatment {
	private UpdateSiteWizard wizard;
	/**
	 * Keys are "id_version" feature names and values are InfoFeatureSite.
	 */
	private Map mapFeature = new HashMap();
	/**
	 * Keys are category names and values are InfoCategorySite.
	 */
	private Map mapCategory = new HashMap();
	/**
	 * Keys are archive paths and values are their URLs.
	 */
	private Map archiveMapping = new HashMap();
	
	/**
	 * Starts as "" because createSiteXML decides whether to write the description element by
	 * comparing url and description with "".
	 */
	private String url = ""; //$NON-NLS-1$
	private String description = ""; //$NON-NLS-1$
	private String urlArchiveMapping;
	private String pathArchiveMapping;
	
	private static final String SITE_TAG = "site"; //$NON-NLS-1$
	private static final String DESCRIPTION_TAG = "description"; //$NON-NLS-1$
	private static final String FEATURE_TAG = "feature"; //$NON-NLS-1$
	private static final String CATEGORY_TAG = "category-def"; //$NON-NLS-1$
	private static final String ARCHIVE_TAG = "archive"; //$NON-NLS-1$
	
	private static final String URL_ATTRIBUTE = "url"; //$NON-NLS-1$
	private static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
	private static final String VERSION_ATTRIBUTE = "version"; //$NON-NLS-1$
	private static final String PATCH_ATTRIBUTE = "patch"; //$NON-NLS-1$
	private static final String OS_ATTRIBUTE = "os"; //$NON-NLS-1$
	private static final String WS_ATTRIBUTE = "ws"; //$NON-NLS-1$
	private static final String NL_ATTRIBUTE = "nl"; //$NON-NLS-1$
	private static final String ARCH_ATTRIBUTE = "arch"; //$NON-NLS-1$
	private static final String PATH_ATTRIBUTE = "path"; //$NON-NLS-1$
	private static final String CATEGORY_ATTRIBUTE = "category"; //$NON-NLS-1$
	private static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$
	private static final String LABEL_ATTRIBUTE = "label"; //$NON-NLS-1$
	
	/**
	 * Construct a treatment class for the CreateSite wizard
	 * @param wiz The Useful wizard
	 */
	public CreateSiteUpdateSiteWizardTreatment(UpdateSiteWizard wiz) {
		wizard = wiz;
	}

	/**
	 * Initialize the Tree of the CreateSite wizard
	 * @param tree The Tree to initialize
	 */
	public void initializeTree(Tree tree) {
		// Keys already in mapFeature are not overwritten, so settings already held for them are
		// kept.
		addFeaturesToMap(wizard.getMapAddPluginFeatureUS());
		updateTree(tree);
	}

	/**
	 * Update the tree
	 * @param tree The tree to update
	 */
	public void updateTree(Tree tree) {
		InfoFeatureSite featureInfo;
		String categoryKey, featureKey, key;
		TreeItem treeItem, treeItemFeat;
		
		Iterator iterCat = mapCategory.keySet().iterator();
		tree.removeAll();
		
		// Display category and feature
		while(iterCat.hasNext()) {
			categoryKey = (String)iterCat.next(); // The name of the category
			// Index 0 puts each new category at the top, so categories end up in reverse iteration
			// order. They also stay above the uncategorised features, which are appended at the
			// end.
			treeItem = new TreeItem(tree, SWT.NONE, 0);
			treeItem.setText(categoryKey);
			treeItem.setImage(TreeUpdateSiteWizardTreatment.picCategory);	
			Iterator iterFeat = mapFeature.keySet().iterator();
			while(iterFeat.hasNext()) {
				featureKey = (String)iterFeat.next(); // The name of the feature
				featureInfo = getInfoFeatureSite(featureKey);
				// A feature is listed only under a category whose name matches its own. A feature
				// whose category names no existing category appears neither here nor in the
				// uncategorised list below.
				if(featureInfo != null && featureInfo.getCategory().equals(categoryKey)) {
					// The feature belongs to this category: display it under the category
					treeItemFeat = new TreeItem(treeItem, SWT.NONE);
					treeItemFeat.setText(featureKey);
					treeItemFeat.setImage(TreeUpdateSiteWizardTreatment.picFeature);		
				}
			}
		}

		// Displays features which do not have a category associated
		Iterator iterFeat = mapFeature.keySet().iterator();
		// Only features whose category is "" are shown at the top level.
		while(iterFeat.hasNext()) {
			key = (String)iterFeat.next(); // The name of the feature
			featureInfo = getInfoFeatureSite(key);
			if(featureInfo != null && "".equals(featureInfo.getCategory())) { //$NON-NLS-1$
				treeItem = new TreeItem(tree, SWT.NONE);
				treeItem.setText(key);
				treeItem.setImage(TreeUpdateSiteWizardTreatment.picFeature);
			}
		}
	}

	/**
	 * Add feature to map
	 * Keep the caracteristics given by the map of wizard
	 * @param mapFeat Map contains feature to add
	 */
	private void addFeaturesToMap(Map mapFeat) {
		String URL, version, name, id, key;
		Iterator iter = mapFeat.keySet().iterator();
		while(iter.hasNext()) {
			key = (String)iter.next();
			if(!mapFeature.containsKey(key.endsWith(".jar") ? key.substring(0, key.lastIndexOf(".")) : key)) { //$NON-NLS-1$ //$NON-NLS-2$
				name = key;
				// A key ending in ".jar" is stored without the extension, and any other key gets
				// ".jar" added to its URL. Both "org.foo_1.0.0" and "org.foo_1.0.0.jar" end up
				// stored as "org.foo_1.0.0" with URL "features/org.foo_1.0.0.jar", which is also the
				// key the containsKey check above looks for.
				if(!key.endsWith(".jar")) { //$NON-NLS-1$
					name = name.concat(".jar"); //$NON-NLS-1$
				} else {
					key = key.substring(0, key.lastIndexOf(".")); //$NON-NLS-1$
				}
				URL = "features/" + name; //$NON-NLS-1$
				// The id is everything before the first '_' and the version is everything after
				// it, so each key must contain '_'. For example, "org.foo_1.0.0" gives id
				// "org.foo" and version "1.0.0", and "a_b_2.0" gives id "a" and version "b_2.0".
				version = key.substring(key.indexOf("_")+1); //$NON-NLS-1$
				id = key.substring(0, key.indexOf("_")); //$NON-NLS-1$
				
				mapFeature.put(key, new InfoFeatureSite(URL, version, id));
			}
		}
	}

	/**
	 * Return a InfoFeatureSite associated to the feature name.
	 * @param featureName The Name of the feature
	 * @return The InfoFeatureSite object associated to the feature name
	 */
	private InfoFeatureSite getInfoFeatureSite(String featureName) {
		// Returns null both when the name is unknown and when the stored value is not an
		// InfoFeatureSite. Public getters built on this return "" instead.
		if(mapFeature.containsKey(featureName) && mapFeature.get(featureName) instanceof InfoFeatureSite) {
			return (InfoFeatureSite)mapFeature.get(featureName);
		} else {
			return null;
		}
	}

	/**
	 * Return a InfoCategorySite associated to the category name.
	 * @param categoryName The Name of the category
	 * @return The InfoCategorySite object associated to the category name
	 */
	private InfoCategorySite getInfoCategorySite(String categoryName) {
		if(mapCategory.containsKey(categoryName) && mapCategory.get(categoryName) instanceof InfoCategorySite) {
			return (InfoCategorySite)mapCategory.get(categoryName);
		} else{
			return null;
		}
	}
	
	/**
	 * Return a URL associated to the feature name
	 * @param featureName The Name of the feature
	 * @return A URL associated to the feature name
	 */
	public String getURL(String featureName) {
		InfoFeatureSite featureInfo;
		if(mapFeature.containsKey(featureName) && mapFeature.get(featureName) instanceof InfoFeatureSite) {
			featureInfo = (InfoFeatureSite)mapFeature.get(featureName);
			return featureInfo.getURL();
		}else{
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Define if a feature is patch Featute or not.
	 * @param featureName name of the feature
	 * @param patch boolean which is used
	 */
	public void setPatch(String featureName, boolean patch) {
		InfoFeatureSite featureInfo;
		if(mapFeature.containsKey(featureName) && mapFeature.get(featureName) instanceof InfoFeatureSite) {
			featureInfo = (InfoFeatureSite)mapFeature.get(featureName);
			if(patch) {
				featureInfo.setPatch("true"); //$NON-NLS-1$
			} else {
				featureInfo.setPatch("false"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Return if the feature is a patch Feature
	 * @param featureName Name of the feature
	 * @return True if the feature is a patch, false else
	 */
	public boolean getPatch(String featureName) {
		InfoFeatureSite featureInfo;
		if(mapFeature.containsKey(featureName) && mapFeature.get(featureName) instanceof InfoFeatureSite) {
			featureInfo = (InfoFeatureSite)mapFeature.get(featureName);
			// Only the exact string "true" counts as a patch, so a value read from site.xml such
			// as "TRUE" reads as false here.
			return "true".equals(featureInfo.getPatch()); //$NON-NLS-1$
		}else{
			return false;
		}
	}
	
	/**
	 * Define os for a feature
	 * @param featureName Name of feature
	 * @param libOS OS to define
	 */
	public void setOS(String featureName, String libOS) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			featureInfo.setOs(libOS);
		}
	}

	/**
	 * Get the os of a feature
	 * @param featureName Name of feature
	 * @return The Os of the feature
	 */
	public String getOS(String featureName) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			return featureInfo.getOs();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Get the windowing system of a feature
	 * @param featureName Name of feature
	 * @return The windowing system of the feature
	 */
	public String getWS(String featureName) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			return featureInfo.getWs();
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Get the nl of the selected feature
	 * @param featureName Name of feature
	 * @return The nl of the feature
	 */
	public String getNL(String featureName) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			return featureInfo.getNl();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Get the architecture processor of a feature
	 * @param featureName Name of feature
	 * @return The architecture processor of the feature
	 */
	public String getArch(String featureName) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			return featureInfo.getArch();
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Define the windowing system for a feature
	 * @param featureName Name of feature
	 * @param win System to define
	 */
	public void setWin(String featureName, String win) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			featureInfo.setWs(win);
		}
	}

	/**
	 * Define the nl for a feature
	 * @param featureName Name of feature
	 * @param nl System to define
	 */
	public void setNl(String featureName, String nl) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			featureInfo.setNl(nl);
		}
	}
	
	/**
	 * Define the architecture for a feature
	 * @param featureName Name of feature
	 * @param arch System to define
	 */
	public void setArch(String featureName, String arch) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			featureInfo.setArch(arch);
		}
	}

	/**
	 * Get the name of the selected category
	 * @param categoryName name of the category
	 * @return The name of the category
	 */
	public String getName(String categoryName) {
		InfoCategorySite categoryInfo = getInfoCategorySite(categoryName);
		if(categoryInfo != null) {
			return categoryInfo.getName();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Get the label of the selected category
	 * @param categoryName name of the category
	 * @return The label of the category
	 */
	public String getLabel(String categoryName) {
		InfoCategorySite categoryInfo = getInfoCategorySite(categoryName);
		if(categoryInfo != null) {
			return categoryInfo.getLabel();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Get the description of the selected category
	 * @param categoryName name of the category
	 * @return The description of the category
	 */
	public String getDesc(String categoryName) {
		InfoCategorySite categoryInfo = getInfoCategorySite(categoryName);
		if(categoryInfo != null) {
			return categoryInfo.getDescription();
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Set the name for the selected category
	 * @param oldName Old name of the category
	 * @param newName New name for the category
	 * @param treeItem TreeItem of the category
	 */
	public void setName(String oldName, String newName, TreeItem treeItem) {
		InfoCategorySite categoryInfo = getInfoCategorySite(oldName);
		if(categoryInfo != null) {
			categoryInfo.setName(newName);
			// The entry is moved to the new key after being looked up under the old one. If
			// newName is already a category, that entry is replaced. Features pointing at oldName
			// are then repointed to newName.
			mapCategory.remove(oldName);
			mapCategory.put(newName, categoryInfo);
			treeItem.setText(newName);
			updateCategoryFeature(oldName, newName);
		}	
	}

	/**
	 * Set a label for a Category
	 * @param categoryName name of the category
	 * @param label The label to set
	 */
	public void setLabel(String categoryName, String label) {
		InfoCategorySite categoryInfo = getInfoCategorySite(categoryName);
		if(categoryInfo != null) {
			categoryInfo.setLabel(label);
		}			
	}
	
	/**
	 * Set a description for a Category
	 * @param categoryName name of the category
	 * @param desc The Description to set
	 */
	public void setDesc(String categoryName, String desc) {
		InfoCategorySite categoryInfo = getInfoCategorySite(categoryName);
		if(categoryInfo != null) {
			categoryInfo.setDescription(desc);
		}
	}

	/**
	 * Add a Category (without description) to the update site
	 * @param name Name of the category
	 * @param label Label of the category
	 * @param tree The tree of the wizard
	 * @return True if added succeed, false if it is a double category
	 */
	public boolean addCategory(String name, String label, Tree tree) {
		return addCategory(name, label, "", tree); //$NON-NLS-1$
	}
	
	/**
	 * Add a Category (with description) to the update site
	 * @param name Name of the category
	 * @param label Label of the category
	 * @param desc Description of the category
	 * @param tree The tree of the wizard
	 * @return True if added succeed, false if it is a double category
	 */
	public boolean addCategory(String name, String label, String desc, Tree tree) {
		InfoCategorySite categoryInfo;
		TreeItem treeItem;
		if(!mapCategory.containsKey(name)) {
			categoryInfo = new InfoCategorySite(name, label, desc);
			mapCategory.put(name, categoryInfo);
			// Index 0 matches updateTree, which also puts categories first. A duplicate name
			// returns false and leaves both the map and the tree unchanged.
			treeItem = new TreeItem(tree, SWT.NONE, 0);
			treeItem.setText(name);
			treeItem.setImage(TreeUpdateSiteWizardTreatment.picCategory);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unnestling the category associated to the selection of the tree.
	 * All the features associated come up (only the fist level).
	 * The category is removed of the tree.
	 * @param item item selected in the tree
	 */
	public void subCategory(TreeItem item) {
		String key, categoryName = item.getText();
		InfoCategorySite categoryInfo = getInfoCategorySite(categoryName);
		TreeItem treeItem;
		if(categoryInfo != null) {
			Iterator iter = mapFeature.keySet().iterator();
			InfoFeatureSite featureInfo;
			while(iter.hasNext()) {
				key = (String)iter.next();
				featureInfo = (InfoFeatureSite)mapFeature.get(key);
				if(featureInfo.getCategory().equals(categoryName)) {
					featureInfo.setCategory(""); //$NON-NLS-1$
					treeItem = new TreeItem(item.getParent(), SWT.NONE);
					treeItem.setText(key);
					treeItem.setImage(TreeUpdateSiteWizardTreatment.picFeature);
				}
			}
			// The features of the category lose it and are appended at the end of the parent level.
			item.dispose();
			
			mapCategory.remove(categoryName);
		}
		
	}

	/**
	 * Used if there is modification of the name of a category
	 * The name is changed for all the features
	 * @param oldCategoryName old name fo the category
	 * @param newCategoryName new name for the category
	 */
	private void updateCategoryFeature(String oldCategoryName, String newCategoryName) {
		Iterator iter = mapFeature.keySet().iterator();
		String key;
		InfoFeatureSite featureInfo;
		while(iter.hasNext()) {
			key = (String)iter.next();
			featureInfo = (InfoFeatureSite)mapFeature.get(key);
			if(featureInfo.getCategory().equals(oldCategoryName)) {
				featureInfo.setCategory(newCategoryName);
			}
		}
	}
	
	/**
	 * Check if a category exist
	 * @param name name of the category
	 * @return True if the category exist, false else
	 */
	public boolean categoryExists(String name) {
		return mapCategory.containsKey(name);
	}
	
	/**
	 * Associate a category to a feature
	 * @param featureName Name of the feature
	 * @param categoryName Name of the category
	 */
	public void setCategoryToFeature(String featureName, String categoryName) {
		InfoFeatureSite featureInfo = getInfoFeatureSite(featureName);
		if(featureInfo != null) {
			featureInfo.setCategory(categoryName);
		}
	}

	/**
	 * Initialize the IHM for the tab group Site XML
	 * @param urlText Text of the Url
	 * @param descriptionText Text of the description
	 * @param tableArchive Table of the archive
	 */
	public void displayIHMSiteXml(Text urlText, Text descriptionText, Table tableArchive) {
		urlText.setText(this.url);
		descriptionText.setText(this.description);
		displayMapArchive(tableArchive);
	}
	
	/**
	 * Handle event on url for create site
	 * @param urlText Text of the url
	 */
	public void handleUrlDescription(Text urlText) {
		url = urlText.getText();
	}

	/**
	 * Handle event on description for create site
	 * @param descriptionText Text of the description
	 */
	public void handleDescription(Text descriptionText) {
		description = descriptionText.getText();
	}

	/**
	 * Handle event when the url for archive mapping is filled
	 * @param urlMappingText Text of the url for archive mapping
	 */
	public void handleUrlMapping(Text urlMappingText) {
		urlArchiveMapping = urlMappingText.getText();
	}

	/**
	 * handle event when the path for archive mapping is filled
	 * @param pathMappingText Text of the path for archive mapping
	 */
	public void handlePathMapping(Text pathMappingText) {
		pathArchiveMapping = pathMappingText.getText();
	}
	
	/**
	 * call when there is a adding of an archive mapping
	 * @param tableArchive
	 */
	public void handleAddArchiveMapping(Table tableArchive) {
		// Both values are null until the matching handle...Mapping methods have run. A path
		// already present has its URL replaced.
		archiveMapping.put(pathArchiveMapping, urlArchiveMapping);
		displayMapArchive(tableArchive);
	}
	
	/**
	 * Delete the archive mapping of the archiveMapping from the table selectionName
	 * @param selectionName The key to delete of the table
	 */
	public void handleDeleteArchiveMapping(String selectionName) {
		// The table is not redrawn here.
		archiveMapping.remove(selectionName);
	}
	
	/**
	 * Display archiveMapping on the table
	 * @param tableArchive The table to display in
	 */
	public void displayMapArchive(Table tableArchive) {
		String key, value;
		Iterator iter;
		
		iter = archiveMapping.keySet().iterator();
		tableArchive.removeAll();
		
		while(iter.hasNext()) {
			key = (String)iter.next();
			value = (String)archiveMapping.get(key); 

			TableItem itemAdd = new TableItem(tableArchive, SWT.NONE);
			// Column 0 holds the archive path (the map key) and column 1 its URL.
			itemAdd.setText(0, key);
			itemAdd.setText(1, value);

			tableArchive.showItem(itemAdd);
			tableArchive.redraw();
		}
		tableArchive.redraw();
		tableArchive.update();
	}
	
	/**
	 * Read the site.xml file for the labels
	 */
	public void readSiteXMLFile() {
		
		// Clear the maps
		mapFeature.clear();
		// The feature and category maps are emptied before reading, but archiveMapping is not.
		// Archive entries read from the file are therefore merged with any already held, and a
		// repeated path takes the file's URL.
		mapCategory.clear();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		// Coalescing merges CDATA into the adjacent text, so getFirstChild returns the whole
		// description text as one node.
		factory.setCoalescing(true);

		try {
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			// If the file does not exist, the maps stay empty and nothing is logged.
			File xml = new File(wizard.getUpdateSitePath() + "site.xml"); //$NON-NLS-1$
			if (xml.exists()) {
				Document document = parser.parse(xml);
				
				NodeList siteList = document.getElementsByTagName(SITE_TAG);
				
				int nbNode = siteList.getLength();
				
				NodeList descriptionList, featureList, categoryList, archiveList, catList, descList;
				Element node, descriptionElement, featureElement, catElement, categoryElement, archiveElement, descElement;
				String pathArchive, urlArchive;
				
				// With several site elements, each one overwrites url and description, and its
				// features and categories are added to the same maps.
				for (int i = 0; i < nbNode ; i++) {
					node = (Element)siteList.item(i);
					descriptionList = node.getElementsByTagName(DESCRIPTION_TAG);
					descriptionElement = (Element)descriptionList.item(0);
					if (descriptionElement != null) {
						if (descriptionElement.hasChildNodes()) {
							// When the description element has no child nodes, the previous
							// description value is kept rather than reset. The url is still taken
							// from the attribute, which is "" if the attribute is absent.
							description = descriptionElement.getFirstChild().getNodeValue().trim();
						}
						url = descriptionElement.getAttribute(URL_ATTRIBUTE);
					} else {
						url = ""; //$NON-NLS-1$
					}
					archiveList = node.getElementsByTagName(ARCHIVE_TAG);
					int nbArchive = archiveList.getLength();
					for (int j = 0; j < nbArchive; j++) {
						archiveElement = (Element)archiveList.item(j);
						pathArchive = archiveElement.getAttribute(PATH_ATTRIBUTE);
						urlArchive = archiveElement.getAttribute(URL_ATTRIBUTE);
						archiveMapping.put(pathArchive, urlArchive);
					}
				
					featureList = node.getElementsByTagName(FEATURE_TAG);
					int nbFeature = featureList.getLength();
					for (int j = 0; j < nbFeature; j++) {
						featureElement = (Element)featureList.item(j);
						// The map key is built as id + "_" + version so it has the same form as
						// the keys built in addFeaturesToMap. For example, id "org.foo" and
						// version "1.0.0" give "org.foo_1.0.0".
						String name = featureElement.getAttribute(ID_ATTRIBUTE) + "_" + featureElement.getAttribute(VERSION_ATTRIBUTE); //$NON-NLS-1$
						String featureUrl = featureElement.getAttribute(URL_ATTRIBUTE);
						String id = featureElement.getAttribute(ID_ATTRIBUTE);
						String version = featureElement.getAttribute(VERSION_ATTRIBUTE);
						InfoFeatureSite featureInfo = new InfoFeatureSite(featureUrl, version, id);
						
						String patch = featureElement.getAttribute(PATCH_ATTRIBUTE);
						// getAttribute returns "" for an absent attribute. Empty values are
						// therefore skipped so that InfoFeatureSite keeps its own defaults.
						if(!"".equals(patch)) { //$NON-NLS-1$
							featureInfo.setPatch(patch);
						}
						
						String os = featureElement.getAttribute(OS_ATTRIBUTE);
						if(!"".equals(os)) { //$NON-NLS-1$
							featureInfo.setOs(os);
						}
						
						String nl = featureElement.getAttribute(NL_ATTRIBUTE);
						if(!"".equals(nl)) { //$NON-NLS-1$
							featureInfo.setNl(nl);
						}

						String ws = featureElement.getAttribute(WS_ATTRIBUTE);
						if(!"".equals(ws)) { //$NON-NLS-1$
							featureInfo.setWs(ws);
						}
						
						String arch = featureElement.getAttribute(ARCH_ATTRIBUTE);
						if(!"".equals(arch)) { //$NON-NLS-1$
							featureInfo.setArch(arch);
						}
							
						// The element name here is "category" (CATEGORY_ATTRIBUTE), which is
						// distinct from the "category-def" elements read below.
						catList = featureElement.getElementsByTagName(CATEGORY_ATTRIBUTE);
						catElement = (Element)catList.item(0);
						if(catElement != null && !"".equals(catElement.getAttribute(NAME_ATTRIBUTE))) { //$NON-NLS-1$
							featureInfo.setCategory(catElement.getAttribute(NAME_ATTRIBUTE));
						}
						mapFeature.put(name, featureInfo);
					}
					
					categoryList = node.getElementsByTagName(CATEGORY_TAG);
					int nbCategory = categoryList.getLength();
					for (int j = 0; j < nbCategory; j++) {
						categoryElement = (Element)categoryList.item(j);
						String name = categoryElement.getAttribute(NAME_ATTRIBUTE);
						String label = categoryElement.getAttribute(LABEL_ATTRIBUTE);
						descList = categoryElement.getElementsByTagName(DESCRIPTION_TAG);
						descElement = (Element)descList.item(0);
						String desc = ""; //$NON-NLS-1$
						if(descElement != null && descElement.hasChildNodes()) {
							desc = descElement.getFirstChild().getNodeValue().trim();
						}
							
						InfoCategorySite categoryInfo = new InfoCategorySite(name, label, desc);
						// A repeated category-def name replaces the earlier entry.
						mapCategory.put(name, categoryInfo);
					}
				}					
			}
		} catch (ParserConfigurationException e) {
			CorePlugin.log(getClass(), "Parser configuration error : " + e.getMessage(), IStatus.ERROR); //$NON-NLS-1$	
		} catch (SAXException e) {
			CorePlugin.log(getClass(), "Error while parsing document : " + e.getMessage(), IStatus.ERROR); //$NON-NLS-1$
		} catch (IOException e) {
			// Logged as INFO rather than ERROR.
			CorePlugin.log(getClass(), "Error while opening file : " + wizard.getUpdateSitePath() + "site.xml" + ". The file site.xml does not already exist.", IStatus.INFO); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Creates the XML tree model and generate the site.xml file
	 */
	public void createSiteXML() {
		// Create XML file site for connexion ftp or ssh
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			
			//root tag
			Element root = document.createElement(SITE_TAG);
			// Children are appended in a fixed order: description, then features, then
			// category-def, then archive. Within each group the order follows HashMap iteration,
			// so it can differ from one run to the next.
			document.appendChild(root);
			
			//description tag
			if(!"".equals(this.url) || !"".equals(this.description)) {
				// This block runs only when url or description is non-empty. The url attribute is
				// left out when it is empty, but the text node is always written, even if it is
				// empty.
				Element descriptionTag = document.createElement(DESCRIPTION_TAG);
				root.appendChild(descriptionTag);
				if(!"".equals(this.url)) {
					descriptionTag.setAttribute(URL_ATTRIBUTE, this.url);
				}
				descriptionTag.appendChild(document.createTextNode(this.description));
			}

			//feature tag
			String key;
			InfoFeatureSite featureInfo;
			InfoCategorySite categoryInfo;
			Element featureTag;
			// Each feature becomes a feature element. A non-empty category adds a child "category"
			// element holding its name.
			Iterator itFeat = mapFeature.keySet().iterator();
			while(itFeat.hasNext()) {
				key = (String)itFeat.next();
				featureInfo = getInfoFeatureSite(key);
				if(featureInfo != null) {
					featureTag = document.createElement(FEATURE_TAG);
					root.appendChild(featureTag);
					featureTag.setAttribute(URL_ATTRIBUTE, featureInfo.getURL());
					featureTag.setAttribute(ID_ATTRIBUTE, featureInfo.getId());
					featureTag.setAttribute(VERSION_ATTRIBUTE, featureInfo.getVersion());
					if(!"".equals(featureInfo.getOs())) {
						featureTag.setAttribute(OS_ATTRIBUTE, featureInfo.getOs());
					}
					if(!"".equals(featureInfo.getWs())) {
						featureTag.setAttribute(WS_ATTRIBUTE, featureInfo.getWs());
					}	
					if(!"".equals(featureInfo.getNl())) {
						featureTag.setAttribute(NL_ATTRIBUTE, featureInfo.getNl());
					}	
					if(!"".equals(featureInfo.getArch())) {
						featureTag.setAttribute(ARCH_ATTRIBUTE, featureInfo.getArch());
					}	
					// The patch attribute is written for any value except "false", so a value read
					// from the file other than "true" or "false" is written back unchanged.
					if(!"false".equals(featureInfo.getPatch())) { //$NON-NLS-1$
						featureTag.setAttribute(PATCH_ATTRIBUTE, featureInfo.getPatch());
					}
					
					if(!"".equals(featureInfo.getCategory())) { //$NON-NLS-1$
						Element featureTagCat = document.createElement(CATEGORY_ATTRIBUTE);
						featureTag.appendChild(featureTagCat);	
						featureTagCat.setAttribute(NAME_ATTRIBUTE, featureInfo.getCategory());		
					}
				}
			}

			//category-def
			Element categoryTag, categoryTagDesc;
			Iterator itCat = mapCategory.keySet().iterator();
			while(itCat.hasNext()) {
				key = (String)itCat.next();
				categoryInfo = getInfoCategorySite(key);
				if(categoryInfo != null) {
					categoryTag = document.createElement(CATEGORY_TAG);
					root.appendChild(categoryTag);	
					categoryTag.setAttribute(NAME_ATTRIBUTE, categoryInfo.getName());
					categoryTag.setAttribute(LABEL_ATTRIBUTE, categoryInfo.getLabel());
					if(!categoryInfo.getDescription().equals("")) { //$NON-NLS-1$
						categoryTagDesc = document.createElement(DESCRIPTION_TAG);
						categoryTag.appendChild(categoryTagDesc);	
						categoryTagDesc.appendChild(document.createTextNode(categoryInfo.getDescription()));
					}
				}
			}
			
			//archive tag
			Element archiveTag;
			Iterator iterArch = archiveMapping.keySet().iterator();
			while(iterArch.hasNext()) {
				key = (String)iterArch.next();
				archiveTag = document.createElement(ARCHIVE_TAG);
				root.appendChild(archiveTag);
				archiveTag.setAttribute(URL_ATTRIBUTE, (String)archiveMapping.get(key));
				archiveTag.setAttribute(PATH_ATTRIBUTE, key);
			}
			
			//output model
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			// This output key is recognised by Xalan-based transformers and sets the indentation
			// to three spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3"); //$NON-NLS-1$ //$NON-NLS-2$
			DOMSource sourceDom = new DOMSource(document);
			// The update site path is concatenated directly with the file name, so it must end
			// with a separator. The same applies when reading in readSiteXMLFile.
			StreamResult result = new StreamResult(wizard.getUpdateSitePath() + "site.xml"); //$NON-NLS-1$
			transformer.transform(sourceDom, result);
			
		} catch (ParserConfigurationException e) {
			CorePlugin.log(getClass(), "Parser configuration exception" + e.getMessage(), IStatus.ERROR); //$NON-NLS-1$
			wizard.getIOErrorVector().add(e.getMessage());
			return;
		} catch (TransformerConfigurationException e) {
			CorePlugin.log(getClass(), "Transformer configuration exception" + e.getMessage(), IStatus.ERROR); //$NON-NLS-1$
			wizard.getIOErrorVector().add(e.getMessage());
			return;
		} catch (TransformerException e) {
			CorePlugin.log(getClass(), "Transformer exception" + e.getMessage(), IStatus.ERROR); //$NON-NLS-1$
			// Every failure is added to the wizard's IO error list, and a site.xml that could not
			// be written is not uploaded.
			wizard.getIOErrorVector().add(e.getMessage());
			return;
		}
		
		// Upload the file depending on the selected protocol
		switch (wizard.getProtocolConnex()) {
			default :
				CorePlugin.log(getClass(), "File site.xml successfully created : " + wizard.getUpdateSitePath() + "site.xml", IStatus.OK); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case 0:
				if (wizard.getClientFTP() != null) {
					String pathFile = wizard.getUpdateSitePath() + "site.xml"; //$NON-NLS-1$
					String path = wizard.getDirectory() + "site.xml"; //$NON-NLS-1$
					try {
						FilesTreatment.copyFileToFTP(pathFile, path, wizard.getClientFTP());
						CorePlugin.log(getClass(), "File site.xml successfully created on FTP server : " + wizard.getDirectory() + "site.xml", IStatus.OK); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (FtpException e) {
						CorePlugin.log(getClass(), "FTP Exception : " + e.getMessage(), IStatus.ERROR); //$NON-NLS-1$
						CorePlugin.log(e);
						// FTP and SSH failures are reported to the wizard's IO error list as well
						// as logged.
						wizard.getIOErrorVector().add(e.getMessage());
					}
				}
				break;
			case 1:
				if (wizard.getClientSSH() != null) {
					String pathFile = wizard.getUpdateSitePath() + "site.xml"; //$NON-NLS-1$
					String path = wizard.getDirectory() + "site.xml"; //$NON-NLS-1$
					try {
						wizard.getClientSFTP().put(pathFile, path);
						CorePlugin.log(getClass(), "File site.xml successfully created on SSH server : " + wizard.getDirectory() + "site.xml", IStatus.OK); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (IOException e) {
						CorePlugin.log(e);
						wizard.getIOErrorVector().add(e.getMessage());
					}
				}
				break;
		}
	}
	
}
