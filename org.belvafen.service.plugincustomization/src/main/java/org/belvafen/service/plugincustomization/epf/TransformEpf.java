package org.belvafen.service.plugincustomization.epf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.belvafen.service.plugincustomization.Activator;

/**
 * This class create Plug customization file from Epf file
 */
public class TransformEpf
{

	/**
	 * The key prefix to recognize a plug-in customization generated line
	 */
	private static final String INSTANCE = "/instance/";

	/** Path of epf file*/
	private String aPathEpf = "";
	/** Path of plug-in customization file*/
	private String aPathPci = "";

	/**
	 * Constructor
	 * @param pathEpf String path of the Epf file
	 * @param pathPci String path of plug-in customization file
	 */
	public TransformEpf(String pathEpf, String pathPci)
	{
		aPathEpf = pathEpf;
		aPathPci = pathPci;
	}

	/**
	 * create a plug-in customization file
	 * @return true if all is ok
	 */
	public boolean createPluginCustomization()
	{
		boolean isCreated = false;
		boolean isEpfPath = false;
		boolean isPciPath = false;

		// Both checks always run, so the overwrite question can appear even when the EPF path is
		// then rejected.
		isEpfPath = isValidEpfPath();
		isPciPath = isValidPciPath();

		if (isEpfPath && isPciPath)
		{
			isCreated = transfomEpfToPci();
		}
		else
		{
			// Only a bad EPF path is logged here. A rejected PCI path (missing folder or overwrite
			// declined) just returns false.
			if (!isEpfPath)
			{
				Activator.log(Activator.getResourceString("TransformEpf.log.incorrectpath.epf"), IStatus.ERROR);
			}
		}

		return isCreated;
	}

	/**
	 * Check the given epf file path is correct
	 * @return	true if the epf file exist and has the ".epf" extension
	 */
	private boolean isValidEpfPath()
	{
		boolean isValid = false;

		if (aPathEpf != null && !aPathEpf.equals(""))
		{
			File file = new File(aPathEpf);

			if (file.exists() && file.isFile())
			{
				// Math.max covers a path with no dot: lastIndexOf gives -1, so the whole path is
				// compared and fails. "prefs.epf" gives ".epf"; "prefs" gives "prefs". The test is
				// case-sensitive, so ".EPF" is rejected.
				String epfString = aPathEpf.substring(Math.max(0, aPathEpf.lastIndexOf('.')));
				if (epfString.equals(".epf"))
				{
					isValid = true;
				}
			}
		}

		return isValid;
	}

	/**
	 * Check the given plug-in customization file path is correct
	 * @return true if all is ok
	 */
	private boolean isValidPciPath()
	{
		boolean isValid = false;

		if (aPathPci != null && !aPathPci.equals(""))
		{
			File file = new File(aPathPci);
			File parentFile = file.getAbsoluteFile().getParentFile();

			if (parentFile != null && parentFile.exists())
			{
				isValid = true;
			}

			// For an existing file the user's answer alone decides the result. Answering no
			// rejects the path.
			if (file.exists() && file.isFile())
			{
				Shell shell = new Shell();
				isValid = MessageDialog.openQuestion(
								shell,
								"BELVAFEN Question",
								"The file " + aPathPci + " already exists, do you want to overwrite it?");
				shell.dispose();
			}
		}

		return isValid;
	}

	/**
	 * create a plug-in customization file
	 * @return	return true is the pci is created
	 */
	private boolean transfomEpfToPci()
	{
		boolean isTransform = false;

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(aPathEpf));
				// FileWriter truncates an existing PCI file here, which is why the overwrite was
				// confirmed beforehand.
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(aPathPci)))
		{
			// The header must be written before the copied entries.
			headerPCI(bufferedWriter);
			//copylines
			copyFileWithFilter(INSTANCE, bufferedReader, bufferedWriter);

			bufferedWriter.close();
			bufferedReader.close();

			isTransform = true;
		}
		catch (FileNotFoundException e)
		{
			Activator.log(Activator.getResourceString("TransformEpf.log.exception.filenotfind") + e.getMessage(),
					IStatus.ERROR, e);
		}
		catch (IOException e)
		{
			Activator.log(Activator.getResourceString("TransformEpf.log.exception.io") + e.getMessage(),
					IStatus.ERROR, e);
		}

		return isTransform;
	}

	/**
	 * To copy a file withe a filter this function copy the lines which begin with filter String
	 * to a pattern  value = "xxxxxxxxxx"
	 * @param filterString	The string which identify the lines to copy. For Epf is "/instance/"
	 * @param bufferedReader	source file
	 * @param bufferWriter	destination file
	 * @throws IOException
	 */
	private void copyFileWithFilter(String filterString, BufferedReader bufferedReader, BufferedWriter bufferWriter)
			throws IOException
	{
		String copyLine = "";
		String line = null;

		while ((line = bufferedReader.readLine()) != null)
		{
			// Lines are trimmed first, so indented "/instance/" entries still match.
			line = line.trim();
			if (line.startsWith(filterString))
			{
				// The prefix is removed: "/instance/org.x/key=v" is written as "org.x/key=v".
				copyLine = line.substring(filterString.length());

				//If the value is across several lines
				while (copyLine.endsWith("\\"))
				{
					// A trailing backslash marks a continued value. It is dropped and the next
					// raw, untrimmed line (none at the end of the file) is appended, repeating
					// while the joined text still ends with one.
					copyLine = copyLine.substring(0, copyLine.length() - 1);
					copyLine = copyLine.concat(Objects.toString(bufferedReader.readLine(), ""));
				}
				writeLine(copyLine, bufferWriter);
			}
		}
	}

	/**
	 * To write a line in the pci file. Create a new line after
	 * @param line		line to write
	 * @param bufferWritter	the pci file
	 * @throws IOException
	 */
	private void writeLine(String line, BufferedWriter bufferWritter) throws IOException
	{
		bufferWritter.write(line);
		bufferWritter.newLine();
	}

	/**
	 * To write in the first line of pci file
	 * @param bufferWritter	pci file
	 * @throws IOException
	 */
	private void headerPCI(BufferedWriter bufferWritter) throws IOException
	{
		// The layout is a separator line, two message lines, the separator again, then one blank
		// line before the entries.
		bufferWritter.write(Activator.getResourceString("TransformEpf.HeaderPCI.line"));
		bufferWritter.newLine();
		bufferWritter.write(Activator.getResourceString("TransformEpf.HeaderPCI.message.created"));
		bufferWritter.newLine();
		bufferWritter.write(Activator.getResourceString("TransformEpf.HeaderPCI.message.objective"));
		bufferWritter.newLine();
		bufferWritter.write(Activator.getResourceString("TransformEpf.HeaderPCI.line"));
		bufferWritter.newLine();
		bufferWritter.newLine();
	}
}
