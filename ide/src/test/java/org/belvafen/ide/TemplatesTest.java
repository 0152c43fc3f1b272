package org.belvafen.ide;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.belvafen.bus.core.ServicesManager;
import org.belvafen.service.projecttotemplate.Activator;
import org.belvafen.service.projecttotemplate.action.ProjectToTemplateAction;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Project to template (J10, J11) and template to project (J12) in the running workbench.
 */
public class TemplatesTest {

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
		assertEquals(List.of("/stored/repository", "org.eclipse.core.resources.IProject",
				"org.belvafen.service.projecttotemplate.service.CreateTemplate"), Eclipse.call(Registrations.class));
	}

	/** The first control under parent that the test accepts. */
	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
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
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Tpl");
			if (!project.exists()) {
				project.create(null);
				project.open(null);
				project.getFolder("src").create(true, true, null);
				project.getFile("src/a.txt").create(new ByteArrayInputStream("a".getBytes()), true, null);
			}
			Activator.getDefault().getPreferenceStore().setValue("TemplateRepositoryPath", repository);
			return Workbench.ui(() -> {
				ProjectToTemplateAction action = new ProjectToTemplateAction();
				action.selectionChanged(null, new StructuredSelection(project));
				Display display = Display.getCurrent();
				List<Boolean> finish = new ArrayList<Boolean>();
				display.asyncExec(new Runnable() {
					public void run() {
						for (Shell shell : display.getShells()) {
							if (shell.getData() instanceof WizardDialog) {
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
				return finish.get(0);
			});
		}
	}

	static class Registrations implements Callable<List<String>> {
		public List<String> call() throws Exception {
			List<String> found = new ArrayList<String>();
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
