/*
 * The first page of the template-to-project wizard. It lists the templates found as XML files in
 * the repository directory read from the preference store, takes a project name and location,
 * previews the selected template's structure in a tree, and runs the install service on finish.
 * The name text, template combo and location group each feed handleFinish, which recomputes page
 * completeness and the error message. Choosing a template rereads its XML through readTemplate,
 * which replaces the shared aInfosTemplateProject, aMapDirectory and aMapFile fields and passes
 * the template variables to the configuration page. createControl must run before finish, which
 * reads the location group.
 */
package org.belvafen.service.templatetoproject.wizard;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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
import org.eclipse.ui.IWorkbench;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.infos.InfosDirectory;
import org.belvafen.service.projecttotemplate.infos.InfosFile;
import org.belvafen.service.templatetoproject.infos.InfosTemplateProject;
import org.belvafen.service.templatetoproject.service.InstallProject;
import org.belvafen.service.templatetoproject.structure.TemplateProjectTree;
import org.belvafen.service.templatetoproject.structure.TemplateProjectTreeContentProvider;
import org.belvafen.service.templatetoproject.structure.TemplateProjectTreeLabelProvider;

public class TemplateToProjectPage extends WizardPage
{
	/**
	 * Back-reference used by handleCombo to reach the configuration page.
	 */
	TemplateToProjectWizard	wizard;

	/**
	 * Mirrors the completeness last set by handleFinish; finish() returns it.
	 */
	boolean			        finish;

	private TreeViewer		treeViewer;

	private Group		    groupProjectName;

	private ComboViewer		combo;

	private TemplateProjectTree aTemplateProjectTree;

	/**
	 * Directory and file maps of the last template read; readTemplate replaces both, and trees
	 * built afterwards use them.
	 */
	private Map<String, InfosDirectory> aMapDirectory;

	private Map<String, InfosFile> aMapFile;

	private InfosTemplateProject aInfosTemplateProject;

	private String aTemplateXMLDirectory;

	/**
	 * Maps each template name to the absolute path of its XML file; a later file with the same
	 * template name overwrites an earlier one.
	 */
	private Map<String, String> aMapXmlFile;

	private String projectName;

	/**
	 * Starts as the workspace root in OS form and is overwritten by the location group's path in
	 * finish().
	 */
	private String pathProject;

	/**
	 * Stays empty until a template present in aMapXmlFile is selected in the combo.
	 */
	private String pathFileXml;

	private ProjectLocationGroup projectLocation;


	/**
	 * Constructor.
	 * 
	 * @param pageName
	 *            String
	 * @param templateToProject
	 *            TemplateToProjectWizard
	 */
	protected TemplateToProjectPage(String pageName, TemplateToProjectWizard templateToProject)
	{
		super(pageName);
		aMapDirectory = new HashMap<String, InfosDirectory>();
		aMapFile = new HashMap<String, InfosFile>();
		aInfosTemplateProject = new InfosTemplateProject();
		// Directory scanned by initMapXmlFile for template XML files.
		aTemplateXMLDirectory = Activator.getDefault().getPreferenceStore().getString("TemplateRepositoryPath");
		aMapXmlFile = new HashMap<String, String>();
		projectName = "DefaultNameProject";
		pathProject = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		pathFileXml = "";
		finish = false;
		this.wizard = templateToProject;
	}


	/**
	 * Constructor.
	 * 
	 * @param workbench
	 *            IWorkbench
	 * @param selection
	 *            IStructuredSelection
	 * @param templateToProject
	 *            TemplateToProjectWizard
	 */
	protected TemplateToProjectPage(IWorkbench workbench, IStructuredSelection selection, TemplateToProjectWizard templateToProject)
	{
		super("templatePage");
		aMapDirectory = new HashMap<String, InfosDirectory>();
		aMapFile = new HashMap<String, InfosFile>();
		aInfosTemplateProject = new InfosTemplateProject();
		aTemplateXMLDirectory = Activator.getDefault().getPreferenceStore().getString("TemplateRepositoryPath");
		aMapXmlFile = new HashMap<String, String>();
		projectName = "DefaultNameProject";
		pathProject = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		pathFileXml = "";
		finish = false;
		this.wizard = templateToProject;
	}


	public void createControl(Composite parent)
	{
		// The configuration data to define some properties
		// of widgets in balanced layout display.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		setControl(composite);

		// The order matters: the name text and combo are children of groupProjectName, so the
		// group must exist first. The location group must exist before handleFinish calls
		// projectLocation.getPath().
		createGroupProject(composite);
		createTextProjectName(groupProjectName);
		createComboBoxTemplate(groupProjectName);
		createLocationSelector(composite);
		createTreeViewer(composite);

		// At this point the combo exists but its text is empty, so the page starts incomplete with
		// an error message.
		handleFinish();
	}


