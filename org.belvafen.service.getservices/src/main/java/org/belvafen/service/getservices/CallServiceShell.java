/*
 * Builds and opens a window for calling one registered service, looked up by its id through
 * ServicesManager. The left side shows the service's ontology category, name and result parameter.
 * The right side has one grid row per input parameter: a name label, a "(kind)" label, a text
 * field, and file, directory and workspace resource chooser buttons. Focusing a field shows that
 * parameter's description below the grid. "Call Service" turns each field into a value according
 * to its kind label, runs the service, and reports any exception in an error box. The constructor
 * opens the shell and returns without running an event loop of its own.
 */
package org.belvafen.service.getservices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ResourceSelectionDialog;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.Service;
import org.belvafen.bus.core.ServicesManager;
import org.belvafen.bus.core.parameter.Parameter;

/**
 * One instance drives one window. The lists inParamLabel, inParamType, inParamValue and
 * descriptionValue stay aligned by index, so position i in each describes the i-th input parameter
 * in the order the service declares them.
 */
public class CallServiceShell
{
    /**
     * Created in the constructor. It is also the parent of the chooser dialogs and the error box,
     * and Cancel disposes it.
     */
    private Shell instance;

    /**
     * Kept so the Call Service handler can fetch the service instance again when the button is
     * clicked.
     */
    private String serviceId;

    /**
     * First column of the parameters grid : included the label of parameter entry
     */
    private List<Label> inParamLabel = new ArrayList<Label>();

    /**
     * Second column of the parameters grid : included the label of parameter entry type
     */
    private List<Label> inParamType = new ArrayList<Label>();

    /**
     * Third column of the parameters grid : included the value associated at the parameter entry
     */
    private List<Text> inParamValue = new ArrayList<Text>();

    /**
     * Contain the information parameter of the service
     */
    private Map<String, String> parametersService = new HashMap<String, String>();

    /**
     * Contain the information description text value parameter of the service
     */
    private List<String> descriptionValue = new ArrayList<String>();

