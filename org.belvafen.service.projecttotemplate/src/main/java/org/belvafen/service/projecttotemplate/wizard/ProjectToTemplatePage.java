package org.belvafen.service.projecttotemplate.wizard;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;
import org.belvafen.service.projecttotemplate.infos.InfosTemplateProject;
import org.belvafen.service.projecttotemplate.service.CreateTemplate;
import org.belvafen.service.projecttotemplate.structure.TemplateProjectTree;
import org.belvafen.service.projecttotemplate.structure.TemplateProjectTreeContentProvider;
import org.belvafen.service.projecttotemplate.structure.TemplateProjectTreeLabelProvider;

/**
 * Represent a wizard page to create a template according to the current project.
 * 
 */
public class ProjectToTemplatePage extends WizardPage {

	// define a wizard page
	/** wizard */
	private ProjectToTemplateWizard wizard;

	/** true  if all information are correct to finish the wizard */
	private boolean finish;

	/** tree viewer for the project */
	private TreeViewer treeViewer;
	
	/** structure for the tree */
	private TemplateProjectTree aTemplateProjectTree = null;

	// define elements for corresponding representation
	/** directories of the project template */
	private Map<String,InfosDirectory> aMapDirectory = new HashMap<String,InfosDirectory>();

	/** files of the project template */
	private Map<String,InfosFile> aMapFile = new HashMap<String,InfosFile>();

	private InfosTemplateProject aInfosTemplateProject = new InfosTemplateProject();

	// define variable to make the corresponding representation
	/** path of the repository used to save the template project */
	private String aTemplateXMLDirectory = "";

	/** current template name */
	private String templateName = "DefaultNameProject";

	/**path of the current project */
	private String pathProject = Platform.getInstanceLocation().getURL().getPath();

	/**
	 * Constructor
	 * 
	 * @param projectPath : the path of the current project
	 * @param projectToTemplate : the wizard
	 */
	public ProjectToTemplatePage(IPath projectPath, ProjectToTemplateWizard projectToTemplate) {
		super("ProjectToTemplatePage");
		// The template name defaults to the last segment of the project path, e.g. "/ws/Demo"
		// gives "Demo".
		this.templateName = projectPath.toFile().getName();
		this.pathProject =projectPath.toString();
		this.aInfosTemplateProject = new InfosTemplateProject(templateName,pathProject);
		// These are the maps held by aInfosTemplateProject; the tree built later shares them.
		this.aMapDirectory = aInfosTemplateProject.getMapInfosDirectory();
		this.aMapFile = aInfosTemplateProject.getMapInfosFile();
		this.wizard = projectToTemplate;
	}

