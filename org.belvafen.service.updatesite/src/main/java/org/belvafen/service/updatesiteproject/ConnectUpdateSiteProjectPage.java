/*
 * Collects the connection settings for an update site: a saved profile, the protocol (FTP, SSH or
 * File), the address, port, login, password and path. createControl builds the widgets and has the
 * treatment fill the profile combo. Picking a profile makes the treatment copy that profile into
 * the fields. Every selection change and every key release in a text field calls finish(), whose
 * result sets whether the page is complete. Choosing File greys out all remote fields and marks
 * the page complete. updateConnectionInformations copies the entered values into the wizard, and
 * getNextPage refreshes the browse page that follows.
 */
package org.belvafen.service.updatesiteproject;

import org.belvafen.service.updatesite.BrowseUpdateSiteWizardPage;
import org.belvafen.service.updatesite.UpdateSiteWizard;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/************************************************************
 * Wizard page managing connections.
 *
 ************************************************************/
public class ConnectUpdateSiteProjectPage extends WizardPage {
    /**
     * the container of the page.
     */
    private Composite container;

    /**
     * the wizard of the page.
     */
    private UpdateSiteWizard wizard;

    /**
     * Widget to choose username to connect.
     */
    private Text loginTxt;

    /**
     * Label towards wigdget to choose a username to connect.
     */
    private Label loginLab;

    /**
     * Label towards widget to choose a password to connect.
     */
    private Label passLab;

    /**
     * Widget to choose a password to connect.
     */
    private Text passTxt;

    /**
     * Label towards widget to choose an address to connect.
     */
    private Label addrLab;

    /**
     * Widget to choose an address to connect.
     */
    private Text addrTxt;

    /**
     * Widget to choose a protocol to connect.
     */
    private Combo protocolCob;

    /**
     * Widget to choose a port to connect.
     */
    private Text portTxt;

    /**
     * Label towards widget to choose a port to connect.
     */
    private Label portLab;

    /**
     * Widget to select users that already connected.
     */
    private Combo connectCob;
    
    /**
     * Label of the UpdateSite path text entry.
     */
    private Label usPathLabel;
    
    /**
     * Update Site path text entry
     */
    private Text usPathText;

    /**
     * the treatment of this page. 
     */
    private ConnectUpdateSiteProjectTreatment treatment;

    /**
     * Contructor for an object ConnectUpdateSiteProjectPage.
     * 
     * @param wizard the wizard which contains this page
     * @param pageName the name of this page
     */
    public ConnectUpdateSiteProjectPage(UpdateSiteWizard wizard, String pageName)
    {
        super(pageName);
        this.wizard = wizard;
        // The treatment is built here so it exists before createControl calls setProfileConnection
        // on it; it keeps this page to read and write the widgets through the getters below.
        this.treatment = new ConnectUpdateSiteProjectTreatment(this);
    }
    
    /**
     * @return the treatment
     */
    public ConnectUpdateSiteProjectTreatment getTreatment() {
        return treatment;
    }

	public Text getAddrTxt()
	{
		return addrTxt;
	}

	public void setAddrTxt(Text addrTxt)
	{
		this.addrTxt = addrTxt;
	}

	public Combo getConnectCob()
	{
		return connectCob;
	}

	public Text getLoginTxt()
	{
		return loginTxt;
	}

	public Text getPortTxt()
	{
		return portTxt;
	}

	public Combo getProtocolCob()
	{
		return protocolCob;
	}
	
	public Text getUSPath()
	{
		return usPathText;
	}

