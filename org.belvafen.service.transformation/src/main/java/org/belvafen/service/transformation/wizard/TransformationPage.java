/*
 * Wizard page for choosing an import or export transformation, giving its model and metamodel
 * paths and running it. createControl fills a read-only combo with the names of bus types whose
 * parent id matches the page kind. Choosing a name rebuilds the field groups from that
 * transformation's TransformationInfo. Every text field writes into modelParamsMap or
 * metamodelParamsMap and calls canFinish, which completes the page only when no entry is empty.
 * performFinish attaches the metamodel files to the info and schedules a Job that calls every bus
 * service whose type name matches, passing a copy of the model map.
 */
package org.belvafen.service.transformation.wizard;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.bus.core.Service;
import org.belvafen.bus.core.ServicesManager;
import org.belvafen.bus.core.parameter.Type;
import org.belvafen.service.transformation.TransformationHelper;
import org.belvafen.service.transformation.TransformationInfo;
import org.belvafen.service.transformation.TransformationPlugin;

/**
 * A page to select a transformation to apply.
 */
public class TransformationPage extends WizardPage
{

    /**
     * Parent
     */
    private Shell shell;

    /**
     * Shell container
     */
    private Composite container;

    /**
     * The transformations combo
     */
    private Combo transCombo;
      
    /**
     * Map which associates a parameter name to the associated model file path
     */
    private Map<String, String> modelParamsMap = new HashMap<String, String>();

    /**
     * Map which associates a metamodel name to the associated metamodel file
     * path
     */
    private Map<String, String> metamodelParamsMap = new HashMap<String, String>();

    /**
     * Selected project path
     */
    private IPath pathProject = null;

    /**
     * The given kind of transformation ("import" or "export"). Persistent on
     * navigation.
     */
    private String kind = null;

