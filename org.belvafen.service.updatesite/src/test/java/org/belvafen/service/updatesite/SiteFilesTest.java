/*
 * Each test writes a small input to a temporary location, runs the code under test on it and
 * checks the parsed result. For the clean-up, the folder and the known jars are set as static
 * state on CheckXMLValidity before its private method is called.
 */
package org.belvafen.service.updatesite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.NodeList;

/**
 * The site.xml clean-up of CheckXMLValidity and the Require-Bundle reading of UpdateSiteWizard.
 */
public class SiteFilesTest {

	@Test
	public void cleanUpDropsOnlyTheFeaturesWhoseJarIsMissing() throws Exception {
		File dir = Files.createTempDirectory("site").toFile();
		File xml = new File(dir, "site.xml");
		// adjacent features, the last one without a following node
		Files.writeString(xml.toPath(), "<site><feature url=\"features/gone_1.0.0.jar\"/><feature url=\"features/"
				+ "kept_1.0.0.jar\"/> <feature url=\"features/last_1.0.0.jar\"/></site>");
		CheckXMLValidity.setPath(dir.getPath());
		// Only kept_1.0.0.jar is known, so the gone and last features must both be dropped,
		// matched by jar name without the features/ prefix.
		CheckXMLValidity.setMapContentRepository(Map.of("kept_1.0.0.jar", "kept"));
		Method arrange = CheckXMLValidity.class.getDeclaredMethod("arrangeXMLFile");
		arrange.setAccessible(true);
		// The null target works because arrangeXMLFile is static, and it rewrites site.xml in
		// place.
		arrange.invoke(null);
		NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("feature");
		assertEquals(1, features.getLength());
		assertEquals("features/kept_1.0.0.jar", features.item(0).getAttributes().getNamedItem("url").getNodeValue());
	}

	@Test
	public void requiredBundlesAreTheNamesOfTheHeaderClauses() throws Exception {
		File manifest = Files.createTempFile("MANIFEST", ".MF").toFile();
		// The continuation line, starting with a space, joins the version range back together. The
		// comma inside its brackets must not split the clause, and attributes and directives are
		// dropped.
		Files.writeString(manifest.toPath(), "Manifest-Version: 1.0\nRequire-Bundle: org.a;bundle-version=\"[1.0.0,2.0\n"
				+ " .0)\";resolution:=optional, org.b\nBundle-Version: 1.0\n");
		assertArrayEquals(new String[] { "org.a", "org.b" }, UpdateSiteWizard.readManifestFile(manifest.getPath()));
		Files.writeString(manifest.toPath(), "Manifest-Version: 1.0\n");
		// A manifest without Require-Bundle gives an empty array, not null.
		assertArrayEquals(new String[0], UpdateSiteWizard.readManifestFile(manifest.getPath()));
	}
}
