/*
 * Drives model comparison in the workbench through its widgets. Compare builds a workspace project
 * with two Ecore files once, runs CompareModelsAction on them, finds the view the action opened,
 * then plays one scenario chosen by its argument. It reads the view's private trees by reflection:
 * tree1 for the old model, tree2 for the new one and tree3 for the differences. Merge and Refused
 * exercise ETreeModel and the comparison drop listener on hand-built models without the view.
 * Dialogs answers the modal dialogs these steps open; each answer is scheduled before the step
 * that opens its dialog, because that step returns only once the dialog closes.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.belvafen.model.management.UuidHelper;
import org.belvafen.service.comparison.ETreeModel;
import org.belvafen.service.comparison.ModelComparator;
import org.belvafen.service.comparison.actions.CompareModelsAction;
import org.belvafen.service.comparison.dnd.DropTargetComparison;
import org.belvafen.service.comparison.dnd.SourceTargetFacilities;
import org.belvafen.service.comparison.views.ComparisonView;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Model comparison in the workbench: the context-menu action on two Ecore files, the Comparison view, its
 * Save and Delete actions, and the merge of an element that needs another containment.
 */
public class ComparisonTest {

	@Test
	public void compareShowsTheDifferencesWhoseElementsTheModelTreesSelect() throws Exception {
		// The expected list holds the result root, the three differences and the old tree's root
		// label. It then holds, for each difference, the selections in the old and the new tree
		// after that difference is clicked.
		List<String> shown = Eclipse.call(Compare.class, "show");
		String old = new File(Eclipse.workspace, "comparison/model1.ecore").getPath();
		assertEquals(List.of("Comparison Results", "Modification : EAttribute x (new)", "Addition : EClass B (new)",
				"Deletion : EClass C (old)", old + "/#EPackage p",
				// the selections of the old and the new model tree for each difference
				"EAttribute x|EAttribute x", "|EClass B", "EClass C|"), shown);
		// compared again with the view open: reloaded, still one Save and one Delete
		assertEquals(shown, Eclipse.call(Compare.class, "show"));
		assertEquals(List.of("Save the selected model", "Delete the selected object in the selected model"),
				Eclipse.call(Compare.class, "actions"));
	}

	@Test
	public void saveWritesTheFocusedModelNextToTheComparedFiles() throws Exception {
		// The first entry is the status logged when the dialog is escaped. Next, the old model
		// saved as merged.ecore keeps the name p. The results saved as diff.xmi read back as a
		// package whose annotation sources are the three kinds of difference.
		assertEquals(List.of("Save cancelled by the user", "p", "Comparison Results", "Modification", "Addition", "Deletion"),
				Eclipse.call(Compare.class, "save"));
	}

	@Test
	public void aComparisonWithoutBothPathsLeavesTheTreesAndTheirSaveFolders() throws Exception {
		String old = new File(Eclipse.workspace, "comparison/model1.ecore").getPath();
		// The old tree still shows the first comparison's path, and the new tree saves package p
		// into the project folder, so the later comparison with a null path replaced neither.
		assertEquals(List.of(old + "/#EPackage p", "p"), Eclipse.call(Compare.class, "onepath"));
	}

	@Test
	public void dropMergesAnElementWithTheChildrenItWasNeverExpandedTo() throws Exception {
		// A keeps its place before C and D and carries its one attribute x from the new model, and
		// the model's x now has the new upper bound -1.
		assertEquals(List.of("EClass A EClass C EClass D", "1 EAttribute x", "-1"), Eclipse.call(Compare.class, "drop"));
	}

	@Test
	public void deleteRemovesTheSelectedElementOnly() throws Exception {
		// A delete with nothing selected removes nothing, the second removes class C, and the
		// third, with the root selected, keeps the package.
		assertEquals(List.of("A C D", "A D", "A D"), Eclipse.call(Compare.class, "delete"));
	}

	@Test
	public void aMoveNeedingAnotherContainmentTakesTheOneTheUserChooses() throws Exception {
		// The first entry is the dialog's single row, whose two columns read contents and EObject.
		// The cancelled move then returns false and leaves the annotation empty. The chosen one
		// returns true and puts B there.
		assertEquals(List.of("1 contents EObject", "false", "", "true", "B"), Eclipse.call(Merge.class));
		// The target item keeps one child and the annotation one object: the cancelled drop adds
		// no second B.
		assertEquals("1 1", Eclipse.call(Refused.class));
	}

