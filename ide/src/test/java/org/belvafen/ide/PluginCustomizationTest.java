/*
 * Tests run inside the started workbench through Eclipse.call, each job being a nested Callable
 * whose constructor takes the arguments given to that call. They check three things: that an .epf
 * becomes a plugin_customization .ini through both the createpci bus service and the external
 * call, that the wizard's "Create EPF" button drives the preferences export wizard before Finish
 * writes the .ini, and that the createepf service returns the exported path or an empty string on
 * cancel. The helpers exportOnOpen, press and find drive SWT dialogs by watching the display's
 * shells and sending Selection events, and choose sets private page state by reflection.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.belvafen.bus.core.ServicesManager;
import org.belvafen.service.plugincustomization.Activator;
import org.belvafen.service.plugincustomization.epf.exportwizard.PreferencesFileExportWizard;
import org.belvafen.service.plugincustomization.services.external.PluginCustomizationCreation;
import org.belvafen.service.plugincustomization.wizard.PluginCustomizationWizard;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.wizards.preferences.PreferencesMessages;
import org.junit.Test;

/**
 * Plug-in customization: the .ini from an .epf through the bus and the external call, the
 * preferences export wizard behind "Create EPF" and the bus, the export wizard's pages.
 */
public class PluginCustomizationTest {

	/**
	 * Prefix of the bus service ids; "createpci" and "createepf" are appended to it.
	 */
	private static final String SERVICE = "org.belvafen.service.plugincustomization.";

	@Test
	public void epfBecomesTheIniThroughTheBusAndTheExternalCall() throws Exception {
		// The .epf mixes lines the .ini must keep with lines it must drop: a comment header, the
		// version line, an "@" bundle line, a /configuration/ entry, and an indented /instance/
		// entry whose value continues onto the next line after a trailing backslash.
		File dir = Files.createTempDirectory("pci").toFile();
		File epf = new File(dir, "prefs.epf");
		Files.writeString(epf.toPath(), "#Tue Dec 17 10:00:00 CET 2024\nfile_export_version=3.0\n"
				+ "/instance/org.eclipse.ui.editors/lineNumberRuler=true\n@org.eclipse.ui.editors=3.x\n"
				+ "  /instance/org.eclipse.ui.workbench/TEXT=first\\\n second\n/configuration/org.x/k=v\n");
		// Only the two /instance/ entries survive, without their "/instance/" prefix, and the
		// continued value is joined as "first second".
		List<String> ini = List.of("org.eclipse.ui.editors/lineNumberRuler=true",
				"org.eclipse.ui.workbench/TEXT=first second");
		// Returns the lines of bus.ini and of external.ini, so the same checks run once for each
		// way of calling.
		List<List<String>> written = Eclipse.call(ThroughBusAndExternal.class, epf.getPath(), dir.getPath());
		for (List<String> lines : written) {
			// Each written file is expected to open with four "#" lines, then one empty line, then
			// exactly the entries.
			for (int i = 0; i < 4; i++)
				assertTrue(lines.get(i), lines.get(i).startsWith("#"));
			assertEquals("", lines.get(4));
			assertEquals(ini, lines.subList(5, lines.size()));
		}
	}

	@Test
	public void createEpfExportsTheWorkbenchPreferencesAndFinishWritesTheIni() throws Exception {
		File dir = Files.createTempDirectory("wizard").toFile();
		// The destination typed in the export dialog has no extension; the assertion below expects
		// the file at workbench.epf, so ".epf" is added by the export.
		Map<String, Object> result = Eclipse.call(WizardJob.class, new File(dir, "workbench").getPath(), dir.getPath());
		String epf = new File(dir, "workbench.epf").getPath();
		// A .txt path chosen on the preference page must leave that page incomplete.
		assertEquals(Boolean.FALSE, result.get("txt accepted"));
		assertEquals(epf, result.get("epf path"));
		assertTrue(Files.readString(new File(epf).toPath()).contains("/instance/org.belvafen.test/key=value"));
		// False means Finish closed the dialog, because a closed WizardDialog's shell is null.
		assertEquals(Boolean.FALSE, result.get("open"));
		List<String> ini = Files.readAllLines(new File(dir, "plugin_customization.ini").toPath());
		assertTrue(ini.toString(), ini.contains("org.belvafen.test/key=value"));
	}

	@Test
	public void epfServiceGivesTheExportedPathAndNothingOnCancel() throws Exception {
		File dir = Files.createTempDirectory("epf").toFile();
		// A null destination makes exportOnOpen press Cancel, and the service then answers with an
		// empty string.
		assertEquals("", Eclipse.call(EpfThroughBus.class, (String) null));
		File epf = new File(dir, "bus.epf");
		assertEquals(epf.getPath(), Eclipse.call(EpfThroughBus.class, epf.getPath()));
		assertTrue(epf.isFile());
	}

