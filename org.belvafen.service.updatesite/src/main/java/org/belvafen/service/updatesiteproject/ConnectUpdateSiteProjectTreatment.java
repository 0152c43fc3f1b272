/*
 * Loads and saves the connection profiles kept in connection_profile.xml in the workspace
 * .metadata directory. Five parallel Vectors hold protocol, host, port, username and path, and
 * index i matches item i + 1 of the page's profile combo, where item 0 is "New".
 * setProfileConnection has to run first, because it creates the Vectors and the combo items.
 * updateFields copies one stored profile into the page widgets. updateConnectionProfiles adds or
 * overwrites a profile from the widgets, keeps at most five, and rewrites the whole file.
 * Passwords are never written to the file.
 */
package org.belvafen.service.updatesiteproject;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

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

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.belvafen.bus.core.CorePlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/************************************************************
 * Treatment of the <code>ConnectUpdateSiteProjectPage</code> class.
 *
 ************************************************************/
public class ConnectUpdateSiteProjectTreatment
{
    /**
     * The connection tag of xml file.
     */
	public static final String CONNECTION_TAG="connection";
	
    /**
     * The profile tag of xml file.
     */
	public static final String PROFILE_TAG="profile";
	
    /**
     * The attribute for the connection type.
     */
	public static final String CONNECTION_TYPE_ATTRIBUTE = "type";
	
	 /**
     * The attribute for the host. 
     */
	public static final String HOST_ATTRIBUTE = "host";
	
	 /**
     * The attribute for the port value. 
     */
	public static final String PORT_ATTRIBUTE = "port";
	
	 /**
     * The attribute for the username. 
     */
	public static final String USERNAME_ATTRIBUTE = "username";
	 
	/**
     * The attribute for the path. 
     */
	public static final String PATH_ATTRIBUTE = "path";
	
	/**
	 * The index for a new profile connection.
	 */
	public static final int NEW_PROFILE = 0;

    /**
     * The parent page.
     */
	ConnectUpdateSiteProjectPage parentPage;
	
	/**
	 * The 5 last protocols used.
	 */
	private Vector tabProtocol;
	
	/**
	 * The 5 last addresses used.
	 */
	private Vector tabAddr;
	
	/**
	 * The 5 last ports used.
	 */
	private Vector tabPort;
	
	/**
	 * The 5 last usernames used.
	 */
	private Vector tabUser;
	
	/**
	 * The 5 last paths used.
	 */
	private Vector tabPath;	
	
	/**
	 * Constructor for an object ConnectUpdateSiteProjectTreatment.
	 * 
	 * @param parentPage the parent page
	 */
	public ConnectUpdateSiteProjectTreatment(ConnectUpdateSiteProjectPage parentPage)
    {
        // The Vectors stay null until setProfileConnection runs, so the other methods depend on it
        // having been called first.
        this.parentPage = parentPage;
    }

    /*
     * Set and use the connection profile file
     *
     *
	 */
    public void setProfileConnection()
    {
    	// "New" is added first so it sits at index 0, which is NEW_PROFILE.
    	parentPage.getConnectCob().add("New");
    	parentPage.getConnectCob().select(0);
    	
    	tabProtocol = new Vector();
    	tabAddr = new Vector();
    	tabPort = new Vector();
    	tabUser = new Vector();
    	tabPath = new Vector();
    	
		// The file name is appended straight to this result, both when reading here and when
		// writing in updateConnectionProfiles.
		String metadataDir = UpdateSiteProjectWizard.checkPath(ResourcesPlugin.getWorkspace()
				.getRoot().getLocation().toString()
                + File.separator + ".metadata", true);
		
		// mkdir creates only the last directory level, and only when it is missing.
		if(!new File(metadataDir).exists())
		{
			new File(metadataDir).mkdir();
		}
		
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);