	/**
	 * Method which create the composite of the corresponding wizard page
	 * 
	 * @param parent
	 *            the parent :
	 */
	public void createControl(Composite parent) {
		// Define composite
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		setControl(composite);

		// define group for project
		createGroupProject(composite);
		
		// define composite for the tree viewer
		Composite compositeTree = new Composite(composite, SWT.NONE);
		GridLayout gridLayoutTree = new GridLayout(2, false);
		compositeTree.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.FILL_BOTH));
		compositeTree.setLayout(gridLayoutTree);

		// create tree viewer for display the template
		createTreeViewer(compositeTree);
		
		// Called again after the tree exists; each call rereads the repository path preference.
		handleFinish();
	}

	/**
	 * @param parent
	 */
	private void createTreeViewer(Composite parent) {
		// Create tree viewer
		treeViewer = new TreeViewer(parent, SWT.BORDER);
		Tree tree = treeViewer.getTree();
		GridData gridDataTree = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridDataTree.verticalSpan = 2;
		tree.setLayoutData(gridDataTree);

		treeViewer.setContentProvider(new TemplateProjectTreeContentProvider());
		treeViewer.setLabelProvider(new TemplateProjectTreeLabelProvider());

		// The root is labelled with the template name but keeps the project path, and is always a
		// directory.
		aTemplateProjectTree = new TemplateProjectTree(null,aMapDirectory,aMapFile,templateName, pathProject, true);
		aMapDirectory = aTemplateProjectTree.getMapInfosDirectory();
		aMapFile = aTemplateProjectTree.getMapInfosFile();
		
		// The root is passed as the single element of an array rather than as the input itself.
		treeViewer.setInput(new Object[] { aTemplateProjectTree });

		handleFinish();
	}

	/**
	 * Exploit Project path to create Template
	 * @param parent
	 */
	private void createGroupProject(Composite parent) {
		// create group for the template name
		final Group groupTemplateName = new Group(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		final Text templateNameText = new Text(groupTemplateName, SWT.BORDER);
		GridData gridDataTemplateName = new GridData(GridData.FILL_HORIZONTAL);
		groupTemplateName.setLayout(new GridLayout());
		groupTemplateName.setText(Activator.getResourceString("ProjectToTemplatePage.grouptemplate"));
		groupTemplateName.setLayoutData(gridData);
		// The text is set before the modify listener is added, so no edit event fires before
		// treeViewer and aTemplateProjectTree exist.
		templateNameText.setText(templateName);
		templateNameText.selectAll();
		templateNameText.setLayoutData(gridDataTemplateName);
		templateNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleTemplateName(templateNameText);
			}
		});
	}

	/**
	 * Method called when user click on "finish" button.This method create the
	 * corresponding template through to the CreateTemplate Service.
	 */
	public boolean finish() {

		String templateNameTrim  = templateName.trim();
		// Splitting on the empty string yields single characters, and trimming each one drops all
		// whitespace, e.g. "My Template 1" becomes "MyTemplate1".
		String[] strings = templateName.split("");
		templateNameTrim = "";
		for (int i=0; i<strings.length; i++) {
			String s = strings[i].trim();
			templateNameTrim = templateNameTrim + s;
		}
		// With repository "/repo" this gives "/repo/MyTemplate1", the base for the .zip and .xml
		// paths; the stored template name keeps its spaces.
		templateNameTrim = aTemplateXMLDirectory+File.separator+templateNameTrim;

		aInfosTemplateProject.setTemplatePathZipFile(templateNameTrim+".zip");
		aInfosTemplateProject.setTemplateName(templateName);

		Map <String,Object> mapInput = new HashMap<String,Object> ();
		mapInput.put ("TemplateName",templateName);
		mapInput.put ("PathProject",pathProject);
		mapInput.put ("PathTemplateZip",templateNameTrim+".zip");
		mapInput.put ("PathTemplateXml",templateNameTrim+".xml");

        // call the template Service to create the corresponding template
		CreateTemplate createTemplateService = new CreateTemplate();
		createTemplateService.serviceRun(mapInput);
	
		// Returns the result of the last handleFinish check, not an outcome of serviceRun.
		return finish;
	}

	/**
	 * Method handle the wizard page from the entry of the user
	 */
	public void handleFinish() {
		// get preferences attributes
		aTemplateXMLDirectory = Activator.getDefault().getPreferenceStore().getString("TemplateRepositoryPath");

		// Only an exactly empty name blocks finishing; a name of only spaces passes and yields an
		// empty file base name.
		if (templateName.equals("") || aTemplateXMLDirectory.equals("")) {
			// Relies on the wizard having assigned its page in addPages before this page's
			// controls are created.
			wizard.getProjectToTemplatePage().setMessage(Activator.getResourceString("ProjectToTemplatePage.message.error"), ERROR);
			finish = false;
			setPageComplete(false);
		} else {
			finish = true;
			setPageComplete(true);
			wizard.getProjectToTemplatePage().setMessage(Activator.getResourceString("ProjectToTemplatePage.message"));
		}
	}

	/**
	 * Update the template name from the text field
	 * 
	 * @param nameTemplate
	 */
	private void handleTemplateName(Text nameTemplate) {
		templateName = nameTemplate.getText();
		// Only the root's display name changes; its path and children stay the same, and resetting
		// the input refreshes the label.
		aTemplateProjectTree.setName(templateName);
		treeViewer.setInput(new Object[] { aTemplateProjectTree });
		handleFinish();
	}
}
