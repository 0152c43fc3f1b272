/*
 * Calls the read and write services directly through parameter maps, each test working in its own
 * temporary folder. Reading must give the root object for a valid file and null for any bad input.
 * Writing needs a String path, and a Diagrams model goes to the given .di path with its model in a
 * companion file.
 */
package org.belvafen.service.writeemfxmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.belvafen.modeler.diagrams.model.Diagrams;
import org.belvafen.service.readxmiemf.service.ReadXmiEmf;
import org.belvafen.service.writeemfxmi.service.WriteEmfXmi;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.Test;

/**
 * The read and write services outside OSGi: their error paths, and the .di companion model.
 */
public class ReadWriteTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets an empty folder, which the
	 * count of zero files below relies on.
	 */
	private final File dir = Files.createTempDirectory("readwrite").toFile();

	/**
	 * The constructor declares the checked exception that the field's createTempDirectory may
	 * throw; without it the initializer would not compile.
	 */
	public ReadWriteTest() throws Exception {
	}

	/**
	 * The value is put in unchecked, so a non-String file reaches the service's own type check.
	 */
	private Object read(Object file) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("XMIFile", file);
		return new ReadXmiEmf().serviceRun(parameters);
	}

	@Test
	public void readGivesTheRootOrNullWithoutThrowing() throws Exception {
		File model = new File(dir, "model.ecore");
		Files.writeString(model.toPath(), "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
				+ " xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"p\" nsURI=\"http://p\" nsPrefix=\"p\"/>");
		assertEquals("p", ((EPackage) read(model.getPath())).getName());
		File text = new File(dir, "text.xmi");
		Files.writeString(text.toPath(), "not XML");
		assertNull(read(text.getPath()));
		assertNull(read(new File(dir, "missing.xmi").getPath()));
		assertNull(read(""));
		// The file exists, but it is passed as a File rather than its path String, so it is still
		// refused.
		assertNull(read(new File(dir, "model.ecore")));
	}

	@Test
	public void writeWithoutPathWritesNothing() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Model", EcoreFactory.eINSTANCE.createEPackage());
		assertNull(new WriteEmfXmi().serviceRun(parameters));
		parameters.put("PathFileString", new File(dir, "out.xmi"));
		// A File instead of a String path is refused just as a missing path is.
		assertNull(new WriteEmfXmi().serviceRun(parameters));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void diagramsAreWrittenWithTheirModel() throws Exception {
		// inside Eclipse, org.eclipse.emf.ecore.xmi registers it
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		EPackage model = EcoreFactory.eINSTANCE.createEPackage();
		model.setName("m");
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Model", new DiagramsOf(model));
		parameters.put("PathFileString", new File(dir, "m.uml.di").getPath());
		new WriteEmfXmi().serviceRun(parameters);
		assertTrue(new File(dir, "m.uml.di").isFile());
		// The companion path is the .di path minus its extension, here m.uml, and it holds the
		// package named m that getModel returns.
		assertEquals("m", ((EPackage) read(new File(dir, "m.uml").getPath())).getName());
		// a model that is no Diagrams leaves the companion model as it is
		parameters.put("Model", EcoreFactory.eINSTANCE.createEPackage());
		new WriteEmfXmi().serviceRun(parameters);
		// The second package has no name, so a rewritten m.uml would no longer read back as m.
		assertEquals("m", ((EPackage) read(new File(dir, "m.uml").getPath())).getName());
	}

	/**
	 * A minimal Diagrams built on EObjectImpl, whose getModel returns the package given to the
	 * constructor.
	 */
	static class DiagramsOf extends EObjectImpl implements Diagrams {
		private final EObject model;

		DiagramsOf(EObject model) {
			this.model = model;
		}

		public EObject getModel() {
			return model;
		}
	}
}
