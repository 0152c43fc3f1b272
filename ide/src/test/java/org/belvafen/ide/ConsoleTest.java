/*
 * Drives the services console through its menu and widgets inside the workbench. Each callable
 * opens the console with Ui.openConsole, reads or sets widgets in Workbench.ui steps, and closes
 * it in a finally block so a failure leaves no console open. The console and its dialogs run their
 * own event loops, so anything that opens a shell is posted with asyncExec, and Ui.shell then
 * polls from the test thread for that shell's title. Tables are read as sorted rows
 * ontology|name|result|inputs.
 */
package org.belvafen.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The services console opened from the menu Belvafen &gt; Services console and its call dialog.
 */
public class ConsoleTest {

	/**
	 * Row of the write service: ontology Model, no result, two inputs.
	 */
	private static final String WRITE = "Model|WriteEmfXmi|None|2";

	/**
	 * Row of the console's own service, which is listed among the other services.
	 */
	private static final String CONSOLE = "Bus|ServicesManagement|None|0";

	@Test
	public void consoleListsTheServicesInTheirTablesAndFiltersThem() throws Exception {
		Map<String, List<String>> lists = Eclipse.call(Listing.class);
		assertEquals(List.of("Model|PublishMetaModel|MetaModel (EObject)|1", "Model|ReadXmiEmf|Model (EObject)|1", WRITE),
				lists.get("basic"));
		assertTrue(lists.get("other").contains(CONSOLE));
		assertTrue(lists.get("ontologies").containsAll(List.of("No filter", "Bus", "Model")));
		// The name filter is case sensitive: Write keeps only the write service, while write keeps
		// nothing.
		assertEquals(List.of(WRITE), lists.get("basic Write"));
		assertEquals(List.of(), lists.get("other Write"));
		assertEquals(List.of(), lists.get("basic write"));
		// A lone ( is not a valid regular expression; it must match nothing and leave no
		// PatternSyntaxException in the workspace log.
		assertEquals(List.of(), lists.get("basic ("));
		assertEquals(List.of(), lists.get("other ("));
		File log = new File(Eclipse.workspace, ".metadata/.log");
		assertFalse(log.exists() && Files.readString(log.toPath()).contains("PatternSyntaxException"));
		// The Bus ontology empties the basic table and keeps only the console's row.
		assertEquals(List.of(), lists.get("basic Bus"));
		assertEquals(List.of(CONSOLE), lists.get("other Bus"));
	}

	@Test
	public void callWithoutSelectionShowsTheErrorOnly() throws Exception {
		assertEquals(List.of("Belvafen Console", "Empty selection"), Eclipse.call(EmptySelection.class));
	}

	@Test
	public void callDialogRunsTheWriteServiceOnAModelLoadedByTheReadService() throws Exception {
		File dir = Files.createTempDirectory("console").toFile();
		File model = new File(dir, "model.ecore");
		Files.writeString(model.toPath(), BusTest.MODEL);
		File copy = new File(dir, "copy.ecore");
		// Labels of the dialog: the service's ontology, name and result, then each input's name
		// and type.
		assertEquals(List.of("Model", "WriteEmfXmi", "None", "PathFileString", "(String)", "Model", "(EObject)"),
				Eclipse.call(CallWrite.class, copy.getPath(), model.getPath()));
		assertTrue(Files.readString(copy.toPath()).contains("name=\"p\" nsURI=\"http://p\""));
		assertTrue(Files.readString(new File(Eclipse.workspace, ".metadata/.log").toPath())
				.contains("Service 'org.belvafen.service.writeemfxmi.write' terminated"));
	}

	/** The console's tables: all, filtered by name ("Write", "write", "(") and by ontology ("Bus"). */
	static class Listing implements Callable<Map<String, List<String>>> {
		public Map<String, List<String>> call() throws Exception {
			Shell console = Ui.openConsole();
			try {
				return Workbench.ui(() -> {
					Map<String, List<String>> lists = new HashMap<String, List<String>>();
					// The first Combo is the ontology filter and the first Text the name filter.
					Combo ontology = Ui.find(console, Combo.class).get(0);
					lists.put("ontologies", List.of(ontology.getItems()));
					Ui.tables(console, "", lists);
					Text name = Ui.find(console, Text.class).get(0);
					// Text.setText fires Modify listeners, so each change refilters the tables.
					name.setText("Write");
					Ui.tables(console, " Write", lists);
					name.setText("write");
					Ui.tables(console, " write", lists);
					name.setText("(");
					Ui.tables(console, " (", lists);
					// The name filter is cleared so the ontology filter is checked on its own.
					name.setText("");
					ontology.select(ontology.indexOf("Bus"));
					// Combo.select sends no Selection event, so it is sent by hand.
					ontology.notifyListeners(SWT.Selection, new Event());
					Ui.tables(console, " Bus", lists);
					return lists;
				});
			} finally {
				Ui.close();
			}
		}
	}

	/** "Call service" with no row selected: the titles of the open shells. */
	static class EmptySelection implements Callable<List<String>> {
		public List<String> call() throws Exception {
			Shell console = Ui.openConsole();
			try {
				Workbench.ui(() -> {
					// GTK may select a first row when a table gets the focus
					for (Table table : Ui.find(console, Table.class))
						table.deselectAll();
					// Posted, not called, because the error box is modal and would block this step
					// until it closed.
					Display.getCurrent().asyncExec(() -> Ui.press(console, "Call service"));
					return null;
				});
				Ui.shell("Empty selection");
				return Workbench.ui(() -> {
					List<String> titles = new ArrayList<String>();
					for (Shell shell : Display.getCurrent().getShells())
						if (shell.isVisible())
							titles.add(shell.getText());
					// Drops the workbench window's title so only the console and the error box
					// remain.
					titles.remove(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText());
					Collections.sort(titles);
					return titles;
				});
			} finally {
				Ui.close();
			}
		}
	}

