package org.belvafen.service.updatesite;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.belvafen.bus.core.CorePlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ftp.FtpException;
import org.eclipse.ftp.IDirectoryEntry;
import org.eclipse.ftp.internal.FTPClient;
import org.osgi.framework.Version;

/**
 * File treatments of the update site wizards: local files, jars and FTP transfers.
 */
public class FilesTreatment
{
	/** The entries read from a jar by createTempFileFromJar, by kind. */
	private static final String[] JAR_ENTRIES = {"feature.xml", "plugin.xml", "plugin.properties", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		"feature.properties", "META-INF/MANIFEST.MF"}; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Deletes a file, or a folder with its content. Nothing happens for a missing file.
	 */
	public static void emptyFile(File file)
	{
		File[] content = file.listFiles();
		for (int i = 0; content != null && i < content.length; i++)
		{
			emptyFile(content[i]);
		}
		file.delete();
	}

	/**
	 * Extracts an entry of a jar to a new temporary file. When the jar cannot be read or lacks the entry, the
	 * returned file does not exist.
	 * 
	 * @param jar the jar
	 * @param tempName the name the temporary file is made after
	 * @param kind 0 feature.xml, 1 plugin.xml, 2 plugin.properties, 3 feature.properties, 4 META-INF/MANIFEST.MF
	 * @return the temporary file
	 */
	public static File createTempFileFromJar(File jar, String tempName, int kind) throws IOException
	{
		int dot = tempName.lastIndexOf('.');
		String prefix = dot > 0 ? tempName.substring(0, dot) : tempName;
		File temp = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, dot > 0 ? tempName //$NON-NLS-1$
			.substring(dot) : null);
		temp.deleteOnExit();
		ZipFile zip = null;
		try
		{
			zip = new ZipFile(jar);
			ZipEntry entry = zip.getEntry(JAR_ENTRIES[kind]);
			if (entry == null)
			{
				CorePlugin.log(FilesTreatment.class, JAR_ENTRIES[kind] + " not found in " + jar, IStatus.INFO);
				temp.delete();
				return temp;
			}
			InputStream in = zip.getInputStream(entry);
			try
			{
				Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			CorePlugin.log(FilesTreatment.class, "Error while reading " + jar + " : " + e.getMessage(), IStatus.WARNING);
			temp.delete();
		}
		finally
		{
			if (zip != null)
			{
				zip.close();
			}
		}
		return temp;
	}

