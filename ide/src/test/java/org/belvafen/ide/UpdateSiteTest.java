/*
 * Drives the update site wizard and the update site project wizard through their pages inside the
 * running workbench. It runs them against a local folder site and against FTP and SFTP servers
 * that are started once for the class on ports the OS picks. The class setup builds a Tool
 * Administrator folder of features and plug-ins under one temporary work folder, and seeds each
 * server root with the same two-feature site. Each test hands a Callable (Deliver, Project or
 * SitePage) and its constructor arguments to Eclipse.call, gets back a map of named observations,
 * and then checks the files written to the site or the workspace. The helpers find widgets and
 * private fields by walking the control tree or the class hierarchy, while Closer dismisses
 * dialogs so the UI thread never waits for an answer.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.belvafen.service.updatesite.BrowseUpdateSiteWizardPage;
import org.belvafen.service.updatesite.CreateSiteUpdateSiteWizardPage;
import org.belvafen.service.updatesite.CreateSiteUpdateSiteWizardTreatment;
import org.belvafen.service.updatesite.SourceDestination;
import org.belvafen.service.updatesite.TreeUpdateSiteWizardTreatment;
import org.belvafen.service.updatesite.UpdateSiteWizard;
import org.belvafen.service.updatesiteproject.BrowseUpdateSiteProjectTreatment;
import org.belvafen.service.updatesiteproject.ConnectUpdateSiteProjectPage;
import org.belvafen.service.updatesiteproject.UpdateSiteProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update site wizard and the update site project wizard, driven through their pages on a
 * local site and on an FTP and an SFTP server started here on 127.0.0.1.
 */
public class UpdateSiteTest {

	/**
	 * Password of user u on both servers; the FTP/SFTP test also checks that it is not written
	 * into the workspace's connection profile file.
	 */
	private static final String PASSWORD = "secret-pw";
	/**
	 * Shared root for all fixtures: the local sites made by tests get distinct subfolders (local,
	 * project, categories), while the FTP and SFTP roots are shared by every test that delivers to
	 * them.
	 */
	private static Path work;
	/**
	 * Holds feature a in folder form, feature b as a jar, a non-zip file under a .jar name, and
	 * the plug-ins a.core and dep.
	 */
	private static Path toolAdmin;