	/**
	 * Creates the widget of the page.
	 */
	public void createControl(Composite parent)
	{
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, true));
		setControl(container);

		Label infoLabel = new Label(container, SWT.NONE);
		infoLabel.setText("Complete these following fields :");

		Composite containerLogPas = new Composite(container, SWT.NONE);
		containerLogPas.setLayout(new GridLayout(2, false));

		Label connectLab = new Label(containerLogPas, SWT.NONE);
		GridData connectLabData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		connectLab.setLayoutData(connectLabData);
		connectLab.setText("Connection profile : ");

		// The treatment adds "New" as item 0 and then one item per saved profile, so combo item k
		// corresponds to stored profile k - 1.
		connectCob = new Combo(containerLogPas, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
		connectCob.addSelectionListener(new SelectionListener()
		{

			public void widgetSelected(SelectionEvent e)
			{
				// NEW_PROFILE is 0, so choosing "New" leaves the fields as they are. Choosing item
				// 3, for example, loads stored profile 2.
				if (connectCob.getSelectionIndex() != ConnectUpdateSiteProjectTreatment.NEW_PROFILE)
				{
					// updateFields changes the protocol combo from code, and in SWT that does not
					// fire the protocol listener. For that reason the same enable and disable
					// logic is repeated here.
					treatment.updateFields(connectCob.getSelectionIndex() - 1);

					// Looking for protocol
                    if (protocolCob.getSelectionIndex() == 2) // File
                    {
                        // The File protocol needs none of the remote fields, so they are disabled
                        // and the page is complete whatever they contain.
                        addrLab.setEnabled(false);
                        addrTxt.setEnabled(false);
                        portLab.setEnabled(false);
                        portTxt.setEnabled(false);
                        
                        loginLab.setEnabled(false);
                        loginTxt.setEnabled(false);
                        passLab.setEnabled(false);
                        passTxt.setEnabled(false);
                        
                        usPathText.setEnabled(false);
                        usPathLabel.setEnabled(false);
                        setPageComplete(true);
                    }
                    else
                    {
                        addrLab.setEnabled(true);
                        addrTxt.setEnabled(true);
                        portLab.setEnabled(true);
                        portTxt.setEnabled(true);
                        
                        loginLab.setEnabled(true);
                        loginTxt.setEnabled(true);
                        passLab.setEnabled(true);
                        passTxt.setEnabled(true);
                        
                        usPathText.setEnabled(true);
                        usPathLabel.setEnabled(true);
                        
                        // For FTP or SSH, the page is complete only when finish() accepts the
                        // newly loaded field values.
                        setPageComplete(finish()); 
                    }
				}
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{}
		});

		// This call only adds items to connectCob, so it can run before the other widgets exist.
		// The selection listener above reads them only when an event arrives later.
		treatment.setProfileConnection();

		Label protocolLab = new Label(containerLogPas, SWT.NONE);
		GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		protocolLab.setLayoutData(gridData);
		protocolLab.setText("Protocol : ");

		// finish(), both listeners and the stored profiles all depend on the fixed item order 0 =
		// FTP, 1 = SSH, 2 = File.
		protocolCob = new Combo(containerLogPas, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
		protocolCob.add("FTP");
		protocolCob.add("SSH");
		protocolCob.add("File");
		protocolCob.select(0);
		protocolCob.addSelectionListener(new SelectionListener()
		{

			public void widgetSelected(SelectionEvent e)
			{
				// Switching to SSH or FTP overwrites the port with that protocol's default, 22 or
				// 21. Switching to File leaves the port text unchanged.
				if (protocolCob.getSelectionIndex() == 1)
				{
					portTxt.setText("22");
				}
				else if (protocolCob.getSelectionIndex() == 0)
				{
					portTxt.setText("21");
				}
				// The port is now valid, or unused for File, so any earlier "Invalid Port"
				// message is cleared.
				wizard.getConnectPage().setMessage("", IMessageProvider.NONE);

				// Looking for protocol
                if (protocolCob.getSelectionIndex() == 2) // File
                {
                    // Same disabling as in the profile listener. Whoever changes one copy must
                    // also change the other.
                    addrLab.setEnabled(false);
                    addrTxt.setEnabled(false);
                    portLab.setEnabled(false);
                    portTxt.setEnabled(false);
                    
                    loginLab.setEnabled(false);
                    loginTxt.setEnabled(false);
                    passLab.setEnabled(false);
                    passTxt.setEnabled(false);
                    
                    usPathText.setEnabled(false);
                    usPathLabel.setEnabled(false);
                    setPageComplete(true);
                }
                else
                {
                    addrLab.setEnabled(true);
                    addrTxt.setEnabled(true);
                    portLab.setEnabled(true);
                    portTxt.setEnabled(true);
                    
                    loginLab.setEnabled(true);
                    loginTxt.setEnabled(true);
                    passLab.setEnabled(true);
                    passTxt.setEnabled(true);
                    
                    usPathText.setEnabled(true);
                    usPathLabel.setEnabled(true);
                    
                    setPageComplete(finish()); 
                }
		   }

			public void widgetDefaultSelected(SelectionEvent e)
			{}
		});

		addrLab = new Label(containerLogPas, SWT.NONE);
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		addrLab.setLayoutData(gridData);
		addrLab.setText("Address : ");

		// Like every other text field, the address field is 130 pixels wide by hint.
		addrTxt = new Text(containerLogPas, SWT.BORDER);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		gridData.widthHint = 130;
		addrTxt.setLayoutData(gridData);
		// The check runs on key release, after the widget has applied the keystroke, so finish()
		// sees the new text.
		addrTxt.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{}
			
			public void keyReleased(KeyEvent e)
			{
			    setPageComplete(finish());
			}
		});

		portLab = new Label(containerLogPas, SWT.NONE);
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		portLab.setLayoutData(gridData);
		portLab.setText("Port : ");

		portTxt = new Text(containerLogPas, SWT.BORDER);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		gridData.widthHint = 130;
		portTxt.setLayoutData(gridData);
		// The starting port 21 matches FTP, the protocol selected at startup.
		portTxt.setText("21");
		portTxt.addKeyListener(new KeyListener()
		{
			// On key press the text does not yet hold the new character, so this check sees the
			// old value. keyReleased below checks again on the updated text.
			public void keyPressed(KeyEvent e)
			{
				try
				{
					// Any text that parses as an int clears the message. Empty text or text such
					// as "2a" raises the "Invalid Port" error.
					Integer.parseInt(portTxt.getText());
					wizard.getConnectPage().setMessage("", IMessageProvider.NONE);
				}
				catch (NumberFormatException nfe)
				{
					wizard.getConnectPage().setMessage("Invalid Port", IMessageProvider.ERROR);
				}
			}

			public void keyReleased(KeyEvent e)
			{
			    try
                {
                    Integer.parseInt(portTxt.getText());
                    wizard.getConnectPage().setMessage("", IMessageProvider.NONE);
                }
                catch (NumberFormatException nfe)
                {
                    wizard.getConnectPage().setMessage("Invalid Port", IMessageProvider.ERROR);
                }
			    // This runs after the message is set, so the ERROR check in finish() sees the
			    // result of this keystroke.
			    setPageComplete(finish());
			}
		});

		loginLab = new Label(containerLogPas, SWT.NONE);
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		loginLab.setLayoutData(gridData);
		loginLab.setText("Login : ");

		loginTxt = new Text(containerLogPas, SWT.BORDER);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		gridData.widthHint = 130;
		loginTxt.setLayoutData(gridData);
		loginTxt.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{}
			
			public void keyReleased(KeyEvent e)
			{
			    setPageComplete(finish());
			}
		});

		passLab = new Label(containerLogPas, SWT.NONE);
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		passLab.setLayoutData(gridData);
		passLab.setText("Password : ");

		// SWT.PASSWORD hides the typed characters.
		passTxt = new Text(containerLogPas, SWT.BORDER | SWT.PASSWORD);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		gridData.widthHint = 130;
		passTxt.setLayoutData(gridData);
		passTxt.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{}
			
			public void keyReleased(KeyEvent e)
			{
			    setPageComplete(finish());
			}
		});
		
		usPathLabel = new Label(containerLogPas, SWT.NONE);
	    gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
	    usPathLabel.setLayoutData(gridData);
	    usPathLabel.setText("Path : ");
	    
	    usPathText = new Text(containerLogPas, SWT.BORDER);
	    gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
	    gridData.widthHint = 130;
	    usPathText.setLayoutData(gridData);
	    usPathText.addKeyListener(new KeyListener()
	    {
	        public void keyPressed(KeyEvent e)
            {}
	        
	        public void keyReleased(KeyEvent e)
	        {
	            setPageComplete(finish());
	        }
	     });

	    // The page starts incomplete. The user has to fill every remote field, choose File, or
	    // load a profile.
	    setPageComplete(false);

	}

	/**
	 * Check if page is completed for Finished.
	 * 
	 * @return if the finished button can be actived.
	 */
	public boolean finish()
	{
	    // With File (index 2) the page is always complete. Otherwise all five texts must be
	    // non-empty and no error message may be showing. For example, address, port "21", login
	    // and password filled but an empty path gives false.
	    if (protocolCob.getSelectionIndex() == 2)//File
        {
            return true;
        }
	    else
	    {
	        return !addrTxt.getText().equals("") && !portTxt.getText().equals("") && getMessageType() != ERROR
	        && !loginTxt.getText().equals("") && !passTxt.getText().equals("") 
	        && !usPathText.getText().equals("");
	    }
	}

	/**
	 * Updates field information of the connection.
	 */
	public void updateConnectionInformations()
	{
		// The protocol is passed to the wizard as its combo index. The path is not passed here.
		wizard.setProtocolConnexion(protocolCob.getSelectionIndex());
		wizard.setHost(addrTxt.getText());
		// parseInt throws if the port text is not a number. For remote protocols, finish() holds
		// the page incomplete while the "Invalid Port" error is shown.
		wizard.setPort(Integer.parseInt(portTxt.getText()));
		wizard.setUsername(loginTxt.getText());
		wizard.setPassword(passTxt.getText());
	}
	
	/**
	 * Returns the protocol selected
	 * 
	 * @return the index of the protocol connexion
	 */
	public int getProtocol()
	{
	    return this.protocolCob.getSelectionIndex();
	}

	public boolean canFlipToNextPage()
	{
		// JFace calls this whenever it refreshes the wizard buttons, so each refresh also
		// disconnects the wizard before completeness is reported.
		wizard.disconnect();

		return isPageComplete();
	}

	/*
	 * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
	 */
	@Override
	public IWizardPage getNextPage()
	{
		// The following page is the browse page of either wizard. update() refreshes it before it
		// is shown.
		IWizardPage page = super.getNextPage();

		if (page instanceof BrowseUpdateSiteProjectPage)
		{
			((BrowseUpdateSiteProjectPage) page).update();
		}
		else if (page instanceof BrowseUpdateSiteWizardPage)
		{
			((BrowseUpdateSiteWizardPage) page).update();
		}
		// A next page of any other type is returned without being refreshed.
		return page;
	}
}
