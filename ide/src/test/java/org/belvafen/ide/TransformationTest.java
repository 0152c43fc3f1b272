/*
 * Tests, run inside the workbench, that check the XMI 1.x to XMI 2.x import three ways: through
 * the Import and Export wizards taken from the workbench registries, through the transform bus
 * service, and through the external entry point. Each result is compared with the expected XMI
 * text kept beside the sample. SHOP is a copy of the sample made once when the class loads, so
 * every run reads the same temporary file. Projects are created and opened on demand by project(),
 * and files written by the wizard's job are awaited by polling.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.belvafen.bus.core.ServicesManager;
import org.belvafen.service.transformation.services.external.TransformationExternal;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.Test;

/**
 * The XMI 1.x import: through the Import wizard, the bus service and the external call.
 */
public class TransformationTest {

	/**
	 * Id of the transformation; used as Id for the bus service and as TransformationType for the
	 * external call.
	 */
	static final String ID = "org.belvafen.service.import.xmi1toxmi2";

	/**
	 * A relative path, resolved against the working directory of the test JVM.
	 */
	static final File SAMPLES = new File("../org.belvafen.service.transformation/src/test/resources/org/belvafen/service/transformation");

	/** A copy of the sample, so that its temporary DTD file lies outside the sources. */
	static final String SHOP = copy();

