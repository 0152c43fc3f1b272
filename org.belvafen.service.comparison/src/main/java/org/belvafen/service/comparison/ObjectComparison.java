package org.belvafen.service.comparison;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * This class allows to highlight the differences between two modelResources.
 */
public class ObjectComparison
{
	// this is the object used to define the hierarchy of the differencies
	// an objectComparison object contains a son or an EObject which is the root of the difference
	private String title = "Comparison Results";
	/**
	 * Only the root, built by the no-argument constructor, has no element. The other constructor
	 * reads the element's contents, so it needs a non-null element.
	 */
	private EObject element = null;
	private boolean originSource = false;
	private String reason = new String();
	/**
	 * For the root, this list holds ObjectComparison nodes added through setSons. The other
	 * constructor replaces it with the element's eContents, so those nodes' sons are the element's
	 * contained EObjects.
	 */
	private List sons = new ArrayList();
	
	
	public ObjectComparison()
	{
	}
	
	/**
	 * Constructor of the object comparison 
	 * @param anElement the EObject which is added to the tree 
	 * @param source : indicates if the object is removed in the next resource
	 * @param reason : indicates the type of change : deletion, addition...
	 */
	public ObjectComparison(EObject anElement, boolean source, String reason)
	{
		element = anElement;
		// True for nodes built while walking the old model, whether DELETION or MODIFICATION.
		// False for nodes built from the new model.
		originSource = source; 
		this.reason = reason;
		sons = anElement.eContents();
	}
	
	/**
	 * Does the element being intrested by modifications
	 * @return the Element compared
	 */
	public EObject getEObject()
	{
		return element;
	}
	
	/**
	 * Allows to have the children of the current element
	 * @return the content of this element
	 */
	public List getSons()
	{
		return sons;
	}
	
	/**
	 * Says if the element is deleted in the last model
	 * @return true if the element is deleted
	 */
	public boolean getOrigin()
	{
		return originSource;
	}
	
	/**
	 * If the object comparison is deleted in the last model
	 * @param provenance the originSource to set
	 */
	public void setOrigin(boolean provenance)
	{
		this.originSource = provenance;
	}
	
	/**
	 * Set the reason of the operation 
	 * @param reason
	 */
	public void setReason(String reason)
	{
		this.reason = reason;
	}
	
	/**
	 * Get the reason of the operation 
	 * @return the string contain the type of modifications
	 */
	public String getReason()
	{
		return reason;
	}
	
	/**
	 * Get the name of the objectComparison
	 * @return the title of the object
	 */
	public String getTitle()
	{
		// Every node carries the same title, and only the field initializer sets it.
		return title;
	}
	
	/**
	 * Specify the son of the current object comparison
	 * @param son
	 */
	public void setSons(ObjectComparison son)
	{
		// Appends rather than replaces. ModelComparator calls this only on the root.
		sons.add(son);
	}
}
