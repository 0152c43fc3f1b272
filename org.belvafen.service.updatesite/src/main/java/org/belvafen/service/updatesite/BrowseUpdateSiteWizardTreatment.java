package org.belvafen.service.updatesite;

import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.sftp.SftpFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ftp.FtpException;
import org.eclipse.ftp.IDirectoryEntry;
import org.eclipse.ftp.internal.FTPClient;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.belvafen.bus.core.CorePlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Treatment for the browsing of the Update Site and Tool Administrator repositories.
 * 
 */
public class BrowseUpdateSiteWizardTreatment
{
    /**
     * This holds the update site content plus the pending additions, keyed by file name.
     */
    private Map mapContentRepositoryPluginFeatureUS;

    /**
     * This holds the Tool Administrator features, keyed by file name.
     */
    private Map mapContentRepositoryPluginFeatureTA;

    private static final String INCLUDES = "includes";
    private static final String ID = "id";
    private static final String VERSION = "version";
    
    private UpdateSiteWizard wizard;

    /**
     * This holds the last result of filterMap or noFilterMap.
     */
    private Map mapFilter;
    
    // Variable for the FTP connection error
    private String error;
    
    // Vector containing the encountered IO error while browsing an Update Site
    private Vector IOFTPSSHErrorVector;
    
    /**
     * Constructor
     * 
     * @param wiz
     *            containing all the variables for the wizard
     */
    public BrowseUpdateSiteWizardTreatment(UpdateSiteWizard wiz)
    {
        super();
        wizard = wiz;

        // Both maps are TreeMaps, so their keys come out sorted when displayed.
        mapContentRepositoryPluginFeatureUS = new TreeMap();
        mapContentRepositoryPluginFeatureTA = new TreeMap();
    }


    /**
     * Getter
     * @return
     * 		A filled Map (Plugins/Features).
     */
    public Map getMapContentRepositoryPluginFeatureTA()
    {
        return mapContentRepositoryPluginFeatureTA;
    }


    /**
     * Setter
     * @param mapTA
     * 		A filled Map to set
     */
    public void setMapContentRepositoryPluginFeatureTA(Map mapTA)
    {
        this.mapContentRepositoryPluginFeatureTA = mapTA;
    }


    /**
     * Getter
     * @return
     * 		A filled map (Plugins/Feature)
     */
    public Map getMapContentRepositoryPluginFeatureUS()
    {
        return mapContentRepositoryPluginFeatureUS;
    }


    /**
     * Setter
     * @param mapUS
     * 		A filled Map to set
     */
    public void setMapContentRepositoryPluginFeatureUS(Map mapUS)
    {
        this.mapContentRepositoryPluginFeatureUS = mapUS;
    }


    /**
     * Initialized a Map with a list of repositories.
     * @param repositoryPath
     * 			A path of a "plugins" or "features" repository
     * @return
     *         The Map filled.
     */
    public Map initializeMap(String repositoryPath)
    {
        // Only direct subdirectories are taken, keyed by name. A path that is not a directory or
        // cannot be read gives an empty map, since listFiles then returns null.
        Map mapReturn = new TreeMap();

        File repository = new File(repositoryPath);

        if (repository != null)
        {
            File[] repositoryContent = repository.listFiles(new FileFilter()
            {
            	/**
         		* Accept only directories
         		*/
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            });

            File subRepository = null;

            if (repositoryContent != null)
            {
                // for each entry of this repository :
                for (int indice = 0; indice < repositoryContent.length; indice++)
                {
                    subRepository = repositoryContent[indice];
                    mapReturn.putAll(pathToMap(subRepository));
                }
                return mapReturn;
            }
            else
            {
                return mapReturn;
            }

        }
        else
        {
            return mapReturn;
        }

    }


    /**
     * Display a Map in a Table Widget.
     * @param map
     *         A filled Map
     * @param table
     *         A Table widget containing the composite
     */
    public void displayMap(Map map, Table table)
    {
        // Only values that are SourceDestination get a row. Rows follow the map's key order, which
        // is sorted for a TreeMap.
        Iterator it = map.keySet().iterator();
        String key;
        TableItem itemAdd;

        while (it.hasNext())
        {
            key = (String) it.next();
            if (map.get(key) instanceof SourceDestination)
            {
                itemAdd = new TableItem(table, SWT.NONE);
                itemAdd.setText(key);
                table.showItem(itemAdd);
                table.redraw();
            }
        }
        table.redraw();
        table.update();

    }


