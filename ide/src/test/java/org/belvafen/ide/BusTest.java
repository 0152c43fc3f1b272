/*
 * Checks the running workbench from inside OSGi: each test passes a Callable class, plus values
 * matching its constructor, to Eclipse.call and compares what comes back. BundleStates maps every
 * bundle to its state. Registry summarises the services manager. WriteThroughBus and Publish run
 * the read, write and publish services by id with a parameter map. WriteThroughBus threads one map
 * through three service runs, so the keys one run leaves are what the next one reads.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.belvafen.bus.core.IService;
import org.belvafen.bus.core.Service;
import org.belvafen.bus.core.ServicesManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ENamedElement;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The workbench with every plug-in, and the bus with its basic services: read, write, publish.
 */
public class BusTest {

	public static final String MODEL = "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
			+ " xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"p\" nsURI=\"http://p\" nsPrefix=\"p\"/>";

	@Test
	public void everyPluginResolvesInTheRunningWorkbench() throws Exception {
		Map<String, Integer> states = Eclipse.call(BundleStates.class);
		for (String jar : new File("target/eclipse/plugins").list()) {
			if (jar.startsWith("org.belvafen.")) {
				// Cuts the four characters of the extension, so a jar named
				// org.belvafen.bus.core.jar is looked up under the symbolic name
				// org.belvafen.bus.core.
				String id = jar.substring(0, jar.length() - ".jar".length());
				assertTrue(id + " is installed", states.containsKey(id));
				// A bundle left in INSTALLED has not resolved; RESOLVED, STARTING and ACTIVE all
				// pass.
				assertNotEquals(id + " resolves", Bundle.INSTALLED, (int) states.get(id));
			}
		}
	}

	@Test
	public void registryHoldsTheBasicServicesWithTheirTypes() throws Exception {
		Map<String, Object> registry = Eclipse.call(Registry.class);
		// The keys are the ones Registry fills: services of type Write, services whose type id
		// maps to no type, basic services in id order, and whether getService hands out a new
		// object on each call.
		assertEquals(List.of("org.belvafen.service.writeemfxmi.write"), registry.get("Write"));
		assertEquals(List.of(), registry.get("untyped"));
		assertEquals(List.of("org.belvafen.service.publishmetamodel.publish", "org.belvafen.service.readxmiemf.read",
				"org.belvafen.service.writeemfxmi.write"), registry.get("basic"));
		assertEquals(Boolean.TRUE, registry.get("newInstances"));
	}

	@Test
	public void writeServiceCopiesAModelReadByTheReadService() throws Exception {
		File dir = Files.createTempDirectory("bus").toFile();
		File model = new File(dir, "model.ecore");
		Files.writeString(model.toPath(), MODEL);
		File copy = new File(dir, "copy.ecore");
		assertEquals("p", Eclipse.call(WriteThroughBus.class, model.getPath(), copy.getPath()));
	}

	@Test
	public void publishGivesTheMetamodelOfAKnownUriOnly() throws Exception {
		assertEquals("ecore", Eclipse.call(Publish.class, "http://www.eclipse.org/emf/2002/Ecore"));
		assertNull(Eclipse.call(Publish.class, "http://unknown"));
	}

	/**
	 * Takes the context of the framework bundle to list every installed bundle; a symbolic name
	 * listed twice keeps the state of the last bundle with that name.
	 */
	static class BundleStates implements Callable<Map<String, Integer>> {
		public Map<String, Integer> call() {
			Map<String, Integer> states = new HashMap<String, Integer>();
			for (Bundle bundle : Platform.getBundle("org.eclipse.osgi").getBundleContext().getBundles())
				states.put(bundle.getSymbolicName(), bundle.getState());
			return states;
		}
	}

	static class Registry implements Callable<Map<String, Object>> {
		public Map<String, Object> call() {
			ServicesManager manager = ServicesManager.getInstance();
			Map<String, Service> all = manager.getAllServices();
			List<String> untyped = new ArrayList<String>();
			List<String> basic = new ArrayList<String>();
			// Copying into a TreeMap sorts by key, so both lists come out in key order, which the
			// exact list comparisons in the test need.
			for (Service service : new TreeMap<String, Service>(all).values()) {
				// A service whose type id maps to no type counts as untyped.
				if (manager.typeId2Type(service.getIdType()) == null)
					untyped.add(service.getId());
				if (ServicesManager.isBasicService(service.getId()))
					basic.add(service.getId());
			}
			IService write = manager.getService("org.belvafen.service.writeemfxmi.write");
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("Write", new ArrayList<String>(manager.getServicesPerType("Write", all).keySet()));
			result.put("untyped", untyped);
			result.put("basic", basic);
			// True only when two lookups of the same id return distinct non-null objects.
			result.put("newInstances", write != null && write != manager.getService("org.belvafen.service.writeemfxmi.write"));
			return result;
		}
	}

	static class WriteThroughBus implements Callable<String> {
		private final String model;
		private final String copy;

		WriteThroughBus(String model, String copy) {
			this.model = model;
			this.copy = copy;
		}

		public String call() {
			ServicesManager manager = ServicesManager.getInstance();
			// One map carries every parameter: the read service gets XMIFile, its result is stored
			// as Model, and the write service gets Model and PathFileString, so each put must come
			// before the run that uses it.
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("XMIFile", model);
			parameters.put("Model", manager.getService("org.belvafen.service.readxmiemf.read").serviceRun(parameters));
			parameters.put("PathFileString", copy);
			manager.getService("org.belvafen.service.writeemfxmi.write").serviceRun(parameters);
			// Pointing XMIFile at the copy reads back what the write produced; the returned name
			// is p only if the package came through the round trip.
			parameters.put("XMIFile", copy);
			EObject loaded = (EObject) manager.getService("org.belvafen.service.readxmiemf.read").serviceRun(parameters);
			return ((ENamedElement) loaded).getName();
		}
	}

	static class Publish implements Callable<String> {
		private final String uri;

		Publish(String uri) {
			this.uri = uri;
		}

		public String call() {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("MetaModelUri", uri);
			Object metamodel = ServicesManager.getInstance().getService("org.belvafen.service.publishmetamodel.publish")
					.serviceRun(parameters);
			// An unknown URI yields null from the service, which is passed on instead of cast.
			return metamodel == null ? null : ((ENamedElement) metamodel).getName();
		}
	}
}
