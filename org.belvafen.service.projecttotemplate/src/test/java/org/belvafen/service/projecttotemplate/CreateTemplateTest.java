/*
 * Tests the bus and the external template-creation services outside OSGi. project builds a sample
 * project with placeholder names, and parameters points each service's four inputs into a per-test
 * temporary folder. assertTemplate reads the written XML and zip back and compares them with the
 * expected layout. Other tests check that bad inputs write nothing and that every message key the
 * main sources read is in the bundle.
 */
package org.belvafen.service.projecttotemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.belvafen.service.projecttotemplate.service.CreateTemplate;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The create-template services of the bus and of the external bus, outside OSGi.
 */
public class CreateTemplateTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own temporary folder.
	 */
	private final File dir = Files.createTempDirectory("template").toFile();

	/**
	 * Declares Exception because the initializer of dir can throw IOException.
	 */
	public CreateTemplateTest() throws Exception {
	}

	/** A project with nested directories, an empty one and a .services file. */
	public static File project(File parent) throws Exception {
		File project = new File(parent, "demo");
		// The empty directory must appear in the XML but not in the zip, and model.services must
		// appear in neither.
		new File(project, "src/%pkg%/sub").mkdirs();
		new File(project, "empty").mkdirs();
		Files.writeString(new File(project, ".project").toPath(), "<projectDescription/>");
		Files.writeString(new File(project, "src/%pkg%/%name%.java").toPath(), "class %name% {}");
		Files.writeString(new File(project, "src/%pkg%/sub/x.txt").toPath(), "x");
		Files.writeString(new File(project, "model.services").toPath(), "services");
		return project;
	}

	private Map<String, Object> parameters(File project, String name) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("TemplateName", "My Tpl");
		parameters.put("PathProject", project.getPath());
		// The name names both outputs, so "bus" writes bus.xml and bus.zip in dir.
		parameters.put("PathTemplateXml", new File(dir, name + ".xml").getPath());
		parameters.put("PathTemplateZip", new File(dir, name + ".zip").getPath());
		return parameters;
	}

	/** The tree of a template XML as "d:" and "f:" paths. */
	private static void tree(Node parent, String path, Set<String> tree) {
		// Each element adds the first letter of its tag name, a colon and its slash-joined name
		// path. A child named %pkg% under src gives src/%pkg%, so the expected d: and f: entries
		// hold only while tag names start with those letters.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				String name = path + ((Element) node).getAttribute("name");
				tree.add(node.getNodeName().charAt(0) + ":" + name);
				tree(node, name + "/", tree);
			}
		}
	}

	private void assertTemplate(String name) throws Exception {
		File zip = new File(dir, name + ".zip");
		Element template = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dir, name + ".xml")).getDocumentElement();
		assertEquals("template", template.getNodeName());
		assertEquals("My Tpl", template.getAttribute("name"));
		assertEquals(zip.getPath(), template.getAttribute("pathzip"));
		// Only the first project element is read, and its tree must match exactly, so an extra or
		// a missing node fails.
		Element project = (Element) template.getElementsByTagName("project").item(0);
		assertEquals("demo", project.getAttribute("oldProjectName"));
		Set<String> tree = new TreeSet<String>();
		tree(project, "", tree);
		assertEquals(Set.of("f:.project", "d:src", "d:src/%pkg%", "d:src/%pkg%/sub", "f:src/%pkg%/sub/x.txt",
				"f:src/%pkg%/%name%.java", "d:empty"), tree);
		// Exactly three entries: no directory entries and no .services file. The Java file still
		// holds %name% in its content.
		try (ZipFile entries = new ZipFile(zip)) {
			Set<String> names = new TreeSet<String>();
			entries.stream().forEach(entry -> names.add(entry.getName()));
			assertEquals(Set.of(".project", "src/%pkg%/%name%.java", "src/%pkg%/sub/x.txt"), names);
			assertEquals("class %name% {}",
					new String(entries.getInputStream(entries.getEntry("src/%pkg%/%name%.java")).readAllBytes()));
		}
	}

	@Test
	public void bothServicesWriteTheTemplateXmlAndZipWithoutServicesFiles() throws Exception {
		File project = project(dir);
		// On success the bus service returns null and the external one an empty string.
		assertNull(new CreateTemplate().serviceRun(parameters(project, "bus")));
		assertTemplate("bus");
		assertEquals("", new org.belvafen.service.projecttotemplate.service.external.CreateTemplate()
				.externalServiceRun(parameters(project, "external")));
		assertTemplate("external");
	}

	@Test
	public void aProjectPathThatIsNoFolderGivesNoZip() throws Exception {
		File plain = new File(dir, "plain.txt");
		Files.writeString(plain.toPath(), "plain");
		assertNull(new CreateTemplate().serviceRun(parameters(new File(dir, "missing"), "missing")));
		assertNull(new CreateTemplate().serviceRun(parameters(plain, "plain")));
		assertFalse(new File(dir, "missing.zip").exists());
		assertFalse(new File(dir, "plain.zip").exists());
	}

	@Test
	public void missingOrMistypedParametersWriteNothing() throws Exception {
		File project = project(dir);
		org.belvafen.service.projecttotemplate.service.external.CreateTemplate external = new org.belvafen.service.projecttotemplate.service.external.CreateTemplate();
		assertNull(new CreateTemplate().serviceRun(null));
		assertNull(external.externalServiceRun(null));
		// Each key is tried missing, as a File instead of a String, and as an empty string.
		for (String key : new String[] { "TemplateName", "PathProject", "PathTemplateXml", "PathTemplateZip" }) {
			Map<String, Object> missing = parameters(project, key);
			missing.remove(key);
			new CreateTemplate().serviceRun(missing);
			Map<String, Object> mistyped = parameters(project, key);
			mistyped.put(key, new File(key));
			assertEquals("", external.externalServiceRun(mistyped));
			Map<String, Object> empty = parameters(project, key);
			empty.put(key, "");
			new CreateTemplate().serviceRun(empty);
		}
		// Only demo is left, so none of the bad calls wrote a file; the bus calls' results are
		// checked only this way.
		assertEquals(Set.of("demo"), Set.of(dir.list()));
	}

	@Test
	public void everyMessageTheCodeReadsIsInTheBundle() throws Exception {
		Pattern read = Pattern.compile("getResourceString\\(\"([^\"]+)\"\\)");
		Set<String> missing = new TreeSet<String>();
		// The path is relative to the working directory. Only literal keys are found, and a key
		// that comes back unchanged counts as missing.
		try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
			for (Path source : (Iterable<Path>) sources.filter(Files::isRegularFile)::iterator) {
				Matcher matcher = read.matcher(Files.readString(source));
				while (matcher.find())
					if (Activator.getResourceString(matcher.group(1)).equals(matcher.group(1)))
						missing.add(matcher.group(1));
			}
		}
		assertEquals(Set.of(), missing);
		assertFalse(Activator.getResourceString("CreateTemplate.log.service.in").isEmpty());
		assertTrue(Activator.getResourceString("ProjectToTemplatePage.message.error").contains("Preferences"));
	}
}