    /**
     * The id must name a service known to ServicesManager, because the returned Service is used at
     * once to read its output parameter id; that output parameter may itself be null.
     */
    public CallServiceShell(final String id, Shell parent)
    {
        // Create main grid layout
        GridLayout mainGridLayout = new GridLayout(2, false);
        // Gap between the left information column and the right parameter grid of the two-column
        // main layout.
        mainGridLayout.horizontalSpacing = 10;

        // Create grid data for composite on the left
        GridData leftLabelGridData = new GridData();
        leftLabelGridData.widthHint = 80;

        // Value labels fill the cell horizontally and take extra width, but never get narrower
        // than 100 pixels.
        GridData leftValueGridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        leftValueGridData.minimumWidth = 100;

        // Create grid data for composite on the right
        GridData rightTextGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        rightTextGridData.minimumWidth = 140;

        // Template for the three chooser buttons; each button gets its own copy of it through
        // copyData.
        GridData rightSmallButton = new GridData(SWT.FILL, SWT.NONE, false, false);
        rightSmallButton.widthHint = 25;
        rightSmallButton.minimumWidth = 25;
        rightSmallButton.minimumHeight = 15;

        // Create grid data for the tip composite
        GridData tipGridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        // Fixed height for the description label, so a wrapped description of a couple of lines
        // fits without resizing the window.
        tipGridData.heightHint = 35;

        GridLayout tipLayout = new GridLayout();
        tipLayout.marginWidth = 0;
        tipLayout.marginHeight = 0;

        // Create grid data for the buttons composite
        GridData bottomGridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        // The Cancel and Call Service row spans both columns of the main grid.
        bottomGridData.horizontalSpan = 2;

        GridLayout bottomLayout = new GridLayout(2, false);
        bottomLayout.marginWidth = 0;
        bottomLayout.marginHeight = 0;

        GridData buttonGridData = new GridData();
        buttonGridData.widthHint = 120;

        // Create the primary shell
        instance = new Shell(parent, SWT.SHELL_TRIM | SWT.SYSTEM_MODAL);
        instance.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        instance.setLayout(mainGridLayout);
        instance.setText("Call service");
        // The minimum size equals the initial size, so the window can grow but not shrink below
        // 850 by 330.
        instance.setMinimumSize(850, 330);
        instance.setSize(850, 330);
        instance.setLocation(50, 50);

        // Retrieve the service and its out parameter information
        serviceId = id;
        ServicesManager manager = ServicesManager.getInstance();
        Service service = manager.serviceId2Service(id);
        // Null when the service has no output parameter; the label below then shows "None".
        Parameter out = manager.parameterId2Parameter(service.getIdParameterOut());

        // Create the left composite
        Composite leftComposite = new Composite(instance, SWT.NONE);
        leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, true));
        leftComposite.setLayout(new GridLayout(2, false));

        // Display the ontology modality of the service
        Label ontologyLabel = new Label(leftComposite, SWT.LEFT);
        ontologyLabel.setText("Ontology :");
        ontologyLabel.setLayoutData(leftLabelGridData);

        Label ontologyValueLabel = new Label(leftComposite, SWT.BORDER);
        // Shows the category of the service's type, the same value the console lists in its
        // Ontology column.
        ontologyValueLabel.setText(manager.typeId2Type(service.getIdType()).getCategoryType());
        ontologyValueLabel.setLayoutData(leftValueGridData);

        // Display the name of the service
        Label nameLabel = new Label(leftComposite, SWT.NONE);
        nameLabel.setText("Name :");
        nameLabel.setLayoutData(leftLabelGridData);

        Label nameValueLabel = new Label(leftComposite, SWT.BORDER);
        nameValueLabel.setText(service.getName());
        nameValueLabel.setLayoutData(leftValueGridData);

        // Display the out parameter of the service
        Label outParamLabel = new Label(leftComposite, SWT.NONE);
        outParamLabel.setText("Result :");
        outParamLabel.setLayoutData(leftLabelGridData);

        Label outParamValueLabel = new Label(leftComposite, SWT.BORDER);
        outParamValueLabel.setLayoutData(leftValueGridData);
        if (out != null)
        {
            // Same "name (kind)" format as the Result column of the services console.
            outParamValueLabel.setText(out.getNameParam() + " (" + out.getKindParam() + ")");
        }
        else
        {
            outParamValueLabel.setText("None");
        }

        // Create the right composite first row
        Composite rightComposite = new Composite(instance, SWT.NONE);
        rightComposite.setLayout(new GridLayout());
        rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite informationComposite = new Composite(rightComposite, SWT.BORDER);
        // Six columns match the six widgets created per parameter in the loop below (name, kind,
        // text field, F, D, R), so each parameter fills exactly one row.
        informationComposite.setLayout(new GridLayout(6, false));
        informationComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Create the right composite second row for the tip
        Composite tipComposite = new Composite(rightComposite, SWT.NONE);
        tipComposite.setLayoutData(tipGridData);
        tipComposite.setLayout(tipLayout);

        // Final so the focus listeners created in the loop can write the description into it.
        final Label descriptionText = new Label(tipComposite, SWT.WRAP | SWT.BORDER);
        descriptionText.setLayoutData(tipGridData);

        // Initialize parameters of service
        Parameter inParam;
        Label label, type;
        Text value;
        Button fileBtn, directoryBtn, ressourceButton;
        final List<Button> listFileButton = new ArrayList<Button>();
        final List<Button> listDirectoryButton = new ArrayList<Button>();
        final List<Button> listRessourceButton = new ArrayList<Button>();
        // Iteration order over this copy fixes each parameter's index in the parallel lists.
        List<String> inputParameters = new ArrayList<String>(service.getIdParameterIn());
        for (String param : inputParameters)
        {
            // Remind the currentParam
            final int currentParam = inputParameters.indexOf(param);

            // Retrieve parameter information
            inParam = manager.parameterId2Parameter(param);

            // Add the description value for the new parameter
            descriptionValue.add(inParam.getDescriptionParam());

            // First column with the name parameter information
            label = new Label(informationComposite, SWT.NONE);
            label.setText(inParam.getNameParam());
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            inParamLabel.add(label);

            // Second column with the type of the parameter
            type = new Label(informationComposite, SWT.NONE);
            // For a kind "IPath" the label reads "(IPath)"; the Call Service handler compares this
            // exact text to choose how the field is converted.
            type.setText("(".concat(inParam.getKindParam()).concat(")"));
            type.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
            inParamType.add(type);

            // Third column with the value of the parameter
            value = new Text(informationComposite, SWT.BORDER);
            // A copy, so every text field has its own GridData instance instead of one shared
            // object.
            value.setLayoutData(GridDataFactory.copyData(rightTextGridData));
            value.addFocusListener(new FocusAdapter() {

                /**
                 * Display the description of the select parameter
                 */
                public void focusGained(FocusEvent e)
                {
                    // Uses the captured index, so the description shown always belongs to the
                    // field that just received focus.
                    descriptionText.setText(descriptionValue.get(currentParam));
                }
            });
            inParamValue.add(value);
            // Keyed by parameter name and set to an empty string; the chooser dialogs below
            // overwrite the entry when they fill the matching field.
            parametersService.put(inParam.getNameParam(), "");

            // If the service haven't any parameter, the three button right
            // aren't display

            // File chooser button
            fileBtn = new Button(informationComposite, SWT.PUSH);
            fileBtn.setText("F");
            fileBtn.setLayoutData(GridDataFactory.copyData(rightSmallButton));
            fileBtn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e)
                {
                    // Each chooser button passes its row index, so the chosen path lands in that
                    // row's text field.
                    openFileDialog(currentParam);
                }
            });
            listFileButton.add(fileBtn);

            // Directory chooser button
            directoryBtn = new Button(informationComposite, SWT.PUSH);
            directoryBtn.setText("D");
            directoryBtn.setLayoutData(GridDataFactory.copyData(rightSmallButton));
            directoryBtn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e)
                {
                    openDirectoryDialog(currentParam);
                }
            });
            listDirectoryButton.add(directoryBtn);

            // Resource chooser button
            ressourceButton = new Button(informationComposite, SWT.PUSH);
            ressourceButton.setText("R");
            ressourceButton.setLayoutData(GridDataFactory.copyData(rightSmallButton));
            ressourceButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e)
                {
                    openRessourceDialog(currentParam);
                }
            });
            listRessourceButton.add(ressourceButton);
        }

        Composite bottomComposite = new Composite(instance, SWT.NONE);
        bottomComposite.setLayoutData(bottomGridData);
        bottomComposite.setLayout(bottomLayout);

        // Create the cancel button
        Button cancelButton = new Button(bottomComposite, SWT.PUSH | SWT.END);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(buttonGridData);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // Closes the window without running the service.
                instance.dispose();
            }
        });

        // Create the execute button
        Button callServiceButton = new Button(bottomComposite, SWT.PUSH | SWT.END);
        callServiceButton.setText("Call Service");
        callServiceButton.setLayoutData(buttonGridData);
        callServiceButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // call the service
                Map<String, Object> parameters = new HashMap<String, Object>();
                try
                {
                    for (Text textField : inParamValue)
                    {
                        // Text widgets compare by identity, so indexOf gives this field's own
                        // position in the parallel lists.
                        int ind = inParamValue.indexOf(textField);
                        if ("(IPath)".equals(inParamType.get(ind).getText()))
                        {
                            // Field text is wrapped in an Eclipse Path; an empty field gives an
                            // empty path, not an error.
                            parameters.put(inParamLabel.get(ind).getText(), new Path(inParamValue.get(ind).getText()));
                        }
                        else if ("(EObject)".equals(inParamType.get(ind).getText()))
                        {
                            // Get the value of the parameter
                            String value = inParamValue.get(ind).getText();

                            // Get the instance of the service
                            IService readService = ServicesManager.getInstance().getService(
                                    "org.belvafen.service.readxmiemf.read");

                            // Put the arguments of the service
                            HashMap<String, Object> paramService = new HashMap<String, Object>();
                            paramService.put("XMIFile", value);
                            parameters.put(inParamLabel.get(ind).getText(), (EObject) readService.serviceRun(paramService));
                        }
                        else
                        {
                            // Any other kind is passed as the raw string, including an empty one.
                            parameters.put(inParamLabel.get(ind).getText(), inParamValue.get(ind).getText());
                        }

                    }
                    // The target's return value is not used. The window stays open afterwards, so
                    // the service can be called again with edited values.
                    ServicesManager.getInstance().getService(serviceId).serviceRun(parameters);
                    CorePlugin.log(this.getClass(), "Service '" + serviceId + "' terminated", IStatus.INFO);
                }
                catch (Exception ex)
                {
                    MessageDialog.openError(instance, "Exception error",
                            "An exception has been raised while running the service '" + serviceId + "' : "
                                    + ex.getMessage());
                    CorePlugin.log(this.getClass(), "Exception raised : " + ex.getMessage(), IStatus.ERROR);
                }

            }
        });

        // Display the dialog
        instance.open();
    }

    /**
     * Initialize and show the file dialog
     * 
     * @param i is the data for the field
     */
    private void openFileDialog(int i)
    {
        // open returns null when the user cancels, in which case the field keeps its text.
        FileDialog box = new FileDialog(instance, SWT.OPEN);
        String result = box.open();
        if (result != null)
        {
            inParamValue.get(i).setText(result);
            parametersService.put(inParamLabel.get(i).getText(), inParamValue.get(i).getText());
        }
    }

    /**
     * Initialize and show the directory dialog
     * 
     * @param i is the data for the field
     */
    private void openDirectoryDialog(int i)
    {
        // Same contract as the file dialog: a null result leaves the field untouched.
        DirectoryDialog box = new DirectoryDialog(instance, SWT.OPEN);
        String result = box.open();
        if (result != null)
        {
            inParamValue.get(i).setText(result);
            parametersService.put(inParamLabel.get(i).getText(), inParamValue.get(i).getText());
        }
    }

    /**
     * Initialize and show the resource dialog
     * 
     * @param i is the data for the field
     */
    private void openRessourceDialog(int i)
    {
        // Lists the resources of the whole workspace, starting at its root.
        ResourceSelectionDialog box = new ResourceSelectionDialog(instance, ResourcesPlugin.getWorkspace().getRoot(),
                "Select one resource file");
        if (box.open() == Window.OK)
        {
            Object[] result = box.getResult();
            // Only the first selected entry is used, and only when it is a file; folders or
            // projects leave the field unchanged.
            if (result != null && result.length > 0 && result[0] instanceof IFile)
            {
                // Stores the file's absolute file-system location in OS form, not its
                // workspace-relative path.
                inParamValue.get(i).setText(((IFile) result[0]).getLocation().toOSString());
                parametersService.put(inParamLabel.get(i).getText(), inParamValue.get(i).getText());
            }
        }
    }

}
