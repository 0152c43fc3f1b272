package org.belvafen.service.updatesite;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.model.FeatureModel;
import org.eclipse.update.core.model.FeatureModelFactory;
import org.osgi.framework.Bundle;
import org.belvafen.bus.core.CorePlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class allows the treatment on the tree of the UpdateSiteWizard.
 */
public class TreeUpdateSiteWizardTreatment
{
	/** The map with the feature association (ex: EMF = EMF_2.1.0) */
	private Map mapAddPluginFeatureUS;

	/** The map with the plugin path association */
	private Map mapPluginUS;

	/** The map with the feature includes */
	private Map mapFeatureInclude;

	/** The map with all plugins required for optional and non-optional features */
	private Map mapRequiredPlugins;

	/** Key of the plugin section */
	private static final String PLUGIN = "plugin";

	/** Key of the includes section */
	private static final String INCLUDES = "includes";

	/** Key of the requires section */
	private static final String REQUIRES = "requires";

	/** Key of the import section */
	private static final String IMPORT = "import";

	/** Key of the id section */
	private static final String ID = "id";

	/** Key of the version section */
	private static final String VERSION = "version";

	/** This variable allows to finding the path to plug-in */
	public static final String BASE_URL = UpdateSitePlugin.getDefault()
			.getBundle().getLocation();

	/** This variable is a path to the pictures */
	public static final String BASE_PATH = File.separator + BASE_URL;

	public static final String iconPath = "pictures/";

	/** Reference to the wizard */
	private UpdateSiteWizard wizard;

	/** Reference to the tree item containing all required plugin */
	private TreeItem treeItemRequiredPlugin;

	/** Error picture */
	public static Image picMissingError;

	/** Already installed picture */
	public static Image picAlreadyInstalled;

	/** Will be installed picture */
	public static Image picWillBeInstalled;

	/** Category picture */
	public static Image picCategory;

	/** Feature picture */
	public static Image picFeature;