	/** The write service called from the dialog: the dialog's labels. */
	static class CallWrite implements Callable<List<String>> {
		private final String[] values;

		CallWrite(String copy, String model) {
			// Stored in the order of the dialog's text fields: the output path, then the source
			// model.
			values = new String[] { copy, model };
		}

		public List<String> call() throws Exception {
			Shell console = Ui.openConsole();
			try {
				Workbench.ui(() -> {
					// The first table holds the basic services.
					Table basic = Ui.find(console, Table.class).get(0);
					// Selecting each match in turn leaves the last row named WriteEmfXmi selected.
					for (TableItem item : basic.getItems())
						if (item.getText(1).equals("WriteEmfXmi"))
							basic.setSelection(item);
					Ui.press(console, "Call service");
					return null;
				});
				// Waits for the dialog opened by Call service; its own button below reads Call
				// Service with a capital S.
				Shell dialog = Ui.shell("Call service");
				Workbench.ui(() -> {
					List<Text> texts = Ui.find(dialog, Text.class);
					for (int i = 0; i < values.length; i++)
						texts.get(i).setText(values[i]);
					// an error would open a message box: never wait on it
					Display.getCurrent().asyncExec(() -> Ui.press(dialog, "Call Service"));
					return null;
				});
				return Workbench.ui(() -> {
					// Wrapped labels and captions ending in a colon are left out, keeping the
					// shown values.
					List<String> labels = new ArrayList<String>();
					for (Label label : Ui.find(dialog, Label.class))
						if ((label.getStyle() & SWT.WRAP) == 0 && !label.getText().endsWith(":"))
							labels.add(label.getText());
					return labels;
				});
			} finally {
				Ui.close();
			}
		}
	}

	/** Drives the console's widgets inside OSGi. */
	static class Ui {

		/** Opens the console through the workbench's menu, as the user does, and waits for its shell. */
		static Shell openConsole() throws Exception {
			Workbench.ui(() -> {
				// The Belvafen menu gets a Show event first, so items filled in on show exist
				// before they are looked up.
				Menu bar = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getMenuBar();
				Menu belvafen = item(bar, "Belvafen").getMenu();
				belvafen.notifyListeners(SWT.Show, new Event());
				MenuItem console = item(belvafen, "Services console");
				// the console runs its own event loop until it is closed
				Display.getCurrent().asyncExec(() -> console.notifyListeners(SWT.Selection, new Event()));
				return null;
			});
			return shell("Belvafen Console");
		}

		static MenuItem item(Menu menu, String text) {
			// Ampersands mark mnemonics in menu texts, so &Belvafen matches Belvafen.
			for (MenuItem item : menu.getItems())
				if (item.getText().replace("&", "").equals(text))
					return item;
			throw new IllegalStateException("No menu item " + text);
		}

		static Shell shell(String title) throws Exception {
			// Up to 200 tries 100 ms apart, about twenty seconds. Each look runs in Workbench.ui,
			// while the sleep stays outside it so the UI thread keeps dispatching events.
			for (int i = 0; i < 200; i++) {
				Shell shell = Workbench.ui(() -> {
					for (Shell found : Display.getCurrent().getShells())
						if (title.equals(found.getText()) && found.isVisible())
							return found;
					return null;
				});
				if (shell != null)
					return shell;
				Thread.sleep(100);
			}
			throw new IllegalStateException("No shell " + title);
		}

		/** Closes the console with its dialogs and message boxes. */
		static void close() throws Exception {
			Workbench.ui(() -> {
				// Only the console shell is closed; shells already disposed are skipped.
				for (Shell shell : Display.getCurrent().getShells())
					if (!shell.isDisposed() && shell.getText().equals("Belvafen Console"))
						shell.close();
				return null;
			});
		}

		static <T extends Control> List<T> find(Composite parent, Class<T> type) {
			List<T> found = new ArrayList<T>();
			// Depth first in child order, so the basic table comes before the other one and the
			// first Text is the name filter.
			for (Control child : parent.getChildren()) {
				if (type.isInstance(child))
					found.add(type.cast(child));
				if (child instanceof Composite)
					found.addAll(find((Composite) child, type));
			}
			return found;
		}

		static void press(Composite parent, String text) {
			// Every button with exactly this text is pressed.
			for (Button button : find(parent, Button.class))
				if (button.getText().equals(text))
					button.notifyListeners(SWT.Selection, new Event());
		}

		/** The rows "ontology|name|result|inputs" of both tables, sorted, under "basic" and "other". */
		static void tables(Shell console, String suffix, Map<String, List<String>> lists) {
			String[] names = { "basic", "other" };
			List<Table> tables = find(console, Table.class);
			for (int i = 0; i < names.length; i++) {
				List<String> rows = new ArrayList<String>();
				// Rows are sorted before storing, so the table's own order does not matter.
				for (TableItem item : tables.get(i).getItems())
					rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2) + "|" + item.getText(3));
				Collections.sort(rows);
				// Keys are basic or other plus the suffix, for example "basic Write".
				lists.put(names[i] + suffix, rows);
			}
		}
	}
}
