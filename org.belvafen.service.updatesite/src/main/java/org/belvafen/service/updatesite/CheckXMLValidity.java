package org.belvafen.service.updatesite;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.belvafen.bus.core.CorePlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is used to remove from the XML File the features which are not in the update site content.
 */

public class CheckXMLValidity {

	/**
	 * XML feature tag.
	 */
	private static final String FEATURE_TAG = "feature";

	/**
	 * XML site tag.
	 */
	private static final String SITE_TAG = "site";

	/**
	 * XML url attribute.
	 */
	private static final String URL_ATTRIBUTE = "url";

	/**
	 * The map containing all sub-directories and the plugins/features of the repository
	 */
	private static Map mapContentRepositoryPluginFeatureUS;

	/**
	 * The UpdateSiteWizard in which is the checking executed.
	 */
	private static UpdateSiteWizard wizard;

	/**
	 * Path of the updatesite directory.
	 */
	private static String path;
	
	/**
	 * Constructor of the class.
	 */
	public CheckXMLValidity()
	{
		// These fields are static, so constructing an instance resets the path and map seen by
		// every caller.
		path = "";
		mapContentRepositoryPluginFeatureUS = new HashMap();
	}

	/**
	 * Definition of the modificator.
	 * 
	 * @param p
	 *            the path to set
	 */
	public static void setPath(String p)
	{
		path = p;
	}

	/**
	 * Definition of the accessor.
	 * 
	 * @return the path
	 */
	public static String getPath()
	{
		return path;
	}

	/**
	 * Definition of the modificator.
	 * 
	 * @param content
	 *            the content to set
	 */
	public static void setMapContentRepository(Map content)
	{
		mapContentRepositoryPluginFeatureUS = content;
	}

	/**
	 * Definition of the accessor.
	 * 
	 * @return the content
	 */
	public static Map getMapContentRepository()
	{
		return mapContentRepositoryPluginFeatureUS;
	}
	
	/**
	 * Definition of the modificator.
	 * @param w the wizard.
	 */
	public static void setWizard(UpdateSiteWizard w)
	{
		wizard = w;
	}
	
	/**
	 * Definition of the accessor.
	 * @return the wizard.
	 */
	public static UpdateSiteWizard getWizard()
	{
		return wizard;
	}

	/**
	 * Actually : The destination XML file describe features which are not in a real state in the repository : features not wanted in site.xml ? Then a message is displayed in error Log.
	 * @return true if the content is good.
	 */
	private static boolean checkXMLContentWithRepository()
	{
		boolean contentIsGood = true;
		// If the parser rejects one of the features set below, the catch logs it and the method
		// returns true, so no prompt is shown.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		try
		{
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder parser = factory.newDocumentBuilder();
			File xml = new File(path + File.separator + "site.xml");
			// A missing site.xml counts as consistent: nothing is checked and true is returned.
			if (xml.exists())
			{
				Document document = parser.parse(xml);
				// in the XML File, the updatesite describes a list of features
				NodeList siteList = document.getElementsByTagName(SITE_TAG);
				// In our case we are sure there will not be more than one
				// element !
				for (int i = 0; i < siteList.getLength(); i++)
				{
					Element node = (Element) siteList.item(i);
					// Elements in site node : must be features
					NodeList featureList = node.getElementsByTagName(FEATURE_TAG);
					
					// we browse all chidrens and search all features
					for (int j = 0; j < featureList.getLength(); j++)
					{
						Element featureElement = (Element) featureList.item(j);
						String url = featureElement.getAttribute(URL_ATTRIBUTE);
						// The name is everything after the first "/", e.g. "features/a.b_1.0.jar"
						// gives "a.b_1.0.jar". With no "/", indexOf returns -1, so the whole url
						// is kept. A missing attribute gives "".
						String name = url.substring(url.indexOf("/") + 1, url.length());
						/*
						 * If the list of RepositoryPlugin does not contain any
						 * more the feature, a warning is logged.
						 */
						if (!mapContentRepositoryPluginFeatureUS.containsKey(name))
						{
							// The loop goes on after a mismatch so that every missing feature is
							// logged, not just the first.
							contentIsGood = false;
							CorePlugin.log("The feature "+ name + " is described in site.xml but it has not been found in target repository. Please check its physical content.",IStatus.WARNING);
						}
					}
				}
				return contentIsGood;
			}
		}
		catch (ParserConfigurationException e)
		{

			CorePlugin.log("ParserConfiguration error : " + e.getMessage(),IStatus.ERROR);

		}
		catch (SAXException e)
		{

			CorePlugin.log("Error while parsing document : " + e.getMessage(),IStatus.ERROR);

		}
		catch (IOException e)
		{

			CorePlugin.log("Error while opening file " + path + "site.xml",IStatus.ERROR);

		}
		// On a parse error, whatever was found before the failure is returned; if no mismatch was
		// seen, that is true.
		return contentIsGood;
	}
	
