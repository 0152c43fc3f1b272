package org.belvafen.service.updatesite;

import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.transport.IgnoreHostKeyVerification;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Manifest;

import org.belvafen.bus.core.CorePlugin;
import org.belvafen.service.updatesiteproject.ConnectUpdateSiteProjectPage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ftp.FtpException;
import org.eclipse.ftp.internal.FTPClient;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard which delivers features, with their included features and plug-ins, from a Tool Administrator
 * folder to a local, FTP or SFTP update site and writes the site.xml of that site. It holds the state that
 * its pages and treatments share: the paths, the connection and the maps of what is delivered.
 */
public class UpdateSiteWizard extends Wizard implements INewWizard
{
	/** The page of the connection (protocol 0 FTP, 1 SSH, 2 File). */
	protected ConnectUpdateSiteProjectPage connectionPage;

	private BrowseUpdateSiteWizardPage selectionPage;

	private TreeUpdateSiteWizardPage requiredPage;

	private CreateSiteUpdateSiteWizardPage createSitePage;

	/** The Tool Administrator folder, ending with a separator. */
	private String updateSiteToolAdminPath;

	/** The local update site folder, or the local copy of a remote one, ending with a separator. */
	private String updateSitePath = ""; //$NON-NLS-1$

	private int protocolConnex;

	private String host = ""; //$NON-NLS-1$

	private int port;

	private String username = ""; //$NON-NLS-1$

	private String password = ""; //$NON-NLS-1$

	private FTPClient clientFTP;

	private SshClient clientSSH;

	private SftpClient clientSFTP;

	private boolean connected;

	/** The features chosen for the update site. */
	private Map mapAddPluginFeatureUS = new TreeMap();

	/** The plug-ins of the chosen and included features. */
	private Map mapPluginUS = new TreeMap();

	/** The features included by the chosen features. */
	private Map mapFeatureInclude = new TreeMap();

	/** The plug-ins the others require, while the required plug-ins box is ticked. */
	private Map mapRequiredPlugins = new TreeMap();

	/** The errors met while delivering. */
	private Vector ioErrorVector = new Vector();

	public UpdateSiteWizard()
	{
		setWindowTitle("Update Site");
		updateSiteToolAdminPath = checkPath(new File(Platform.getInstallLocation().getURL().getFile()).getPath(), true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
	}

	public void addPages()
	{
		connectionPage = new ConnectUpdateSiteProjectPage(this, "connectionPage");
		connectionPage.setTitle("Connection");
		connectionPage.setDescription("Choose how to reach the update site");
		selectionPage = new BrowseUpdateSiteWizardPage(this, "selectionPage");
		selectionPage.setTitle("Features");
		selectionPage.setDescription("Add the features of the Tool Administrator to the update site");
		requiredPage = new TreeUpdateSiteWizardPage(this, "requiredPage");
		requiredPage.setTitle("Features and plug-ins");
		requiredPage.setDescription("The features and plug-ins that will be delivered");
		createSitePage = new CreateSiteUpdateSiteWizardPage(this, "createSitePage");
		createSitePage.setTitle("Site");
		createSitePage.setDescription("Categories, features and description of site.xml");
		addPage(connectionPage);
		addPage(selectionPage);
		addPage(requiredPage);
		addPage(createSitePage);
	}

	public boolean canFinish()
	{
		return createSitePage.finish();
	}

	/**
	 * Copies the chosen features, their included features and their plug-ins (and the required plug-ins while
	 * that box is ticked) into the update site, uploads them to a remote site, writes site.xml and shows the
	 * errors met.
	 */
	public boolean performFinish()
	{
		ioErrorVector.clear();
		Vector entries = new Vector(mapAddPluginFeatureUS.values());
		entries.addAll(mapFeatureInclude.values());
		entries.addAll(mapPluginUS.values());
		entries.addAll(mapRequiredPlugins.values());
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			Object entry = it.next();
			if (!(entry instanceof SourceDestination))
			{
				continue;
			}
			SourceDestination sd = (SourceDestination) entry;
			FilesTreatment.autoState(sd);
			if (sd.getState() == SourceDestination.MISSING)
			{
				ioErrorVector.add(sd.getName() + ": source not found");
			}
			else if (sd.getState() == SourceDestination.TO_INSTALL)
			{
				try
				{
					FilesTreatment.copyAsJar(new File(FilesTreatment.resolveSource(sd.getSource())), new File(sd
						.getDestination()));
				}
				catch (IOException e)
				{
					CorePlugin.log(e);
					ioErrorVector.add(sd.getName() + ": " + e.getMessage());
				}
			}
		}
		if (protocolConnex == 0 || protocolConnex == 1)
		{
			upload("features");
			upload("plugins");
		}
		createSitePage.getTreatment().createSiteXML();
		showErrors();
		disconnect();
		return true;
	}