	/** The two models of a project, as the user compares them; then what the view shows and does. */
	static class Compare implements Callable<List<String>> {
		/**
		 * Three %s slots take extra attribute text for x, the classes after A and the classes
		 * after D. model1 puts C after A. model2 sets the upperBound of x to -1 and adds B after
		 * D. The comparison therefore finds one modification, one addition and one deletion.
		 */
		static final String MODEL = "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\""
				+ " name=\"p\" nsURI=\"http://p\" nsPrefix=\"p\"><eClassifiers xsi:type=\"ecore:EClass\" name=\"A\">"
				+ "<eStructuralFeatures xsi:type=\"ecore:EAttribute\" name=\"x\"%s"
				+ " eType=\"ecore:EDataType http://www.eclipse.org/emf/2002/Ecore#//EString\"/></eClassifiers>%s"
				+ "<eClassifiers xsi:type=\"ecore:EClass\" name=\"D\"><eAnnotations source=\"doc\"><details key=\"k\""
				+ " value=\"v\"/></eAnnotations></eClassifiers>%s</ecore:EPackage>";

		/**
		 * Names the scenario that call plays after the comparison; project and view are set by
		 * call before any scenario reads them.
		 */
		private final String what;
		private IProject project;
		private IViewPart view;

		Compare(String what) {
			this.what = what;
		}

		public List<String> call() throws Exception {
			project = ResourcesPlugin.getWorkspace().getRoot().getProject("comparison");
			// The project and its files are made only on the first call in a workspace; later
			// calls compare the same two files again.
			if (!project.exists()) {
				project.create(null);
				project.open(null);
				String c = "<eClassifiers xsi:type=\"ecore:EClass\" name=\"C\"/>";
				String b = "<eClassifiers xsi:type=\"ecore:EClass\" name=\"B\"/>";
				create("model1.ecore", String.format(MODEL, "", c, ""));
				create("model2.ecore", String.format(MODEL, " upperBound=\"-1\"", "", b));
			}
			return Workbench.ui(() -> {
				CompareModelsAction action = new CompareModelsAction();
				// model1 comes first and is the one tree1 shows as the old model, as the expected
				// paths in the tests show.
				action.selectionChanged(null,
						new StructuredSelection(new Object[] { project.getFile("model1.ecore"), project.getFile("model2.ecore") }));
				action.run(null);
				// The view is opened by the action, so it is looked up only after run.
				view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(CompareModelsAction.VIEW_ID);
				// Any argument other than the five named ones runs delete.
				return what.equals("show") ? show() : what.equals("actions") ? actions() : what.equals("save") ? save() : what.equals("drop") ? drop() : what.equals("onepath") ? onePath() : delete();
			});
		}

		private void create(String name, String content) throws Exception {
			project.getFile(name).create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		}

		private List<String> show() throws Exception {
			List<String> shown = new ArrayList<String>();
			Tree tree3 = tree("tree3");
			TreeItem root = tree3.getItem(0);
			shown.add(root.getText());
			for (TreeItem difference : root.getItems())
				shown.add(difference.getText());
			shown.add(tree("tree1").getItem(0).getText());
			// Clicking difference i selects its elements in the model trees; an element absent
			// from one model leaves that tree without a selection, which shows as an empty side.
			for (int i = 0; i < root.getItemCount(); i++) {
				follow(i);
				shown.add(selected(tree("tree1")) + "|" + selected(tree("tree2")));
			}
			return shown;
		}

		/** Clicks a difference of the result tree. */
		private void follow(int index) {
			Tree tree3 = tree("tree3");
			TreeItem difference = tree3.getItem(0).getItem(index);
			tree3.setSelection(difference);
			Event event = new Event();
			// SWT fires no Selection event for a programmatic setSelection, so the click is sent
			// by hand, carrying the item the listener reads.
			event.item = difference;
			tree3.notifyListeners(SWT.Selection, event);
		}

		private List<String> actions() {
			List<String> texts = new ArrayList<String>();
			// Only action items count; their order on the toolbar, Save then Delete, is what
			// run(index) relies on.
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems())
				if (item instanceof ActionContributionItem)
					texts.add(((ActionContributionItem) item).getAction().getText());
			return texts;
		}

