package org.belvafen.service.updatesite;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;

/**
 * The wizard page which shows the chosen features with their plug-ins and included features, and on demand the
 * plug-ins they require: all that the wizard will deliver.
 */
public class TreeUpdateSiteWizardPage extends WizardPage
{
	private UpdateSiteWizard wizard;

	/** The treatment of the tree, made with the controls. */
	private TreeUpdateSiteWizardTreatment treatment;

	private Tree tree;

	private Button requiredButton;

	private Label progressLabel;

	private ProgressBar progressBar;

	/**
	 * The constructor of the class.
	 * @param wizard the wizard in which the page is displayed.
	 * @param pageName the name of this page
	 */
	protected TreeUpdateSiteWizardPage(UpdateSiteWizard wizard, String pageName)
	{
		super(pageName);
		this.wizard = wizard;
	}

	/**
	 * Creates the controls of the page.
	 * @param parent the parent of the page
	 */
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		setControl(container);

		tree = new Tree(container, SWT.BORDER);
		GridData gridDataTree = new GridData(GridData.FILL_BOTH);
		gridDataTree.heightHint = 250;
		tree.setLayoutData(gridDataTree);

		requiredButton = new Button(container, SWT.CHECK);
		requiredButton.setText("Add the plug-ins required by the features and plug-ins");
		requiredButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (requiredButton.getSelection())
				{
					// The reading runs on a thread of its own; the treatment posts its tree work to the
					// display and enables the page again at its end.
					disableAll();
					new Thread(new Runnable()
					{
						public void run()
						{
							treatment.addRequiredPlugins(tree);
						}
					}, "Required plug-ins").start(); //$NON-NLS-1$
				}
				else
				{
					treatment.subRequiredPlugins(tree);
				}
			}
		});

		progressLabel = new Label(container, SWT.NONE);
		progressLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progressBar = new ProgressBar(container, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		disableProgressBar();

		// The treatment makes the images by which the last page tells categories and features apart, so it
		// is made here, when the dialog creates the controls of every page.
		treatment = new TreeUpdateSiteWizardTreatment(wizard);
		setPageComplete(false);
	}

	/**
	 * Builds the tree of the chosen features each time the page is shown, without the required plug-ins.
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			requiredButton.setSelection(false);
			wizard.getMapRequiredPlugins().clear();
			wizard.getMapFeatureInclude().clear();
			treatment.initializeTree(tree);
			tree.getItem(0).setExpanded(true);
		}
		super.setVisible(visible);
	}

	/**
	 * Disables the controls and the completion of the page while its tree is built.
	 */
	public void disableAll()
	{
		tree.setEnabled(false);
		requiredButton.setEnabled(false);
		setPageComplete(false);
	}

	/**
	 * Enables the controls and the completion of the page once its tree is built.
	 */
	public void enableAll()
	{
		tree.setEnabled(true);
		requiredButton.setEnabled(true);
		setPageComplete(true);
	}

	public void enableProgressBar()
	{
		progressLabel.setVisible(true);
		progressBar.setVisible(true);
	}

	public void disableProgressBar()
	{
		progressLabel.setVisible(false);
		progressBar.setVisible(false);
	}

	public void initProgressBar(int min, int max)
	{
		progressBar.setMinimum(min);
		progressBar.setMaximum(max);
		progressBar.setSelection(min);
	}

	/**
	 * Shows what is being read and steps the progress bar by one.
	 * @param info the text to show
	 */
	public void setInfoAboutProgressBar(String info)
	{
		progressLabel.setText(info);
		progressBar.setSelection(progressBar.getSelection() + 1);
	}
}