	/**
	 * Create treeViewer.
	 * 
	 * @param parent
	 *            Composite
	 */
	private void createTreeViewer(Composite parent)
	{
		treeViewer = new TreeViewer(parent, SWT.BORDER);
		Tree tree = treeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer.setContentProvider(new TemplateProjectTreeContentProvider());
		treeViewer.setLabelProvider(new TemplateProjectTreeLabelProvider());
		// Built from the maps held at this moment, but it is not shown until a template is chosen.
		aTemplateProjectTree = new TemplateProjectTree(null, aMapDirectory, aMapFile, projectName, pathProject, true);
	}


	/**
	 * Constructs a combo viewer buttons.
	 * 
	 * @param parent
	 *            the parent of the viewer buttons
	 */
	private void createComboBoxTemplate(Composite parent)
	{
		// Read-only, so the combo text can only be empty or one of the added template names.
		combo = new ComboViewer(parent, SWT.READ_ONLY);
		// registering for selection change events
		combo.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				handleCombo(combo);
			}
		});
		// Add the XML Files in combo.
		aMapXmlFile = initMapXmlFile(new File(aTemplateXMLDirectory));
		for (String file : aMapXmlFile.keySet())
		{
			combo.getCombo().add(file);
		}
	}


	/**
	 * Construct the buttons and textBox position project.
	 * 
	 * @param parent
	 *            the parent of the workspace path and project name
	 */
	private void createTextProjectName(Composite parent)
	{
		// Final so the modify listener can read it.
		final Text projectNameText = new Text(parent, SWT.BORDER);
		projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		// The text is set before the listener is attached. The initial text therefore does not
		// call handleProjectName, which would use aTemplateProjectTree before createTreeViewer
		// builds it.
		projectNameText.setText(projectName);
		projectNameText.selectAll();
		projectNameText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				handleProjectName(projectNameText);
			}
		});
	}


	/**
	 * Construct the Group for Project name.
	 * 
	 * @param parent
	 *            the parent of the group
	 */
	private void createGroupProject(Composite parent)
	{
		groupProjectName = new Group(parent, SWT.NONE);
		groupProjectName.setLayout(new GridLayout());
		groupProjectName.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		groupProjectName.setText("Project name : ");
	}


	/**
	 * The Finish button.
	 */
	public boolean finish()
	{
		// getPath ends with a separator, so PathProject below is e.g. "/home/ws/" + "Demo" =
		// "/home/ws/Demo".
		pathProject = projectLocation.getPath();
		// The map keys are the inputs InstallProject reads. PathProject joins the
		// separator-terminated location with the name.
		InstallProject installProjectService = new InstallProject();
		Map<String, Object> mapInput = new HashMap<String, Object>();
		mapInput.put("PathTemplateProject", pathFileXml);
		mapInput.put("PathProject", pathProject + projectName);
		mapInput.put("InfosTemplateProject", aInfosTemplateProject);
		// The service runs whatever the flag is; the return value is only the flag set by the last
		// handleFinish.
		installProjectService.serviceRun(mapInput);
		return finish;
	}


	/**
	 * Handler for finish button.
	 */
	public void handleFinish()
	{
		if (combo != null)
		{
			// The checks below read the projectName field, so a name edit must update that field
			// before revalidation, as handleProjectName does.
			String comboString = combo.getCombo().getText().trim();
			boolean existingProject = false;
	        IResource[] projects;
			try
			{
			    // members() lists the top-level workspace resources. Names are compared without
			    // case, so "demo" clashes with an existing "Demo".
			    projects = ResourcesPlugin.getWorkspace().getRoot().members();
			    for(int i=0; i < projects.length; i++) {
			        if (projectName.equalsIgnoreCase(projects[i].getName())){
			            existingProject = true;
	                }
	            }
            }
            catch (CoreException e)
            {
                // If listing fails, existingProject stays false and validation continues without
                // the clash check.
                CorePlugin.log(e);
            }

			// getPath always appends a separator, so an empty directory field comes back as the
			// separator alone (for example "" becomes "/"). That is the case rejected here.
			if (!"".equals(comboString) && !"".equals(projectName) && !existingProject
					&& !File.separator.equals(projectLocation.getPath()))
			{
				// correct information
				finish = true;
				setPageComplete(true);
				setMessage(TemplateToProjectWizard.MESSAGEDESCRIPTION);
			}
			else
			{
				// incorrect information
				finish = false;
				setPageComplete(false);

				// Each check overwrites the message, so an existing name outranks an empty name,
				// which outranks an empty directory, which outranks a missing template.
				if (comboString.equals(""))
				{
					setMessage("Choose a template in the comboBox!", DialogPage.ERROR);
				}
				if (File.separator.equals(projectLocation.getPath()))
				{
					setMessage("Choose a directory for the project!", DialogPage.ERROR);
				}
				if (projectName.equals(""))
				{
					setMessage("Get a name to the project!", DialogPage.ERROR);
				}
				if (existingProject)
                {
				    setMessage("Project name already exists!", DialogPage.ERROR);
				}
			}
		}
		else
		{
			// incorrect information
			finish = false;
			setPageComplete(false);
			// Reached only while combo is still null, that is, before createComboBoxTemplate has
			// run.
			setMessage("ComboxBox is void!", DialogPage.ERROR);
		}
	}


	/**
	 * Update information if the project name is changed.
	 * 
	 * @param nameProject
	 *            Text
	 */
	private void handleProjectName(Text nameProject)
	{
		projectName = nameProject.getText();
		// The tree shows the project name, so it is renamed and refreshed only once a template is
		// selected.
		aTemplateProjectTree.setName(projectName);
		if (!combo.getCombo().getText().trim().equals(""))
		{
			treeViewer.setInput(new Object[] {aTemplateProjectTree});
		}
		handleFinish();
	}


	/**
	 * Update information if is changed in the combo.
	 * 
	 * @param comboViewer : The combo
	 */
	private void handleCombo(ComboViewer comboViewer)
	{
		// Information by default
		String templateNameSelected = comboViewer.getCombo().getText();
		// The instanceof test holds whenever the key maps to a non-null value.
		if (aMapXmlFile.containsKey(templateNameSelected) && aMapXmlFile.get(templateNameSelected) instanceof String)
		{
			// Initialize information
			pathFileXml = aMapXmlFile.get(templateNameSelected);
			// A fresh map is passed so the scan map is left unchanged. The call is made for its
			// effect of replacing the shared template fields.
			readTemplate(pathFileXml, new HashMap<String, String>());
			// 2 Page
			if (!aInfosTemplateProject.getMapTemplateVariables().isEmpty())
			{
				// The configuration page gets the same InfosTemplateProject object. Values edited
				// there are written into its variable map, which finish() passes to the install
				// service.
				wizard.getTemplateToProjectConfigurationPage().setInfosTemplateProject(aInfosTemplateProject);
				wizard.getTemplateToProjectConfigurationPage().fillInVariableMap();
			}
			// 1 page...
			// Initialize information for tree
			aTemplateProjectTree = new TemplateProjectTree(null, aMapDirectory, aMapFile, projectName, pathProject,
					true);
			// The tree is rebuilt because readTemplate replaced aMapDirectory and aMapFile.
			treeViewer.setInput(new Object[] {aTemplateProjectTree});
		}
		handleFinish();
	}


	/**
	 * Search all xml file on the current directory.
	 * 
	 * @param pathRepository
	 *            File
	 * @return Map<NameTemplate, PathName>
	 */
	private Map<String, String> initMapXmlFile(File pathRepository)
	{
		Map<String, String> mapXmlFile = new HashMap<String, String>();
		// A missing or null directory yields an empty map and so an empty combo.
		if (pathRepository != null && pathRepository.exists())
		{
			File[] repositoryContent = pathRepository.listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					boolean acceptReturn = false;

					if (pathname.isFile())
					{
						IPath filePath = new Path(pathname.toString());
						// Only regular files with the exact lowercase extension "xml" are kept;
						// for example "a.XML" is skipped.
						if ("xml".equals(filePath.getFileExtension()))
						{
							acceptReturn = true;
						}
					}
					return acceptReturn;
				}
			});
			File xmlFile = null;
			// Read every xml file found in the directory :
			if (repositoryContent != null)
			{
				for (int indice = 0; indice < repositoryContent.length; indice++)
				{
					xmlFile = repositoryContent[indice];
					mapXmlFile = readTemplate(xmlFile.getAbsolutePath(), mapXmlFile);
				}
			}
			return mapXmlFile;
		}
		else
		{
			return mapXmlFile;
		}
	}


	/**
	 * Initialize all information about search files.
	 * 
	 * @param templatePath
	 *            String
	 * @param mapXmlFile
	 *            Map<String,String>
	 * @return Map<String,String>
	 */
	private Map<String, String> readTemplate(String templatePath, Map<String, String> mapXmlFile)
	{
		// A new instance on each call keeps data from different templates apart.
		aInfosTemplateProject = new InfosTemplateProject();
		aInfosTemplateProject.getInfosTemplateProject(templatePath);
		aMapDirectory = aInfosTemplateProject.getMapInfosDirectory();
		aMapFile = aInfosTemplateProject.getMapInfosFile();
		// Update the mapTemplateXML
		mapXmlFile.put(aInfosTemplateProject.getTemplateName(), templatePath);
		return mapXmlFile;
	}


	private void createLocationSelector(Composite parent)
	{
		// The workspace root is passed as the default location, and each edit to the directory
		// field revalidates the page.
		projectLocation = new ProjectLocationGroup(parent, pathProject); 
		projectLocation.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				handleFinish();
			}
		});
	}

	/**
	 * @see org.eclipse.jface.wizard.WizardPage#canFlipToNextPage()
	 */
	public boolean canFlipToNextPage()
	{
		// The variable page is reachable only when this page is complete and the current template
		// declares variables.
		if (isPageComplete() && !aInfosTemplateProject.getMapTemplateVariables().isEmpty()) 
			return true;
		else
			return false;
	}
}
