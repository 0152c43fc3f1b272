/*
 * Builds a two-tab wizard page on which a user enters the feature data of an update site project,
 * and keeps the wizard's values in step with it. Every edit or file choice goes to one
 * FeatureUpdateSiteProjectTreatment, which copies the value into the UpdateSiteProjectWizard. The
 * page itself holds only widgets and the canFinish flag. On the required tab, edits to name or
 * version and accepted Browse choices then run updateError. updateError reads the wizard's values
 * back, names every required item still empty and sets page completeness, so each handler must
 * write to the wizard before it calls the check.
 */
package org.belvafen.service.updatesiteproject;

import java.io.File;

import org.belvafen.service.updatesite.UpdateSitePlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Class using to create and display the widgets 
 * to edit the feature information of
 * a update site project
 * 
 */
public class FeatureUpdateSiteProjectPage extends WizardPage
{
  /**
   * Required feature name; its modify listener copies the text into the wizard and then re-runs
   * updateError.
   */
  private Text featureNameText;

  private Text featureVersionText;

  /**
   * Shows the project image path; it starts as the wizard's project path, and only a Browse choice
   * accepted by the treatment replaces it and records it in the wizard.
   */
  private Text eclipseUpdateJpgBrowseText;

  /**
   * Public license path field; set the same way as the project image field, through its own Browse
   * button.
   */
  private Text cplV10HtmlBrowseText;

  /**
   * Software Agreement path field; set the same way as the project image field, through its own
   * Browse button.
   */
  private Text licenseHtmlTextBrowse;

  /**
   * Holds every value the page collects; updateError reads the required ones back from here, not
   * from the widgets.
   */
  private UpdateSiteProjectWizard wizard;

  /**
   * One treatment serves all listeners, so the folder last chosen in a file dialog is reused by
   * all three Browse buttons.
   */
  private FeatureUpdateSiteProjectTreatment treatment;

  /**
   * Only updateError sets this, to the result of its check. It starts false.
   */
  private boolean canFinish;

  /**
   * Creates a new FeatureUpdateSiteProjectPage.
   * 
   * @param wizard The wizard using the page
   * @param pageName The page's name.
   */
  public FeatureUpdateSiteProjectPage(UpdateSiteProjectWizard wizard, String pageName)
  {
    super(pageName);
    this.wizard = wizard;
    // The treatment writes into this same wizard, so the values the page passes on are the ones
    // updateError later reads.
    treatment = new FeatureUpdateSiteProjectTreatment(wizard);
    canFinish = false;
  }

  /**
   * Method using to know if the wizard can finished.
   */
  public boolean finish()
  {
    // Reports whether the last updateError call has passed.
    return canFinish;
  }