		/** Escape in the dialog, then saves the old model and the comparison, each under the name typed in the dialog. */
		private List<String> save() throws Exception {
			List<String> saved = new ArrayList<String>();
			// Records the message of every status logged while the escaped save runs; it is
			// removed right after so later logs are not collected.
			ILogListener logged = (status, plugin) -> saved.add(status.getMessage());
			Platform.addLogListener(logged);
			focus(tree("tree1"));
			// Scheduled before run(0), since the save opens this dialog and returns only after it
			// closes.
			Dialogs.answer("Save to ...", shell -> shell.traverse(SWT.TRAVERSE_ESCAPE));
			run(0);
			Platform.removeLogListener(logged);
			// Pairs of tree field and file name, read two at a time: tree1 goes to merged.ecore
			// and tree3 to diff.xmi.
			String[] names = { "tree1", "merged.ecore", "tree3", "diff.xmi" };
			for (int i = 0; i < names.length; i += 2) {
				// A fresh local per pair, so the dialog lambda, which runs later, types this
				// pair's name.
				String name = names[i + 1];
				focus(tree(names[i]));
				Dialogs.answer("Save to ...", shell -> {
					Dialogs.find(shell, Text.class).setText(name);
					Dialogs.press(shell, "OK");
				});
				run(0);
				// Reads the saved file back through a new resource set from the project's folder,
				// where a save given only a file name must have written it.
				File file = project.getLocation().append(name).toFile();
				EPackage model = (EPackage) new ResourceSetImpl().getResource(URI.createFileURI(file.getPath()), true)
						.getContents().get(0);
				saved.add(model.getName());
				for (EAnnotation annotation : model.getEAnnotations())
					saved.add(annotation.getSource());
			}
			return saved;
		}

		/** Drops the new model's class A, never expanded, on the old model's package, as SWT calls its drop target. */
		private List<String> drop() throws Exception {
			Tree tree1 = tree("tree1");
			Tree tree2 = tree("tree2");
			// shows the new model's package (B added) and the old one's (C deleted), not what A holds
			follow(1);
			follow(2);
			// The first child of the new package is class A, whose attribute x the tree has never
			// shown.
			tree2.setSelection(tree2.getItem(0).getItem(0));
			// tree2 is registered as the source and tree1 as the destination of the move.
			SourceTargetFacilities.getInstance().setSourceTree(tree2);
			SourceTargetFacilities.getInstance().setDestinationTree(tree1);
			drop(tree1.getItem(0));
			List<String> classes = new ArrayList<String>();
			for (TreeItem item : tree1.getItem(0).getItems())
				classes.add(item.getText());
			TreeItem a = tree1.getItem(0).getItem(0);
			// Reads the old model itself, not its tree, to check that x arrived with the new
			// model's upper bound.
			EClass model = (EClass) ((EPackage) ModelComparator.getInstance().getFirstModel()).getEClassifiers().get(0);
			return List.of(String.join(" ", classes), a.getItemCount() + " " + a.getItem(0).getText(),
					String.valueOf(model.getEStructuralFeatures().get(0).getUpperBound()));
		}