	@BeforeClass
	public static void fixtures() throws Exception {
		work = Files.createTempDirectory("usite");
		// a "_" in the Tool Administrator path must not end up in plug-in names
		toolAdmin = work.resolve("tool_admin");
		// Feature a resolves its label from the %name key through feature.properties and includes
		// feature b. It lists com.ex.gone, which has neither a folder nor a jar under plugins, so
		// delivering it reports "source not found".
		write(toolAdmin.resolve("features/com.ex.a_1.0.0/feature.xml"), "<feature id=\"com.ex.a\" version=\"1.0.0\""
				+ " label=\"%name\" provider-name=\"P\"><description>D</description><includes id=\"com.ex.b\""
				+ " version=\"1.0.0\"/><plugin id=\"com.ex.a.core\" version=\"1.0.0\"/><plugin id=\"com.ex.gone\""
				+ " version=\"1.0.0\"/><requires><import plugin=\"com.ex.dep\"/></requires></feature>");
		write(toolAdmin.resolve("features/com.ex.a_1.0.0/feature.properties"), "name=Example A");
		// Feature b exists only as a jar whose single zip entry is feature.xml; the filter check
		// expects it hidden because feature a includes it.
		jar(toolAdmin.resolve("features/com.ex.b_1.0.0.jar"), "feature.xml", "<feature id=\"com.ex.b\" version=\"1.0.0\"/>");
		// Plain text under a .jar name; the local delivery test expects it to stay in the filtered
		// table next to com.ex.a_1.0.0.
		write(toolAdmin.resolve("features/broken_1.0.0.jar"), "no jar");
		// The import of com.ex.dep in plugin.xml is what brings dep in once the required plug-ins
		// box is ticked.
		write(toolAdmin.resolve("plugins/com.ex.a.core_1.0.0/plugin.xml"),
				"<plugin><requires><import plugin=\"com.ex.dep\"/></requires></plugin>");
		// The manifest requires org.eclipse.core.runtime, which this folder doesn't contain; the
		// local delivery with required plug-ins expects one error starting with that bundle name.
		write(toolAdmin.resolve("plugins/com.ex.a.core_1.0.0/META-INF/MANIFEST.MF"),
				"Manifest-Version: 1.0\nRequire-Bundle: org.eclipse.core.runtime\n");
		// dep exists only as a jar with a bare manifest, so the site receives it as
		// com.ex.dep_1.0.0.jar.
		jar(toolAdmin.resolve("plugins/com.ex.dep_1.0.0.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
		// Each server root gets its own seeded site before the servers start, so remote delivery
		// sees features x and y and category c1 under /site.
		Servers.start(site(work.resolve("ftp")), site(work.resolve("sftp")));
	}

	@AfterClass
	public static void stop() throws IOException {
		Servers.stop();
	}

	/** An FTP and an SFTP server on 127.0.0.1, each with the user u, serving a site under /site. */
	static class Servers {
		/**
		 * The folder that the FTP user's home directory points to; tests read the delivered files
		 * straight from it.
		 */
		static Path ftpRoot;
		/**
		 * Root of the SFTP virtual file system, so the remote path /site maps to sftpRoot/site.
		 */
		static Path sftpRoot;
		static FtpServer ftp;
		/**
		 * The port actually bound, read back after start because the listener is created with port
		 * 0.
		 */
		static int ftpPort;
		static SshServer sftp;

		/**
		 * Must run after work is set, because the SSH host key file goes under it; both servers
		 * bind only to 127.0.0.1.
		 */
		static void start(Path ftpFolder, Path sftpFolder) throws Exception {
			ftpRoot = ftpFolder;
			sftpRoot = sftpFolder;
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			// Port 0 lets the OS pick a free port, so parallel runs or busy ports don't clash.
			listener.setPort(0);
			factory.addListener("default", listener.createListener());
			PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
			// Passwords are compared as stored, so the plain PASSWORD set on the user below is
			// exactly what a login must send.
			users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
			BaseUser user = new BaseUser();
			user.setName("u");
			user.setPassword(PASSWORD);
			user.setHomeDirectory(ftpRoot.toString());
			// Write permission lets the wizard create folders and upload jars under the home
			// directory.
			user.setAuthorities(List.of(new WritePermission()));
			// The user manager is installed first, so that the save on the next line goes into the
			// manager the server will use.
			factory.setUserManager(users.createUserManager());
			factory.getUserManager().save(user);
			ftp = factory.createServer();
			ftp.start();
			// The cast to DefaultFtpServer gives access to the named listener and the port it
			// bound.
			ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();

			// what j2ssh 0.2.9 speaks
			sftp = SshServer.setUpDefaultServer();
			sftp.setHost("127.0.0.1");
			sftp.setPort(0);
			// The host key is generated into the work folder; RSA matches the single signature
			// factory set below.
			SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(work.resolve("host.key"));
			hostKey.setAlgorithm("RSA");
			sftp.setKeyPairProvider(hostKey);
			// Only diffie-hellman group 1 key exchange, 3DES-CBC, HMAC-SHA1 and RSA signatures are
			// offered, so a client must negotiate exactly these.
			sftp.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg1),
					ServerBuilder.DH2KEX));
			sftp.setCipherFactories(List.of(BuiltinCiphers.tripledescbc));
			sftp.setMacFactories(List.of(BuiltinMacs.hmacsha1));
			sftp.setSignatureFactories(List.of(BuiltinSignatures.rsa));
			// Accepts only user u with PASSWORD; the refused login test relies on any other
			// password failing here.
			sftp.setPasswordAuthenticator((name, password, session) -> "u".equals(name) && PASSWORD.equals(password));
			sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
			// Each session is rooted at sftpRoot, so every path the client sends resolves inside
			// it.
			sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
			sftp.start();
		}

