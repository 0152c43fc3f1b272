package org.belvafen.service.comparison;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * A node of the comparison result tree: it wraps one ObjectComparison. Below a difference, the
 * contained EObjects are wrapped in ObjectComparison nodes of the same origin and no reason.
 */
public class ComparedETreeModel
{
	private ComparedETreeModel parent = null;
	private ObjectComparison objectComparison = null;
	private List sons = new ArrayList();

	/**
	 * Builds the node and the nodes of its sons
	 * @param aParent the parent node, null for the root
	 * @param anObjectComparison the wrapped node of the result, may be null
	 */
	public ComparedETreeModel(ComparedETreeModel aParent, ObjectComparison anObjectComparison)
	{
		parent = aParent;
		objectComparison = anObjectComparison;
		if(objectComparison != null)
		{
			Iterator it = objectComparison.getSons().iterator();
			while(it.hasNext())
			{
				Object son = it.next();
				if(!(son instanceof ObjectComparison))
				{
					son = new ObjectComparison((EObject)son, objectComparison.getOrigin(), "");
				}
				sons.add(new ComparedETreeModel(this, (ObjectComparison)son));
			}
		}
	}

	public ObjectComparison getObjectComparison()
	{
		return objectComparison;
	}

	public ComparedETreeModel getParent()
	{
		return parent;
	}

	public List getSons()
	{
		return sons;
	}
}