  /**
   * Method to creates the controls.
   */
  public void createControl(Composite parent)
  {
    // One width for every optional field and both combos; that tab has no spans, so its 4-column
    // grid puts two label and field pairs on each row, and 14 pairs fill 7 rows.
    GridData optionalFieldData = new GridData();
    optionalFieldData.widthHint = 130;

    // Width shared by the three path fields on the required tab.
    GridData browseFieldData = new GridData();
    browseFieldData.widthHint = 160;

    // The required tab uses a 4-column grid. Spanning 3 columns puts a label and its field on one
    // full row. The browse rows fill the 4 columns with a label, a browseFieldData field, a Browse button
    // and a help button.
    GridData nameFieldData = new GridData();
    nameFieldData.widthHint = 160;
    nameFieldData.horizontalSpan = 3;

    GridData versionFieldData = new GridData();
    // Version gets a narrower box than the name, 50 against 160, but spans the same 3 columns.
    versionFieldData.widthHint = 50;
    versionFieldData.horizontalSpan = 3;

    CTabFolder tabFolder = new CTabFolder(parent, SWT.NONE);
    tabFolder.setLayout(new GridLayout(1, true));
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
    // A WizardPage must have its control set in createControl; the tab folder is the page's top
    // widget.
    setControl(tabFolder);
    // The images of the page are disposed with it
    ResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), tabFolder);

    // Item "Required feature information"
    CTabItem itemProject = new CTabItem(tabFolder, SWT.NONE);
    itemProject.setText("Required feature information");
    // The path joins folder and file with the platform separator, for example
    // icons/project-obj.gif on Unix-like systems.
    ImageDescriptor imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator
      + "project-obj.gif");
    Image img = resources.createImage(imgDesc);
    itemProject.setImage(img);

    Composite requiredComposite = new Composite(tabFolder, SWT.NONE);
    requiredComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_FILL
      | GridData.GRAB_HORIZONTAL));
    // Four columns hold the label, path field, Browse button and help button of each browse row.
    requiredComposite.setLayout(new GridLayout(4, false));

    Label featureNameLabel = new Label(requiredComposite, SWT.NONE);
    featureNameLabel.setText("Feature name : ");
    featureNameText = new Text(requiredComposite, SWT.BORDER);
    featureNameText.setLayoutData(nameFieldData);

    Label featureVersionLabel = new Label(requiredComposite, SWT.NONE);
    featureVersionLabel.setText("Feature version : ");
    featureVersionText = new Text(requiredComposite, SWT.BORDER);
    featureVersionText.setLayoutData(versionFieldData);

    Label eclipseUpdateJpgLabel = new Label(requiredComposite, SWT.NONE);
    eclipseUpdateJpgLabel.setText("Project image : ");

    eclipseUpdateJpgBrowseText = new Text(requiredComposite, SWT.BORDER);
    eclipseUpdateJpgBrowseText.setLayoutData(browseFieldData);
    // The prefilled text is not passed to the wizard; only an accepted Browse choice sets the
    // wizard's image path, which is what updateError checks.
    eclipseUpdateJpgBrowseText.setText(wizard.getProjectPath());

    Button button_browse_EclipseUpdate = new Button(requiredComposite, SWT.NONE);
    button_browse_EclipseUpdate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    button_browse_EclipseUpdate.setText("Browse...");

    Button button_browse_EclipseUpdate_help = new Button(requiredComposite, SWT.NONE);
    // The help icon descriptor stays in imgDesc and is reused by the two later help buttons, until
    // it is replaced for the optional tab's icon.
    imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator + "help.gif");
    button_browse_EclipseUpdate_help.setImage(resources.createImage(imgDesc));
    button_browse_EclipseUpdate_help.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {

        // A modal information box over the wizard's shell; the three help buttons differ only in
        // title and text.
        MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_INFORMATION | SWT.OK);
        msgBox.setText("Help about project image");
        msgBox
          .setMessage("Image of Eclipse Project\nOfen called 'eclipse_update_120.jpg'");
        msgBox.open();

      }

    });

    Label cplV10htmlLabel = new Label(requiredComposite, SWT.NONE);
    cplV10htmlLabel.setText("Public license : ");

    cplV10HtmlBrowseText = new Text(requiredComposite, SWT.BORDER);
    cplV10HtmlBrowseText.setLayoutData(browseFieldData);
    cplV10HtmlBrowseText.setText(wizard.getProjectPath());

    Button button_browse_CplV10Html = new Button(requiredComposite, SWT.NONE);
    button_browse_CplV10Html.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    button_browse_CplV10Html.setText("Browse...");

    Button button_browse_CplV10Html_help = new Button(requiredComposite, SWT.NONE);
    button_browse_CplV10Html_help.setImage(resources.createImage(imgDesc));
    button_browse_CplV10Html_help.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {

        MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_INFORMATION | SWT.OK);
        msgBox.setText("Help about Public license");
        msgBox
          .setMessage("The Public license of Eclipse\nLicense associated with the uses, modifications and redistributions of the project created\nGenerally CPL or EPL License");
        msgBox.open();

      }
    });

    Label licenseHtmlLabel = new Label(requiredComposite, SWT.NONE);
    licenseHtmlLabel.setText("Software Agreement : ");

    licenseHtmlTextBrowse = new Text(requiredComposite, SWT.BORDER);
    licenseHtmlTextBrowse.setLayoutData(browseFieldData);
    licenseHtmlTextBrowse.setText(wizard.getProjectPath());

    Button button_browse_LicenceHtml = new Button(requiredComposite, SWT.NONE);
    button_browse_LicenceHtml.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    button_browse_LicenceHtml.setText("Browse...");

    Button button_browse_LicenceHtml_help = new Button(requiredComposite, SWT.NONE);
    button_browse_LicenceHtml_help.setImage(resources.createImage(imgDesc));
    button_browse_LicenceHtml_help.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {

        MessageBox msgBox = new MessageBox(wizard.getShell(), SWT.ICON_INFORMATION | SWT.OK);
        msgBox.setText("Help about Software Agreement");
        msgBox
          .setMessage("License about Software User Agreement\nLicense associated with the uses of the software\nOften a Eclipse Foundation Software User Agreement License");
        msgBox.open();

      }
    });

    button_browse_EclipseUpdate.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Re-checks only when browse returns true, that is when the dialog was not cancelled and
        // wizard.checkFilePath accepted the file; a cancel or a rejected file leaves the text, the
        // wizard and the page state unchanged.
        if (treatment.browse(eclipseUpdateJpgBrowseText, "Project image"))
        {
          setPageComplete(updateError());
        }
      }
    });
    button_browse_CplV10Html.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // This name must match "Public License" exactly, because browse compares it with equals to
        // choose which wizard path to set; any other spelling makes browse return false.
        if (treatment.browse(cplV10HtmlBrowseText, "Public License"))
        {
          setPageComplete(updateError());
        }
      }
    });
    button_browse_LicenceHtml.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // "Software Agreement" selects the licence path in browse and must match its string
        // exactly.
        if (treatment.browse(licenseHtmlTextBrowse, "Software Agreement"))
        {
          setPageComplete(updateError());
        }
      }
    });

    // Without setControl the tab item would show no content when selected.
    itemProject.setControl(requiredComposite);

    // Item "Optional feature information"
    CTabItem itemOptionalFeature = new CTabItem(tabFolder, SWT.NONE);
    itemOptionalFeature.setText("Optional feature information");
    imgDesc = UpdateSitePlugin.getImageDescriptor("icons" + File.separator
      + "feature-obj.gif");
    img = resources.createImage(imgDesc);
    itemOptionalFeature.setImage(img);

    Composite optionalComposite = new Composite(tabFolder, SWT.NONE);
    optionalComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    optionalComposite.setLayout(new GridLayout(4, false));

    Label featureLabel = new Label(optionalComposite, SWT.NONE);
    featureLabel.setText("Label : ");

    final Text labelText = new Text(optionalComposite, SWT.BORDER);
    labelText.setLayoutData(optionalFieldData);

    Label providerNameLabel = new Label(optionalComposite, SWT.NONE);
    providerNameLabel.setText("Provider name : ");
    final Text providerNameText = new Text(optionalComposite, SWT.BORDER);
    providerNameText.setLayoutData(optionalFieldData);

    Label imageLabel = new Label(optionalComposite, SWT.NONE);
    imageLabel.setText("Image : ");
    final Text imageText = new Text(optionalComposite, SWT.BORDER);
    imageText.setLayoutData(optionalFieldData);

    Label osLabel = new Label(optionalComposite, SWT.NONE);
    osLabel.setText("Os : ");
    final Text osText = new Text(optionalComposite, SWT.BORDER);
    osText.setLayoutData(optionalFieldData);

    Label archLabel = new Label(optionalComposite, SWT.NONE);
    archLabel.setText("Arch : ");
    final Text archText = new Text(optionalComposite, SWT.BORDER);
    archText.setLayoutData(optionalFieldData);

    Label wsLabel = new Label(optionalComposite, SWT.NONE);
    wsLabel.setText("Ws : ");
    final Text wsText = new Text(optionalComposite, SWT.BORDER);
    wsText.setLayoutData(optionalFieldData);

    Label nlLabel = new Label(optionalComposite, SWT.NONE);
    nlLabel.setText("Nl : ");
    final Text nlText = new Text(optionalComposite, SWT.BORDER);
    nlText.setLayoutData(optionalFieldData);

    Label colocationLabel = new Label(optionalComposite, SWT.NONE);
    colocationLabel.setText("Colocation : ");
    final Text colocationText = new Text(optionalComposite, SWT.BORDER);
    colocationText.setLayoutData(optionalFieldData);

    Label primaryLabel = new Label(optionalComposite, SWT.NONE);
    primaryLabel.setText("Primary : ");
    // Read-only, so the value can only be "true" or "false", never free text.
    final Combo primaryCombo = new Combo(optionalComposite, SWT.BORDER | SWT.READ_ONLY);
    primaryCombo.add("true");
    primaryCombo.add("false");
    // Index 1 is "false", the initial choice.
    primaryCombo.select(1);
    primaryCombo.setLayoutData(optionalFieldData);

    Label exclusiveLabel = new Label(optionalComposite, SWT.NONE);
    exclusiveLabel.setText("Exclusive : ");
    // Same true/false choice as primary, also starting at "false".
    final Combo exclusiveCombo = new Combo(optionalComposite, SWT.BORDER | SWT.READ_ONLY);
    exclusiveCombo.add("true");
    exclusiveCombo.add("false");
    exclusiveCombo.select(1);
    exclusiveCombo.setLayoutData(optionalFieldData);

    Label pluginLabel = new Label(optionalComposite, SWT.NONE);
    pluginLabel.setText("Plugin : ");
    final Text pluginText = new Text(optionalComposite, SWT.BORDER);
    pluginText.setLayoutData(optionalFieldData);

    Label applicationLabel = new Label(optionalComposite, SWT.NONE);
    applicationLabel.setText("Application : ");
    final Text applicationText = new Text(optionalComposite, SWT.BORDER);
    applicationText.setLayoutData(optionalFieldData);

    Label descriptionLabel = new Label(optionalComposite, SWT.NONE);
    descriptionLabel.setText("Description : ");
    final Text descriptionText = new Text(optionalComposite, SWT.BORDER);
    descriptionText.setLayoutData(optionalFieldData);

    Label urlDescriptionLabel = new Label(optionalComposite, SWT.NONE);
    urlDescriptionLabel.setText("URL description : ");
    final Text urlDescriptionText = new Text(optionalComposite, SWT.BORDER);
    urlDescriptionText.setLayoutData(optionalFieldData);

    // Binds the optional composite to the second tab.
    itemOptionalFeature.setControl(optionalComposite);

    tabFolder.setLayout(new FillLayout());
    tabFolder.setLayoutData(new GridData());
    // Opens the page on the required tab.
    tabFolder.setSelection(0);

    // Each optional listener copies the field's whole text into the wizard on every change; none
    // calls updateError, so optional fields never change page completeness.
    labelText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleLabelFeatureProject(labelText);
      }
    });

    providerNameText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleProviderNameFeatureProject(providerNameText);
      }
    });

    imageText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleImageFeatureProject(imageText);
      }
    });

    osText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleOsFeatureProject(osText);
      }
    });

    archText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleArchFeatureProject(archText);
      }
    });

    wsText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleWsFeatureProject(wsText);
      }
    });

    nlText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleNlFeatureProject(nlText);
      }
    });

    colocationText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleColocationFeatureProject(colocationText);
      }
    });

    // A combo's modify event fires when its selection changes; getText then gives "true" or
    // "false".
    primaryCombo.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handlePrimaryFeatureProject(primaryCombo);
      }
    });

    exclusiveCombo.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleExclusiveFeatureProject(exclusiveCombo);
      }
    });

    pluginText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handlePluginFeatureProject(pluginText);
      }
    });

    applicationText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleApplicationFeatureProject(applicationText);
      }
    });

    descriptionText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleDescriptionFeatureProject(descriptionText);
      }
    });

    urlDescriptionText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        treatment.handleUrlDescriptionFeatureProject(urlDescriptionText);
      }
    });

    featureNameText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        // The value goes to the wizard first, because updateError reads the wizard and would
        // otherwise check the old name.
        treatment.handleNameFeatureProject(featureNameText);
        setPageComplete(updateError());
      }
    });

    featureVersionText.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent e)
      {
        // Same order as for the name: update the wizard, then re-check.
        treatment.handleVersionFeatureProject(featureVersionText);
        setPageComplete(updateError());
      }
    });

  }

  /**
   * Method used to check if all data in fields are OK.
   * 
   * @return boolean result
   */
  public boolean updateError()
  {
    String error = "";
    // Turns on after the first missing item, so ", " goes before every item but the first.
    boolean alreadyAnError = false;
    // Checks the wizard's stored values rather than the widget text; each getter is expected to
    // return a non-null string, as equals is called on it.
    if (wizard.getNameFeatureProject().equals(""))
    {
      error += "Feature name";
      alreadyAnError = true;
    }
    if (wizard.getVersionFeatureProject().equals(""))
    {
      if (alreadyAnError)
      {
        error += ", ";
      }
      error += "Feature version";
      alreadyAnError = true;
    }
    if (wizard.getEclipseUpdateJpgPath().equals(""))
    {
      if (alreadyAnError)
      {
        error += ", ";
      }
      error += "Project image";
      alreadyAnError = true;
    }
    if (wizard.getCplV10HtmlPath().equals(""))
    {
      if (alreadyAnError)
      {
        error += ", ";
      }
      // The Public license row is reported as "CPL-V10" and the Software Agreement row as "HTML
      // License" in the message.
      error += "CPL-V10";
      alreadyAnError = true;
    }
    if (wizard.getLicenceHtmlPath().equals(""))
    {
      if (alreadyAnError)
      {
        error += ", ";
      }
      error += "HTML License";
      alreadyAnError = true;
    }
    // Any missing item shows an error and returns false; the wizard cannot finish.
    if (!error.equals(""))
    {
      // For example, with name and version empty and the three paths set, the message reads
      // "Missing Feature name, Feature version to continue the generation process."
      setMessage("Missing " + error
        + " to continue the generation process.", IMessageProvider.ERROR);
      canFinish = false;
      return false;
    }
    else
    {
      // Clears any earlier error once every required item has a value.
      setMessage("");
    }
    // Reached only when all five required values are non-empty; callers pass the result to
    // setPageComplete.
    canFinish = true;
    return true;
  }

}