		static void stop() throws IOException {
			ftp.stop();
			sftp.stop();
		}
	}

	@Test
	public void deliversFeaturesPluginsAndSiteXmlToALocalSite() throws Exception {
		// site() returns the root, so the site itself is its site subfolder, just as on the
		// servers.
		Path site = site(work.resolve("local")).resolve("site");
		// Arguments follow the Deliver constructor: protocol 2 (File) with no port or password,
		// the local site path, the Tool Administrator folder, and true to also try the filter and
		// the required plug-ins.
		Map<String, Object> result = Eclipse.call(Deliver.class, 2, 0, "", site.toString(), toolAdmin.toString(), true);
		// the filter hides the included feature b; the broken jar stays
		assertEquals(List.of("broken_1.0.0.jar", "com.ex.a_1.0.0"), result.get("filtered"));
		// x and y were already on the site; a arrives as a jar although it was a folder, and b
		// comes along as the feature a includes.
		assertEquals(List.of("com.ex.a_1.0.0.jar", "com.ex.b_1.0.0.jar", "com.ex.x_1.0.0.jar", "com.ex.y_2.0.0.jar"),
				list(site.resolve("features")));
		// com.ex.dep is required (box ticked), under its own version
		assertEquals(List.of("com.ex.a.core_1.0.0.jar", "com.ex.dep_1.0.0.jar"), list(site.resolve("plugins")));
		assertSiteXml(site);
		// The only dialog noted has the title IO Error; Closer records ErrorDialog entries by
		// title alone.
		assertEquals(List.of("IO Error"), result.get("dialogs"));
		List<?> errors = (List<?>) result.get("errors");
		// Two errors: the absent com.ex.gone plug-in and the unresolved org.eclipse.core.runtime
		// requirement, the latter matched by prefix only.
		assertEquals(2, errors.size());
		assertTrue(errors.contains("com.ex.gone_1.0.0: source not found"));
		assertTrue(errors.toString(), errors.stream().anyMatch(e -> e.toString().startsWith("org.eclipse.core.runtime_")));
	}

	@Test
	public void deliversToAnFtpAndAnSftpSite() throws Exception {
		// Each row holds the protocol, the port and the local folder that backs that server's
		// root: 0 is FTP, 1 is SFTP.
		for (Object[] server : new Object[][] { { 0, Servers.ftpPort, Servers.ftpRoot },
				{ 1, Servers.sftp.getPort(), Servers.sftpRoot } }) {
			// required is false here, so only the a.core plug-in listed by feature a is delivered,
			// and dep is not.
			Map<String, Object> result = Eclipse.call(Deliver.class, server[0], server[1], PASSWORD, "/site",
					toolAdmin.toString(), false);
			Path site = ((Path) server[2]).resolve("site");
			// Only the absent com.ex.gone is expected; the local test's second error about
			// org.eclipse.core.runtime must not appear when required is false.
			assertEquals(List.of("com.ex.gone_1.0.0: source not found"), result.get("errors"));
			assertEquals(List.of("com.ex.a_1.0.0.jar", "com.ex.b_1.0.0.jar", "com.ex.x_1.0.0.jar", "com.ex.y_2.0.0.jar"),
					list(site.resolve("features")));
			assertEquals(List.of("com.ex.a.core_1.0.0.jar"), list(site.resolve("plugins")));
			assertSiteXml(site);
		}
		// The SFTP port and user u must appear in the workspace metadata's profile file, and the
		// password must not.
		String profiles = Files.readString(Eclipse.workspace.toPath().resolve(".metadata/connection_profile.xml"));
		assertTrue(profiles, profiles.contains("port=\"" + Servers.sftp.getPort() + "\"") && profiles.contains("username=\"u\""));
		assertFalse(profiles.contains(PASSWORD));
	}

	@Test
	public void refusedLoginShowsTheErrorAndLeavesTheSiteUntouched() throws Exception {
		// Snapshot of the SFTP site's features before the wrong password is tried, to show that
		// nothing was written.
		List<String> before = list(Servers.sftpRoot.resolve("site/features"));
		Map<String, Object> result = Eclipse.call(Deliver.class, 1, Servers.sftp.getPort(), "wrong", "/site",
				toolAdmin.toString(), false);
		// The port changes with each run, so the message is matched with \d+ rather than compared
		// literally.
		assertTrue(result.toString(), ((List<?>) result.get("dialogs")).get(0).toString()
				.matches("Connection error: The connection to 127.0.0.1:\\d+ failed : Authentication refused for u"));
		// complete is the browse page's isPageComplete, read right after Next; a refused
		// connection leaves it false.
		assertEquals(Boolean.FALSE, result.get("complete"));
		assertEquals(before, list(Servers.sftpRoot.resolve("site/features")));
		// the browse page gives the Tool Administrator path the width it needs
		assertEquals(Boolean.TRUE, result.get("toolAdminShown"));
	}

	@Test
	public void projectWizardMakesAFeatureOfChosenSiteFeatures() throws Exception {
		// Files for the project image and the two licence pages, each holding its own name as
		// content; missing.html is never written, so the first check fails.
		Path files = work.resolve("files");
		for (String name : new String[] { "eclipse_update_120.jpg", "cpl-v10.html", "license.html" })
			write(files.resolve(name), name);
		Path local = site(work.resolve("project")).resolve("site");
		// Rows of protocol, port and site path: the local folder (2), then the FTP (0) and SFTP
		// (1) servers, each at /site.
		Object[][] sites = { { 2, 0, local.toString() }, { 0, Servers.ftpPort, "/site" },
				{ 1, Servers.sftp.getPort(), "/site" } };
		for (Object[] site : sites) {
			// One workspace project per protocol (project2, project0, project1), so the three runs
			// don't collide.
			String project = "project" + site[0];
			Map<String, Object> result = Eclipse.call(Project.class, site[0], site[1], site[2], files.toString(), project);
			Path target = Eclipse.workspace.toPath().resolve(project);
			assertEquals(List.of(), result.get("errors"));
			// The project gets the new feature folder plus the two chosen jars; names starting
			// with a dot, such as .project, are left out.
			assertEquals(List.of("com.ex.all_2.1.0", "com.ex.x_1.0.0.jar", "com.ex.y_2.0.0.jar"),
					list(target).stream().filter(f -> !f.startsWith(".")).collect(Collectors.toList()));
			assertEquals(List.of("cpl-v10.html", "eclipse_update_120.jpg", "feature.xml", "license.html"),
					list(target.resolve("com.ex.all_2.1.0")));
			String xml = Files.readString(target.resolve("com.ex.all_2.1.0/feature.xml"));
			// The chosen site features must appear as includes carrying their own versions.
			for (String part : new String[] { "id=\"com.ex.all\"", "version=\"2.1.0\"", "provider-name=\"Prov\"",
					"primary=\"false\"", "url=\"http://d\">Desc</description>", "<includes id=\"com.ex.x\" version=\"1.0.0\"/>",
					"<includes id=\"com.ex.y\" version=\"2.0.0\"/>" })
				assertTrue(xml, xml.contains(part));
			// No label is ever set, so feature.xml must carry no label attribute.
			assertFalse(xml, xml.contains("label="));
			assertEquals(Boolean.TRUE, result.get("refreshed"));
			// In the order Project.make adds them: missing.html refused; the image, public licence
			// and agreement accepted; then canFinish true once name and version are filled.
			assertEquals(List.of(false, true, true, true, true), result.get("checks"));
			// a cleared required value takes Finish away again
			assertEquals(Boolean.FALSE, result.get("finishWithoutVersion"));
			// a missing licence file was refused first
			assertEquals(List.of("Invalid file: The Software Agreement must be an existing .html, .htm file : "
					+ files.resolve("missing.html")), result.get("dialogs"));
		}
	}

	@Test
	public void sitePageKeepsCategoriesNamesAndReportsItsUpload() throws Exception {
		Path site = site(work.resolve("categories")).resolve("site");
		// A separate Tool Administrator in which plug-in p imports q at version 1.0.0, used only
		// for the required plug-in naming check.
		Path admin = work.resolve("required");
		write(admin.resolve("plugins/p_1.0.0/plugin.xml"),
				"<plugin><requires><import plugin=\"q\" version=\"1.0.0\"/></requires></plugin>");
		jar(admin.resolve("plugins/q_1.0.0.jar"), "plugin.xml", "<plugin/>");
		// SitePage needs the SFTP port only for its final upload of site.xml.
		Map<String, Object> result = Eclipse.call(SitePage.class, site.toString(), admin.toString(), Servers.sftp.getPort());
		// a feature of site.xml added again as a jar keeps its category
		assertEquals(List.of("com.ex.x_1.0.0"), result.get("c1"));
		// what is typed for a new category, up to the click on Create Category, leaves the selected one as it was
		assertEquals(List.of("c1", "C1"), result.get("kept"));
		assertEquals("C2", result.get("created"));
		// the features of a deleted category come back to the top
		assertEquals(List.of("c2", "com.ex.x_1.0.0", "com.ex.y_2.0.0"), result.get("top"));
		// a required plug-in is named with the version of its import
		assertEquals(List.of("p_1.0.0", "q_1.0.0"), result.get("required"));
		// a failed SFTP upload of site.xml is reported
		assertEquals(1, ((List<?>) result.get("errors")).size());
	}

	private static void assertSiteXml(Path site) throws IOException {
		String xml = Files.readString(site.resolve("site.xml"));
		// (?s) lets .* span the line breaks of the written XML, and \s* allows any indentation
		// before feature a's category.
		assertTrue(xml, xml.matches("(?s).*<feature id=\"com.ex.a\" url=\"features/com.ex.a_1.0.0.jar\" version=\"1.0.0\">"
				+ "\\s*<category name=\"c1\"/>.*"));
		assertTrue(xml, xml.contains("id=\"com.ex.x\"") && xml.contains("<category-def label=\"C1\" name=\"c1\""));
	}

	/** A local update site: two features in category c1, no plug-in. */
	private static Path site(Path root) throws IOException {
		jar(root.resolve("site/features/com.ex.x_1.0.0.jar"), "feature.xml", "<feature id=\"com.ex.x\" version=\"1.0.0\"/>");
		jar(root.resolve("site/features/com.ex.y_2.0.0.jar"), "feature.xml", "<feature id=\"com.ex.y\" version=\"2.0.0\"/>");
		// Created empty so that list() on plugins works even when nothing was delivered, since
		// Files.list throws on a missing folder.
		Files.createDirectories(root.resolve("site/plugins"));
		write(root.resolve("site/site.xml"), "<site><feature url=\"features/com.ex.x_1.0.0.jar\" id=\"com.ex.x\""
				+ " version=\"1.0.0\"><category name=\"c1\"/></feature><feature url=\"features/com.ex.y_2.0.0.jar\""
				+ " id=\"com.ex.y\" version=\"2.0.0\"/><category-def name=\"c1\" label=\"C1\"/></site>");
		// Returns root, not root/site: the servers take root as their home, and callers resolve
		// site themselves.
		return root;
	}

	/**
	 * Parent folders are created first so a deep path can be written in one call; an existing file
	 * is overwritten.
	 */
	private static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/**
	 * Builds a one-entry zip, which is all a .jar is to the code that reads it; getBytes uses the
	 * platform charset, which is enough for the ASCII content used here.
	 */
	private static void jar(Path file, String entry, String content) throws IOException {
		Files.createDirectories(file.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes());
		}
	}

	/**
	 * Returns names only, sorted so they compare against fixed lists; throws if dir does not
	 * exist, and closing the stream releases the directory handle.
	 */
	private static List<String> list(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	/** A wizard dialog whose Next and Finish a job presses. */
	static class Dialog extends WizardDialog {
		/**
		 * Parented to the active workbench window, so it must be built on the UI thread;
		 * setBlockOnOpen(false) must come before open() so that open returns at once and the
		 * caller can drive the pages.
		 */
		Dialog(IWizard wizard) {
			super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			setBlockOnOpen(false);
			open();
		}

		/**
		 * Exposes the protected nextPressed and finishPressed so a job can press the buttons
		 * without events.
		 */
		void next() {
			nextPressed();
		}

		void finish() {
			finishPressed();
		}
	}

	/** Closes each message and error dialog as it opens, and notes its title and message. */
	static class Closer implements Runnable {
		/**
		 * Each entry is "title: message" for a MessageDialog and only the title for an
		 * ErrorDialog.
		 */
		final List<String> seen = new ArrayList<String>();
		/**
		 * Set by a job when it is done; the next timer tick then returns without rescheduling,
		 * which ends the loop.
		 */
		boolean stopped;

		/**
		 * The first pass runs at once and queues the timer, so a Closer must be made on the UI
		 * thread, where Display.getCurrent() is not null.
		 */
		Closer() {
			run();
		}

		public void run() {
			if (stopped)
				return;
			// A modal dialog runs its own event loop, in which this timer still fires, so a dialog
			// that blocks in open() is closed from inside that loop.
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.isVisible() && (shell.getData() instanceof MessageDialog || shell.getData() instanceof ErrorDialog)) {
					// field() searches from the dialog's class up through its super classes for a
					// field named message.
					String message = field(shell.getData(), "message");
					seen.add(shell.getText() + (shell.getData() instanceof ErrorDialog ? "" : ": " + message));
					((IconAndMessageDialog) shell.getData()).close();
				}
			}
			// Reschedules itself every 100 ms until stopped is set.
			Display.getCurrent().timerExec(100, this);
		}
	}

	/** Opens a wizard and fills its connection page (protocol 0 FTP, 1 SSH, 2 File). */
	static Dialog open(UpdateSiteWizard wizard, int protocol, int port, String password, String path) {
		// The dialog is opened first so that the connection page's widgets exist before they are
		// filled.
		Dialog dialog = new Dialog(wizard);
		ConnectUpdateSiteProjectPage connect = wizard.getConnectionPage();
		connect.getProtocolCob().select(protocol);
		// select() sends no event in SWT, so Selection is fired by hand to let the page react to
		// the protocol change.
		connect.getProtocolCob().notifyListeners(SWT.Selection, new Event());
		connect.getAddrTxt().setText("127.0.0.1");
		connect.getPortTxt().setText(String.valueOf(port));
		connect.getLoginTxt().setText("u");
		((Text) field(connect, "passTxt")).setText(password);
		// The path on the server, or the local folder for File.
		connect.getUSPath().setText(path);
		return dialog;
	}

	/** Delivers com.ex.a of the Tool Administrator folder to a site. */
	static class Deliver implements Callable<Map<String, Object>> {
		private final int protocol;
		private final int port;
		private final String password;
		private final String site;
		private final String toolAdmin;
		/**
		 * When true, the job also tries the included-feature filter and ticks the box that adds
		 * required plug-ins.
		 */
		private final boolean required;

		Deliver(int protocol, int port, String password, String site, String toolAdmin, boolean required) {
			this.protocol = protocol;
			this.port = port;
			this.password = password;
			this.site = site;
			this.toolAdmin = toolAdmin;
			this.required = required;
		}

		/**
		 * The previous java.io.tmpdir is restored in finally, even when the UI job throws, so the
		 * swap never outlives this call.
		 */
		public Map<String, Object> call() throws Exception {
			String tmp = System.getProperty("java.io.tmpdir");
			// the local copy of a remote site goes to the temporary folder
			System.setProperty("java.io.tmpdir", Files.createTempDirectory("tmp").toString());
			try {
				return Workbench.ui(this::deliver);
			} finally {
				System.setProperty("java.io.tmpdir", tmp);
			}
		}

		/**
		 * The steps follow the page order: connection, then Next to browse, Next to required
		 * plug-ins, Next to the site page, and Finish.
		 */
		private Map<String, Object> deliver() {
			Map<String, Object> result = new HashMap<String, Object>();
			Closer closer = new Closer();
			UpdateSiteWizard wizard = new UpdateSiteWizard();
			wizard.setUpdateSiteToolAdminPath(toolAdmin);
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			Dialog dialog = open(wizard, protocol, port, password, site);
			dialog.next();
			BrowseUpdateSiteWizardPage browse = wizard.getSelectionPage();
			// Read right after the first Next; a failed connection keeps the browse page
			// incomplete.
			result.put("complete", browse.isPageComplete());
			Text toolAdminText = firstText(browse.getControl());
			// True when the first Text of the browse page is at least as wide as its preferred
			// width for its current text.
			result.put("toolAdminShown", toolAdminText.getSize().x >= toolAdminText.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			// The Closer's own list goes in, so dialogs noted later in the run still show in the
			// result.
			result.put("dialogs", closer.seen);
			// Only a remote protocol can fail to connect; on that path Closer is stopped and the
			// dialog closed before anything is delivered.
			if (!wizard.isConnected() && protocol != 2) {
				closer.stopped = true;
				dialog.close();
				return result;
			}
			// For a local site the path is typed and KeyUp fired, since setText sends Modify but
			// not KeyUp to the page's key listener.
			if (protocol == 2) {
				Text text = field(browse, "updateSiteBrowseText");
				text.setText(site);
				text.notifyListeners(SWT.KeyUp, new Event());
			}
			Table tableTA = field(browse, "tableTA");
			if (required) {
				// The filter is switched on only to capture the table, then off again, so the rest
				// of the run sees the full table.
				Button filter = button(browse.getControl(), "Filter the included Features");
				filter.setSelection(true);
				filter.notifyListeners(SWT.Selection, new Event());
				result.put("filtered", Arrays.stream(tableTA.getItems()).map(TableItem::getText).collect(Collectors.toList()));
				filter.setSelection(false);
				filter.notifyListeners(SWT.Selection, new Event());
			}
			// Selects the row of feature a; if no row matches, Add is fired with whatever
			// selection the table already has.
			for (TableItem item : tableTA.getItems())
				if (item.getText().equals("com.ex.a_1.0.0"))
					tableTA.setSelection(item);
			// Fired like a click on Add while feature a is selected.
			browse.getAddButton().notifyListeners(SWT.Selection, new Event());
			dialog.next();
			if (required) {
				Button box = button(wizard.getRequiredPage().getControl(), "Add the plug-ins required by the features and plug-ins");
				box.setSelection(true);
				box.notifyListeners(SWT.Selection, new Event());
				// Waits, with the event loop running, until the required page reports itself
				// complete, and fails after 60 s.
				spin(() -> wizard.getRequiredPage().isPageComplete());
			}
			dialog.next();
			// as a drag of the feature onto the category
			((CreateSiteUpdateSiteWizardPage) dialog.getCurrentPage()).getTreatment().setCategoryToFeature("com.ex.a_1.0.0", "c1");
			// Closer is stopped only after Finish, so dialogs raised while the site is written,
			// such as IO Error, are noted.
			dialog.finish();
			closer.stopped = true;
			// Copied out of the wizard's vector so the result keeps the errors as they stood at
			// Finish.
			result.put("errors", new ArrayList<Object>(wizard.getIOErrorVector()));
			return result;
		}
	}

	/** Makes the feature com.ex.all_2.1.0 of the site features x and y in a new project. */
	static class Project implements Callable<Map<String, Object>> {
		private final int protocol;
		private final int port;
		private final String site;
		private final String files;
		/**
		 * Name of the workspace project that receives the new feature.
		 */
		private final String project;

		Project(int protocol, int port, String site, String files, String project) {
			this.protocol = protocol;
			this.port = port;
			this.site = site;
			this.files = files;
			this.project = project;
		}

		/**
		 * The project is created and opened before the wizard is built, and then passed to it as
		 * the selection.
		 */
		public Map<String, Object> call() throws Exception {
			IProject target = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
			target.create(null);
			target.open(null);
			String tmp = System.getProperty("java.io.tmpdir");
			System.setProperty("java.io.tmpdir", Files.createTempDirectory("tmp").toString());
			try {
				return Workbench.ui(() -> make(target));
			} finally {
				System.setProperty("java.io.tmpdir", tmp);
			}
		}

		private Map<String, Object> make(IProject target) {
			Closer closer = new Closer();
			UpdateSiteProjectWizard wizard = new UpdateSiteProjectWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(target));
			Dialog dialog = open(wizard, protocol, port, PASSWORD, site);
			dialog.next();
			Object browse = dialog.getCurrentPage();
			if (protocol == 2) {
				// what the local browse does once its folder dialog gave the site folder
				BrowseUpdateSiteProjectTreatment treatment = field(browse, "treatment");
				// checkPath's result is joined straight to features/ below with no separator
				// added.
				String path = UpdateSiteWizard.checkPath(site, true);
				wizard.setUpdateSitePath(path);
				// Folder features are mapped first, jar features are then added into the same map,
				// and the table is filled from that map.
				treatment.setMapContentRepositoryPluginFeatureUS(treatment.initializeMap(path + "features/"));
				treatment.getMapUS().putAll(treatment.initializeMapWithJarFile(path + "features/"));
				treatment.displayMap(treatment.getMapUS(), field(browse, "tableUS"));
				((Text) field(browse, "updateSiteBrowseText")).setText(path);
			}
			Table tableUS = field(browse, "tableUS");
			// Each jar is selected and added in turn, so both end up chosen.
			for (String name : new String[] { "com.ex.x_1.0.0.jar", "com.ex.y_2.0.0.jar" }) {
				for (TableItem item : tableUS.getItems())
					if (item.getText().equals(name))
						tableUS.setSelection(item);
				button(((WizardPage) browse).getControl(), "Add").notifyListeners(SWT.Selection, new Event());
			}
			dialog.next();
			// as the Browse buttons of the feature page do with the chosen files
			List<Boolean> checks = new ArrayList<Boolean>();
			// This refused path is what raises the single Invalid file dialog the test expects.
			checks.add(wizard.checkFilePath("Software Agreement", files + "/missing.html"));
			checks.add(wizard.checkFilePath("Project image", files + "/eclipse_update_120.jpg"));
			checks.add(wizard.checkFilePath("Public License", files + "/cpl-v10.html"));
			checks.add(wizard.checkFilePath("Software Agreement", files + "/license.html"));
			// The paths are set directly, as the Browse buttons would after their checks.
			wizard.setEclipseUpdateJpgPath(files + "/eclipse_update_120.jpg");
			wizard.setCplV10HtmlPath(files + "/cpl-v10.html");
			wizard.setLicenceHtmlPath(files + "/license.html");
			Object feature = dialog.getCurrentPage();
			((Text) field(feature, "featureNameText")).setText("com.ex.all");
			((Text) field(feature, "featureVersionText")).setText("2.1.0");
			// Provider, description and its URL go straight to the wizard; no label is set.
			wizard.setProviderNameFeatureProject("Prov");
			wizard.setDescriptionFeatureProject("Desc");
			wizard.setUrlDescriptionFeatureProject("http://d");
			// The fifth check: canFinish with name and version filled, expected true.
			checks.add(wizard.canFinish());
			((Text) field(feature, "featureVersionText")).setText("");
			// With the version cleared, canFinish is expected to be false; the version is typed
			// back before Finish.
			boolean finishWithoutVersion = wizard.canFinish();
			((Text) field(feature, "featureVersionText")).setText("2.1.0");
			dialog.finish();
			closer.stopped = true;
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("errors", new ArrayList<Object>(wizard.getIOErrorVector()));
			result.put("dialogs", closer.seen);
			result.put("checks", checks);
			result.put("finishWithoutVersion", finishWithoutVersion);
			// exists() reads the workspace resource tree, so this is true only if the project was
			// refreshed after the feature was written.
			result.put("refreshed", target.getFile("com.ex.all_2.1.0/feature.xml").exists());
			return result;
		}
	}

	/** Edits the categories of the last page of the wizard on a local site, then uploads its site.xml by SFTP. */
	static class SitePage implements Callable<Map<String, Object>> {
		private final String site;
		private final String toolAdmin;
		private final int port;

		SitePage(String site, String toolAdmin, int port) {
			this.site = site;
			this.toolAdmin = toolAdmin;
			this.port = port;
		}

		public Map<String, Object> call() throws Exception {
			return Workbench.ui(this::edit);
		}

		private Map<String, Object> edit() throws Exception {
			Map<String, Object> result = new HashMap<String, Object>();
			UpdateSiteWizard wizard = new UpdateSiteWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			Dialog dialog = new Dialog(wizard);
			try {
				// A large shell so that the category section and its Create Category button have
				// room to be laid out.
				dialog.getShell().setSize(1100, 750);
				wizard.setUpdateSitePath(UpdateSiteWizard.checkPath(site, true));
				// Puts x among the features to add, with no value, before the site page is built.
				wizard.getMapAddPluginFeatureUS().put("com.ex.x_1.0.0.jar", null);
				// The site page is shown directly, skipping the connection and browse pages.
				CreateSiteUpdateSiteWizardPage page = field(wizard, "createSitePage");
				dialog.showPage(page);
				Tree tree = field(page, "tree");
				// The first top item is taken to be c1, the only category the seeded site.xml
				// defines.
				TreeItem c1 = tree.getItem(0);
				result.put("c1", Arrays.stream(c1.getItems()).map(TreeItem::getText).collect(Collectors.toList()));
				tree.setSelection(c1);
				// setSelection fires no event, so Selection is sent to let the page treat c1 as
				// the selected category.
				tree.notifyListeners(SWT.Selection, new Event());
				Object section = field(page, "categorySection");
				// The section is expanded through its setExpanded(boolean) method, found by
				// reflection, and the page is laid out again so Create Category gets a size and
				// position.
				section.getClass().getMethod("setExpanded", boolean.class).invoke(section, true);
				((Composite) page.getControl()).layout(true, true);
				Button create = button(page.getControl(), "Create Category");
				// the pointer on Create Category, once the dialog is laid out
				while (Display.getCurrent().readAndDispatch())
					;
				// After the pending events have been drained, the pointer is set on the button's
				// centre, converted to display coordinates.
				Display.getCurrent().setCursorLocation(create.toDisplay(create.getSize().x / 2, create.getSize().y / 2));
				// Each field gets FocusIn, then the text, then FocusOut, as typing and leaving it
				// would; kept then checks that c1 is unchanged.
				for (String[] typed : new String[][] { { "catNameInput", "c2" }, { "catLabelInput", "C2" } }) {
					Text text = field(page, typed[0]);
					text.notifyListeners(SWT.FocusIn, new Event());
					text.setText(typed[1]);
					text.notifyListeners(SWT.FocusOut, new Event());
				}
				CreateSiteUpdateSiteWizardTreatment treatment = page.getTreatment();
				result.put("kept", List.of(treatment.getName("c1"), treatment.getLabel("c1")));
				// else its message box would wait for an answer
				if (treatment.categoryExists("c1"))
					create.notifyListeners(SWT.Selection, new Event());
				// The new category's label is read through its name, c2.
				result.put("created", treatment.getLabel("c2"));
				// Finds c1 again among the top items; get() throws if it is gone.
				tree.setSelection(Arrays.stream(tree.getItems()).filter(i -> i.getText().equals("c1")).findFirst().get());
				Event delete = new Event();
				// A Delete key press, sent to the tree as KeyDown with the category selected.
				delete.keyCode = SWT.DEL;
				tree.notifyListeners(SWT.KeyDown, delete);
				// The tree is rebuilt from the treatment before its top items are read.
				treatment.updateTree(tree);
				result.put("top", Arrays.stream(tree.getItems()).map(TreeItem::getText).sorted().collect(Collectors.toList()));

				// Switches the Tool Administrator to the required folder for the plug-in naming
				// check.
				wizard.setUpdateSiteToolAdminPath(UpdateSiteWizard.checkPath(toolAdmin, true));
				Map<Object, Object> required = new HashMap<Object, Object>();
				TreeUpdateSiteWizardTreatment requiredTreatment = field(wizard.getRequiredPage(), "treatment");
				// A fresh TreeItem on the required page's tree receives p, and the map collects
				// the plug-in names found, expected to be p_1.0.0 and q_1.0.0.
				requiredTreatment.addRequiredPlugin(new TreeItem((Tree) field(wizard.getRequiredPage(), "tree"), SWT.NONE),
						new SourceDestination("p_1.0.0", toolAdmin + "/plugins/p_1.0.0", site + "/plugins/"), required);
				// String.valueOf accepts keys of any type, and sorting gives a stable order.
				result.put("required", required.keySet().stream().map(String::valueOf).sorted().collect(Collectors.toList()));

				// Connects to the SFTP server through setters rather than the connection page,
				// then marks the protocol as SSH (1).
				wizard.setHost("127.0.0.1");
				wizard.setPort(port);
				wizard.setUsername("u");
				wizard.setPassword(PASSWORD);
				wizard.createConnectionSSH();
				wizard.setProtocolConnex(1);
				((Text) field(wizard.getSelectionPage(), "updateSiteBrowseText")).setText("/missing");
				treatment.createSiteXML();
				result.put("errors", new ArrayList<Object>(wizard.getIOErrorVector()));
			} finally {
				// Disconnect and close run even if a step above throws, so neither the SSH session
				// nor the dialog carries over into later tests.
				wizard.disconnect();
				dialog.close();
			}
			return result;
		}
	}

	/**
	 * Runs the UI event loop until the condition holds, sleeping whenever no event is pending;
	 * must run on the UI thread, and throws IllegalStateException after 60 s.
	 */
	static void spin(BooleanSupplier until) {
		long end = System.currentTimeMillis() + 60000;
		while (!until.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("Timed out");
			if (!Display.getCurrent().readAndDispatch())
				Display.getCurrent().sleep();
		}
	}

	/**
	 * Depth-first search for the first Button whose text matches exactly, mnemonic included;
	 * returns null if none, so a caller that goes on to use it fails with NullPointerException.
	 */
	static Button button(Control control, String text) {
		if (control instanceof Button && text.equals(((Button) control).getText()))
			return (Button) control;
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Button button = button(child, text);
			if (button != null)
				return button;
		}
		return null;
	}

	/**
	 * Depth-first in child order, so "first" is the first Text in the page's widget tree; returns
	 * null if there is none.
	 */
	static Text firstText(Control control) {
		if (control instanceof Text)
			return (Text) control;
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Text text = firstText(child);
			if (text != null)
				return text;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// in the super class
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
