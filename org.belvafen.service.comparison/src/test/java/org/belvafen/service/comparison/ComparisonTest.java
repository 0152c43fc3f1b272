/*
 * Checks ModelComparator, the labels of its result tree, ComparisonTransformation and
 * ETreeModel.setParent on two small Ecore packages built in memory. model(true) gives classifiers
 * A, C and D with x single-valued. model(false) gives A, D and B with x many-valued, so a
 * comparison yields one modification, one addition and one deletion. Each test builds fresh
 * models, but the comparator is the shared instance, and assertions read the state left by that
 * test's own compareModels call.
 */
package org.belvafen.service.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.belvafen.model.management.UuidHelper;
import org.junit.Test;

/**
 * The comparison of two small Ecore models, its tree and its saveable form, and the moves of
 * elements between the compared models, without OSGi.
 */
public class ComparisonTest {

	/**
	 * Package p with A (attribute x), C and D (annotation doc, k=v); the new one has x many, no C
	 * and a new B.
	 */
	static EPackage model(boolean old) {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		EPackage p = factory.createEPackage();
		p.setName("p");
		p.setNsURI("http://p");
		EAttribute x = factory.createEAttribute();
		x.setName("x");
		x.setEType(EcorePackage.Literals.ESTRING);
		// Upper bound 1 against -1 is the only change to x, which makes x the modified element.
		x.setUpperBound(old ? 1 : -1);
		eClass(p, "A").getEStructuralFeatures().add(x);
		if (old)
			eClass(p, "C");
		EAnnotation doc = factory.createEAnnotation();
		doc.setSource("doc");
		doc.getDetails().put("k", "v");
		eClass(p, "D").getEAnnotations().add(doc);
		if (!old)
			eClass(p, "B");
		return p;
	}

