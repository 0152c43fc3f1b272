package org.belvafen.service.projecttotemplate.structure;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.belvafen.facilities.dialogs.IBelvafenWizardConstants;
import org.belvafen.service.projecttotemplate.Activator;

/**
 * The basic label provider for the project template page
 */
public class TemplateProjectTreeLabelProvider extends LabelProvider implements IBelvafenWizardConstants {
	
	/** The two icons, made once and disposed with the provider */
	private Image directoryImage = Activator.getImageDescriptor("icons/directory.gif").createImage();
	private Image fileImage = Activator.getImageDescriptor("icons/file.gif").createImage();

	/**
	 * Extract the label text based on the object's name
	 */
	@Override
	public String getText(Object element) {
		// Elements that are not tree nodes get an empty label.
		String text = "";
		if (element instanceof TemplateProjectTree) {
			TemplateProjectTree aSubTree = (TemplateProjectTree) element;
			text = aSubTree.getName();
		}
		return text;
	}

	/**
	 * determine the kind of the object, if it is a directory or a file
	 * @param element
	 * @return true if the element is a directory
	 */
	public boolean isDirectory(Object element) {
		// Anything that is not a tree node counts as a directory, so it gets the directory icon.
		boolean isDirectory = true;
		if (element instanceof TemplateProjectTree) {
			TemplateProjectTree aSubTree = (TemplateProjectTree) element;
			isDirectory = aSubTree.isDirectory();
		}
		return isDirectory;
	}

	/**
	 * get the image corresponding to the object type
	 * @param element
	 * @return the corresponding image
	 */
	public Image getImage(Object element) {
		if(isDirectory(element)){
			return directoryImage;
		}else{
			return fileImage;
		}
	}

	@Override
	public void dispose() {
		directoryImage.dispose();
		fileImage.dispose();
		super.dispose();
	}

}
