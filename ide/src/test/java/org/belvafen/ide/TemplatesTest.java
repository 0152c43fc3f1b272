/*
 * Tests, run inside the workbench, that exercise the project-to-template and template-to-project
 * bundles. They cover the project context-menu action, the registered preference page, popup
 * action and service, icon reuse in the project tree's label provider, the installproject bus
 * service inside and outside the workspace along with the calls it refuses, and the new-project
 * wizard. Most jobs begin with template(), which builds a fresh demo project and repository
 * through the createtemplate service. The jobs then drive dialogs by finding controls with a
 * predicate and sending SWT events inside Workbench.ui. Workspace projects such as Tpl and
 * Existing persist between jobs in the one runtime, so the jobs create them only when absent.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.belvafen.bus.core.ServicesManager;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.action.ProjectToTemplateAction;
import org.belvafen.service.projecttotemplate.structure.TemplateProjectTreeLabelProvider;
import org.belvafen.service.templatetoproject.infos.InfosTemplateProject;
import org.belvafen.service.templatetoproject.wizard.TemplateToProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Project to template and template to project in the running workbench.
 */
public class TemplatesTest {

	/**
	 * The first call sets the repository and must write the template's .xml and .zip. The second
	 * sets an empty repository; Finish is then disabled, the dialog is closed, and the repository
	 * keeps its two files.
	 */
	@Test
	public void projectActionWritesTheTemplateOnlyWhenTheRepositoryIsSet() throws Exception {
		File repository = Files.createTempDirectory("repository").toFile();
		assertEquals(Boolean.TRUE, Eclipse.call(ProjectToTemplate.class, repository.getPath()));
		assertEquals(Set.of("MyTpl.xml", "MyTpl.zip"), Set.of(repository.list()));
		assertEquals(Boolean.FALSE, Eclipse.call(ProjectToTemplate.class, ""));
		assertEquals(2, repository.list().length);
	}

	@Test
	public void preferencePageActionAndServiceAreRegistered() throws Exception {
		// Expected in order: the value stored by the preference page, the objectClass of the popup
		// contribution, and the class of the createtemplate service.
		assertEquals(List.of("/stored/repository", "org.eclipse.core.resources.IProject",
				"org.belvafen.service.projecttotemplate.service.CreateTemplate"), Eclipse.call(Registrations.class));
	}

	@Test
	public void projectTreeIconsAreMadeOnceAndDisposedWithTheirProvider() throws Exception {
		assertEquals(List.of(true, true), Eclipse.call(TreeIcons.class));
	}

	/** What installing the template of template() gives: the project's resources, %name%=Hello, %pkg%=p. */
	static final List<String> INSTALLED = List.of(".project", "empty/", "src/", "src/p/", "src/p/Hello.java",
			"src/p/sub/", "src/p/sub/x.txt");

	@Test
	public void installProjectCreatesTheProjectOfATemplateInOrOutsideTheWorkspace() throws Exception {
		File outside = Files.createTempDirectory("outside").toFile();
		// An empty parent installs under the workspace root; the first element returned is the
		// project's location, which for this case is compared with the canonical workspace path.
		List<String> installed = Eclipse.call(Install.class, "", "Installed");
		assertEquals(new File(Eclipse.workspace, "Installed").getCanonicalPath(), installed.remove(0));
		assertEquals(INSTALLED, installed);
		installed = Eclipse.call(Install.class, outside.getPath(), "Outside");
		assertEquals(new File(outside, "Outside").getPath(), installed.remove(0));
		assertEquals(INSTALLED, installed);
	}

	@Test
	public void installProjectRefusesAnExistingProjectAndMissingParameters() throws Exception {
		// An empty list means none of the refused calls created a directory, a project or a
		// resource.
		assertEquals(List.of(), Eclipse.call(Refusals.class));
	}

	@Test
	public void templateWizardListsTheRepositoryAndFinishCreatesTheProject() throws Exception {
		List<String> expected = new ArrayList<String>(INSTALLED);
		// TemplateToProject first returns the combo's items as one string, "[My Tpl]", then the
		// new project's resources.
		expected.add(0, "[My Tpl]");
		assertEquals(expected, Eclipse.call(TemplateToProject.class));
	}