	/**
	 * Translates a "%key" value through a properties file.
	 * 
	 * @param value a value, e.g. "%name"
	 * @param properties the properties file, which may be missing
	 * @return the value of the key in the properties file, or the value itself
	 */
	public static String analyzeString(String value, File properties)
	{
		if (value == null || !value.startsWith("%") || properties == null || !properties.isFile()) //$NON-NLS-1$
		{
			return value;
		}
		Properties keys = new Properties();
		try
		{
			InputStream in = new FileInputStream(properties);
			try
			{
				keys.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			CorePlugin.log(FilesTreatment.class, "Error while reading " + properties + " : " + e.getMessage(),
				IStatus.WARNING);
		}
		return keys.getProperty(value.substring(1), value);
	}

	/**
	 * Sets the state of an entry: 2 when its destination holds it (as is or as a jar), 1 when its source
	 * cannot be found, else 3.
	 */
	public static void autoState(SourceDestination sd)
	{
		if (new File(sd.getDestination(), sd.getName()).exists()
			|| new File(sd.getDestination(), sd.getName() + ".jar").exists()) //$NON-NLS-1$
		{
			sd.setState(SourceDestination.INSTALLED);
		}
		else if (resolveSource(sd.getSource()) == null)
		{
			sd.setState(SourceDestination.MISSING);
		}
		else
		{
			sd.setState(SourceDestination.TO_INSTALL);
		}
	}

	/**
	 * The existing file of a source: the path itself, the path with ".jar", or the highest version of the path
	 * without version.
	 * 
	 * @return the existing path, or null
	 */
	public static String resolveSource(String path)
	{
		if (path == null)
		{
			return null;
		}
		if (isFileExists(path))
		{
			return path;
		}
		if (isFileExists(path + ".jar")) //$NON-NLS-1$
		{
			return path + ".jar"; //$NON-NLS-1$
		}
		return getFileWithVersionFromNoVersion(path);
	}

	public static boolean isFileExists(String path)
	{
		return new File(path).exists();
	}

	/**
	 * @return true when the folder of the path holds an entry named after the last segment of the path and a
	 *         version ("name_version", a folder or a jar)
	 */
	public static boolean isFileExistsWithoutVersion(String path)
	{
		return getFileWithVersionFromNoVersion(path) != null;
	}

	/**
	 * @return the absolute path of the highest version ("name_version" or "name_version.jar") of the last segment
	 *         of the path in its folder, or null
	 */
	public static String getFileWithVersionFromNoVersion(String path)
	{
		File file = new File(path);
		final String prefix = file.getName() + "_"; //$NON-NLS-1$
		File[] entries = file.getAbsoluteFile().getParentFile().listFiles(new FileFilter()
		{
			public boolean accept(File entry)
			{
				return entry.getName().startsWith(prefix);
			}
		});
		File highest = null;
		for (int i = 0; entries != null && i < entries.length; i++)
		{
			if (highest == null || version(entries[i], prefix).compareTo(version(highest, prefix)) > 0)
			{
				highest = entries[i];
			}
		}
		return highest == null ? null : highest.getAbsolutePath();
	}

	private static Version version(File entry, String prefix)
	{
		String version = entry.getName().substring(prefix.length());
		if (version.endsWith(".jar")) //$NON-NLS-1$
		{
			version = version.substring(0, version.length() - 4);
		}
		try
		{
			return Version.parseVersion(version);
		}
		catch (IllegalArgumentException e)
		{
			return Version.emptyVersion;
		}
	}

	/**
	 * Copies a jar as is, or packs a folder into "folder name.jar", into a folder.
	 * 
	 * @param source a jar or a folder
	 * @param destinationDir the folder to copy to, made if missing
	 * @return the copy
	 */
	public static File copyAsJar(File source, File destinationDir) throws IOException
	{
		destinationDir.mkdirs();
		if (!source.isDirectory())
		{
			File copy = new File(destinationDir, source.getName());
			Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return copy;
		}
		File jar = new File(destinationDir, source.getName() + ".jar"); //$NON-NLS-1$
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
		try
		{
			addToJar(out, source, ""); //$NON-NLS-1$
		}
		finally
		{
			out.close();
		}
		return jar;
	}

	private static void addToJar(ZipOutputStream out, File folder, String entryPrefix) throws IOException
	{
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				addToJar(out, files[i], entryPrefix + files[i].getName() + "/"); //$NON-NLS-1$
			}
			else
			{
				out.putNextEntry(new ZipEntry(entryPrefix + files[i].getName()));
				Files.copy(files[i].toPath(), out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Downloads a file, or a folder with its content, of a remote folder into a local folder.
	 * 
	 * @param remoteDir the remote folder, ending with "/"
	 * @param localDir the local folder, ending with a separator
	 * @param entry the entry of the remote folder
	 * @param client the connected FTP client
	 * @param monitor a progress monitor, or null
	 */
	public static void copyPluginFeatureFromFTP(String remoteDir, String localDir, IDirectoryEntry entry,
		FTPClient client, IProgressMonitor monitor) throws IOException, FtpException
	{
		File local = new File(localDir, entry.getName());
		if (entry.isDirectory())
		{
			local.mkdirs();
			String remote = remoteDir + entry.getName() + "/"; //$NON-NLS-1$
			IDirectoryEntry[] entries = client.listFiles(remote, false, monitor);
			for (int i = 0; i < entries.length; i++)
			{
				copyPluginFeatureFromFTP(remote, UpdateSiteWizard.checkPath(local.getPath(), true), entries[i], client,
					monitor);
			}
			return;
		}
		OutputStream out = new FileOutputStream(local);
		try
		{
			client.getFile(remoteDir + entry.getName(), out, monitor);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Uploads a local file to an FTP server.
	 * 
	 * @param localFile the path of the local file
	 * @param remoteFile the path of the remote file
	 * @param client the connected FTP client
	 */
	public static void copyFileToFTP(String localFile, String remoteFile, FTPClient client) throws FtpException
	{
		try
		{
			InputStream in = new FileInputStream(localFile);
			try
			{
				client.putFile(remoteFile, in, null);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new FtpException(localFile + " : " + e.getMessage(), e);
		}
	}
}