	/**
	 * The function which seeks features wich are in site.xml and not in the update site. Then the description about the feature in site.xml will be deleted.
	 */
	private static void arrangeXMLFile()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		try
		{
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder parser = factory.newDocumentBuilder();
			Document document;
			// The file is expected to exist because startTest calls this only after the check
			// reported a mismatch. If it is missing, the IOException branch logs at INFO level.
			document = parser.parse(new File(path + File.separator+ "site.xml"));
		

			// in the XML File, the updatesite describes a list of features
			NodeList siteList = document.getElementsByTagName(SITE_TAG);

			// In our case we are sure there will not be more than one element
			for (int i = 0; i < siteList.getLength(); i++)
			{
				Element site = (Element) siteList.item(i);

				// Elements in site node : must be features
				NodeList featureList = site.getElementsByTagName(FEATURE_TAG);

				for (int j = 0; j < featureList.getLength(); j++)
				{
					Element featureElement = (Element) featureList.item(j);

					String url = featureElement.getAttribute(URL_ATTRIBUTE);
					String name = url.substring(url.indexOf("/") + 1, url.length());

					/*
					 * If the list of RepositoryPlugin does not contain any more
					 * the feature, we remove it from the site.
					 */
					if (!mapContentRepositoryPluginFeatureUS.containsKey(name))
					{
						// the white space between this feature and the next node goes with it
						Node next = featureElement.getNextSibling();
						if (next != null && next.getNodeType() == Node.TEXT_NODE && next.getNodeValue().trim().length() == 0)
						{
							featureElement.getParentNode().removeChild(next);
						}
						// we delete the feature
						featureElement.getParentNode().removeChild(featureElement);
						// getElementsByTagName returns a live list, so removal shifts later
						// features down by one. For example, after removing index 2, the former
						// index 3 is now index 2 and must be visited again.
						j--;
					}

				}
			}
			
			// save the modifications
			TransformerFactory tFactory =TransformerFactory.newInstance();
			Transformer transformer;
			
			transformer = tFactory.newTransformer();
		
		
		// The xalan-namespaced key sets a three-space indent on transformers that recognize it.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(
				"{http://xml.apache.org/xalan}indent-amount", "3");
		DOMSource sourceDom = new DOMSource(document);
		// The cleaned document overwrites site.xml in place. Removed feature entries cannot be
		// recovered.
		StreamResult result = new StreamResult(path + File.separator+ "site.xml");
		
			transformer.transform(sourceDom, result);
		} catch (ParserConfigurationException e) {
			CorePlugin.log("ParserConfiguration error : " + e.getMessage(),IStatus.ERROR);
		} catch (SAXException e) {
			CorePlugin.log("Error while parsing document : " + e.getMessage(),IStatus.ERROR);
		} catch (IOException e) {
			CorePlugin.log("Error while opening file : " + path
							+ File.separator + "site.xml"
							+ ". The file site.xml does not exist.",IStatus.INFO);
		} catch (TransformerConfigurationException e) {
			CorePlugin.log("Transformer Configuration Exception" + e.getMessage(),IStatus.ERROR);
		} catch (TransformerException e) {
			CorePlugin.log("Transformer Exception" + e.getMessage(),IStatus.ERROR);
		}
	}
	
	/**
	 * Sets the wizard, the repository path and the features of the repository, then starts the test.
	 * @param currentWizard the wizard in which the checking is executed
	 * @param repositoryPath the path of the updatesite directory
	 * @param mapFeatures the content of the repository
	 */
	public static void startTest(UpdateSiteWizard currentWizard, String repositoryPath, Map mapFeatures)
	{
		// The static state is set before the check runs, because both private methods read only
		// these fields.
		wizard = currentWizard;
		mapContentRepositoryPluginFeatureUS = mapFeatures;
		path = repositoryPath;
		startTest();
	}
	
	/**
	 * here the validity between the content of xml file and the update site is checked. The user is able to correct errors or to ignore them. 
	 */
	public static void startTest()
	{
		// Checking the validity: here the XML file describes features which are
		// not in a real state in the repository
		if (!checkXMLContentWithRepository())
		{
			// In this case the XML file will be modified and some informations
			// will be lost !
			MessageBox msgBox = new MessageBox(wizard.getShell(),
					SWT.YES | SWT.NO | SWT.ICON_QUESTION);
			msgBox.setText("Mismatch between XML file and feature directory");
			msgBox.setMessage("The XML file describes features which are not in the target repository : "
					+ path
					+ "feature.\nSee Error Log for more details about features.\n "
					+ "This problem can be solved. However some information contained in XML file will be lost !\n"
					+ "Do you want to solve the problem between the repository and the XML file ?");
			// open() blocks until the user answers. Only YES rewrites site.xml; NO or closing the
			// box leaves it unchanged.
			int button = msgBox.open();
			if (button == SWT.YES)
			{
				arrangeXMLFile();
			}
		}

	}
}