	/**
	 * Constructor.
	 * 
	 * @param theWizard
	 *            reference to the parent wizard.
	 */
	public TreeUpdateSiteWizardTreatment(UpdateSiteWizard theWizard)
	{
		wizard = theWizard;
		mapAddPluginFeatureUS = wizard.getMapAddPluginFeatureUS();
		mapPluginUS = wizard.getMapPluginUS();
		mapFeatureInclude = wizard.getMapFeatureInclude();
		mapRequiredPlugins = wizard.getMapRequiredPlugins();

		// Creating picture
		ImageDescriptor imgDesc = UpdateSitePlugin
				.getImageDescriptor("icons" + File.separator
						+ "unconf-feature-obj.gif");
		// Images are created on the wizard's display and stored in static fields, so each new
		// instance replaces the images of the previous one.
		picMissingError = imgDesc.createImage(wizard.getShell().getDisplay());
		imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator
				+ "not-installed-feature-obj.gif");
		picWillBeInstalled = imgDesc.createImage(wizard.getShell().getDisplay());
		imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator
				+ "category-obj.gif");
		picCategory = imgDesc.createImage(wizard.getShell().getDisplay());
		imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator
				+ "feature-obj.gif");
		picFeature = imgDesc.createImage(wizard.getShell().getDisplay());
		imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator
				+ "feature-obj.gif");
		// Uses the same picture as features.
		picAlreadyInstalled = imgDesc.createImage(wizard.getShell().getDisplay());
	}

	/**
	 * The initialization of the tree.
	 */
	public void initializeTree(Tree tree)
	{
		// mapPluginUS is rebuilt by addFeature, so it is emptied together with the tree.
		tree.removeAll();
		mapPluginUS.clear();

		TreeItem treeItem = new TreeItem(tree, SWT.NONE);
		treeItem.setText("Features/plugins necessary");

		// Progress bar - Begin
		wizard.getRequiredPage().disableAll();
		wizard.getRequiredPage().enableProgressBar();
		// One step per chosen feature.
		wizard.getRequiredPage().initProgressBar(0, mapAddPluginFeatureUS.size());
		wizard.getRequiredPage().setInfoAboutProgressBar(
				"Initializing map with choosen features...");

		for (Iterator it = mapAddPluginFeatureUS.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			// Values that are not SourceDestination are skipped.
			if (mapAddPluginFeatureUS.get(key) instanceof SourceDestination)
			{
				// The state must be set before addFeature reads it to choose the icon.
				FilesTreatment.autoState((SourceDestination) mapAddPluginFeatureUS.get(key));
				addFeature(treeItem, (SourceDestination) mapAddPluginFeatureUS.get(key),
						mapFeatureInclude, mapPluginUS);
			}
		}

		// Progress bar - End
		wizard.getRequiredPage().enableAll();
		wizard.getRequiredPage().disableProgressBar();
	}

	/**
	 * Adding required plugins of all features.
	 * 
	 * @param tree
	 *            the tree receiving the required plugins
	 */
	public void addRequiredPlugins(final Tree tree)
	{
		// Cleared so that every plugin is added again under the new "Required plugins" item.
		mapRequiredPlugins.clear();

		// Tree and progress-bar work is posted to the display thread. The map reading below runs
		// on the calling thread, so the display updates run in the order they were posted, not in
		// step with the reading. The "Required plugins" item is made at once, since the reading
		// adds its children to it.
		wizard.getRequiredPage().getShell().getDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				treeItemRequiredPlugin = new TreeItem(tree, SWT.NONE);
				treeItemRequiredPlugin.setText("Required plugins");

				// Progress bar - Begin
				wizard.getRequiredPage().disableAll();
				wizard.getRequiredPage().enableProgressBar();
				// The maximum is one step per entry in the three maps plus three. For example, 2
				// chosen features, 3 included and 10 plugins give 18.
				wizard.getRequiredPage().initProgressBar(
						0,
						mapAddPluginFeatureUS.size() + mapFeatureInclude.size()
								+ mapPluginUS.size() + 3);
				wizard.getRequiredPage().setInfoAboutProgressBar(
						"Initializing map with choosen features...");
			}
		});

		readRequiredPluginFromMap(mapAddPluginFeatureUS);
		wizard.getRequiredPage().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				wizard.getRequiredPage().setInfoAboutProgressBar(
						"Initializing map with included features...");
			}
		});

		readRequiredPluginFromMap(mapFeatureInclude);
		wizard.getRequiredPage().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				wizard.getRequiredPage().setInfoAboutProgressBar(
						"Initializing map with plugins...");
			}
		});

		readRequiredPluginFromMap(mapPluginUS);
		wizard.getRequiredPage().getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				// Progress bar - End
				wizard.getRequiredPage().enableAll();
				wizard.getRequiredPage().disableProgressBar();
			}
		});
	}

	/**
	 * Reading all required plugins from Map and add all source destinations in a new map.
	 * 
	 * @param map
	 *            the map which is read
	 */
	public void readRequiredPluginFromMap(Map map)
	{
		// Declared outside the loop so the final catch can name the file. It may still hold the
		// path of an earlier entry if the failure comes before it is set.
		String fileName = "";
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			if (map.get(key) instanceof SourceDestination)
			{
				/* Construction de l'arborescence du document */
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringComments(true);
				// Ne saute que les commentaires <!-- -->
				factory.setCoalescing(true);
				// Ne saute que les CDATASections <![CDATA[ ]]>
				factory.setExpandEntityReferences(false);
				try
				{
					// No external entities or DTDs are loaded
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder parser = factory.newDocumentBuilder();

					String featurePath = ((SourceDestination) map.get(key)).getSource();
					final String name = ((SourceDestination) map.get(key)).getName();

					wizard.getRequiredPage().getShell().getDisplay().asyncExec(
							new Runnable()
							{
								public void run()
								{
									wizard.getRequiredPage().setInfoAboutProgressBar(
											"Initializing map with " + name);
								}
							});

					File fileToParse = null;
					File propertyFile = null;
					boolean isJarFile = false;
					if (featurePath.endsWith(".jar"))
					{
						isJarFile = true;
					}
					String fileToOpen = "";
					String filePropToOpen = "";
					int typeOfFile;
					int typeOfFileProp;
					// Any path containing "features" is read as a feature (feature.xml with code
					// 0, feature.properties with code 3). Anything else is read as a plugin
					// (plugin.xml with 1, plugin.properties with 2). The same codes are passed to
					// createTempFileFromJar elsewhere in this class.
					if (featurePath.indexOf("features") != -1)
					{
						fileToOpen = "feature.xml";
						filePropToOpen = "feature.properties";
						typeOfFile = 0;
						typeOfFileProp = 3;
					}
					else
					{
						fileToOpen = "plugin.xml";
						filePropToOpen = "plugin.properties";
						typeOfFile = 1;
						typeOfFileProp = 2;
					}
					File pathFile = new File(featurePath);
					if (isJarFile)
					{
						try
						{
							// The feature or plugin descriptor and its properties are extracted
							// from the jar into temporary files, which are deleted at the end of
							// this entry.
							fileToParse = FilesTreatment.createTempFileFromJar(
									pathFile, "tmp.xml", typeOfFile);
							propertyFile = FilesTreatment.createTempFileFromJar(
									pathFile, "tmp.properties", typeOfFileProp);
							// For a jar the reported name is the jar itself; for a directory it is
							// the descriptor inside it.
							fileName = featurePath;
						}
						catch (IOException e)
						{
							CorePlugin.log(
									getClass(),
									"JAR not found in the current environment : "
											+ e.getMessage(), IStatus.WARNING, e);
						}
					}
					else
					{
						fileToParse = new File(featurePath + File.separator
								+ fileToOpen);
						propertyFile = new File(featurePath + File.separator
								+ filePropToOpen);
						fileName = featurePath + File.separator + fileToOpen;
					}

					// A jar entry was already extracted to a temporary file, so only a
					// directory-based file has to be checked for existence.
					if (fileToParse != null && (isJarFile || fileToParse.exists()))
					{
						Document document = parser.parse(fileToParse);
						NodeList requiredList = document
								.getElementsByTagName(TreeUpdateSiteWizardTreatment.REQUIRES);
						int nbNode = requiredList.getLength();
						for (int i = 0; i < nbNode; i++)
						{
							Element node = (Element) requiredList.item(i);
							NodeList importList = node
									.getElementsByTagName(TreeUpdateSiteWizardTreatment.IMPORT);
							int nbImport = importList.getLength();
							for (int j = 0; j < nbImport; j++)
							{
								Element importNode = (Element) importList.item(j);
								String plugin = importNode
										.getAttribute(TreeUpdateSiteWizardTreatment.PLUGIN);
								String version = importNode
										.getAttribute(TreeUpdateSiteWizardTreatment.VERSION);
								if (plugin.length() > 0)
								{
									String versionedPluginPath = FilesTreatment
											.getFileWithVersionFromNoVersion(wizard
													.getUpdateSiteToolAdminPath()
													+ "plugins"
													+ File.separator + plugin);
									if (versionedPluginPath != null)
									{
										// The version is what follows the plugin id in the name
										// of the resolved entry. For example,
										// ".../plugins/org.foo_1.0.0.jar" gives "_1.0.0.jar".
										version = new File(versionedPluginPath).getName().substring(
												plugin.length());
									}
									else if (FilesTreatment
											.isFileExistsWithoutVersion(wizard
													.getUpdateSiteToolAdminPath()
													+ "plugins"
													+ File.separator + plugin))
									{
										// The plugin exists only without a version, so the version
										// attribute is resolved through the properties file and
										// prefixed with "_".
										version = "_"
												+ FilesTreatment.analyzeString(version,
														propertyFile);
									}
									else
									{
										// No plugin was found either way, so the name is used with
										// no version suffix.
										version = "";
									}
									String pluginName = FilesTreatment.analyzeString(
											plugin, propertyFile)
											+ version;
									String pluginPath = UpdateSiteWizard.checkPath(
											wizard.getUpdateSiteToolAdminPath()
													+ "plugins", true)
											+ pluginName;

									// The destination is the update site's plugins folder; the
									// second argument of checkPath is true only when the
									// connection protocol is 2.
									SourceDestination sd = new SourceDestination(
											pluginName, pluginPath, UpdateSiteWizard
													.checkPath(wizard.getUpdateSitePath()
															+ "plugins", wizard
															.getProtocolConnex() == 2));
									// Check state of this source destination
									FilesTreatment.autoState(sd);

									if (!mapRequiredPlugins.containsKey(sd.getName()))
									{
										// Add this plugin to the treeItemRequired
										// plugin
										addRequiredPlugin(treeItemRequiredPlugin, sd,
												mapRequiredPlugins);
									}
								}
							}
						}
					}

					// Only plugins carry a manifest; features stop after their requires section.
					if (featurePath.indexOf("features") == -1)
					{
						File manifestFile = null;
						if (isJarFile)
						{
							try
							{
								// Code 4 extracts the manifest from the jar into a temporary file.
								manifestFile = FilesTreatment.createTempFileFromJar(
										pathFile, "manifest.mf", 4);
							}
							catch (IOException e)
							{
								CorePlugin.log(getClass(),
										"JAR not found in the current environment  : "
												+ e.getMessage(), IStatus.WARNING);
							}
						}
						else
						{
							manifestFile = new File(featurePath + File.separator
									+ "META-INF" + File.separator + "MANIFEST.MF");
						}
						if (manifestFile != null && (isJarFile || manifestFile.exists()))
						{
							String[] plugins = UpdateSiteWizard
									.readManifestFile(manifestFile.getAbsolutePath());
							for (int i = 0; i < plugins.length; i++)
							{
								// Names that are not installed in the running platform give null
								// and are skipped.
								Bundle pluginEntry = Platform.getBundle(plugins[i]);
								if (pluginEntry != null)
								{
									String version = pluginEntry.getHeaders()
											.get("Bundle-version");
									IPath pluginName = new Path(plugins[i] + "_"
											+ version);
									IPath fullPath = wizard.getPluginUpdateSitePath()
											.append(pluginName);
									// A plugin that is not an unpacked directory is taken to be a
									// jar of the same name.
									if (!fullPath.toFile().isDirectory())
									{
										fullPath = fullPath.addFileExtension("jar");
									}

									SourceDestination sd = new SourceDestination(
											pluginName.toString(), fullPath.toString(),
											UpdateSiteWizard.checkPath(wizard
													.getUpdateSitePath()
													+ "plugins", wizard
													.getProtocolConnex() == 2));
									// Check state of this source destination
									FilesTreatment.autoState(sd);
									if (!mapRequiredPlugins.containsKey(sd.getName()))
									{
										// Add this plugin to the treeItemRequired
										// plugin
										addRequiredPlugin(treeItemRequiredPlugin, sd,
												mapRequiredPlugins);
									}
								}
							}
						}
						if (isJarFile && manifestFile != null)
						{
							manifestFile.delete();
						}
					}
					// Only the temporary copies extracted from a jar are deleted; files in a
					// plugin directory are left alone.
					if (isJarFile)
					{
						if (propertyFile != null && propertyFile.exists())
						{
							propertyFile.delete();
						}
						if (fileToParse != null && fileToParse.exists())
						{
							fileToParse.delete();
						}
					}
				}
				catch (ParserConfigurationException e)
				{
					CorePlugin.log(getClass(), "ParserConfiguration error : "
							+ e.getMessage(), IStatus.ERROR);
				}
				catch (SAXException e)
				{
					CorePlugin.log(getClass(), "Error while parsing document : "
							+ e.getMessage(), IStatus.ERROR, e);
				}
				catch (IOException e)
				{
					CorePlugin.log(getClass(), "Error while opening file : "
							+ e.getMessage(), IStatus.ERROR, e);
				}
				catch (Exception e)
				{
					CorePlugin.log(getClass(), "Error : " + e.getMessage() + fileName
							+ " file no found", IStatus.ERROR, e);
				}
			}
		}
	}

	/**
	 * SubRequired the plugins in the tree.
	 * 
	 * @param tree
	 *            the tree to subRequired
	 */
	public void subRequiredPlugins(Tree tree)
	{
		// Disposing the parent item also removes every required plugin under it.
		// addRequiredPlugins must have run, and its first display task must have executed, before
		// this is called.
		treeItemRequiredPlugin.dispose();
		tree.update();
		tree.redraw();

		// Emptied so that the next addRequiredPlugins starts from nothing.
		mapRequiredPlugins.clear();
	}

	/**
	 * Add all features and plugins to the tree specified. This method is recursive because
	 * of the included features.
	 */
	public void addFeature(TreeItem treeItem, SourceDestination featureSD,
			Map mapFeaturesIncluded, Map mapPlugins)
	{
		wizard.getRequiredPage().setInfoAboutProgressBar(
				"Initializing map with " + featureSD.getName());
		String featureName = featureSD.getName();
		// A feature name ending in ".jar" makes the whole path a jar, which is then read through
		// temporary files.
		String featurePath = wizard.getUpdateSiteToolAdminPath() + File.separator
				+ "features" + File.separator + featureName;
		TreeItem itemFeature = new TreeItem(treeItem, SWT.NONE);
		itemFeature.setText(featureName);
		itemFeature.setData(featureSD);
		// The states MISSING, INSTALLED and TO_INSTALL select the error, installed and
		// will-be-installed icons; any other state leaves the item without an image.
		switch (featureSD.getState())
		{
			case SourceDestination.MISSING:
				itemFeature.setImage(picMissingError);
				break;
			case SourceDestination.INSTALLED:
				itemFeature.setImage(picAlreadyInstalled);
				break;
			case SourceDestination.TO_INSTALL:
				itemFeature.setImage(picWillBeInstalled);
				break;
		}

		/* Construction de l'arborescence du document */
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		// Ne saute que les commentaires <!-- -->
		factory.setCoalescing(true);
		// Ne saute que les CDATASections <![CDATA[ ]]>
		factory.setExpandEntityReferences(false);

		File fileToParse = null;
		File propertyFile = null;
		boolean isJarFile = false;
		if (featurePath.endsWith(".jar"))
		{
			isJarFile = true;
		}
		File pathFile = new File(featurePath);
		if (isJarFile)
		{
			try
			{
				fileToParse = FilesTreatment.createTempFileFromJar(pathFile,
						"feature.xml", 0);
				propertyFile = FilesTreatment.createTempFileFromJar(pathFile,
						"feature.properties", 3);
			}
			catch (IOException e)
			{
				CorePlugin.log(getClass(),
						"JAR not found in the current environment  : "
								+ e.getMessage(), IStatus.WARNING, e);
				// Nothing was extracted to read: the feature stays without children.
				return;
			}
		}
		else
		{
			fileToParse = new File(featurePath + File.separator + "feature.xml");
			propertyFile = new File(featurePath + File.separator
					+ "feature.properties");
		}
		try
		{
			// No external entities or DTDs are loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document document = parser.parse(fileToParse);
			NodeList pluginList = document.getElementsByTagName(PLUGIN);
			int nbNode = pluginList.getLength();
			for (int i = 0; i < nbNode; i++)
			{
				Element node = (Element) pluginList.item(i);
				String id = node.getAttribute(ID);
				String version = node.getAttribute(VERSION);
				// The id is resolved through the properties file before the version is appended,
				// e.g. "org.foo" and "1.0.0" give "org.foo_1.0.0".
				String pluginName = FilesTreatment
						.analyzeString(id, propertyFile)
						+ "_" + version;
				String pluginPath = UpdateSiteWizard.checkPath(wizard
						.getUpdateSiteToolAdminPath()
						+ "plugins", true)
						+ pluginName;
				// Neither the versioned nor the unversioned path exists, so a jar is assumed. If
				// only the unversioned form exists, the real versioned file or directory name is
				// looked up. Otherwise the versioned path is kept.
				if (!FilesTreatment.isFileExists(pluginPath)
						&& !FilesTreatment.isFileExistsWithoutVersion(pluginPath))
				{
					pluginPath = pluginPath + ".jar";
				}
				else
				{
					if (FilesTreatment.isFileExistsWithoutVersion(pluginPath))
					{
						// It's can be a file or a directory => analyze
						// necessary.
						pluginPath = FilesTreatment
								.getFileWithVersionFromNoVersion(pluginPath);
					}
				}
				SourceDestination sd = new SourceDestination(pluginName,
						pluginPath, UpdateSiteWizard.checkPath(wizard
								.getUpdateSitePath()
								+ "plugins", true));
				// Check state of this source destination
				FilesTreatment.autoState(sd);
				TreeItem itemPlugin = new TreeItem(itemFeature, SWT.NONE);
				itemPlugin.setData(sd);
				itemPlugin.setText(pluginName);

				switch (sd.getState())
				{
					case SourceDestination.INSTALLED:
						itemPlugin.setImage(picAlreadyInstalled);
						break;
					case SourceDestination.MISSING:
						itemPlugin.setImage(picMissingError);
						break;
					case SourceDestination.TO_INSTALL:
						itemPlugin.setImage(picWillBeInstalled);
						break;
				}

				// Keyed by the versioned name, so a plugin listed twice replaces the earlier map
				// entry but still gets a second tree item.
				mapPlugins.put(pluginName, sd);
			}
		}
		catch (ParserConfigurationException e)
		{
			CorePlugin.log(getClass(), "ParserConfiguration error : "
					+ e.getMessage(), IStatus.ERROR, e);
		}
		catch (SAXException e)
		{
			CorePlugin.log(getClass(), "Error while parsing document : "
					+ e.getMessage(), IStatus.ERROR, e);
		}
		catch (IOException e)
		{
			CorePlugin.log(getClass(), "Error while opening file : "
					+ e.getMessage() + ". Maybe is not a feature.", IStatus.ERROR,
					e);
		}

		// Add the includes feature to the feature who is added to the tree.
		try
		{
			// The feature file is read a second time through the update model to get the versioned
			// identifiers of included features. This runs even when the DOM parse above failed.
			FeatureModelFactory featureFactory = new FeatureModelFactory();
			FileInputStream featureStream = new FileInputStream(fileToParse);
			FeatureModel featureModel;
			try
			{
				featureModel = featureFactory.parseFeature(featureStream);
			}
			finally
			{
				featureStream.close();
			}

			// Add the includes features to the tree.
			IIncludedFeatureReference[] refIncludedFeatures = featureModel
					.getFeatureIncluded();
			for (int i = 0; i < refIncludedFeatures.length; i++)
			{
				String featureId = refIncludedFeatures[i].getVersionedIdentifier()
						.getIdentifier();
				String featureVersion = refIncludedFeatures[i].getVersionedIdentifier()
						.getVersion().toString();
				featureId = featureId + "_" + featureVersion;
				String newFeaturePath = UpdateSiteWizard.checkPath(wizard
						.getUpdateSiteToolAdminPath()
						+ "features", true)
						+ featureId;

				SourceDestination sd = new SourceDestination(featureId,
						newFeaturePath, UpdateSiteWizard.checkPath(wizard
								.getUpdateSitePath()
								+ "features", wizard.getProtocolConnex() == 2));
				// Check state of this source destination
				FilesTreatment.autoState(sd);
				// Included features are recorded before recursing, so the included map holds every
				// level of nesting, not only direct includes.
				mapFeaturesIncluded.put(featureId, sd);

				// Add the include feature to the tree.
				addFeature(itemFeature, sd, mapFeaturesIncluded, mapPlugins);
			}
		}
		catch (SAXException e)
		{
			CorePlugin.log(getClass(), "Error while parsing document : "
					+ e.getMessage(), IStatus.ERROR, e);
		}
		catch (IOException e)
		{
			CorePlugin.log(getClass(), "Error while opening file : "
					+ e.getMessage() + ". Maybe is not a feature.", IStatus.ERROR,
					e);
		}
		catch (CoreException e)
		{
			CorePlugin.log(getClass(), "CoreException reading feature : "
					+ e.getMessage() + ". Maybe is not a feature.", IStatus.ERROR,
					e);
		}
		// Only the temporary files extracted from a jar are removed.
		if (isJarFile && fileToParse.exists())
		{
			fileToParse.delete();
		}
		if (isJarFile && propertyFile.exists())
		{
			propertyFile.delete();
		}
	}

	/**
	 * Add all required plugins to the tree. This method is recursive because of the
	 * requires plugins at each plugin.
	 */
	public void addRequiredPlugin(final TreeItem treeItem,
			final SourceDestination pluginSD, Map mapPluginsRequired)
	{
		// Add this required plugin to tree
		final String name = pluginSD.getName();
		// A name gets a tree item only the first time it is seen; later calls with the same name
		// add nothing to the tree.
		if (!mapPluginsRequired.containsKey(name))
		{
			// The tree item is created later on the display thread, so it appears after this
			// method has already moved on to the plugin's own requirements.
			wizard.getRequiredPage().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					TreeItem item = new TreeItem(treeItem, SWT.NONE);
					item.setText(name);
					item.setData(pluginSD);
					// Default icon, kept when the state is none of MISSING, INSTALLED or TO_INSTALL.
					item.setImage(picWillBeInstalled);
					switch (pluginSD.getState())
					{
						case SourceDestination.MISSING:
							item.setImage(picMissingError);
							break;
						case SourceDestination.INSTALLED:
							item.setImage(picAlreadyInstalled);
							break;
						case SourceDestination.TO_INSTALL:
							item.setImage(picWillBeInstalled);
							break;
					}
				}
			});
		}
		// The name is stored before its own requirements are read, so the containsKey check
		// further down stops recursion when two plugins require each other. Storing it even when
		// already present keeps the latest SourceDestination for that name.
		mapPluginsRequired.put(name, pluginSD);

		// Read required plugins of this plugin
		String path = pluginSD.getSource();
		if (!FilesTreatment.isFileExists(path)
				&& !FilesTreatment.isFileExistsWithoutVersion(path))
		{
			path = path + ".jar";
		}
		else
		{
			if (FilesTreatment.isFileExistsWithoutVersion(path))
			{
				// It's can be a file or a directory => analyze necessary.
				path = FilesTreatment.getFileWithVersionFromNoVersion(path);
			}
		}

		File fileToParse = null;
		File propertyFile = null;
		boolean isJarFile = false;
		try
		{
			// Path is null when no versioned file could be resolved from the unversioned name; the
			// exception is logged and isJarFile stays false.
			if (path.endsWith(".jar"))
			{
				isJarFile = true;
			}
		}
		catch (NullPointerException e)
		{
			CorePlugin.log(getClass(), "File does not exist. " + e.getMessage(),
					IStatus.ERROR, e);
		}
		File pathFile = new File(path);
		if (isJarFile)
		{
			try
			{
				fileToParse = FilesTreatment.createTempFileFromJar(pathFile,
						"plugin.xml", 1);
				propertyFile = FilesTreatment.createTempFileFromJar(pathFile,
						"plugin.properties", 2);
			}
			catch (IOException e)
			{
				CorePlugin.log(getClass(),
						"JAR not found in the current environment : "
								+ e.getMessage(), IStatus.WARNING, e);
			}
		}
		else
		{
			// For a directory plugin, both files are looked up directly inside the plugin folder.
			fileToParse = new File(path, "plugin.xml");
			propertyFile = new File(path, "plugin.properties");
		}

		if (fileToParse != null)
		{
			try
			{
				/* Construction de l'arborescence du document */
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringComments(true);
				// Ne saute que les commentaires <!-- -->
				factory.setCoalescing(true);
				// Ne saute que les CDATASections <![CDATA[ ]]>
				// No external entities or DTDs are loaded
				factory.setExpandEntityReferences(false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				DocumentBuilder parser = factory.newDocumentBuilder();

				Document document = parser.parse(fileToParse);
				NodeList requiredList = document
						.getElementsByTagName(TreeUpdateSiteWizardTreatment.REQUIRES);
				int nbNode = requiredList.getLength();
				for (int i = 0; i < nbNode; i++)
				{
					Element node = (Element) requiredList.item(i);
					NodeList importList = node
							.getElementsByTagName(TreeUpdateSiteWizardTreatment.IMPORT);
					int nbImport = importList.getLength();
					for (int j = 0; j < nbImport; j++)
					{
						Element importNode = (Element) importList.item(j);
						String plugin = importNode
								.getAttribute(TreeUpdateSiteWizardTreatment.PLUGIN);
						String version = importNode
								.getAttribute(TreeUpdateSiteWizardTreatment.VERSION);
						// The version of the import names the plug-in when the Tool Administrator holds
						// that version; else the name stays without version, for the highest version held.
						if (FilesTreatment.resolveSource(wizard.getUpdateSiteToolAdminPath() + "plugins"
								+ File.separator + plugin + "_" + version) != null)
						{
							version = "_" + version;
						}
						else
						{
							version = "";
						}
						String pluginName = FilesTreatment.analyzeString(plugin,
								propertyFile)
								+ version;
						String pluginPath = UpdateSiteWizard.checkPath(wizard
								.getUpdateSiteToolAdminPath()
								+ "plugins", true)
								+ pluginName;

						SourceDestination sd = new SourceDestination(pluginName,
								pluginPath, UpdateSiteWizard.checkPath(wizard
										.getUpdateSitePath()
										+ "plugins", wizard.getProtocolConnex() == 2));

						// Check state of this source destination
						FilesTreatment.autoState(sd);

						// Skips names already handled, which, together with the early put above,
						// keeps the recursion finite.
						if (!mapPluginsRequired.containsKey(sd.getName()))
						{
							// Add this plugin to the treeItemRequired plugin
							addRequiredPlugin(treeItem, sd, mapPluginsRequired);
						}
					}
				}
			}
			catch (ParserConfigurationException e)
			{
				CorePlugin.log(getClass(), "ParserConfiguration error : "
						+ e.getMessage(), IStatus.ERROR, e);
			}
			catch (SAXException e)
			{
				CorePlugin.log(getClass(), "Error while parsing document : "
						+ e.getMessage(), IStatus.ERROR, e);
			}
			catch (IOException e)
			{
				CorePlugin.log(getClass(), "File 'plugin.xml' not found in directory "
						+ path, IStatus.WARNING, e);
			}
			// Only the temporary files from a jar are deleted.
			if (isJarFile && fileToParse.exists())
			{
				fileToParse.delete();
			}
		}

		if (isJarFile && propertyFile != null && propertyFile.exists())
		{
			propertyFile.delete();
		}
	}
}