	/**
	 * The class is added at the end, so classifier order follows call order.
	 */
	static EClass eClass(EPackage p, String name) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		p.getEClassifiers().add(c);
		return c;
	}

	/**
	 * Returns the first son whose element has this name, or null.
	 */
	static ETreeModel son(ETreeModel node, String name) {
		for (Object son : node.getAllContainedSons())
			if (name.equals(((ENamedElement) ((ETreeModel) son).getEobject()).getName()))
				return (ETreeModel) son;
		return null;
	}

	@Test
	public void comparisonGivesOneNodePerDifferenceAndSavesAsAnnotations() {
		ModelComparator comparator = ModelComparator.getInstance();
		EPackage oldModel = model(true);
		EPackage newModel = model(false);
		ObjectComparison root = comparator.compareModels(oldModel, newModel, new Path("/w/model1.ecore"),
				new Path("/w/model2.ecore"));
		assertSame(newModel, comparator.getSecondModel());
		// C exists only in the old model and B only in the new one; A and D are matched in both.
		assertEquals(Set.of(comparator.getUid(oldModel.getEClassifier("C"))), comparator.getInFirstOnly().keySet());
		assertEquals(Set.of(comparator.getUid(newModel.getEClassifier("B"))), comparator.getInSecondOnly().keySet());

		ComparedETreeModel tree = new ComparedETreeModel(null, root);
		ComparedETreeModelLabelProvider labels = new ComparedETreeModelLabelProvider();
		List<String> texts = new ArrayList<String>();
		texts.add(labels.getText(tree));
		for (Object son : tree.getSons())
			texts.add(labels.getText(son));
		// The result sons come in the order modification, addition, deletion, each labelled with
		// its kind, its element and the side it comes from.
		assertEquals(List.of("Comparison Results", "Modification : EAttribute x (new)", "Addition : EClass B (new)",
				"Deletion : EClass C (old)"), texts);
		// below a difference: its contents, with its origin and no reason
		ComparedETreeModel d = new ComparedETreeModel(null, new ObjectComparison(oldModel.getEClassifier("D"), true, ""));
		ComparedETreeModel doc = (ComparedETreeModel) d.getSons().get(0);
		assertEquals("EAnnotation", labels.getText(doc));
		assertEquals("k=v", labels.getText(doc.getSons().get(0)));
		assertTrue(doc.getObjectComparison().getOrigin());

		// The saved form is an EPackage named after the root, with one annotation per difference
		// in tree order, so index 2 is the deletion of C.
		EPackage saved = (EPackage) ComparisonTransformation.transform(root);
		assertEquals("Comparison Results", saved.getName());
		assertEquals(3, saved.getEAnnotations().size());
		EAnnotation deletion = saved.getEAnnotations().get(2);
		assertEquals("Deletion", deletion.getSource());
		assertEquals("old", deletion.getDetails().get("origin"));
		assertEquals(comparator.getUid(oldModel.getEClassifier("C")), deletion.getDetails().get("uid"));
		assertEquals("EClass", deletion.getDetails().get("type"));
		assertEquals("C", deletion.getDetails().get("name"));
		assertEquals("C", ((EClass) deletion.getContents().get(0)).getName());
		// The saved C is a separate object: C still belongs to the old package, since an EObject
		// has only one container.
		assertSame(oldModel, oldModel.getEClassifier("C").getEPackage());
		// A null result still gives an empty package.
		assertTrue(((EPackage) ComparisonTransformation.transform(null)).getEAnnotations().isEmpty());
	}

	@Test
	public void aRenamedElementIsFoundByItsUuid() {
		EPackage oldModel = model(true);
		EPackage newModel = model(false);
		EClass renamed = eClass(newModel, "E");
		for (EClass c : List.of((EClass) oldModel.getEClassifier("C"), renamed)) {
			// Both classes get the same uuid annotation, so C and E count as one renamed element
			// rather than a deletion plus an addition.
			EAnnotation uuid = EcoreFactory.eINSTANCE.createEAnnotation();
			uuid.setSource(UuidHelper.UUID_SOURCE);
			uuid.getDetails().put("uuid", "c");
			c.getEAnnotations().add(uuid);
		}
		ModelComparator comparator = ModelComparator.getInstance();
		comparator.compareModels(oldModel, newModel, new Path("/w/model1.ecore"), new Path("/w/model2.ecore"));
		assertFalse(comparator.getInFirstOnly().containsValue(oldModel.getEClassifier("C")));
		assertFalse(comparator.getInSecondOnly().containsValue(renamed));
	}

	@Test
	public void setParentMovesElementsBetweenTheModelsButNotIntoThemselves() {
		EPackage oldModel = model(true);
		EPackage newModel = model(false);
		ETreeModel oldTree = new ETreeModel(null, oldModel, true);
		ETreeModel newTree = new ETreeModel(null, newModel, false);
		// The old package holds A, C and D.
		assertEquals(3, oldTree.getAllContainedSons().size());

		// a new element is appended, and leaves the other model
		ETreeModel b = son(newTree, "B");
		// Moving an EObject into another containment takes it out of its old one, which is why B
		// vanishes from the new package.
		assertTrue(b.setParent(oldTree));
		assertSame(oldModel, b.getEobject().eContainer());
		assertNull(newModel.getEClassifier("B"));
		assertSame(oldTree, b.getParent());
		assertSame(b, oldTree.getAllContainedSons().get(3));

		// an element of the same uid is overwritten in place, a single one as a many one
		ETreeModel oldA = son(oldTree, "A");
		ETreeModel newA = son(newTree, "A");
		// The only son of x is the generic type that setEType created.
		ETreeModel newType = (ETreeModel) son(newA, "x").getAllContainedSons().get(0);
		// The generic type is a single-valued containment, so the new one replaces the old one in
		// place.
		assertTrue(newType.setParent(son(oldA, "x")));
		assertSame(newType.getEobject(), ((EAttribute) oldA.getEobject().eContents().get(0)).getEGenericType());
		assertSame(newType, son(oldA, "x").getAllContainedSons().get(0));
		// New A has the same uid as the old A, so it takes index 0 instead of being appended, and
		// the count stays at four (A, C, D, B).
		assertTrue(newA.setParent(oldTree));
		assertSame(newA.getEobject(), oldModel.getEClassifiers().get(0));
		assertSame(newA, oldTree.getAllContainedSons().get(0));
		assertEquals(4, oldModel.getEClassifiers().size());
		// already there: accepted without change
		assertTrue(newA.setParent(oldTree));
		assertEquals(4, oldModel.getEClassifiers().size());

		// refused: into itself, into its own descendant, where no containment can hold it
		ETreeModel x = son(newA, "x");
		assertFalse(newA.setParent(newA));
		assertFalse(newA.setParent(x));
		// An EClass cannot be contained by an EAttribute.
		assertFalse(son(oldTree, "C").setParent(x));
		// Refused moves leave the containment as it was.
		assertSame(newA.getEobject(), x.getEobject().eContainer());
		assertSame(oldModel, son(oldTree, "C").getEobject().eContainer());
	}
}
