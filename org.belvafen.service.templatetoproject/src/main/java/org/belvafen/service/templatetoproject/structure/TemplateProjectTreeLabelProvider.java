/*
 * Supplies the labels and icons that a JFace tree viewer shows for TemplateProjectTree nodes.
 * getText shows the node's name, and getImage picks the directory or file icon through
 * isDirectory. Both images are created once per provider and freed in dispose.
 */
package org.belvafen.service.templatetoproject.structure;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.templatetoproject.Activator;

/**
 *Label provider for the template project tree
 */
public class TemplateProjectTreeLabelProvider extends LabelProvider implements IBelvafenWizardConstants
{
	/** The icons of the tree, disposed with this provider */
	private Image directoryImage = Activator.getImageDescriptor("icons/directory.gif").createImage();

	private Image fileImage = Activator.getImageDescriptor("icons/file.gif").createImage();

	/**
	 * Constructor
	 */
	public TemplateProjectTreeLabelProvider()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText(Object element)
	{
		String text ="";
		if (element instanceof TemplateProjectTree)
		{
			TemplateProjectTree aSubTree = (TemplateProjectTree) element;
			text = aSubTree.getName();
		}
		return text;
	}

	public boolean isDirectory(Object element)
	{
		// Starts as true, so any element that is not a TemplateProjectTree gets the directory
		// icon.
		boolean isDirectory = true;
		if (element instanceof TemplateProjectTree)
		{
			TemplateProjectTree aSubTree = (TemplateProjectTree) element;
			isDirectory = aSubTree.isDirectory();
		}
		return isDirectory;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public Image getImage(Object element)
	{
		if (isDirectory(element))
			return directoryImage;
		else
			return fileImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		// The provider created both images itself, so it must free them here; any getImage call
		// after this returns disposed images.
		directoryImage.dispose();
		fileImage.dispose();
		super.dispose();
	}

}
