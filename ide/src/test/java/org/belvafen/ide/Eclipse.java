package org.belvafen.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts, once per test JVM, the Eclipse IDE assembled in target/eclipse with its workbench (the display
 * comes from Xvfb), and runs test jobs inside it. A job is a class of these tests that implements
 * {@link Callable}: it is loaded by the bundle org.belvafen.ide.tests (target/test-classes), so it sees the
 * plug-ins as they see each other; only JDK types cross back to the test.
 */
public final class Eclipse {

	private static Bundle tests;

	/** The workspace of the started runtime. */
	public static File workspace;

	private Eclipse() {
	}

	public static synchronized Bundle start() throws Exception {
		if (tests != null)
			return tests;
		File eclipse = new File("target/eclipse").getAbsoluteFile();
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(new File(eclipse, "configuration/config.ini"))) {
			config.load(in);
		}
		Map<String, String> properties = new HashMap<String, String>();
		config.forEach((key, value) -> properties.put((String) key, (String) value));
		Path area = Files.createTempDirectory("belvafen-osgi");
		workspace = area.resolve("workspace").toFile();
		properties.put("osgi.install.area", eclipse.toURI().toString());
		// the bundles of config.ini lie beside the framework jar of target/eclipse, not of the test class path
		properties.put("osgi.syspath", new File(eclipse, "plugins").getPath());
		properties.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area", workspace.toURI().toString());
		properties.put("osgi.noShutdown", "true");
		// as when the workbench is started by ide/start.sh: bundles see no JDK package they do not import
		properties.put("osgi.compatibility.bootdelegation", "false");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[] { "-consoleLog" }, null);
		tests = context.installBundle("reference:" + new File("target/test-classes").getAbsoluteFile().toURI());
		tests.start();
		// the IDE application (config.ini) runs on a thread of its own
		Thread application = new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "workbench");
		application.setDaemon(true);
		application.start();
		call(Workbench.Started.class);
		return tests;
	}

	/**
	 * Runs a job inside OSGi: a new instance made with the constructor that takes the given arguments.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T call(Class<? extends Callable<?>> job, Object... arguments) throws Exception {
		Class<?> inside = start().loadClass(job.getName());
		for (Constructor<?> constructor : inside.getDeclaredConstructors()) {
			if (constructor.getParameterCount() == arguments.length) {
				constructor.setAccessible(true);
				return (T) ((Callable<?>) constructor.newInstance(arguments)).call();
			}
		}
		throw new IllegalArgumentException("No constructor for " + arguments.length + " arguments in " + job);
	}
}