        try
        {
            // No DOCTYPE, hence no external entities, in the profile file
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder parser = factory.newDocumentBuilder();
    		Document document = parser.parse(new File(metadataDir + 
    				"connection_profile.xml"));
    		 // Profiles under every connection element are read in document order. Each one
    		 // appends one entry to each Vector and one combo item of the form username@host:port,
    		 // so user "dev", host "h" and port "21" give "dev@h:21". getAttribute returns "" for
    		 // an attribute that is missing.
    		 NodeList connectionList = document.getElementsByTagName(CONNECTION_TAG);
    		 
    		 int nbConnection = connectionList.getLength();
             for (int i = 0; i < nbConnection; i++)
             {
            	 Element connectionElement = (Element) connectionList.item(i);
            	 
            	 NodeList profileList = connectionElement.getElementsByTagName(PROFILE_TAG);
                 int nbProfile = profileList.getLength();
            	 for (int j = 0; j < nbProfile; j++) 
            	 {
                     Element profileElement = (Element) profileList.item(j);
                     
                     String connectionType = profileElement.getAttribute(CONNECTION_TYPE_ATTRIBUTE);
                     String host = profileElement.getAttribute(HOST_ATTRIBUTE);
                     String port = profileElement.getAttribute(PORT_ATTRIBUTE);
                     String username = profileElement.getAttribute(USERNAME_ATTRIBUTE);
                     String path = profileElement.getAttribute(PATH_ATTRIBUTE);
                     
                     // The protocol is stored as the text of the combo index, such as "2" for
                     // File, and updateFields parses it back.
                     tabProtocol.add(connectionType);
                     tabAddr.add(host);
                     tabPort.add(port);
                     tabUser.add(username);
                     tabPath.add(path);
                     
                     parentPage.getConnectCob().add(username + "@" + host + ":" + port);
                 }
             }
        }
        catch (ParserConfigurationException e)
        {
            CorePlugin.log(this.getClass(), "ParserConfiguration error : " + e.getMessage(), IStatus.ERROR);
        }
        catch (SAXException e)
        {
            CorePlugin.log(this.getClass(), "Error while parsing document : " + e.getMessage(), IStatus.ERROR);
        }
        catch (IOException e)
        {
            // A missing file, as on first use, ends up here and is logged as information only. The
            // Vectors stay empty and the combo holds only "New".
            CorePlugin.log(this.getClass(), "Error while opening file : " + metadataDir
            		+ "connection_profile.xml" + ". The file connection_profile.xml does not exist already.",
                    				IStatus.INFO);
        }
    }
    
    /*
     * Use the connection profile file and Update it
     * 
     */
    public void updateConnectionProfiles()
    {
    	// Saving while "New" is selected appends a profile. With five profiles already present
    	// (six combo items), the oldest, Vector slot 0 and combo item 1, is dropped first, so the
    	// count stays at five.
    	if(parentPage.getConnectCob().getSelectionIndex() == NEW_PROFILE)
    	{
	    	if(parentPage.getConnectCob().getItemCount() - 1 >= 5) // delete the first one
	    	{
	    		tabProtocol.removeElementAt(0);
	    		tabAddr.removeElementAt(0);
	    		tabPort.removeElementAt(0);
	    		tabUser.removeElementAt(0);
	    		tabPath.removeElementAt(0);
	    	}
	    	
	    	tabProtocol.add(String.valueOf(parentPage.getProtocolCob().getSelectionIndex()));
	    	tabAddr.add(parentPage.getAddrTxt().getText());
	    	tabPort.add(parentPage.getPortTxt().getText());
	    	tabUser.add(parentPage.getLoginTxt().getText());
	    	tabPath.add(parentPage.getUSPath().getText());
	    	
	    	// The combo count has not changed yet, so this test gives the same answer as the one
	    	// above and keeps the combo matched to the Vectors.
	    	if(parentPage.getConnectCob().getItemCount() - 1 >= 5) // delete the first one
	    	{
	    		parentPage.getConnectCob().remove(1);
	    	}

	    	parentPage.getConnectCob().add(parentPage.getLoginTxt().getText() + "@" + parentPage.getAddrTxt().getText() + ":" + parentPage.getPortTxt().getText());
    	}
    	else // profile is modified
    	{
    		// Editing an existing profile overwrites Vector slot selection - 1 in place and
    		// relabels the selected combo item.
    		tabProtocol.setElementAt(String.valueOf(parentPage.getProtocolCob().getSelectionIndex()), parentPage.getConnectCob().getSelectionIndex() - 1);
	    	tabAddr.setElementAt(parentPage.getAddrTxt().getText(), parentPage.getConnectCob().getSelectionIndex() - 1);
	    	tabPort.setElementAt(parentPage.getPortTxt().getText(), parentPage.getConnectCob().getSelectionIndex() - 1);
	    	tabUser.setElementAt(parentPage.getLoginTxt().getText(), parentPage.getConnectCob().getSelectionIndex() - 1);
	    	tabPath.setElementAt(parentPage.getUSPath().getText(), parentPage.getConnectCob().getSelectionIndex() - 1);
	    	
	    	parentPage.getConnectCob().setItem(parentPage.getConnectCob().getSelectionIndex(),parentPage.getLoginTxt().getText() + "@" + parentPage.getAddrTxt().getText() + ":" + parentPage.getPortTxt().getText());
    	}
    	
		String metadataDir = UpdateSiteProjectWizard.checkPath(ResourcesPlugin.getWorkspace()
				.getRoot().getLocation().toString()
                + File.separator + ".metadata", true);
		
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder builder = factory.newDocumentBuilder();
            
    		Document document = builder.newDocument();
    		Element root = document.createElement(CONNECTION_TAG);

    		document.appendChild(root);
    		// One profile element is written for each combo item after "New", which equals the
    		// Vector length. The file is replaced with a single connection root.
    		for(int i = 0; i < parentPage.getConnectCob().getItemCount() - 1; i++)
    		{
	    		Element profileTag = document.createElement(PROFILE_TAG);
	    		root.appendChild(profileTag);
	    		
	            profileTag.setAttribute(CONNECTION_TYPE_ATTRIBUTE, (String)tabProtocol.elementAt(i));
	            profileTag.setAttribute(HOST_ATTRIBUTE, (String)tabAddr.elementAt(i));
	            profileTag.setAttribute(PORT_ATTRIBUTE, (String)tabPort.elementAt(i));
	            profileTag.setAttribute(USERNAME_ATTRIBUTE, (String)tabUser.elementAt(i));
	            profileTag.setAttribute(PATH_ATTRIBUTE, (String)tabPath.elementAt(i));
    		}		
    		
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
    
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property is specific to Xalan and sets a 3-space indent.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "3");
    
            DOMSource sourceDom = new DOMSource(document);
            // A String given to StreamResult is taken as a system ID, so the file at that path is
            // overwritten.
            StreamResult result = new StreamResult(metadataDir + "connection_profile.xml"); 
    
            transformer.transform(sourceDom, result);
    
        }
        catch (ParserConfigurationException e)
        {
            CorePlugin.log(this.getClass(), "Parse Configuration Exception" + e.getMessage(),  IStatus.ERROR);
        }
        catch (TransformerConfigurationException e)
        {
            CorePlugin.log(this.getClass(), "Transformer Configuration Exception" + e.getMessage(),  IStatus.ERROR);
        }
        catch (TransformerException e)
        {
            CorePlugin.log(this.getClass(), "Transformer Exception" + e.getMessage(),  IStatus.ERROR);
        }

        CorePlugin.log(this.getClass(), "connection_profile.xml succefully updated : " + metadataDir + "connection_profile.xml", IStatus.INFO);
    }
    
    /*
     * When we select a profile connection, the fields pre-writen
     *
     * @param position
     */
    public void updateFields(int position)
    {
    	// position is the combo index minus one. parseInt throws if the stored type is empty or
    	// not a number.
    	parentPage.getProtocolCob().select(Integer.parseInt((String)tabProtocol.elementAt(position)));
    	parentPage.getAddrTxt().setText((String)tabAddr.elementAt(position));
    	parentPage.getPortTxt().setText((String)tabPort.elementAt(position));
    	parentPage.getLoginTxt().setText((String)tabUser.elementAt(position));
    	parentPage.getUSPath().setText((String)tabPath.elementAt(position));
    }
}
