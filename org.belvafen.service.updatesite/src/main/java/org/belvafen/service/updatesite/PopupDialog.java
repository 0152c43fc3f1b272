/*
 * Shows a resizable dialog with one OK button and a read-only text built by getInformation. For a
 * feature folder the text comes from its feature.xml and feature.properties. For a jar, both
 * entries are first extracted to temporary files through FilesTreatment.createTempFileFromJar, and
 * those files are deleted afterwards. Values go through FilesTreatment.analyzeString, so "%key"
 * values are replaced from the properties.
 */
package org.belvafen.service.updatesite;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The dialog which shows the information of a feature folder or feature jar: its feature.xml, with the values of
 * its feature.properties.
 */
public class PopupDialog extends Dialog
{
	/** A feature folder or jar, or "" when none was found. */
	private String featurePath;

	public PopupDialog(Shell parentShell, String featurePath)
	{
		super(parentShell);
		this.featurePath = featurePath;
		// Adds SWT.RESIZE to the inherited style so the user can enlarge the text.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Feature information");
	}

	protected void createButtonsForButtonBar(Composite parent)
	{
		// Overrides the default buttons, leaving only OK, which is also the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// The 450 by 300 pixel hints give the initial size; FILL_BOTH lets the text grow when the
		// shell is resized.
		gridData.widthHint = 450;
		gridData.heightHint = 300;
		text.setLayoutData(gridData);
		text.setText(getInformation());
		return area;
	}

	/**
	 * @return the id, version, label, provider, description, copyright, licence, included features and plug-ins
	 *         of the feature
	 */
	public String getInformation()
	{
		File feature = new File(featurePath);
		// An empty or missing path returns the message without parsing anything.
		if (featurePath.equals("") || !feature.exists()) //$NON-NLS-1$
		{
			return "No feature found.";
		}
		File xml = new File(feature, "feature.xml"); //$NON-NLS-1$
		File properties = new File(feature, "feature.properties"); //$NON-NLS-1$
		StringBuffer info = new StringBuffer();
		try
		{
			if (feature.isFile())
			{
				// Kinds 0 and 3 select feature.xml and feature.properties; a missing entry yields
				// a file that doesn't exist, so parsing fails or the properties are ignored.
				xml = FilesTreatment.createTempFileFromJar(feature, "feature.xml", 0); //$NON-NLS-1$
				properties = FilesTreatment.createTempFileFromJar(feature, "feature.properties", 3); //$NON-NLS-1$
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parse throw SAXException, which is caught below and shown as text.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
			String[] attributes = {"id", "version", "label", "provider-name"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (int i = 0; i < attributes.length; i++)
			{
				// An absent attribute reads as "", printed as an empty value, for example "label :
				// ".
				info.append(attributes[i] + " : " + FilesTreatment.analyzeString(root.getAttribute(attributes[i]), properties)
					+ "\n");
			}
			String[] elements = {"description", "copyright", "license"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (int i = 0; i < elements.length; i++)
			{
				// The search covers all descendants, and only the first match is shown.
				NodeList list = root.getElementsByTagName(elements[i]);
				if (list.getLength() > 0)
				{
					info.append("\n" + elements[i] + " :\n"
						+ FilesTreatment.analyzeString(list.item(0).getTextContent().trim(), properties) + "\n");
				}
			}
			String[] references = {"includes", "plugin"}; //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < references.length; i++)
			{
				NodeList list = root.getElementsByTagName(references[i]);
				// The heading is written even when the list is empty.
				info.append("\n" + (i == 0 ? "Included features" : "Plug-ins") + " :\n");
				for (int j = 0; j < list.getLength(); j++)
				{
					Element reference = (Element) list.item(j);
					// For example, id "a.b" and version "1.0.0" give "   a.b_1.0.0".
					info.append("   " + reference.getAttribute("id") + "_" + reference.getAttribute("version") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			// The error is appended after whatever was already gathered, so partial information
			// stays visible.
			info.append("The feature information can't be read : " + e.getMessage());
		}
		catch (SAXException e)
		{
			info.append("The feature information can't be read : " + e.getMessage());
		}
		catch (IOException e)
		{
			info.append("The feature information can't be read : " + e.getMessage());
		}
		finally
		{
			// Only for a jar do xml and properties point to temporary copies; the files of a
			// feature folder are never deleted.
			if (feature.isFile())
			{
				xml.delete();
				properties.delete();
			}
		}
		return info.toString();
	}
}