    /**
     * The TransformationPage Constructor.
     * 
     * @param selectedPath The project path
     * @param kindPage The kind of transformation page (import or export
     *            transformation)
     */
    protected TransformationPage(IPath selectedPath, String kindPage)
    {
        // The kind becomes the page name, which ImportWizard and ExportWizard pass to getPage to
        // find this page again.
        super(kindPage);
        this.pathProject = selectedPath;
        this.kind = kindPage;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
     * .Composite)
     */
    public void createControl(Composite parent)
    {
        shell = parent.getShell();
        // The minimum size is set on the whole wizard shell, not only on this page.
        shell.setMinimumSize(500, 430);

        // Two columns hold the label and the combo on one row; every field group spans both
        // columns.
        GridLayout gridMainComposite = new GridLayout(2, false);
        gridMainComposite.horizontalSpacing = 5;
        gridMainComposite.verticalSpacing = 5;
        container = new Composite(parent, SWT.NONE);
        container.setLayout(gridMainComposite);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Without a project path only a message is shown. No listener is created that could call
        // canFinish, so the page stays incomplete and Finish stays disabled.
        if (pathProject != null)
        {
            Label selectLabel = new Label(container, SWT.NONE);
            selectLabel.setText(TransformationPlugin.getResourceString("TransformationPage.mainLabel"));
            transCombo = new Combo(container, SWT.READ_ONLY);
            transCombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
            transCombo.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // The item text is a type name; the transformation is looked up by that name,
                    // and its id then drives the redraw.
                    String transfoName = transCombo.getItem(transCombo.getSelectionIndex());
                    TransformationInfo transfoInfo = TransformationHelper.getInstance().getTransfoInfoByName(transfoName);
                    redrawFields(transfoInfo.getId());
                    // After the redraw the maps hold "" for every new field, so the page becomes
                    // incomplete again until all fields are filled. A transformation with no model
                    // parameters fails on the empty map instead.
                    canFinish();
                }
            });

            for (Type type : ServicesManager.getInstance().getAllType().values())
            {
                // A type is listed when its parent id is the import service id on an import page,
                // or the export service id on an export page. Types with no parent id are skipped.
                if (kind.equals(ImportWizard.IMPORT_KIND) && type.getParentIdType() != null
                    && type.getParentIdType().equals("org.belvafen.service.import"))
                {
                    transCombo.add(type.getNameType());
                }
                if (kind.equals(ExportWizard.EXPORT_KIND) && type.getParentIdType() != null
                    && type.getParentIdType().equals("org.belvafen.service.export"))
                {
                    transCombo.add(type.getNameType());
                }
            }
            
            // Drawn with a null id before any choice is made. When the lookup gives no info, only
            // empty input and output groups appear.
            drawFields(null);
        }
        else
        {
            Label label = new Label(container, SWT.NONE);
            label.setText(TransformationPlugin.getResourceString("TransformationPage.missing.project"));
        }

        setControl(container);
        // The page starts incomplete. Only canFinish, run from the field and combo listeners, can
        // complete it.
        setPageComplete(false);
        // Lays out the shell and all its descendants so the controls created above get their
        // sizes.
        shell.layout(true, true);
    }
    
    /**
     * Replaces the field groups after a new transformation is chosen. Both maps are cleared first
     * so that entries of the previous transformation can neither block canFinish nor reach the
     * service. Only Group children are disposed, so the label and combo stay.
     */
    private void redrawFields(String transfoId)
    {
        metamodelParamsMap.clear();
        modelParamsMap.clear();
        
        for (Control control : container.getChildren()) 
        {
            if(control instanceof Group)
            {
                control.dispose();
            }
        }       
        
        drawFields(transfoId);
        
        // The new groups were created after the last layout, so the shell is laid out again to
        // size and place them.
        shell.layout(true, true);
    }
    
    private void drawFields(String transfoId)
    {
        // info may be null when no transformation is chosen yet. The input and output groups are
        // still created, empty, so both states have the same frame.
        TransformationInfo info = TransformationHelper.getInstance().getTransfoInfoById(transfoId);

        // Input Model group creation
        GridData inModelParamsData = new GridData(SWT.FILL, SWT.NONE, true, false);
        inModelParamsData.horizontalSpan = 2;
        inModelParamsData.minimumHeight = 50;
        inModelParamsData.heightHint = 50;

        final Group inModelParams = new Group(container, SWT.SHADOW_IN);
        inModelParams.setLayout(new GridLayout(1, false));
        inModelParams.setText(TransformationPlugin.getResourceString("TransformationPage.group.input.model"));
        inModelParams.setLayoutData(inModelParamsData);
        if (info != null)
        {
            // Input model fields
            for (final String inParam : info.getListInParams())
            {
                // Each input parameter gets a row whose text lands in modelParamsMap under the
                // parameter name.
                drawFieldsForGroupParameters(inParam, inModelParams, modelParamsMap);
            }

            // Input metamodel group creation
            if (!info.getMissingInMetamodelName().isEmpty())
            {
                // This group is built only when the info lists missing input metamodels. Their
                // paths go to metamodelParamsMap and become File objects in performFinish.
                GridData inMetamodelParamsData = new GridData(SWT.FILL, SWT.NONE, true, false);
                inMetamodelParamsData.horizontalSpan = 2;
                inMetamodelParamsData.minimumHeight = 50;
                inMetamodelParamsData.heightHint = 50;

                final Group inMetamodelParams = new Group(container, SWT.SHADOW_IN);
                inMetamodelParams.setLayout(new GridLayout(1, false));
                inMetamodelParams.setText(TransformationPlugin.getResourceString("TransformationPage.group.input.mm"));
                inMetamodelParams.setLayoutData(inMetamodelParamsData);

                // Input metamodel fields
                for (final String inMissing : info.getMissingInMetamodelName())
                {
                    drawFieldsForGroupParameters(inMissing, inMetamodelParams, metamodelParamsMap);
                }
            }
        }
        // Output Model group creation
        GridData outModelParamsData = new GridData(SWT.FILL, SWT.NONE, true, false);
        outModelParamsData.horizontalSpan = 2;
        outModelParamsData.minimumHeight = 50;
        outModelParamsData.heightHint = 50;

        final Group outModelParams = new Group(container, SWT.SHADOW_IN);
        outModelParams.setLayout(new GridLayout(1, false));
        outModelParams.setText(TransformationPlugin
            .getResourceString("TransformationPage.group.output.model"));
        outModelParams.setLayoutData(outModelParamsData);
        if (info != null)
        {
            // Output model fields
            for (final String outParam : info.getListOutParams())
            {
                // Output rows have no browse button; the typed name is used as given.
                Composite comp = new Composite(outModelParams, SWT.NONE);
                comp.setLayout(new GridLayout(2, false));
                comp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

                Label outLabel = new Label(comp, SWT.NONE);
                outLabel.setText(outParam);
                final Text outText = new Text(comp, SWT.BORDER);
                outText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                outText.setToolTipText(TransformationPlugin
                    .getResourceString("TransformationPage.tips.output"));

                // Outputs share modelParamsMap with inputs, so a name in both lists keeps one
                // entry holding the last value written. The seed is the new field's empty text,
                // which canFinish treats as unfilled.
                modelParamsMap.put(outParam, outText.getText());
                outText.addModifyListener(new ModifyListener()
                {
                    public void modifyText(ModifyEvent e)
                    {
                        // retrieve the models name associated to the textbox
                        modelParamsMap.put(outParam, outText.getText());
                        canFinish();
                    }
                });
            }

            // Missing output metamodels share metamodelParamsMap with input ones, so a name that
            // appears on both sides has a single entry.
            if (!info.getMissingOutMetamodelName().isEmpty())
            {
                // Output metamodel group creation
                GridData outMetamodelParamsData = new GridData(SWT.FILL, SWT.NONE, true, false);
                outMetamodelParamsData.horizontalSpan = 2;
                outMetamodelParamsData.minimumHeight = 50;
                outMetamodelParamsData.heightHint = 50;

                final Group outMetamodelParams = new Group(container, SWT.SHADOW_IN);
                outMetamodelParams.setLayout(new GridLayout(1, false));
                outMetamodelParams.setText(TransformationPlugin
                    .getResourceString("TransformationPage.group.output.mm"));
                outMetamodelParams.setLayoutData(outMetamodelParamsData);

                // Output metamodel fields
                for (final String outMissing : info.getMissingOutMetamodelName())
                {
                    drawFieldsForGroupParameters(outMissing, outMetamodelParams, metamodelParamsMap);
                }
            }
        }            
    }

    /**
     * Draws one row of label, text and browse button. The paramMap entry starts empty and is written
     * on every edit of the text, including edits made by the browse button.
     */
    private void drawFieldsForGroupParameters(final String paramName, Group group, final Map<String, String> paramMap)
    {
        Composite comp = new Composite(group, SWT.NONE);
        comp.setLayout(new GridLayout(3, false));
        comp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        Label label = new Label(comp, SWT.NONE);
        label.setText(paramName);
        final Text text = new Text(comp, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // "" marks the field as unfilled for canFinish until the user types a path or browses to
        // one.
        paramMap.put(paramName, "");
        text.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                paramMap.put(paramName, text.getText());
                canFinish();
            }
        });

        GridData inBrowseDataLayout = new GridData();
        inBrowseDataLayout.widthHint = 85;
        Button browseButton = new Button(comp, SWT.PUSH);
        browseButton.setLayoutData(inBrowseDataLayout);
        browseButton.setText(TransformationPlugin.getResourceString("TransformationPage.button.label"));
        browseButton.setToolTipText(TransformationPlugin.getResourceString("TransformationPage.tips.button"));
        browseButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                FileDialog dialog = new FileDialog(shell);
                String result = dialog.open();
                // setText fires the modify listener above, which already updates paramMap and
                // calls canFinish. A cancelled dialog returns null, which clears the field to "".
                text.setText(result == null ? "" : result);
                canFinish();
            }
        });
    }

    /**
     * Runs the selected transformation services in a background job.
     * 
     * @return true
     */
    public boolean performFinish()
    {
        // The transformation is looked up again from the combo text. The maps hold only this
        // selection's fields, since redrawFields rebuilt them on the last change.
        String transfoName = transCombo.getItem(transCombo.getSelectionIndex());
        final TransformationInfo info = TransformationHelper.getInstance().getTransfoInfoByName(transfoName);

        for (String metamodel : metamodelParamsMap.keySet())
        {
            // Metamodel paths are attached to the TransformationInfo here; the parameter map built
            // in the job carries only model paths.
            info.setMetamodelFile(metamodel, new File(metamodelParamsMap.get(metamodel)));
        }
        Job job = new Job(
            TransformationPlugin.getResourceString("TransformationPage.progress.title"))
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                // The total work is unknown, because the number of matching services is not
                // counted in advance.
                monitor.beginTask("", IProgressMonitor.UNKNOWN);
                monitor.setTaskName(TransformationPlugin
                    .getResourceString("TransformationPage.progress.label"));

                // Cancellation is checked only here, before any service runs; once the loop starts
                // it runs until it finishes or a service throws.
                if (monitor.isCanceled())
                {
                    return Status.CANCEL_STATUS;
                }

                try
                {
                    // Each registered service whose Type has the transformation's name is run.
                    // Services whose type id has no registered Type are skipped.
                    for (Service service : ServicesManager.getInstance().getAllServices().values())
                    {
                        Type type = ServicesManager.getInstance().getAllType().get(service.getIdType());
                        if (type != null && type.getNameType().equals(info.getName()))
                        {
                            Map<String, Object> parameters = new HashMap<String, Object>();
                            parameters.put("Id", info.getId());
                            // model parameter names and the paths exactly as typed
                            parameters.put("Models", new HashMap<String, String>(modelParamsMap));
                            parameters.put("ProjectPath", pathProject);
                            // Wizard runs always pass IsXml as false.
                            parameters.put("IsXml", Boolean.FALSE);
                            service.getClass_().serviceRun(parameters);
                        }
                    }
                }
                catch (Exception e)
                {
                    // The job runs off the UI thread, so the error dialog is posted to the display
                    // thread. The first service that throws also stops the loop for the rest.
                    Display.getDefault().asyncExec(() -> MessageDialog.openError(null, TransformationPlugin
                        .getResourceString("TransformationPage.progress.label"), "Error during "
                        + info.getName()));
                    CorePlugin.log(this.getClass(), "Error during " + info.getName(), IStatus.ERROR, e);
                }
                finally
                {
                    monitor.done();
                }

                // OK is returned after handled failures as well, so errors are reported only
                // through the dialog and the log.
                return Status.OK_STATUS;
            }
        };

        // Marks the job as started by the user so the platform shows its progress.
        job.setUser(true);
        job.schedule();

        // Returns while the job may still be running, so the wizard closes before the
        // transformation finishes.
        return true;
    }

    /**
     * Test if all fields are correctly filled
     * 
     * @return true if all fields are correctly filled, else false
     */
    public boolean canFinish()
    {
        // no model field at all
        if (modelParamsMap.isEmpty())
        {
            setMessage(TransformationPlugin
                .getResourceString("TransformationPage.missing.field"),
                WizardPage.ERROR);
            setPageComplete(false);
            return isPageComplete();
        }

        // every model and metamodel field must be filled
        Map<String, String> allParams = new HashMap<String, String>();
        // Metamodel entries go in first, so when a name is in both maps the model value wins.
        allParams.putAll(metamodelParamsMap);
        allParams.putAll(modelParamsMap);

        for (String name : allParams.keySet())
        {
            // Only the exact empty string counts as missing; whitespace or a path to a nonexistent
            // file passes. Example: {in=/p/a.xmi, out=""} stops here on out.
            if ("".equals(allParams.get(name)))
            {
                setMessage(TransformationPlugin
                    .getResourceString("TransformationPage.missing.field"),
                    WizardPage.ERROR);
                setPageComplete(false);
                return isPageComplete();
            }
        }

        setMessage(TransformationPlugin.getResourceString("TransformationPage.import.ok"),
            WizardPage.INFORMATION);

        setPageComplete(true);
        // The listeners ignore this result; it matters to callers that test it directly.
        return isPageComplete();
    }
}