	static String copy() {
		try {
			// A new temporary directory each time, so the copy never collides with an earlier run.
			File copy = Files.createTempDirectory("xmi1").resolve("xmi1_shop.xmi").toFile();
			Files.copy(new File(SAMPLES, "xmi1_shop.xmi").toPath(), copy.toPath());
			return copy.getPath();
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so any failure is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	static String expected() throws Exception {
		return Files.readString(new File(SAMPLES, "xmi1_shop.expected.xmi").toPath());
	}

	@Test
	public void importWizardOnASelectedProjectWritesTheXmi2File() throws Exception {
		// Arguments: import wizard, project "wizard", input SHOP, output shop2.xmi. canFinish is
		// expected false on opening, false with only OUT set, and true once IN is set too.
		Map<String, Object> run = Eclipse.call(WizardRun.class, true, "wizard", SHOP, "shop2.xmi");
		assertEquals("Belvafen", run.get("category"));
		assertEquals(List.of("XMI 1.x to XMI 2.x"), run.get("combo"));
		assertEquals(List.of(false, false, true), run.get("canFinish"));
		assertEquals(expected(), run.get("result"));
	}

	@Test
	public void wizardsWithoutSelectionOrTransformationCannotFinish() throws Exception {
		// With no selection the page shows the message, and only the opening canFinish is recorded
		// because no transformation is chosen.
		Map<String, Object> run = Eclipse.call(WizardRun.class, true, null, SHOP, "shop2.xmi");
		assertTrue(run.get("labels").toString(), ((List<?>) run.get("labels")).contains(
				"Select a project or a folder before opening this wizard"));
		assertEquals(List.of(false), run.get("canFinish"));
		// The export wizard is in the same category but lists no transformation.
		run = Eclipse.call(WizardRun.class, false, "export", SHOP, "shop2.xmi");
		assertEquals("Belvafen", run.get("category"));
		assertEquals(List.of(), run.get("combo"));
		assertEquals(List.of(false), run.get("canFinish"));
	}

	@Test
	public void busServiceWritesTheXmi2FileIntoTheContainer() throws Exception {
		assertEquals(expected(), Eclipse.call(BusRun.class, ID, SHOP));
		// An unknown transformation id and a missing input file each leave no out.xmi, so null
		// comes back.
		assertNull(Eclipse.call(BusRun.class, "org.belvafen.service.import.unknown", SHOP));
		assertNull(Eclipse.call(BusRun.class, ID, SHOP + ".missing"));
	}

	@Test
	public void externalCallReturnsTheResultPath() throws Exception {
		List<Object> run = Eclipse.call(ExternalRun.class, SHOP);
		File result = new File(Eclipse.workspace, "HttpServerWorkspace/result.xmi");
		// Expected: the result path, IN.xml not left behind, null for a null map, and an empty
		// string both without a type and with a model in a missing folder.
		assertEquals(Arrays.asList(result.getPath(), false, null, "", ""), run);
		assertEquals(expected(), Files.readString(result.toPath()));
	}

	static IProject project(String name) throws Exception {
		// Creates the project only if absent, but opens it every time, since an existing project
		// may be closed.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists())
			project.create(null);
		project.open(null);
		return project;
	}

	/** The text of a workspace file once it exists (the job of the wizard writes it), or null. */
	static String text(IFile file, int tries) throws Exception {
		// Waits 100 ms per try while the file is missing; zero tries checks once without waiting,
		// and 200 tries wait at most about 20 seconds.
		for (int i = 0; i < tries && !file.exists(); i++)
			Thread.sleep(100);
		return file.exists() ? Files.readString(file.getLocation().toFile().toPath()) : null;
	}

	/**
	 * Collects every match, the control itself first, in depth-first order; page code relies on
	 * this order for indexes.
	 */
	static <T extends Control> List<T> find(Control control, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		if (kind.isInstance(control))
			found.add(kind.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, kind));
		return found;
	}

	/**
	 * Opens a registered Belvafen wizard on a project (or on no selection), chooses the first transformation,
	 * fills OUT then IN and finishes when it can.
	 */
	static class WizardRun implements Callable<Map<String, Object>> {
		private final boolean importing;
		private final String project;
		private final String in;
		private final String out;

		WizardRun(Boolean importing, String project, String in, String out) {
			this.importing = importing;
			this.project = project;
			this.in = in;
			this.out = out;
		}

		public Map<String, Object> call() throws Exception {
			// A null project name means an empty selection, which the wizard must reject with its
			// message.
			IProject selected = project == null ? null : project(project);
			Map<String, Object> run = new HashMap<String, Object>();
			List<Boolean> canFinish = new ArrayList<Boolean>();
			Workbench.ui(() -> {
				String id = "org.belvafen.service.transformation.wizard.";
				IWizardDescriptor descriptor = importing
						? PlatformUI.getWorkbench().getImportWizardRegistry().findWizard(id + "ImportWizard")
						: PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(id + "ExportWizard");
				run.put("category", descriptor.getCategory().getLabel());
				IWorkbenchWizard wizard = descriptor.createWizard();
				wizard.init(PlatformUI.getWorkbench(),
						selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
				// create builds the pages' controls without opening the dialog, so they can be
				// inspected and filled on this thread.
				dialog.create();
				Control page = ((IWizard) wizard).getPages()[0].getControl();
				List<String> labels = new ArrayList<String>();
				find(page, Label.class).forEach(label -> labels.add(label.getText()));
				run.put("labels", labels);
				List<Combo> combos = find(page, Combo.class);
				// An empty list when the page has no combo at all, so both cases read alike.
				run.put("combo", combos.isEmpty() ? List.of() : Arrays.asList(combos.get(0).getItems()));
				canFinish.add(wizard.canFinish());
				// Filling and finishing happen only when a transformation is listed; otherwise
				// just the opening canFinish is recorded.
				if (!combos.isEmpty() && combos.get(0).getItemCount() > 0) {
					combos.get(0).select(0);
					combos.get(0).notifyListeners(SWT.Selection, new Event());
					List<Text> texts = find(page, Text.class);
					// In page order the first Text is IN and the second OUT; OUT is set first to
					// check that it alone is not enough.
					texts.get(1).setText(out);
					canFinish.add(wizard.canFinish());
					texts.get(0).setText(in);
					canFinish.add(wizard.canFinish());
					// performFinish writes the file through a job, which is why the result is
					// polled after the dialog closes.
					wizard.performFinish();
				}
				dialog.close();
				return null;
			});
			run.put("canFinish", canFinish);
			if (selected != null)
				run.put("result", text(selected.getFile(out), 200));
			return run;
		}
	}

	/** Runs the bus service into project "bus" and returns the text of bus/out.xmi, or null when none is written. */
	static class BusRun implements Callable<String> {
		private final String id;
		private final String in;

		BusRun(String id, String in) {
			this.id = id;
			this.in = in;
		}

		public String call() throws Exception {
			// Deleted first so that a file from an earlier call is not taken for this call's
			// output.
			IFile file = project("bus").getFile("out.xmi");
			if (file.exists())
				file.delete(true, null);
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Id", id);
			// Map.of gives an immutable map, and the service receives a mutable HashMap copy
			// holding the IN and OUT names.
			parameters.put("Models", new HashMap<String, String>(Map.of("IN", in, "OUT", "out.xmi")));
			// The workspace path of project "bus", into which out.xmi is written.
			parameters.put("ProjectPath", new Path("/bus"));
			parameters.put("IsXml", Boolean.TRUE);
			ServicesManager.getInstance().getService("org.belvafen.service.transformation.transform")
					.serviceRun(parameters);
			return text(file, 0);
		}
	}

	/**
	 * Calls the external service with the sample's root element, then with null, without a transformation
	 * type and with a model in a missing folder; returns the four results and, after the first, whether IN.xml
	 * is left.
	 */
	static class ExternalRun implements Callable<List<Object>> {
		private final String in;

		ExternalRun(String in) {
			this.in = in;
		}

		public List<Object> call() throws Exception {
			// Namespace-aware parsing keeps the XMI prefixes; turning off load-external-dtd lets
			// the sample parse without loading its DTD.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Map<String, Object> parameters = new HashMap<String, Object>();
			// Pairs model IN with the parameter key m1, under which the parsed root element is
			// put.
			parameters.put("models", "IN:m1");
			parameters.put("m1", factory.newDocumentBuilder().parse(new File(in)).getDocumentElement());
			parameters.put("output", "OUT");
			parameters.put("TransformationType", "org.belvafen.service.import.xmi1toxmi2");
			List<Object> results = new ArrayList<Object>();
			results.add(new TransformationExternal().externalServiceRun(parameters));
			// Checked right after the first call, while the map is still complete; IN.xml is
			// expected not to remain in HttpServerWorkspace.
			results.add(project("HttpServerWorkspace").getFile("IN.xml").getLocation().toFile().exists());
			results.add(new TransformationExternal().externalServiceRun(null));
			// Each later call changes one thing: a null map, no TransformationType, then the type
			// restored with a model in a folder that does not exist.
			parameters.remove("TransformationType");
			results.add(new TransformationExternal().externalServiceRun(parameters));
			parameters.put("TransformationType", "org.belvafen.service.import.xmi1toxmi2");
			parameters.put("models", "missing/IN:m1");
			results.add(new TransformationExternal().externalServiceRun(parameters));
			return results;
		}
	}
}