	@Test
	public void templateNameWithAPercentSignNeverClosedIsRead() throws Exception {
		// From the file name "%name%%.txt", only "%name%" is read as a variable; the unmatched
		// last "%" adds none.
		assertEquals(List.of("%name%"), Eclipse.call(UnclosedPercent.class));
	}

	@Test
	public void templateWizardFinishesOnlyWithEveryValueAndADirectory() throws Exception {
		File outside = Files.createTempDirectory("outside").toFile();
		// Expected: Finish enabled once the values are typed, disabled after the template is
		// chosen again, disabled after the default location is unchecked, enabled once a directory
		// is typed, and the project then located in that directory.
		assertEquals(List.of(true, false, false, true, new File(outside, "Located").getPath()),
				Eclipse.call(Located.class, outside.getPath()));
	}

	/**
	 * Writes, through the bus, the template "My Tpl" of a project with nested directories, an empty one and a
	 * .services file, in a new repository; returns the template XML.
	 */
	static String template() throws Exception {
		// The template holds placeholders in directory and file names and in file text, which
		// installing later replaces.
		File project = new File(Files.createTempDirectory("template").toFile(), "demo");
		new File(project, "src/%pkg%/sub").mkdirs();
		new File(project, "empty").mkdirs();
		Files.writeString(new File(project, ".project").toPath(), "<projectDescription><name>demo</name></projectDescription>");
		Files.writeString(new File(project, "src/%pkg%/%name%.java").toPath(), "class %name% {}");
		Files.writeString(new File(project, "src/%pkg%/sub/x.txt").toPath(), "x");
		Files.writeString(new File(project, "model.services").toPath(), "services");
		// Each call makes its own repository, so it holds exactly MyTpl.xml and MyTpl.zip.
		File repository = Files.createTempDirectory("repository").toFile();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("TemplateName", "My Tpl");
		parameters.put("PathProject", project.getPath());
		parameters.put("PathTemplateXml", repository + "/MyTpl.xml");
		parameters.put("PathTemplateZip", repository + "/MyTpl.zip");
		ServicesManager.getInstance().getService("org.belvafen.service.projecttotemplate.createtemplate")
				.serviceRun(parameters);
		return repository + "/MyTpl.xml";
	}

