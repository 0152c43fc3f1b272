/*
 * Runs both plug-in customization services on bad input in a temporary directory and checks that
 * no plugin_customization.ini is written.
 */
package org.belvafen.service.plugincustomization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.belvafen.service.plugincustomization.services.PluginCustomizationCreation;
import org.junit.Test;

/**
 * The plug-in customization services write nothing without a valid .epf and target.
 */
public class PluginCustomizationCreationTest {

	@Test
	public void missingOrMistypedParametersAndANonEpfFileWriteNothing() throws Exception {
		File dir = Files.createTempDirectory("pcc").toFile();
		File epf = new File(dir, "prefs.epf");
		File txt = new File(dir, "prefs.txt");
		Files.writeString(epf.toPath(), "/instance/org.x/k=v\n");
		Files.writeString(txt.toPath(), "/instance/org.x/k=v\n");
		String ini = new File(dir, "plugin_customization.ini").getPath();
		PluginCustomizationCreation service = new PluginCustomizationCreation();
		org.belvafen.service.plugincustomization.services.external.PluginCustomizationCreation external =
				new org.belvafen.service.plugincustomization.services.external.PluginCustomizationCreation();

		// Null parameters give null from both services.
		assertNull(service.serviceRun(null));
		assertNull(external.externalServiceRun(null));
		// Without an Eclipse preferences path, the external service answers an empty string.
		assertEquals("", external.externalServiceRun(parameters(ini, null)));
		service.serviceRun(parameters(null, epf.getPath()));
		// A Path rather than a String is the mistyped parameter. The next calls pass a .txt file,
		// then a target in a folder that does not exist.
		service.serviceRun(parameters(ini, epf.toPath()));
		service.serviceRun(parameters(ini, txt.getPath()));
		service.serviceRun(parameters(new File(dir, "none/plugin_customization.ini").getPath(), epf.getPath()));
		// Only the two input files remain, so none of the calls wrote the ini file.
		assertEquals(Set.of("prefs.epf", "prefs.txt"), Set.of(dir.list()));
	}

	private static Map<String, Object> parameters(Object pci, Object epf) {
		// A null argument leaves the key out, so the services see a missing parameter rather than
		// a null value.
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (pci != null)
			parameters.put("PluginCustomizationPath", pci);
		if (epf != null)
			parameters.put("EclipsePreferencesPath", epf);
		return parameters;
	}
}