	/** Drives the preferences export dialog once it opens: exports all to the destination, or cancels (null). */
	static void exportOnOpen(String destination) {
		// Must run on the UI thread, where Display.getCurrent is not null. The timer is set before
		// the button press opens the export dialog, so it fires inside that dialog's own event
		// loop while the press has not yet returned.
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			public void run() {
				// Matches only a shell whose WizardDialog shows a page of the preferences export
				// wizard, which skips the outer customization wizard.
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog
							&& ((WizardDialog) shell.getData()).getCurrentPage().getWizard() instanceof PreferencesFileExportWizard) {
						if (destination == null) {
							press(shell, IDialogConstants.CANCEL_LABEL);
						} else {
							// The first Combo in the export dialog is its destination field.
							find(shell, Combo.class, null).setText(destination);
							press(shell, PreferencesMessages.WizardPreferencesExportPage1_all);
							press(shell, IDialogConstants.FINISH_LABEL);
						}
						return;
					}
				}
				// Reschedules itself every 200 ms until the export dialog appears.
				display.timerExec(200, this);
			}
		});
	}

	/**
	 * Presses by label; setSelection matters for the "export all" radio button, and the Selection
	 * event then runs the listeners as a click would. A missing label makes find return null and
	 * this throws NullPointerException.
	 */
	static void press(Shell shell, String label) {
		Button button = find(shell, Button.class, label);
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Depth-first search that tests the control itself before its children. A non-null text is
	 * compared through a Button cast, so it may only be used with type Button.
	 */
	static <T extends Control> T find(Control control, Class<T> type, String text) {
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText())))
			return type.cast(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Sets a private field of a page and calls its private handler, as its Browse button does. */
	static void choose(Object page, String field, String path, String handler) throws Exception {
		// getDeclaredField and getDeclaredMethod search only the page's own class, so the field
		// and handler must be declared there and not in a superclass.
		Field value = page.getClass().getDeclaredField(field);
		value.setAccessible(true);
		value.set(page, path);
		Method handle = page.getClass().getDeclaredMethod(handler);
		handle.setAccessible(true);
		handle.invoke(page);
	}

	/**
	 * Creates both .ini files from one .epf: first through the bus service, then through the
	 * external entry point with the same map.
	 */
	static class ThroughBusAndExternal implements Callable<List<List<String>>> {
		private final String epf;
		private final String dir;

		ThroughBusAndExternal(String epf, String dir) {
			this.epf = epf;
			this.dir = dir;
		}

		public List<List<String>> call() throws Exception {
			ServicesManager manager = ServicesManager.getInstance();
			// the map keys are the input names the bus declares
			List<String> in = manager.serviceId2Service(SERVICE + "createpci").getIdParameterIn();
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put(manager.parameterId2Parameter(in.get(0)).getNameParam(), dir + "/bus.ini");
			parameters.put(manager.parameterId2Parameter(in.get(1)).getNameParam(), epf);
			manager.getService(SERVICE + "createpci").serviceRun(parameters);
			// The map still holds the bus entries; the test expects the external call to write to
			// the path given under this key.
			parameters.put("PluginCustomizationPath", dir + "/external.ini");
			new PluginCustomizationCreation().externalServiceRun(parameters);
			List<List<String>> written = new ArrayList<List<String>>();
			written.add(Files.readAllLines(new File(dir, "bus.ini").toPath()));
			written.add(Files.readAllLines(new File(dir, "external.ini").toPath()));
			return written;
		}
	}

	/**
	 * Opens the customization wizard non-blocking, tries a .txt file, creates an .epf with "Create
	 * EPF", then finishes on the .ini page, and returns what it saw at each step.
	 */
	static class WizardJob implements Callable<Map<String, Object>> {
		private final String epf;
		private final String dir;

		WizardJob(String epf, String dir) {
			this.epf = epf;
			this.dir = dir;
		}

		public Map<String, Object> call() throws Exception {
			// Set before the export so the written .epf must hold
			// /instance/org.belvafen.test/key=value.
			InstanceScope.INSTANCE.getNode("org.belvafen.test").put("key", "value");
			return Workbench.ui(() -> {
				Map<String, Object> result = new HashMap<String, Object>();
				PluginCustomizationWizard wizard = new PluginCustomizationWizard();
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
				// Without this, open would block in the dialog's event loop and the steps below
				// would never run.
				dialog.setBlockOnOpen(false);
				dialog.open();
				choose(wizard.getEclipsePreferencePage(), "aPathEpf", dir + "/prefs.txt", "handlePathEpf");
				result.put("txt accepted", wizard.getEclipsePreferencePage().isPageComplete());
				// Has to come before the press: the button opens the export dialog modally, and
				// the timer set here is what completes it.
				exportOnOpen(epf);
				press(dialog.getShell(), Activator.getResourceString("EclipsePreferencePage.button.createEPF"));
				result.put("epf path", wizard.getEpfPath());
				// The directory is chosen on the customization page, and Finish then writes
				// plugin_customization.ini into it.
				dialog.showPage(wizard.getPluginCustomizationPage());
				choose(wizard.getPluginCustomizationPage(), "aPathPCIDirectory", dir, "handlePathPci");
				press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
				result.put("open", dialog.getShell() != null);
				return result;
			});
		}
	}

	static class EpfThroughBus implements Callable<String> {
		private final String destination;

		EpfThroughBus(String destination) {
			this.destination = destination;
		}

		public String call() throws Exception {
			// An empty parameter map is enough for createepf; it opens the export dialog that
			// exportOnOpen completes or cancels, and returns its path.
			return Workbench.ui(() -> {
				exportOnOpen(destination);
				return (String) ServicesManager.getInstance().getService(SERVICE + "createepf")
						.serviceRun(new HashMap<String, Object>());
			});
		}
	}
}