    /**
     * Add only jar files in a Map (used for Tool Administrator).
     * @param repositoryPath
     * 			A path of a "plugins" or "features" repository
     * @return
     *         The Map filled.
     */
    public Map initializeMapWithJarFile(String repositoryPath)
    {
        // A directory "x" and a jar "x.jar" end up as two separate keys.
        Map mapReturn = new TreeMap();

        File repository = new File(repositoryPath);

        if (repository != null)
        {
            File[] repositoryContent = repository.listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    // This accepts regular files whose last extension is exactly ".jar", with case
                    // counted. "a.JAR" and "a.jar.bak" are skipped.
                    boolean acceptReturn = false;
                    if (pathname.isFile())
                    {
                        String jarFile = pathname.toString();
                        int dotIndex = jarFile.lastIndexOf('.');
                        if (dotIndex >= 0)
                        {
                            jarFile = jarFile.substring(dotIndex);
                            if (jarFile.equals(".jar"))
                            {
                                acceptReturn = true;
                            }
                        }
                    }
                    return acceptReturn;
                }

            });

            File subRepository = null;

            if (repositoryContent != null)
            {
                // for each entry of this repository :
                for (int indice = 0; indice < repositoryContent.length; indice++)
                {
                    subRepository = repositoryContent[indice];
                    mapReturn.putAll(pathToMap(subRepository));
                }
                return mapReturn;
            }
            else
            {
                return mapReturn;
            }

        }
        else
        {
            return mapReturn;
        }

    }


    /**
     * This method browse the user Tool Administrator directory and fill a Map. It
     * also set the Update Site Tool Administrator path. It's used for the
     * Tool Administrator repository. In the case of Update Site, use
     * {@link #browseUpdateSiteJarFile} or {@link #browseUpdateSiteFTP}
     * @param text
     *        The Text Widget where to set the path ot the choosen Tool Administrator
     * @param table
     *        The Table Widget to display the Map
     */
    public void browseToolAdministratorClick(Text text, Table table)
    {
        DirectoryDialog dialogBrowse = new DirectoryDialog(wizard.getShell());
        dialogBrowse.setFilterPath(UpdateSiteWizard.checkPath(wizard.getUpdateSiteToolAdminPath(), true));
        String selectedDirectory = dialogBrowse.open();
        if (selectedDirectory != null)
        {
            String repositoryPath = UpdateSiteWizard.checkPath(selectedDirectory, true);
            text.setText(repositoryPath);
            wizard.setUpdateSiteToolAdminPath(repositoryPath);
            // The table is cleared before the new map is shown. Only the features directory of the
            // Tool Administrator is scanned.
            table.removeAll();
            mapContentRepositoryPluginFeatureTA = initializeMap(UpdateSiteWizard.checkPath(
                wizard.getUpdateSiteToolAdminPath() + "features", true));
            mapContentRepositoryPluginFeatureTA.putAll(initializeMapWithJarFile(UpdateSiteWizard.checkPath(
                wizard.getUpdateSiteToolAdminPath() + "features", true)));
            displayMap(mapContentRepositoryPluginFeatureTA, table);
        }

    }


    /**
     * This method browse the user Update Site repository directory and fill a Map.
     * It also set the Update Site path. It's used for the Update Site repository.
     * And if the repositories "features" and "plugins" do not exist, they
     * are created.
     * In the case of Tool Administrator repository, use
     * {@link #browseToolAdministratorClick}.
     * For directory hosted on a FTP Server, use {@link #browseUpdateSiteFTP}
     * @param text
     *        The Text Widget where to set the path ot the choosen Tool Administrator
     * @param table
     *        The Table Widget to display the Map
     */
    public void browseUpdateSiteJarFile(Text text, Table table)
    {
        DirectoryDialog dialogBrowse = new DirectoryDialog(wizard.getShell());
        dialogBrowse.setFilterPath(wizard.getUpdateSitePath());
        String selectedDirectory = dialogBrowse.open();
        if (selectedDirectory != null)
        {
            String repositoryPath = UpdateSiteWizard.checkPath(selectedDirectory, (wizard.getProtocolConnex() == 2));
            File testFileFeat = new File(UpdateSiteWizard.checkPath(repositoryPath + "features", (wizard
                .getProtocolConnex() == 2)));
            File testFilePlug = new File(UpdateSiteWizard.checkPath(repositoryPath + "plugins", (wizard
                .getProtocolConnex() == 2)));
            // The user is asked when either directory is missing. "No" returns without changing
            // the path, the text or the table.
            if ((!testFileFeat.exists()) || (!testFilePlug.exists()))
            {
                MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
                msgBox.setText("Missing directories");
                msgBox.setMessage("The repertories necessary to the installation are missing\nDo you want to create them ?");
                int button = msgBox.open();
                if (button != SWT.YES)
                {
                    return;
                }
                // mkdir creates only the last path element, so the chosen directory must already
                // exist. Only the missing directory is created.
                if ((!testFileFeat.exists() && !testFileFeat.mkdir()) || (!testFilePlug.exists() && !testFilePlug.mkdir()))
                {
                    msgBox = new MessageBox(wizard.getShell(), SWT.OK | SWT.ICON_ERROR);
                    msgBox.setText("Error");
                    msgBox.setMessage("The directories can't be created\nVerify your permissions");
                    msgBox.open();
                    return;
                }
            }
            text.setText(repositoryPath);
            wizard.setUpdateSitePath(repositoryPath);
            mapContentRepositoryPluginFeatureUS = initializeMap(wizard.getUpdateSitePath() + "features"
                + File.separator);
            mapContentRepositoryPluginFeatureUS.putAll(initializeMapWithJarFile(wizard.getUpdateSitePath()
                + "features" + File.separator));
            // The XML check receives the map before the table is filled.
            CheckXMLValidity.startTest(wizard, wizard.getUpdateSitePath(), mapContentRepositoryPluginFeatureUS);
            table.removeAll();
            displayMap(mapContentRepositoryPluginFeatureUS, table);
        }

    }


    /**
     * This method browse the user Update Site repository directory hosted on a FTP
     * Server and fill a Map. It also set the Update Site path. It's used for
     * an Update Site repository hosted on a FTP Server. <br>
     * If the repositories "features" and "plugins" do not exist, they are
     * created. In the case of the Tool Administrator repository, use
     * {@link #browseToolAdministratorClick}. With a local directory, use
     * {@link #browseUpdateSiteJarFile}
     * @param text
     *        The Text Widget where to set the path ot the choosen Tool Administrator
     * @param table
     *        The Table Widget to display the Map
     */
    public void browseUpdateSiteFTP(Text text, Table table)
    {
        // Preparation variable to browse FTP Server
        MessageBox msgBox;
        boolean findFeat = false;
        boolean findPlug = false;
        final String path = UpdateSiteWizard.checkPath(text.getText(), (wizard.getProtocolConnex() == 2));

        // Creation of the missing directories on the FTP Server
        IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
                try
                {
                    wizard.getClientFTP().changeDirectory(path, monitor);
                    wizard.getClientFTP().createDirectory("features", monitor);
                    wizard.getClientFTP().createDirectory("plugins", monitor);
                }
                catch (FtpException e)
                {
                    CorePlugin.log(e);
                    error = e.getMessage();
                }
            }
        };
        final ProgressMonitorDialog dialog = new ProgressMonitorDialog(wizard.getShell());

        try
        {
            // Connection to the user FTP Server
            error = "";
            wizard.getClientFTP().changeDirectory(path, null);

            // Browse FTP files and directories
            findFeat = false;
            findPlug = false;
            try
            {
                // Each directory is probed by entering it. Success sets the flag and steps back to
                // path, so the next probe starts from there. A failed cd leaves the flag false and
                // is otherwise ignored.
                wizard.getClientFTP().changeDirectory("features", null);
                findFeat = true;
                wizard.getClientFTP().changeDirectory("..", null);
            }
            catch (FtpException e1)
            {}
            try
            {
                wizard.getClientFTP().changeDirectory("plugins", null);
                findPlug = true;
                wizard.getClientFTP().changeDirectory("..", null);
            }
            catch (FtpException e)
            {	}
            if ((!findPlug) || (!findFeat))
            {
                msgBox = new MessageBox(wizard.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
                msgBox.setText("Missing directories");
                msgBox.setMessage("The repertories necessary to the installation are missing\nDo you want to create them ?");
                int button = msgBox.open();
                if (button != SWT.YES)
                {
                    // Declining clears both the wizard path and the text field, so no update site
                    // stays selected.
                    wizard.setUpdateSitePath("");
                    text.setText(wizard.getUpdateSitePath());
                    return;
                }
                dialog.run(true, true, runnableWithProgress);
            }

        }
        catch (InvocationTargetException e1)
        {
            CorePlugin.log(e1);
            error = e1.getMessage();
        }
        catch (InterruptedException e1)
        {
            CorePlugin.log(e1);
            error = e1.getMessage();
        }
        catch (FtpException e1)
        {
            CorePlugin.log(e1);
            error = e1.getMessage();
        }
        if (!error.equals(""))
        {
            msgBox = new MessageBox(wizard.getShell(), SWT.OK | SWT.ICON_ERROR);
            msgBox.setText("Connection error");
            msgBox.setMessage("Error in directory browsing : " + error + "\nSee Console informations");
            msgBox.open();
            wizard.setUpdateSitePath("");
            text.setText(wizard.getUpdateSitePath());
            return;
        }
        else
        {
            // The temporary directory is reset before the listing: the old site.xml is removed,
            // and the features and plugins copies are emptied and recreated. deleteOnExit removes
            // a directory only if it is empty when the JVM exits.
            final String tempDir = UpdateSiteWizard.checkPath(System.getProperty("java.io.tmpdir"), true);
            final File testFileFeat = new File(tempDir + "features");
            final File testFilePlug = new File(tempDir + "plugins");
            final File testFileSite = new File(tempDir + "site.xml");
            // Empty the temporary directory
            testFileSite.delete();
            FilesTreatment.emptyFile(testFileFeat);
            FilesTreatment.emptyFile(testFilePlug);
            testFileFeat.mkdir();
            testFileFeat.deleteOnExit();
            testFilePlug.mkdir();
            testFilePlug.deleteOnExit();

            // This must be set before initializeMapFTP, which builds the remote features, plugins
            // and site.xml paths from the wizard's update site path.
            wizard.setUpdateSitePath(path);

            // Looping if an IO Error encountered while browsing the Update Site
            boolean retryTreatment = false;
            do
            {
                // Connection to the user FTP Server
                IOFTPSSHErrorVector = new Vector();
                retryTreatment = false;
                mapContentRepositoryPluginFeatureUS = initializeMapFTP(wizard.getClientFTP());
                CheckXMLValidity.startTest(wizard, tempDir, mapContentRepositoryPluginFeatureUS);
                // Case of errors while browsing the Update Site
                if (!IOFTPSSHErrorVector.isEmpty())
                {
                    // For Error Dialog creation
                    Status[] status = new Status[IOFTPSSHErrorVector.size()];
                    for (int i = 0; i < IOFTPSSHErrorVector.size(); i++)
                    {
                        status[i] = new Status(IStatus.ERROR, "org.belvafen.service.updatesite", 0,
                            (String) IOFTPSSHErrorVector.get(i), null);
                    }

                    // Display an error Dialog
                    ErrorDialog errorBox = new ErrorDialog(wizard.getShell(), "IO Error",
                        "An error occured during the copy",
                        new MultiStatus("org.belvafen.service.updatesite", 0, status, "See details", null),
                        IStatus.ERROR);
                    errorBox.open();

                    // Display a second dialog to ask to continue or not
                    msgBox = new MessageBox(wizard.getShell(), SWT.ABORT | SWT.RETRY | SWT.IGNORE | SWT.ICON_WARNING);
                    msgBox.setText("IO Error");
                    msgBox
                        .setMessage("If you continue, maybe some files will be not copied.\n\nDo you want to continue ?");
                    int button = msgBox.open();

                    // RETRY repeats the listing and the XML check. ABORT empties the temporary
                    // features, plugins and site.xml copies and leaves no update site selected.
                    // IGNORE leaves the loop.
                    switch (button)
                    {
                        case (SWT.ABORT):
                        {
                            IRunnableWithProgress runnableWithProgress2 = new IRunnableWithProgress()
                            {
                                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                        InterruptedException
                                {
                                    // Empty the temporary directory
                                    monitor.beginTask("Deleting files...", IProgressMonitor.UNKNOWN);
                                    File suppFile = new File(tempDir + "features");
                                    FilesTreatment.emptyFile(suppFile);
                                    suppFile = new File(tempDir + "plugins");
                                    FilesTreatment.emptyFile(suppFile);
                                    suppFile = new File(tempDir + "site.xml");
                                    FilesTreatment.emptyFile(suppFile);
                                }
                            };
                            final ProgressMonitorDialog dialog2 = new ProgressMonitorDialog(wizard.getShell());
                            try
                            {
                                dialog2.run(true, true, runnableWithProgress2);
                            }
                            catch (InvocationTargetException e)
                            {
                                CorePlugin.log(e);
                            }
                            catch (InterruptedException e)
                            {
                                CorePlugin.log(e);
                            }
                            table.removeAll();
                            text.setText("");
                            wizard.setUpdateSitePath("");
                            return;
                        }
                        case (SWT.RETRY):
                        {
                            retryTreatment = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            while (retryTreatment);
            text.setText(wizard.getUpdateSitePath());
            table.removeAll();
            displayMap(mapContentRepositoryPluginFeatureUS, table);
            // Once the table is filled, the wizard path is pointed at the local temporary copy.
            // The text field keeps showing the remote path set just before.
            wizard.setUpdateSitePath(tempDir);
        }
    }


    /**
     * This method check if the initial repository hierarchy is correct (repositories
     * "plugins" and "features" exist in this case)
     * @param originalPath A path to a repository that must contains two directories features and plugins
     * @return True if the the original path repository is correct. False if not.
     */
    public boolean checkInitialRepository(String originalPath)
    {
        // This returns true whenever originalPath can be entered, even when the user declines
        // creating features or plugins or their creation fails. It returns false only when
        // originalPath cannot be entered and the user either declines creating it or mkdirs fails.
        boolean findFeat = false;
        boolean findPlug = false;
        try
        {
            wizard.getClientSFTP().cd(originalPath);
            try
            {
                wizard.getClientSFTP().cd("features");
                findFeat = true;
                wizard.getClientSFTP().cd("..");
            }
            catch (IOException e)
            {
                CorePlugin.log(this.getClass(), "Directory " + e.getMessage() + ". It will be automatically created.",
                    IStatus.INFO);
            }
            try
            {
                wizard.getClientSFTP().cd("plugins");
                findPlug = true;
                wizard.getClientSFTP().cd("..");
            }
            catch (IOException e)
            {
                CorePlugin.log(this.getClass(), "Directory " + e.getMessage() + ". It will be automatically created.",
                    IStatus.INFO);
            }
            if ((!findPlug) || (!findFeat))
            {
                MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
                MessageBox msgBox2 = null;
                msgBox.setText("Missing directories");
                msgBox.setMessage("The repertories necessary to the installation are missing\nDo you want to create them ?");
                int button = msgBox.open();
                if (button != SWT.YES)
                {
                    return true;
                }
                try
                {
                    // The mkdir names are relative, so the remote current directory is set to
                    // originalPath first.
                    wizard.getClientSFTP().cd(originalPath);
                    wizard.getClientSFTP().mkdir("features");
                    wizard.getClientSFTP().mkdir("plugins");
                    return true;
                }
                catch (IOException e1)
                {
                    msgBox2 = new MessageBox(wizard.getShell(), SWT.OK | SWT.ICON_ERROR);
                    msgBox2.setText("Error");
                    msgBox2.setMessage("The directories features and/or plugins can't be created\nCheck your permissions");
                    msgBox2.open();
                    return true;
                }

            }
            return true;
        }
        catch (IOException e)
        {
            // This is reached when originalPath itself cannot be entered. The path is then offered
            // as a new update site; mkdirs creates it with any missing parents before features and
            // plugins are added.
            MessageBox infoBox = new MessageBox(wizard.getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
            infoBox.setText("New Update Site");
            infoBox.setMessage("Would you like to create a new Update Site repository in " + originalPath);
            int button = infoBox.open();
            if (button == SWT.YES)
            {                
                try
                {
                    wizard.getClientSFTP().mkdirs(originalPath);
                    wizard.getClientSFTP().cd(originalPath);
                    wizard.getClientSFTP().mkdir("features");
                    wizard.getClientSFTP().mkdir("plugins");
                    CorePlugin.log(this.getClass(), "New Update Site created in " + originalPath, IStatus.OK);
                    return true;
                }
                catch (IOException e1)
                {
                    MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.OK | SWT.ICON_ERROR);
                    msgBox.setText("Error");
                    msgBox.setMessage("The directory " + originalPath + " can't be created\nCheck your permissions");
                    msgBox.open();
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }


    /**
     * This method browse the user Update Site repository directory hosted on a SSH
     * Server and fill a Map. It also set the Update Site path. It's used for
     * an Update Site repository hosted on a SSH Server. <br>
     * If the repositories "features" and "plugins" do not exist, they are
     * created. Use {@link #browseUpdateSiteFTP} for FTP Server
     * @param text
     *        The Text Widget where to set the path ot the choosen Tool Administrator
     * @param table
     *        The Table Widget to display the Map
     */
    public void browseUpdateSiteSSH(Text text, Table table)
    {
        String path = UpdateSiteWizard.checkPath(text.getText(), (wizard.getProtocolConnex() == 2));

        final String tempDir = UpdateSiteWizard.checkPath(System.getProperty("java.io.tmpdir"), true);

        boolean checkPassed = checkInitialRepository(path);
        
        // A refused or failed repository check clears the path and disables the add and delete
        // buttons of the selection page.
        if (!checkPassed)
        {
            wizard.setUpdateSitePath("");
            text.setText("");
            // The update site project wizard has no selection page
            if (wizard.getSelectionPage() != null)
            {
                wizard.getSelectionPage().getAddButton().setEnabled(false);
                wizard.getSelectionPage().getDeleteButton().setEnabled(false);
            }
        }
        else
        {
            // The temporary directory is reset before the listing in the same way as for FTP.
            final File testFileFeat = new File(tempDir + "features" + File.separator);
            final File testFilePlug = new File(tempDir + "plugins" + File.separator);
            final File testFileSite = new File(tempDir + "site.xml");
            // Empty the temporary directory
            testFileSite.delete();
            FilesTreatment.emptyFile(testFileFeat);
            FilesTreatment.emptyFile(testFilePlug);
            testFileFeat.mkdir();
            testFileFeat.deleteOnExit();
            testFilePlug.mkdir();
            testFilePlug.deleteOnExit();

            // This must be set before initializeMapSSH, which builds the remote features, plugins
            // and site.xml paths from the wizard's update site path.
            wizard.setUpdateSitePath(path);

            // Looping if an IO Error encountered while browsing the Update Site
            boolean retryTreatment = false;
            IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    monitor.beginTask("Receiving files...", IProgressMonitor.UNKNOWN);
                    // The field is assigned from the forked thread. It is read only after
                    // dialog.run returns.
                    mapContentRepositoryPluginFeatureUS = initializeMapSSH(wizard.getClientSFTP());
                }
            };

            do
            {
                // A fresh vector is made for each attempt so that a retry shows only that
                // attempt's errors.
                IOFTPSSHErrorVector = new Vector();
                retryTreatment = false;

                ProgressMonitorDialog dialog = new ProgressMonitorDialog(wizard.getShell());
                try
                {
                    dialog.run(true, true, runnableWithProgress);
                }
                catch (InvocationTargetException e)
                {
                    CorePlugin.log(e);
                }
                catch (InterruptedException e)
                {
                    CorePlugin.log(e);
                }
                // Case of errors while browsing the Update Site
                if (!IOFTPSSHErrorVector.isEmpty())
                {
                    // For Error Dialog creation
                    Status[] status = new Status[IOFTPSSHErrorVector.size()];
                    for (int i = 0; i < IOFTPSSHErrorVector.size(); i++)
                    {
                        status[i] = new Status(IStatus.ERROR, "org.belvafen.service.updatesite", 0,
                            (String) IOFTPSSHErrorVector.get(i), null);
                    }

                    // Display an error Dialog
                    ErrorDialog errorBox = new ErrorDialog(wizard.getShell(), "IO Error",
                        "An error occured during the copy",
                        new MultiStatus("org.belvafen.service.updatesite", 0, status, "See details", null),
                        IStatus.ERROR);
                    errorBox.open();

                    // Display a second dialog to ask to continue or not
                    MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ABORT | SWT.RETRY | SWT.IGNORE
                        | SWT.ICON_WARNING);
                    msgBox.setText("IO Error");
                    msgBox
                        .setMessage("If you continue, maybe some files will be not copied.\n\nDo you want to continue ?");
                    int button = msgBox.open();

                    // RETRY repeats the listing. ABORT empties the temporary features, plugins and
                    // site.xml copies and leaves no update site selected. IGNORE leaves the loop.
                    switch (button)
                    {
                        case (SWT.ABORT):
                        {
                            IRunnableWithProgress runnableWithProgress2 = new IRunnableWithProgress()
                            {
                                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                        InterruptedException
                                {
                                    // Empty the temporary directory
                                    monitor.beginTask("Deleting files...", IProgressMonitor.UNKNOWN);
                                    File suppFile = new File(tempDir + "features");
                                    FilesTreatment.emptyFile(suppFile);
                                    suppFile = new File(tempDir + "plugins");
                                    FilesTreatment.emptyFile(suppFile);
                                    suppFile = new File(tempDir + "site.xml");
                                    FilesTreatment.emptyFile(suppFile);
                                }
                            };
                            ProgressMonitorDialog dialog2 = new ProgressMonitorDialog(wizard.getShell());
                            try
                            {
                                dialog2.run(true, true, runnableWithProgress2);
                            }
                            catch (InvocationTargetException e)
                            {
                                CorePlugin.log(e);
                            }
                            catch (InterruptedException e)
                            {
                                CorePlugin.log(e);
                            }
                            table.removeAll();
                            text.setText("");
                            wizard.setUpdateSitePath("");
                            return;
                        }
                        case (SWT.RETRY):
                        {
                            retryTreatment = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            while (retryTreatment);
            // The XML check runs once, after the retry loop, on the temporary directory that
            // initializeMapSSH copied site.xml into.
            CheckXMLValidity.startTest(wizard, tempDir, mapContentRepositoryPluginFeatureUS);
            text.setText(wizard.getUpdateSitePath());
            table.removeAll();
            displayMap(mapContentRepositoryPluginFeatureUS, table);
            // Once the table is filled, the wizard path is pointed at the local temporary copy.
            // The text field keeps showing the remote path set just before.
            wizard.setUpdateSitePath(tempDir);
        }
    }


    /**
     * Add a Plugin or Feature in the new SourceDestination Map
     * @param nameSelected
     * 				The name to the Plugin/Feature to add
     * @param tableTarget
     * 				The Table Widget to redisplay the map
     */
    public void addPluginFeature(String nameSelected, Table tableTarget)
    {
        String key = nameSelected;
        // Only a name present in the Tool Administrator map can be added. It is added only when
        // the update site has neither that name nor the name plus ".jar", and when it is not
        // already pending.
        if (mapContentRepositoryPluginFeatureTA.containsKey(key))
        {
            if (mapContentRepositoryPluginFeatureTA.get(key) instanceof SourceDestination)
            {
                SourceDestination repositorySD = (SourceDestination) mapContentRepositoryPluginFeatureTA.get(key);
                if (!mapContentRepositoryPluginFeatureUS.containsKey(key)
                    && !mapContentRepositoryPluginFeatureUS.containsKey(key + ".jar")
                    && !wizard.getMapAddPluginFeatureUS().containsKey(key))
                {
                    // The source comes from the Tool Administrator entry, and the destination is
                    // the update site features directory.
                    SourceDestination addSourceDestination = new SourceDestination(repositorySD.getName(), repositorySD
                        .getSource(), UpdateSiteWizard.checkPath(wizard.getUpdateSitePath() + "features", true));
                    // The entry is put into both the pending map and the displayed update site
                    // map, so deletePluginFeature can undo it.
                    wizard.getMapAddPluginFeatureUS().put(nameSelected, addSourceDestination);
                    mapContentRepositoryPluginFeatureUS.put(nameSelected, addSourceDestination);

                }
            }
        }
        tableTarget.removeAll();
        displayMap(mapContentRepositoryPluginFeatureUS, tableTarget);
    }


    /**
     * Delete a Plugin or Feature selected in the new SourceDestination Map
     * @param nameSelected
     * 				The name to the Plugin/Feature to delete
     * @param tableUS
     * 				The Table Widget to redisplay the map
     */
    public void deletePluginFeature(String nameSelected, Table tableUS)
    {
        // Only names added during this wizard session can be removed. Entries read from the update
        // site stay.
        if (wizard.getMapAddPluginFeatureUS().containsKey(nameSelected))
        {
            tableUS.removeAll();
            wizard.getMapAddPluginFeatureUS().remove(nameSelected);
            mapContentRepositoryPluginFeatureUS.remove(nameSelected);

            displayMap(mapContentRepositoryPluginFeatureUS, tableUS);
        }

    }


    /**
     * Search the source of the Plugin or Feature item selected
     * @param nameSelected The name to the selected Plugin or Feature
     * @param searchTA if true, also search in the Tool Administrator Map when
	 	it is not found in the new Update Site Map
     * @return The absolute path of this plug-in or feature
     */
    public String searchSource(String nameSelected, boolean searchTA)
    {
        String path = "";

        // The update site map takes precedence. The Tool Administrator map is consulted only when
        // searchTA is true and the name is absent from the update site map. Otherwise "" is
        // returned, as it also is when the value is not a SourceDestination.
        if (mapContentRepositoryPluginFeatureUS.containsKey(nameSelected))
        {
            if (mapContentRepositoryPluginFeatureUS.get(nameSelected) instanceof SourceDestination)
            {
                SourceDestination sd = (SourceDestination) mapContentRepositoryPluginFeatureUS.get(nameSelected);
                path = sd.getSource();
            }
        }
        else
        {

            if (searchTA && mapContentRepositoryPluginFeatureTA.containsKey(nameSelected))
            {
                if (mapContentRepositoryPluginFeatureTA.get(nameSelected) instanceof SourceDestination)
                {
                    SourceDestination sd = (SourceDestination) mapContentRepositoryPluginFeatureTA.get(nameSelected);
                    path = sd.getSource();
                }
            }
        }

        return path;
    }


    /**
     * This opens the popup for the given feature path and blocks until it is closed.
     */
    public void infosFeature(String featurePath)
    {
        PopupDialog newPopupDialog = new PopupDialog(wizard.getShell(), featurePath);
        newPopupDialog.setBlockOnOpen(true);
        newPopupDialog.open();
    }


    /**
     * This shows the Tool Administrator features that no feature currently in the table includes.
     * It starts from every feature directory and jar in the Tool Administrator features directory.
     * It then removes each id_version named in an includes element of the displayed features'
     * feature.xml.
     */
    public void filterMap(final Table table)
    {
        // The texts are copied here, on the UI thread, because the runnable runs in another
        // thread, where reading the table fails with an SWT invalid thread access.
        final TableItem[] items = table.getItems();
        final String[] itemNames = new String[items.length];

        // Save the current displayed Features list
        for (int indice = 0; indice < items.length; indice++)
        {
            TableItem item = items[indice];
            itemNames[indice] = item.getText();
        }

        IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
                monitor.setCanceled(false);
                monitor.beginTask("Filtering of features in progress...", 10);

                String USToolAdminPath = UpdateSiteWizard
                    .checkPath(wizard.getUpdateSiteToolAdminPath() + "features", true);

                mapFilter = initializeMap(USToolAdminPath);

                mapFilter.putAll(initializeMapWithJarFile(USToolAdminPath));

                for (int indice = 0; indice < items.length; indice++)
                {
                    // First Simple treatment

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Table texts are names relative to the features directory. A name ending in
                    // .jar is read from inside the archive; any other name is read as a directory.
                    String featurePath = USToolAdminPath + itemNames[indice];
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
                            // For a jar, feature.xml and feature.properties are extracted into
                            // temporary files, which are deleted after parsing.
                            fileToParse = FilesTreatment.createTempFileFromJar(pathFile, "feature.xml", 0);
                            propertyFile = FilesTreatment.createTempFileFromJar(pathFile, "feature.properties", 3);
                        }
                        catch (IOException e1)
                        {
                            CorePlugin.log(getClass(), "IOException : " + e1.getMessage(), IStatus.ERROR);
                            // The feature cannot be read: it is not parsed and stays shown
                            continue;
                        }

                    }
                    else
                    {
                        featurePath = UpdateSiteWizard.checkPath(featurePath, true);
                        fileToParse = new File(featurePath + "feature.xml");
                        propertyFile = new File(featurePath + "feature.properties");
                    }
                    factory.setIgnoringComments(true);
                    factory.setCoalescing(true);
                    try
                    {
                        // External entities are not resolved
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        DocumentBuilder parser = factory.newDocumentBuilder();
                        Document document = parser.parse(fileToParse);

                        // Retrieve all the tag "includes" of the XML file
                        NodeList featureList = document.getElementsByTagName(INCLUDES);

                        Element node;
                        String id, version, featureName;
                        int i;

                        int nbNode = featureList.getLength();
                        for (i = 0; i < nbNode; i++)
                        {
                            node = ((Element) featureList.item(i));
                            id = node.getAttribute(ID);
                            version = node.getAttribute(VERSION);
                            // For example, id "a.b" and version "1.0.0", both returned unchanged
                            // by analyzeString, give "a.b_1.0.0". Both "a.b_1.0.0" and
                            // "a.b_1.0.0.jar" are then removed.
                            featureName = FilesTreatment.analyzeString(id, propertyFile);
                            if (version != null)
                            {
                                featureName += "_" + FilesTreatment.analyzeString(version, propertyFile);
                            }

                            // Second Treatment with Includes
                            mapFilter.remove(featureName);
                            mapFilter.remove(featureName + ".jar");
                            monitor.worked(1);
                        }
                    }
                    catch (ParserConfigurationException e)
                    {
                        CorePlugin.log(getClass(), "ParserConfiguration error : " + e.getMessage(), IStatus.ERROR);
                    }
                    catch (SAXException e)
                    {
                        CorePlugin.log(getClass(), "Error while parsing document : " + e.getMessage(), IStatus.ERROR);
                    }
                    catch (IOException e)
                    {
                        CorePlugin.log(getClass(), "Error while opening file : " + e.getMessage()
                            + ". Maybe is not a feature.", IStatus.ERROR);
                    }

                    // Only extracted copies are deleted. The feature.xml of a directory feature is
                    // left in place.
                    if (isJarFile)
                    {
                        if (fileToParse.exists())
                        {
                            fileToParse.delete();
                        }
                        if (propertyFile.exists())
                        {
                            propertyFile.delete();
                        }
                    }
                }
                monitor.done();
            }
        };

        final ProgressMonitorDialog dialog = new ProgressMonitorDialog(wizard.getShell());

        try
        {
            // With an empty table the dialog is not run, and the table is left as it is.
            if (items.length > 0)
            {
                dialog.run(true, true, runnableWithProgress);
                table.removeAll();
                displayMap(mapFilter, table);
            }
        }
        catch (InvocationTargetException e)
        {
            CorePlugin.log(e);
        }
        catch (InterruptedException e)
        {
            CorePlugin.log(e);
        }

    }


    /**
     * This undoes filterMap by showing every feature directory and jar of the Tool Administrator
     * features directory again.
     */
    public void noFilterMap(final Table table)

    {
        String USToolAdminPath = UpdateSiteWizard.checkPath(wizard.getUpdateSiteToolAdminPath() + "features", true);

        mapFilter = initializeMap(USToolAdminPath);

        mapFilter.putAll(initializeMapWithJarFile(USToolAdminPath));
        table.removeAll();
        displayMap(mapFilter, table);
    }


    /**
     * This method browse a Update Site repository hosted on a SSH Server.
     * 
     * @param clientSFTP
     *            The SSH client
     * @return A Map filled. If a problem occurs, this Map is empty
     */
    private Map initializeMapSSH(SftpClient clientSFTP)
    {
        // Entries of the remote features directory become keys by file name, each destined for the
        // local temporary features directory. A failing features listing leaves the map empty and is
        // reported through the error vector. A failing site.xml copy is only logged at INFO level.
        Map mapReturn = new TreeMap();
        String tempDir = UpdateSiteWizard.checkPath(System.getProperty("java.io.tmpdir"), true);

        // Browsing the features repository of the user's Update Site
        String path = UpdateSiteWizard
            .checkPath(wizard.getUpdateSitePath() + "features", (wizard.getProtocolConnex() == 2));

        List files = null;
        try
        {
            files = clientSFTP.ls(path);
        }
        catch (IOException e1)
        {
            IOFTPSSHErrorVector.add(path + " : " + e1.getMessage());
        }
        for (int i = 0; files != null && i < files.size(); i++)
        {
            CorePlugin.log(((SftpFile) files.get(i)).getFilename(), IStatus.INFO);
            // The "." and ".." entries returned by the listing are skipped.
            if ((!((SftpFile) files.get(i)).getFilename().equals("..")))
            {
                if ((!((SftpFile) files.get(i)).getFilename().equals(".")))
                {

                    String nameSubRepository = ((SftpFile) files.get(i)).getFilename();
                    String pathSubRepository = ((SftpFile) files.get(i)).getAbsolutePath();
                    String pathDestination = UpdateSiteWizard.checkPath(tempDir + "features", true);

                    SourceDestination sourceSubRepository = new SourceDestination(nameSubRepository, pathSubRepository,
                        pathDestination);
                    mapReturn.put(nameSubRepository, sourceSubRepository);
                }
            }
        }

        // Browsing the plugins repository of the user's Update Site
        path = UpdateSiteWizard.checkPath(wizard.getUpdateSitePath() + "plugins", (wizard.getProtocolConnex() == 2));

        files = null;
        try
        {
            files = clientSFTP.ls(path);
        }
        catch (IOException e)
        {

        }

        // Copy of the site.xml file
        try
        {
            clientSFTP.get(wizard.getUpdateSitePath() + "site.xml", tempDir + "site.xml");
        }
        catch (IOException e1)
        {
            CorePlugin.log(
                this.getClass(),
                "Error while copying site.xml from Update Site: " + e1.getMessage(),
                IStatus.INFO);
        }

        return mapReturn;
    }


    /**
     * This method browse a Update Site repository hosted on a FTP Server.
     * 
     * @param clientFTP
     *            The FTP client
     * @return A Map filled. If a problem occurs, this Map is empty
     */
    private Map initializeMapFTP(final FTPClient clientFTP)
    {
        final Map mapReturn = new TreeMap();
        IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress()
        {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
                // This is reset at the start of every run so that a retry reports only its own
                // failure. The field is shared with browseUpdateSiteFTP, which reads it as well.
                error = "";
                try
                {
                    final String tempDir = UpdateSiteWizard.checkPath(System.getProperty("java.io.tmpdir"), true);
                    // Browsing the features repository of the user's Update Site
                    IDirectoryEntry[] files = null;
                    String path = UpdateSiteWizard.checkPath(wizard.getUpdateSitePath() + "features", (wizard
                        .getProtocolConnex() == 2));

                    files = clientFTP.listFiles(path, false, monitor);
                    // An empty listing is taken to mean the path was written with the wrong
                    // separator. The path is listed once more with every backslash turned into a
                    // slash on Windows, or every slash into a backslash elsewhere. A directory
                    // that really is empty also triggers this second listing, and the second
                    // result is the one kept.
                    if(files.length == 0)
                    {
                        if (File.separator.equals("\\"))
                        {
                            path = path.replace('\\', '/');
                            files = clientFTP.listFiles(path, false, monitor);
                        }	
                        else
                        {
                            path = path.replace('/', '\\');
                            files = clientFTP.listFiles(path, false, monitor);
                        }
                    }
                    
                   
                    CorePlugin.log(BrowseUpdateSiteWizardTreatment.this.getClass(), path + " -> " + files.length
                        + " files found", IStatus.INFO);
                    for (int i = 0; i < files.length; i++)
                    {
                        String nameSubRepository = files[i].getName();
                        String pathSubRepository = path + files[i].getName();
                        // Unlike the SSH listing, the destination here is the remote features
                        // directory itself, not a local temporary directory. The source is that
                        // path with the entry name appended as is, so it is only well formed when
                        // path ends with a separator.
                        String pathDestination = path;

                        SourceDestination sourceSubRepository = new SourceDestination(nameSubRepository,
                            pathSubRepository, pathDestination);

                        mapReturn.put(nameSubRepository, sourceSubRepository);
                    }

                    path = UpdateSiteWizard.checkPath(wizard.getUpdateSitePath() + "plugins", (wizard
                        .getProtocolConnex() == 2));
                    files = clientFTP.listFiles(path, false, monitor);
                    // The same separator retry is used for the plugins directory. Only the count
                    // is logged; no entry from this listing goes into the map.
                    if(files.length == 0)
                    {
                        if (File.separator.equals("\\"))
                        {
                            path = path.replace('\\', '/');
                            files = clientFTP.listFiles(path, false, monitor);
                        }
                        else
                        {
                            path = path.replace('/', '\\');
                            files = clientFTP.listFiles(path, false, monitor);
                        }
                    }

                    CorePlugin.log(BrowseUpdateSiteWizardTreatment.this.getClass(), path + " -> " + files.length
                        + " Files received", IStatus.INFO);

                    // Copy the Update Site site.xml file
                    path = wizard.getUpdateSitePath();
                    // Only the entry named exactly site.xml is copied, into the local temporary
                    // directory.
                    files = clientFTP.listFiles(path, false, monitor);
                    // The same separator retry is used for the update site root, which is listed
                    // only to find site.xml.
                    if(files.length == 0)
                    {
                        if (File.separator.equals("\\"))
                        {
                            path = path.replace('\\', '/');
                            files = clientFTP.listFiles(path, false, monitor);
                        }
                        else
                        {
                            path = path.replace('/', '\\');
                            files = clientFTP.listFiles(path, false, monitor);
                        }
                    }
                    for (int i = 0; i < files.length; i++)
                    {
                        if (files[i].getName().equals("site.xml"))
                        {
                            try
                            {
                                FilesTreatment.copyPluginFeatureFromFTP(path, tempDir, files[i], clientFTP, monitor);
                            }
                            catch (IOException e)
                            {
                                CorePlugin.log(e);
                                // A failed site.xml copy is only recorded. The loop goes on, and
                                // the map already built is still returned.
                                IOFTPSSHErrorVector.add(e.getMessage());
                            }
                        }
                    }
                }
                catch (FtpException e)
                {
                    CorePlugin.log(e);
                    error = e.getMessage();
                    // The message goes both to error and to the vector. Through error,
                    // initializeMapFTP shows the connection dialog. Through the vector, the caller
                    // shows the IO error dialog and offers a retry. The return leaves mapReturn
                    // holding whatever was put in before the failure, so the map may be partly
                    // filled rather than empty.
                    IOFTPSSHErrorVector.add(e.getMessage());
                    return;
                }

            }
        };

        final ProgressMonitorDialog dialog = new ProgressMonitorDialog(wizard.getShell());
        try
        {
            dialog.run(true, true, runnableWithProgress);
        }
        catch (InvocationTargetException e1)
        {
            CorePlugin.log(e1);
            error = e1.getMessage();
        }
        catch (InterruptedException e1)
        {
            CorePlugin.log(e1);
            error = e1.getMessage();
        }

        // The dialog is opened here, after run has returned, because the runnable executes outside
        // the UI thread, where SWT widgets cannot be created.
        if (!error.equals(""))
        {
            MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.OK | SWT.ICON_ERROR);
            msgBox.setText("Connection error");
            msgBox.setMessage("Error in directory browsing : " + error + "\nSee Console informations");
            msgBox.open();
        }
        return mapReturn;
    }


    /**
     * Get the canonic path of a repository and its name and get it into a
     * SourceDestination Map.Map : the mapping {name, absolutePath}
     * @param subRepository
     * 			The repository to get the path and the name. It should be a features or plugins repository.
     * @return a SourceDestination Map. Empty if the canonical path can't be retrieved.
     */
    private Map pathToMap(File subRepository)
    {
        Map mapReturn = new TreeMap();

        String nameSubRepository;
        String pathSubRepository;
        String pathDestination;

        try
        {
            // For example, /x/features/a.b_1.0 gives the key "a.b_1.0" with its canonical path as
            // source and "/x/features" as destination. getParent is taken from the path as given,
            // not canonicalized.
            nameSubRepository = subRepository.getName();
            pathSubRepository = subRepository.getCanonicalPath();
            pathDestination = subRepository.getParent();
            SourceDestination sourceSubRepository = new SourceDestination(nameSubRepository, pathSubRepository,
                pathDestination);
            mapReturn.put(nameSubRepository, sourceSubRepository);
        }
        catch (IOException e)
        {
            CorePlugin.log(getClass(),
                "Problem to recover the canonic path of the selected repository in the browser.", IStatus.ERROR);
        }
        return mapReturn;
    }
}