	/** Runs InstallProject through the bus. */
	static void install(Object xml, Object path, Object infos) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("PathTemplateProject", xml);
		parameters.put("PathProject", path);
		parameters.put("InfosTemplateProject", infos);
		// Collection.remove drops a single entry whose value is null. Each call passes at most one
		// null, so that parameter ends up absent instead of mapped to null.
		parameters.values().remove(null);
		ServicesManager.getInstance().getService("org.belvafen.service.templatetoproject.installproject")
				.serviceRun(parameters);
	}

	/** The resources of an open project, as paths ("/" after folders). */
	static List<String> resources(String name) throws Exception {
		// getProject gives a handle even for a missing project; a missing or closed project yields
		// an empty list.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		List<String> resources = new ArrayList<String>();
		if (project.isOpen())
			project.accept(resource -> {
				// accept visits the project itself first, and it is left out; folders get a
				// trailing "/".
				if (resource != project)
					resources.add(resource.getProjectRelativePath() + (resource.getType() == IResource.FILE ? "" : "/"));
				return true;
			});
		// A null comparator sorts by natural String order, which makes the list independent of
		// visiting order.
		resources.sort(null);
		return resources;
	}

	static class Install implements Callable<List<String>> {
		private final String parent;
		private final String name;

		Install(String parent, String name) {
			this.parent = parent;
			this.name = name;
		}

		/**
		 * Installs the fresh template with %name%=Hello and %pkg%=p into parent/name, or into the
		 * workspace root when parent is empty, and returns the location followed by the resources.
		 */
		public List<String> call() throws Exception {
			String xml = template();
			InfosTemplateProject infos = new InfosTemplateProject().getInfosTemplateProject(xml);
			infos.getMapTemplateVariables().put("%name%", "Hello");
			infos.getMapTemplateVariables().put("%pkg%", "p");
			String root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
			File folder = new File(parent.isEmpty() ? root : parent, name);
			install(xml, folder.getPath(), infos);
			List<String> installed = resources(name);
			// Inserted at index 0 after the sort, so the location always comes first.
			installed.add(0, ResourcesPlugin.getWorkspace().getRoot().getProject(name).getLocation().toOSString());
			return installed;
		}
	}

	/** Every refused call: what it left behind. */
	static class Refusals implements Callable<List<String>> {
		/**
		 * Makes six calls that the service must refuse: a name already used by a project, no
		 * template .xml, no path, no infos, infos of the other bundle's type, and a null parameter
		 * map.
		 */
		public List<String> call() throws Exception {
			String xml = template();
			InfosTemplateProject infos = new InfosTemplateProject().getInfosTemplateProject(xml);
			IProject existing = ResourcesPlugin.getWorkspace().getRoot().getProject("Existing");
			// Created without being opened, so resources("Existing") stays empty unless the
			// refused install opened and filled it.
			if (!existing.exists())
				existing.create(null);
			File parent = Files.createTempDirectory("refused").toFile();
			install(xml, new File(parent, "Existing").getPath(), infos);
			install(null, new File(parent, "NoXml").getPath(), infos);
			install(xml, null, infos);
			install(xml, new File(parent, "NoInfos").getPath(), null);
			// Fully qualified because the projecttotemplate bundle has a class with the same
			// simple name; this passes the wrong type for the parameter.
			install(xml, new File(parent, "Plain").getPath(),
					new org.belvafen.service.projecttotemplate.infos.InfosTemplateProject());
			ServicesManager.getInstance().getService("org.belvafen.service.templatetoproject.installproject").serviceRun(null);
			// Anything in the temporary parent directory means a refused call still wrote there.
			List<String> left = new ArrayList<String>(List.of(parent.list()));
			left.addAll(resources("Existing"));
			for (String name : new String[] { "NoXml", "NoInfos", "Plain" })
				if (ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists())
					left.add(name);
			return left;
		}
	}

	/**
	 * File > New > Project > Belvafen: the template combo, a project name, the variables typed on the second
	 * page, Finish. Returns the templates of the combo, then the resources of the new project.
	 */
	static class TemplateToProject implements Callable<List<String>> {
		public List<String> call() throws Exception {
			// Pointing the repository preference at the fresh template's directory makes the
			// wizard's combo list "My Tpl".
			Activator.getDefault().getPreferenceStore().setValue("TemplateRepositoryPath", new File(template()).getParent());
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard("org.belvafen.service.templatetoproject.wizard").createWizard();
			List<String> result = new ArrayList<String>();
			Workbench.ui(() -> {
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				WizardDialog dialog = new WizardDialog(new Shell(), wizard);
				dialog.setBlockOnOpen(false);
				dialog.open();
				// The first Combo in the dialog is the template list.
				Combo combo = find(dialog.getShell(), Combo.class, c -> true);
				result.add(List.of(combo.getItems()).toString());
				combo.select(combo.indexOf("My Tpl"));
				// Combo.select sends no Selection event in SWT, so the listeners are notified by
				// hand.
				combo.notifyListeners(SWT.Selection, new Event());
				// The project name field is recognised by its default text.
				find(dialog.getShell(), Text.class, t -> t.getText().equals("DefaultNameProject")).setText("Wizard");
				press(dialog.getShell(), "&Next >");
				Table table = ((TemplateToProjectWizard) wizard).getTemplateToProjectConfigurationPage().getVariableTable();
				for (TableItem item : table.getItems()) {
					// A MouseDown just inside column 1 opens the inline Text editor in the table;
					// setting its text and sending FocusOut stores the value in the row.
					Rectangle cell = item.getBounds(1);
					Event down = new Event();
					down.x = cell.x + 1;
					down.y = cell.y + 1;
					down.button = 1;
					table.notifyListeners(SWT.MouseDown, down);
					Text editor = find(table, Text.class, t -> true);
					editor.setText(item.getText(0).equals("%name%") ? "Hello" : "p");
					editor.notifyListeners(SWT.FocusOut, new Event());
				}
				press(dialog.getShell(), "&Finish");
				return null;
			});
			// Read after Workbench.ui returns, once Finish has created the project.
			result.addAll(resources("Wizard"));
			return result;
		}
	}

	/** Reads a template holding the file "%name%%.txt" (on a thread of its own); returns its variables. */
	static class UnclosedPercent implements Callable<List<String>> {
		/**
		 * Runs the read on another thread; get waits at most 30 seconds and then throws
		 * TimeoutException, so a read that never returns fails the test instead of blocking it.
		 */
		public List<String> call() throws Exception {
			File xml = Files.createTempFile("percent", ".xml").toFile();
			Files.writeString(xml.toPath(),
					"<template name=\"Pct\"><project oldProjectName=\"demo\"><file name=\"%name%%.txt\"/></project></template>");
			return CompletableFuture.supplyAsync(() -> new ArrayList<String>(new InfosTemplateProject()
					.getInfosTemplateProject(xml.getPath()).getMapTemplateVariables().keySet())).get(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * The new-project wizard: whether Finish is enabled after the values are typed, after the template is chosen
	 * again, after the default location is unchecked, after a directory is typed; then Finish and the location.
	 */
	static class Located implements Callable<List<Object>> {
		private final String directory;

		Located(String directory) {
			this.directory = directory;
		}

		/**
		 * Walks the new-project wizard through template choice, values, location and Finish, and
		 * records whether Finish was enabled at each step.
		 */
		public List<Object> call() throws Exception {
			Activator.getDefault().getPreferenceStore().setValue("TemplateRepositoryPath", new File(template()).getParent());
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard("org.belvafen.service.templatetoproject.wizard").createWizard();
			String root = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
			List<Object> result = new ArrayList<Object>();
			Workbench.ui(() -> {
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				WizardDialog dialog = new WizardDialog(new Shell(), wizard);
				dialog.setBlockOnOpen(false);
				dialog.open();
				Shell shell = dialog.getShell();
				Combo combo = find(shell, Combo.class, c -> true);
				// The location field is recognised by its initial text, the workspace root; the
				// Finish button is found once and queried after each step.
				Text path = find(shell, Text.class, t -> t.getText().equals(root));
				Button finish = find(shell, Button.class, b -> b.getText().equals("&Finish"));
				find(shell, Text.class, t -> t.getText().equals("DefaultNameProject")).setText("Located");
				// Pass 0 fills the values and records Finish. Pass 1 chooses the template again
				// and records Finish before refilling, which gives the second expected value. Each
				// pass goes back to the first page.
				for (int i = 0; i < 2; i++) {
					combo.select(0);
					combo.notifyListeners(SWT.Selection, new Event());
					if (i == 1)
						result.add(finish.isEnabled());
					press(shell, "&Next >");
					fill(((TemplateToProjectWizard) wizard).getTemplateToProjectConfigurationPage().getVariableTable());
					if (i == 0)
						result.add(finish.isEnabled());
					press(shell, "< &Back");
				}
				// The first check box is taken as the "use default location" box.
				Button location = find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
				location.setSelection(false);
				location.notifyListeners(SWT.Selection, new Event());
				// With the default location unchecked and no directory typed yet, Finish is
				// expected to be disabled.
				result.add(finish.isEnabled());
				path.setText(directory);
				result.add(finish.isEnabled());
				// The Selection event is sent straight to the Finish button captured earlier.
				finish.notifyListeners(SWT.Selection, new Event());
				return null;
			});
			// After Finish the workspace project Located is expected to live in the typed
			// directory.
			result.add(ResourcesPlugin.getWorkspace().getRoot().getProject("Located").getLocation().toOSString());
			return result;
		}
	}

	/** Types a value into each row of the variable table as a user does: Hello for %name%, p for %pkg%. */
	static void fill(Table table) {
		// Each row gets its own editor; the predicate skips disposed editors so a later row finds
		// a live one.
		for (TableItem item : table.getItems()) {
			Rectangle cell = item.getBounds(1);
			Event down = new Event();
			down.x = cell.x + 1;
			down.y = cell.y + 1;
			down.button = 1;
			table.notifyListeners(SWT.MouseDown, down);
			Text editor = find(table, Text.class, t -> !t.isDisposed());
			editor.setText(item.getText(0).equals("%name%") ? "Hello" : "p");
			editor.notifyListeners(SWT.FocusOut, new Event());
		}
	}

	static void press(Shell shell, String label) {
		// Only an enabled button with the exact label matches, and the Selection event is sent
		// without setSelection. A label with no enabled button makes find return null and this
		// throws NullPointerException.
		find(shell, Button.class, b -> b.getText().equals(label) && b.isEnabled()).notifyListeners(SWT.Selection, new Event());
	}

	/** The first control under parent that the test accepts. */
	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		// Searches only the children of parent, depth first, and returns the first match in
		// visiting order.
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && test.test((T) child))
				return (T) child;
			T found = child instanceof Composite ? find((Composite) child, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the project's context-menu action; returns whether Finish was enabled (then pressed). */
	static class ProjectToTemplate implements Callable<Boolean> {
		private final String repository;

		ProjectToTemplate(String repository) {
			this.repository = repository;
		}

		public Boolean call() throws Exception {
			// Tpl, with src/a.txt, is created once and reused when the job runs again with another
			// repository.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Tpl");
			if (!project.exists()) {
				project.create(null);
				project.open(null);
				project.getFolder("src").create(true, true, null);
				project.getFile("src/a.txt").create(new ByteArrayInputStream("a".getBytes()), true, null);
			}
			// The repository comes from this preference; an empty value is expected to leave
			// Finish disabled.
			Activator.getDefault().getPreferenceStore().setValue("TemplateRepositoryPath", repository);
			return Workbench.ui(() -> {
				ProjectToTemplateAction action = new ProjectToTemplateAction();
				action.selectionChanged(null, new StructuredSelection(project));
				Display display = Display.getCurrent();
				List<Boolean> finish = new ArrayList<Boolean>();
				// Queued before action.run, which opens the wizard modally; the runnable then runs
				// inside that dialog's event loop and retries every 100 ms until the dialog is
				// shown.
				display.asyncExec(new Runnable() {
					public void run() {
						for (Shell shell : display.getShells()) {
							if (shell.getData() instanceof WizardDialog) {
								// The first Text in the wizard takes the template name.
								find(shell, Text.class, text -> true).setText("My Tpl");
								Button button = find(shell, Button.class, b -> b.getText().equals("&Finish"));
								finish.add(button.isEnabled());
								if (button.isEnabled())
									button.notifyListeners(SWT.Selection, new Event());
								else
									((WizardDialog) shell.getData()).close();
								return;
							}
						}
						display.timerExec(100, this);
					}
				});
				action.run(null);
				// The list holds one entry by now, because the runnable either finished or closed
				// the dialog before action.run returned.
				return finish.get(0);
			});
		}
	}

	/** Asks the project tree's label provider twice for a row's icon; returns [same image, disposed with it]. */
	static class TreeIcons implements Callable<List<Boolean>> {
		public List<Boolean> call() throws Exception {
			return Workbench.ui(() -> {
				TemplateProjectTreeLabelProvider provider = new TemplateProjectTreeLabelProvider();
				// Two requests for the same row must give one shared Image, and dispose of the
				// provider must dispose it.
				Image icon = provider.getImage(null);
				boolean same = icon == provider.getImage(null);
				provider.dispose();
				return List.of(same, icon.isDisposed());
			});
		}
	}

	static class Registrations implements Callable<List<String>> {
		public List<String> call() throws Exception {
			List<String> found = new ArrayList<String>();
			// The page is built on a temporary shell; performOk saves the typed path, which is
			// then read back from the bundle's preference store.
			IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager()
					.find("org.belvafen.service.projecttotemplate.preferences");
			found.add(Workbench.ui(() -> {
				Shell shell = new Shell();
				node.createPage();
				node.getPage().createControl(shell);
				find(shell, Text.class, text -> true).setText("/stored/repository");
				node.getPage().performOk();
				shell.dispose();
				return Activator.getDefault().getPreferenceStore().getString("TemplateRepositoryPath");
			}));
			// Finds each popup-menu contribution that has an action of ProjectToTemplateAction's
			// class and records the object type it is offered for.
			for (IConfigurationElement contribution : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
				for (IConfigurationElement action : contribution.getChildren("action"))
					if (ProjectToTemplateAction.class.getName().equals(action.getAttribute("class")))
						found.add(contribution.getAttribute("objectClass"));
			found.add(ServicesManager.getInstance().getService("org.belvafen.service.projecttotemplate.createtemplate")
					.getClass().getName());
			return found;
		}
	}
}