	/**
	 * Uploads every file of a folder of the local copy of the remote update site to the same folder of the
	 * remote site.
	 */
	private void upload(String folder)
	{
		File[] files = new File(checkPath(updateSitePath + folder, true)).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			String remoteFile = getDirectory() + folder + "/" + files[i].getName();
			try
			{
				if (protocolConnex == 0)
				{
					FilesTreatment.copyFileToFTP(files[i].getPath(), remoteFile, clientFTP);
				}
				else
				{
					clientSFTP.put(files[i].getPath(), remoteFile);
				}
			}
			catch (FtpException e)
			{
				CorePlugin.log(e);
				ioErrorVector.add(remoteFile + ": " + e.getMessage());
			}
			catch (IOException e)
			{
				CorePlugin.log(e);
				ioErrorVector.add(remoteFile + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Shows the errors of the error vector, if any, in an error dialog.
	 */
	protected void showErrors()
	{
		if (ioErrorVector.isEmpty())
		{
			return;
		}
		Status[] status = new Status[ioErrorVector.size()];
		for (int i = 0; i < ioErrorVector.size(); i++)
		{
			status[i] = new Status(IStatus.ERROR, UpdateSitePlugin.PLUGIN_ID, 0, (String) ioErrorVector.get(i), null);
		}
		ErrorDialog errorBox = new ErrorDialog(getShell(), "IO Error", "An error occured during the copy",
			new MultiStatus(UpdateSitePlugin.PLUGIN_ID, 0, status, "See details", null), IStatus.ERROR);
		errorBox.open();
	}

	/**
	 * The path with exactly one separator at its end ("" stays "").
	 * 
	 * @param path a folder path
	 * @param local true for a local path (File.separator), false for a remote one ("/")
	 * @return the path ending with the separator
	 */
	public static String checkPath(String path, boolean local)
	{
		if (path == null || path.equals("")) //$NON-NLS-1$
		{
			return ""; //$NON-NLS-1$
		}
		while (path.endsWith("/") || path.endsWith(File.separator)) //$NON-NLS-1$
		{
			path = path.substring(0, path.length() - 1);
		}
		return path + (local ? File.separator : "/"); //$NON-NLS-1$
	}

	/**
	 * Reads the bundles of the Require-Bundle header of a manifest.
	 * 
	 * @param manifestPath the path of a MANIFEST.MF
	 * @return the symbolic names of the required bundles, empty when there is no such header
	 */
	public static String[] readManifestFile(String manifestPath)
	{
		Vector names = new Vector();
		try
		{
			InputStream in = new FileInputStream(manifestPath);
			String header;
			try
			{
				header = new Manifest(in).getMainAttributes().getValue("Require-Bundle"); //$NON-NLS-1$
			}
			finally
			{
				in.close();
			}
			// Commas inside quoted version ranges do not split the header
			boolean quoted = false;
			StringBuffer clause = new StringBuffer();
			for (int i = 0; header != null && i <= header.length(); i++)
			{
				char c = i < header.length() ? header.charAt(i) : ',';
				if (c == '"')
				{
					quoted = !quoted;
				}
				if (c == ',' && !quoted)
				{
					String name = clause.toString();
					if (name.indexOf(';') != -1)
					{
						name = name.substring(0, name.indexOf(';'));
					}
					names.add(name.trim());
					clause.setLength(0);
				}
				else
				{
					clause.append(c);
				}
			}
		}
		catch (IOException e)
		{
			CorePlugin.log(UpdateSiteWizard.class, "Error while reading " + manifestPath + " : " + e.getMessage(),
				IStatus.WARNING);
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * Connects to the FTP server of the connection page. On failure the error is shown and the wizard stays
	 * unconnected; its FTP client then fails on each call.
	 * 
	 * @return true when connected
	 */
	public boolean createConnectionFTP()
	{
		clientFTP = new FTPClient(host, port, username, password);
		try
		{
			clientFTP.open(null);
			connected = true;
		}
		catch (FtpException e)
		{
			CorePlugin.log(e);
			connectionError(e.getMessage());
		}
		return connected;
	}

	/**
	 * Connects to the SSH server of the connection page and opens its SFTP channel. On failure the error is
	 * shown and the wizard stays unconnected.
	 * 
	 * @return true when connected
	 */
	public boolean createConnectionSSH()
	{
		clientSSH = new SshClient();
		String error = "Authentication refused for " + username; //$NON-NLS-1$
		try
		{
			clientSSH.connect(host, port, new IgnoreHostKeyVerification());
			PasswordAuthenticationClient authentication = new PasswordAuthenticationClient();
			authentication.setUsername(username);
			authentication.setPassword(password);
			if (clientSSH.authenticate(authentication) == AuthenticationProtocolState.COMPLETE)
			{
				clientSFTP = clientSSH.openSftpClient();
				connected = true;
				return true;
			}
		}
		catch (IOException e)
		{
			CorePlugin.log(e);
			error = e.getMessage();
		}
		disconnect();
		connectionError(error);
		return false;
	}

	private void connectionError(String error)
	{
		MessageDialog.openError(getShell(), "Connection error", "The connection to " + host + ":" + port
			+ " failed : " + error);
	}

	/**
	 * Closes the FTP or SSH connection, if any.
	 */
	public void disconnect()
	{
		if (clientFTP != null)
		{
			try
			{
				clientFTP.close(null);
			}
			catch (FtpException e)
			{
				CorePlugin.log(e);
			}
		}
		if (clientSFTP != null)
		{
			try
			{
				clientSFTP.quit();
			}
			catch (IOException e)
			{
				CorePlugin.log(e);
			}
			clientSFTP = null;
		}
		if (clientSSH != null)
		{
			clientSSH.disconnect();
			clientSSH = null;
		}
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public FTPClient getClientFTP()
	{
		return clientFTP;
	}

	public SshClient getClientSSH()
	{
		return clientSSH;
	}

	public SftpClient getClientSFTP()
	{
		return clientSFTP;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public int getProtocolConnex()
	{
		return protocolConnex;
	}

	public void setProtocolConnex(int protocol)
	{
		protocolConnex = protocol;
	}

	/** The protocol under the name the connection page uses. */
	public int getProtocolConnexion()
	{
		return protocolConnex;
	}

	public void setProtocolConnexion(int protocol)
	{
		protocolConnex = protocol;
	}

	public ConnectUpdateSiteProjectPage getConnectionPage()
	{
		return connectionPage;
	}

	/** The connection page under the name the connection page uses. */
	public ConnectUpdateSiteProjectPage getConnectPage()
	{
		return connectionPage;
	}

	public BrowseUpdateSiteWizardPage getSelectionPage()
	{
		return selectionPage;
	}

	public TreeUpdateSiteWizardPage getRequiredPage()
	{
		return requiredPage;
	}

	public String getUpdateSiteToolAdminPath()
	{
		return updateSiteToolAdminPath;
	}

	public void setUpdateSiteToolAdminPath(String path)
	{
		updateSiteToolAdminPath = checkPath(path, true);
	}

	public String getUpdateSitePath()
	{
		return updateSitePath;
	}

	public void setUpdateSitePath(String path)
	{
		updateSitePath = path;
	}

	/**
	 * @return the folder of the update site as the browse page shows it (the remote folder for FTP and SSH)
	 */
	public String getDirectory()
	{
		return checkPath(selectionPage.getDirectory(), protocolConnex == 2);
	}

	/**
	 * @return the plug-ins folder of the running platform
	 */
	public IPath getPluginUpdateSitePath()
	{
		return new Path(Platform.getInstallLocation().getURL().getFile()).append("plugins"); //$NON-NLS-1$
	}

	public Map getMapAddPluginFeatureUS()
	{
		return mapAddPluginFeatureUS;
	}

	public Map getMapPluginUS()
	{
		return mapPluginUS;
	}

	public Map getMapFeatureInclude()
	{
		return mapFeatureInclude;
	}

	public Map getMapRequiredPlugins()
	{
		return mapRequiredPlugins;
	}

	public Vector getIOErrorVector()
	{
		return ioErrorVector;
	}
}