		/** Drops the source tree's selection on the item, as SWT calls its tree's drop target. */
		static void drop(TreeItem item) throws Exception {
			// DNDEvent is not public in SWT, so it is loaded through SWT's class loader and built
			// by its declared constructor with access forced.
			Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader())
					.getDeclaredConstructor();
			dndEvent.setAccessible(true);
			Event event = (Event) dndEvent.newInstance();
			// The listener gets only the tree and the target item; other event fields keep their
			// defaults. SWT keeps a control's DropTarget in its data under DROP_TARGET_KEY. Only
			// the first listener's drop is called, with no dragEnter or dragOver before it.
			event.widget = item.getParent();
			event.item = item;
			((DropTarget) item.getParent().getData(DND.DROP_TARGET_KEY)).getDropListeners()[0]
					.drop(DropTargetEvent.class.getConstructor(dndEvent.getDeclaringClass()).newInstance(event));
		}

		/** A comparison of other models with one path only, then Save of the new model tree. */
		private List<String> onePath() {
			// Two new empty packages, a path for the first and null for the second; setData then
			// asks the view to show this comparison.
			ModelComparator.getInstance().compareModels(EcoreFactory.eINSTANCE.createEPackage(),
					EcoreFactory.eINSTANCE.createEPackage(), new Path("/elsewhere/other.ecore"), null);
			((ComparisonView) view).setData();
			focus(tree("tree2"));
			Dialogs.answer("Save to ...", shell -> {
				Dialogs.find(shell, Text.class).setText("kept.ecore");
				Dialogs.press(shell, "OK");
			});
			run(0);
			// The saved name p shows that tree2 still held the first comparison's new model and
			// saved it in the project folder.
			File file = project.getLocation().append("kept.ecore").toFile();
			return List.of(tree("tree1").getItem(0).getText(),
					((EPackage) new ResourceSetImpl().getResource(URI.createFileURI(file.getPath()), true).getContents().get(0)).getName());
		}

		/** Deletes with nothing selected, then class C (shown by its difference), then with the root selected. */
		private List<String> delete() throws Exception {
			List<String> classes = new ArrayList<String>();
			Tree tree1 = tree("tree1");
			// Clicking the deletion of C selects C in the old tree; focus then goes back to tree1,
			// the tree the Delete action is meant to act on.
			follow(2);
			focus(tree1);
			// First pass: the old tree has the focus but no selection.
			tree1.deselectAll();
			run(1);
			classes.add(classes());
			follow(2);
			focus(tree1);
			run(1);
			classes.add(classes());
			// Third pass: only the package root is selected.
			tree1.setSelection(tree1.getItem(0));
			run(1);
			classes.add(classes());
			return classes;
		}

		/** The classes of the old model, as the model and its tree hold them. */
		private String classes() {
			List<String> model = new ArrayList<String>();
			for (Object eClassifier : ((EPackage) ModelComparator.getInstance().getFirstModel()).getEClassifiers())
				model.add(((ENamedElement) eClassifier).getName());
			List<String> tree = new ArrayList<String>();
			for (TreeItem item : tree("tree1").getItem(0).getItems())
				tree.add(item.getText().substring("EClass ".length()));
			// Gives, for example, "A C D" when both agree, and "A D but the tree shows [A, C, D]"
			// when the tree still lists a class the model lost.
			return String.join(" ", model) + (model.equals(tree) ? "" : " but the tree shows " + tree);
		}

		private void run(int index) {
			// Index 0 is Save and 1 is Delete; the cast needs the item at that index to be an
			// action.
			List<IContributionItem> items = List.of(view.getViewSite().getActionBars().getToolBarManager().getItems());
			((ActionContributionItem) items.get(index)).getAction().run();
		}

		private Tree tree(String name) {
			try {
				Field field = ComparisonView.class.getDeclaredField(name);
				field.setAccessible(true);
				// The trees are private fields of ComparisonView; a missing field becomes an
				// IllegalStateException.
				return (Tree) field.get(view);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		private static String selected(Tree tree) {
			// Only the first selected item counts; no selection gives an empty string.
			return tree.getSelection().length == 0 ? "" : tree.getSelection()[0].getText();
		}

		private static void focus(Tree tree) {
			// Brings the workbench shell forward before asking for focus; a refused focus stops
			// the scenario instead of letting it act on another tree.
			tree.getShell().forceActive();
			if (!tree.setFocus())
				throw new IllegalStateException("No focus");
		}
	}

	/** An EClass moved onto an EAnnotation: the user cancels, then chooses the containment offered. */
	static class Merge implements Callable<List<String>> {
		public List<String> call() throws Exception {
			return Workbench.ui(() -> {
				// A package p holding class B, and an annotation with no contents as the target.
				EPackage p = EcoreFactory.eINSTANCE.createEPackage();
				EClass b = EcoreFactory.eINSTANCE.createEClass();
				b.setName("B");
				p.getEClassifiers().add(b);
				EAnnotation doc = EcoreFactory.eINSTANCE.createEAnnotation();
				// The first contained son of p's tree model wraps B.
				ETreeModel moved = (ETreeModel) new ETreeModel(null, p, false).getAllContainedSons().get(0);
				ETreeModel target = new ETreeModel(null, doc, true);
				List<String> result = new ArrayList<String>();
				// Closing the dialog refuses the containment, so the first setParent is expected
				// to leave the annotation untouched.
				Dialogs.answer("Merge model Helper", Shell::close);
				result.add(String.valueOf(moved.setParent(target)));
				result.add(doc.getContents().isEmpty() ? "" : "moved");
				Dialogs.answer("Merge model Helper", shell -> {
					Table table = Dialogs.find(shell, Table.class);
					// Inserted at index 0 although read after the first move, so the table row
					// leads the result list.
					result.add(0, table.getItemCount() + " " + table.getItem(0).getText(0) + " " + table.getItem(0).getText(1));
					table.select(0);
					Dialogs.press(shell, "OK");
				});
				// The same move again; the dialog now has its first row picked and OK pressed.
				result.add(String.valueOf(moved.setParent(target)));
				result.add(((ENamedElement) doc.getContents().get(0)).getName());
				return result;
			});
		}
	}

	/** B dropped onto an annotation that holds a B of the same uuid; the user cancels the containment choice. */
	static class Refused implements Callable<String> {
		public String call() throws Exception {
			return Workbench.ui(() -> {
				EPackage p = EcoreFactory.eINSTANCE.createEPackage();
				EClass b = EcoreFactory.eINSTANCE.createEClass();
				p.getEClassifiers().add(b);
				EAnnotation uuid = EcoreFactory.eINSTANCE.createEAnnotation();
				// Gives B a uuid annotation; the copy put into doc below keeps it, so the
				// annotation already holds a B with the same uuid.
				uuid.setSource(UuidHelper.UUID_SOURCE);
				uuid.getDetails().put("uuid", "b");
				b.getEAnnotations().add(uuid);
				EAnnotation doc = EcoreFactory.eINSTANCE.createEAnnotation();
				doc.getContents().add(EcoreUtil.copy(b));
				// A separate shell with two trees: tree1 gets a DropTarget with the comparison
				// listener, and tree2 only serves as the source.
				Shell shell = new Shell(Display.getCurrent());
				Tree tree1 = new Tree(shell, SWT.NONE);
				Tree tree2 = new Tree(shell, SWT.NONE);
				new DropTarget(tree1, DND.DROP_MOVE).addDropListener(new DropTargetComparison());
				ETreeModel target = new ETreeModel(null, doc, true);
				TreeItem targetItem = new TreeItem(tree1, SWT.NONE);
				targetItem.setData(target);
				// The target item shows its one existing son, the copied B.
				new TreeItem(targetItem, SWT.NONE).setData(target.getAllContainedSons().get(0));
				TreeItem sourceItem = new TreeItem(tree2, SWT.NONE);
				sourceItem.setData(new ETreeModel(null, p, false).getAllContainedSons().get(0));
				tree2.setSelection(sourceItem);
				SourceTargetFacilities.getInstance().setSourceTree(tree2);
				SourceTargetFacilities.getInstance().setDestinationTree(tree1);
				// Closing the containment dialog cancels the drop.
				Dialogs.answer("Merge model Helper", Shell::close);
				Compare.drop(targetItem);
				String result = targetItem.getItemCount() + " " + doc.getContents().size();
				// Disposing the shell also disposes its trees and the drop target.
				shell.dispose();
				return result;
			});
		}
	}

	/** Drives the dialogs that the jobs open. */
	static class Dialogs {
		/** Answers the dialog of the given title once it shows, from the UI thread's event loop. */
		static void answer(String title, Consumer<Shell> answer) {
			// Must run on the UI thread, since Display.getCurrent() returns null elsewhere.
			Display display = Display.getCurrent();
			// Polls every 100 ms, at most 100 times, about ten seconds. Timers also run inside a
			// modal dialog's event loop, which is how the answer reaches a dialog that blocks its
			// caller. If no such shell appears, it gives up without an error.
			display.timerExec(100, new Runnable() {
				// Held in the Runnable, which reschedules itself, so the count carries over from
				// try to try.
				int tries = 100;

				public void run() {
					for (Shell shell : display.getShells()) {
						if (title.equals(shell.getText()) && shell.isVisible()) {
							answer.accept(shell);
							return;
						}
					}
					if (--tries > 0)
						display.timerExec(100, this);
				}
			});
		}

		static <T extends Control> T find(Composite composite, Class<T> type) {
			// Depth first in child order; a control is tested before its children, the first match
			// wins, and null means none.
			for (Control child : composite.getChildren()) {
				if (type.isInstance(child))
					return type.cast(child);
				T found = child instanceof Composite ? find((Composite) child, type) : null;
				if (found != null)
					return found;
			}
			return null;
		}

		static void press(Composite composite, String label) {
			// Every button with that label is notified, not only the first.
			for (Control child : composite.getChildren()) {
				if (child instanceof Button && label.equals(((Button) child).getText()))
					child.notifyListeners(SWT.Selection, new Event());
				else if (child instanceof Composite)
					press((Composite) child, label);
			}
		}
	}
}
