package org.belvafen.service.comparison;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.belvafen.bus.core.CorePlugin;
import org.belvafen.service.comparison.dialogs.ReferencesDialog;

/**
 * A node of a compared model tree: it wraps one EObject of the model and holds one son per
 * contained EObject.
 */
public class ETreeModel
{
	private ETreeModel parent = null;
	private EObject eobject = null;
	/**
	 * True for the old model and false for the new one, as ObjectComparison.getOrigin.
	 */
	private boolean origin = false;
	private List allContainedSons = new ArrayList();

	/**
	 * Builds the node and, at once, the nodes of every contained EObject.
	 * @param aParent the parent node, null for a root
	 * @param anEObject the wrapped EObject; null gives a node without sons
	 * @param anOrigin true for the old model
	 */
	public ETreeModel(ETreeModel aParent, EObject anEObject, boolean anOrigin)
	{
		parent = aParent;
		eobject = anEObject;
		origin = anOrigin;
		if(eobject != null)
		{
			Iterator it = eobject.eContents().iterator();
			while(it.hasNext())
			{
				allContainedSons.add(new ETreeModel(this, (EObject)it.next(), origin));
			}
		}
	}

	public EObject getEobject()
	{
		return eobject;
	}

	public ETreeModel getParent()
	{
		return parent;
	}

	public boolean getOrigin()
	{
		return origin;
	}

	public List getAllContainedSons()
	{
		return allContainedSons;
	}

	/**
	 * Appends a son unless it is already one
	 * @param son
	 */
	public void addToAllContainedSons(ETreeModel son)
	{
		if(!allContainedSons.contains(son))
		{
			allContainedSons.add(son);
		}
	}

	public void subToAllContainedSons(ETreeModel son)
	{
		allContainedSons.remove(son);
	}

	/**
	 * Moves the wrapped EObject into the EObject of the new parent. The containment is the old one
	 * when the new container has it; otherwise the user chooses one among those that fit. An
	 * element of the same uid in the chosen containment is replaced.
	 * @param newParent the node of the new container
	 * @return true if the EObject now lies in the new parent's EObject
	 */
	public boolean setParent(ETreeModel newParent)
	{
		EObject target = newParent == null ? null : newParent.getEobject();
		// no move into the element itself or into one of its descendants
		if(eobject == null || target == null || EcoreUtil.isAncestor(eobject, target))
		{
			return false;
		}
		if(eobject.eContainer() != target)
		{
			EReference feature = eobject.eContainmentFeature();
			if(!target.eClass().getEAllContainments().contains(feature))
			{
				EList proposed = new BasicEList();
				Iterator it = target.eClass().getEAllContainments().iterator();
				while(it.hasNext())
				{
					EReference containment = (EReference)it.next();
					if(containment.getEReferenceType().isInstance(eobject))
					{
						proposed.add(containment);
					}
				}
				if(proposed.isEmpty())
				{
					CorePlugin.log("No containment of " + target.eClass().getName() + " can hold a " + eobject.eClass().getName(), IStatus.WARNING);
					return false;
				}
				ReferencesDialog dialog = new ReferencesDialog(Display.getCurrent().getActiveShell(), proposed);
				if(dialog.open() != Window.OK || dialog.getSelectionReference() == null)
				{
					return false;
				}
				feature = dialog.getSelectionReference();
			}
			// the element of the same uid, overwritten by this one
			EObject existent = null;
			String uid = ModelComparator.getInstance().getUid(eobject);
			if(feature.isMany())
			{
				EList contents = (EList)target.eGet(feature);
				Iterator it = contents.iterator();
				while(it.hasNext() && existent == null)
				{
					EObject aContent = (EObject)it.next();
					if(uid.compareTo(ModelComparator.getInstance().getUid(aContent)) == 0)
					{
						existent = aContent;
					}
				}
				if(existent != null)
				{
					contents.set(contents.indexOf(existent), eobject);
				}
				else
				{
					contents.add(eobject);
				}
			}
			else
			{
				existent = (EObject)target.eGet(feature);
				target.eSet(feature, eobject);
			}
			newParent.replaceSon(existent, this);
		}
		parent = newParent;
		return true;
	}

	/**
	 * Puts the son in place of the son that wraps the given EObject, or appends it
	 */
	private void replaceSon(EObject replaced, ETreeModel son)
	{
		for(int i = 0; i < allContainedSons.size(); i++)
		{
			if(replaced != null && ((ETreeModel)allContainedSons.get(i)).getEobject() == replaced)
			{
				allContainedSons.set(i, son);
				return;
			}
		}
		addToAllContainedSons(son);
	}
}
