package org.belvafen.service.updatesiteproject;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Treatment class for the parameters of the feature of an update site project
 *
 */
public class FeatureUpdateSiteProjectTreatment
{
  private UpdateSiteProjectWizard wizard;

  /**
   * Directory of the last dialog that returned a file, reused as the starting directory for the
   * next one. It starts empty.
   */
  private String savedPathFeatureInfo;

  /**
   * Creates a new FeatureUpdateSiteProjectTreatment.
   */
  public FeatureUpdateSiteProjectTreatment(UpdateSiteProjectWizard wizard)
  {
    this.wizard = wizard;
    savedPathFeatureInfo = "";
  }

  /**
   * Method used to open a new Dialog Box to browse a file and to wait for a
   * file to OK / Cancel
   * 
   * @param text SWT Text
   * @param name Name of the file kind being browsed
   * @return boolean If this files has been chosen
   */
  public boolean browse(Text text, String name)
  {
    FileDialog dialogBrowse = new FileDialog(wizard.getShell());
    dialogBrowse.setFilterPath(savedPathFeatureInfo);
    // The dialog blocks until closed. It returns null when cancelled, which leaves the saved
    // directory and the field unchanged.
    String chosenPath = dialogBrowse.open();
    if (chosenPath != null)
    {
      // The directory is saved even if the chosen file is then rejected or the kind matches none
      // of the three below.
      savedPathFeatureInfo = dialogBrowse.getFilterPath();
      // The kind string selects which wizard setter receives the path. Because && short-circuits,
      // checkFilePath runs only for the kind that matches. The text field and the wizard are
      // updated only when the check accepts the file.
      if ((name.equals("Software Agreement"))
        && (wizard.checkFilePath(name, chosenPath)))
      {
        text.setText(chosenPath);
        wizard.setLicenceHtmlPath(chosenPath);
        return true;
      }
      if ((name.equals("Public License"))
        && (wizard.checkFilePath(name, chosenPath)))
      {
        text.setText(chosenPath);
        wizard.setCplV10HtmlPath(chosenPath);
        return true;
      }
      if ((name.equals("Project image"))
        && (wizard.checkFilePath(name, chosenPath)))
      {
        text.setText(chosenPath);
        wizard.setEclipseUpdateJpgPath(chosenPath);
        return true;
      }
    }
    // Returned on cancel, on an unknown kind, or when checkFilePath rejects the file. In these
    // cases neither the field nor the wizard is changed.
    return false;
  }

  /**
   * Method called when Feature Name has been modified
   * @param nameText SWT Text
   */
  public void handleNameFeatureProject(Text nameText)
  {
    // Runs on every modification, so the wizard always holds the field's current text, including
    // an empty string.
    wizard.setNameFeatureProject(nameText.getText());
  }

  /**
   * Method called when Feature Label has been modified
   * @param labelText SWT Text
   */
  public void handleLabelFeatureProject(Text labelText)
  {
    wizard.setLabelFeatureProject(labelText.getText());
  }

  /**
   * Method called when Feature Version has been modified
   * @param versionText SWT Text
   */
  public void handleVersionFeatureProject(Text versionText)
  {
    wizard.setVersionFeatureProject(versionText.getText());
  }

  /**
   * Method called when Feature Provider Name has been modified
   * @param providerText SWT Text
   */
  public void handleProviderNameFeatureProject(Text providerText)
  {
    wizard.setProviderNameFeatureProject(providerText.getText());
  }

  /**
   * Method called when Feature Image has been modified
   * @param imageText SWT Text
   */
  public void handleImageFeatureProject(Text imageText)
  {
    wizard.setImageFeatureProject(imageText.getText());
  }

  /**
   * Method called when Feature Os has been modified
   * @param osText SWT Text
   */
  public void handleOsFeatureProject(Text osText)
  {
    wizard.setOsFeatureProject(osText.getText());
  }

  /**
   * Method called when Feature Arch has been modified
   * @param archText SWT Text
   */
  public void handleArchFeatureProject(Text archText)
  {
    wizard.setArchFeatureProject(archText.getText());
  }

  /**
   * Method called when Feature Ws has been modified
   * @param wsText SWT Text
   */
  public void handleWsFeatureProject(Text wsText)
  {
    wizard.setWsFeatureProject(wsText.getText());
  }

  /**
   * Method called when Feature Nl has been modified
   * @param nlText SWT Text
   */
  public void handleNlFeatureProject(Text nlText)
  {
    wizard.setNlFeatureProject(nlText.getText());
  }

  /**
   * Method called when Feature Colocation has been modified
   * @param colocationText SWT Text
   */
  public void handleColocationFeatureProject(Text colocationText)
  {
    wizard.setColocationFeatureProject(colocationText.getText());
  }

  /**
   * Method called when Feature Primary has been modified
   * @param primaryCombo SWT Combo
   */
  public void handlePrimaryFeatureProject(Combo primaryCombo)
  {
    // The combo is read-only, so the text passed on is always one of its items, "true" or "false".
    wizard.setPrimaryFeatureProject(primaryCombo.getText());
  }

  /**
   * Method called when Feature Exclusive has been modified
   * @param exclusiveCombo SWT Combo
   */
  public void handleExclusiveFeatureProject(Combo exclusiveCombo)
  {
    wizard.setExclusiveFeatureProject(exclusiveCombo.getText());
  }

  /**
   * Method called when Feature Plugin has been modified
   * @param pluginText SWT Text
   */
  public void handlePluginFeatureProject(Text pluginText)
  {
    wizard.setPluginFeatureProject(pluginText.getText());
  }

  /**
   * Method called when Feature Application has been modified
   * @param applicationText SWT Text
   */
  public void handleApplicationFeatureProject(Text applicationText)
  {
    wizard.setApplicationFeatureProject(applicationText.getText());
  }

  /**
   * Method called when Feature Description has been modified
   * @param descriptionText SWT Text
   */
  public void handleDescriptionFeatureProject(Text descriptionText)
  {
    wizard.setDescriptionFeatureProject(descriptionText.getText());
  }

  /**
   * Method called when Feature Url Description has been modified
   * @param urlDescriptionText SWT Text
   */
  public void handleUrlDescriptionFeatureProject(Text urlDescriptionText)
  {
    wizard.setUrlDescriptionFeatureProject(urlDescriptionText.getText());
  }

}
