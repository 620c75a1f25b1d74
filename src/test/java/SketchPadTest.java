/*
 * Drives a SketchPad applet end to end inside an NTHost frame over a temporary folder, feeding it
 * synthetic mouse, key, button and notebook events, then checking its panes, objects, toolbar
 * controls, clipboard and saved streams. The helpers build event sequences and run each through
 * edt, so an event and the events it posts are all handled before an assert reads state. The host
 * and pad fields are shared by every helper and replaced by open, which first disposes the
 * previous host. Notebook event numbers follow NTNotebook: 1 save, 10 cut, 12 paste, 13 select
 * all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aquaminds.notetaker.NTHost;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of shared/JOBS.md, then the rules they rest on. Each starts SketchPad through the
 * stand-in host's own setup and drives it as a user would; it needs a display (xvfb-run).
 */
public class SketchPadTest {
	/**
	 * A fresh folder per test keeps saved streams from leaking between tests; restore tests reopen
	 * the same root to read what the save wrote.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	NTHost host;
	SketchPad pad;

	/**
	 * Unlike Runnable, run may throw checked exceptions, so test bodies can call helpers that
	 * throw.
	 */
	interface Task {
		void run() throws Exception;
	}

	/** Runs on the event thread, then lets the events it posted, such as focus, be handled. */
	static void edt(Task task) throws Throwable {
		// Captured locals must be effectively final, so a one-element array carries the failure
		// out of the lambda.
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				// Catching Throwable also catches AssertionError, so an assert that fails on the
				// event thread is rethrown on the test thread instead of being lost.
				failure[0] = t;
			}
		});
		// Events posted by the task are queued ahead of this empty one, so they have all been
		// dispatched when it returns.
		SwingUtilities.invokeAndWait(() -> {});
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Disposing first leaves one host per test; NTHost.open runs init, show and start on the event
	 * thread, and the final edt flushes what start posted.
	 */
	void open(File dir, boolean webPage) throws Throwable {
		if (host != null)
			edt(() -> host.dispose());
		host = NTHost.open(dir, webPage);
		pad = (SketchPad)host.applet;
		edt(() -> {});
	}

	@Before
	public void openNotebook() throws Throwable {
		// A notebook page, not a web page, so setStream writes each stream as a file in the
		// temporary root.
		open(tmp.getRoot(), false);
	}

	@After
	public void closeWindows() throws Throwable {
		edt(() -> {
			// Disposes every window, including hosts replaced by open and any dialog, so none
			// survive into the next test.
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** Presses at the first point, drags through the others and releases at the last. */
	void mouse(int mods, int... xy) throws Throwable {
		edt(() -> {
			SketchPane p = pad.sketchPane;
			// Press and drags carry BUTTON1_DOWN_MASK; the release gets mods alone because the
			// button is up by then. With only one pair, as in mouse(0, 20, 20), this is a click
			// with no drag.
			int n = xy.length, down = mods | InputEvent.BUTTON1_DOWN_MASK;
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, down, xy[0], xy[1], 1, false, MouseEvent.BUTTON1));
			// Pairs from the second on become drags, the last one included; the release then
			// repeats the last point.
			for (int i = 2; i < n; i += 2)
				p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, down, xy[i], xy[i + 1], 0, false, MouseEvent.BUTTON1));
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, mods, xy[n - 2], xy[n - 1], 1, false, MouseEvent.BUTTON1));
		});
	}

	void line(int x, int y) throws Throwable {
		// A 40 by 40 diagonal drag; line(20, 20) runs from (20,20) to (60,60).
		mouse(0, x, y, x + 20, y + 20, x + 40, y + 40);
	}

	void type(String text) throws Throwable {
		edt(() -> {
			// Keys go to whatever owns focus, so an earlier click must have focused a text box;
			// KEY_TYPED needs VK_UNDEFINED and delivers each char as text.
			Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			for (char ch : text.toCharArray())
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
		});
	}

	/**
	 * Finds a toolbar button by its tool tip text, taking the first match; none fails the test
	 * with the tip as message.
	 */
	AbstractButton button(String toolTip) {
		for (Component c : pad.toolbar.getComponents())
			if (c instanceof AbstractButton && toolTip.equals(((AbstractButton)c).getToolTipText()))
				return (AbstractButton)c;
		throw new AssertionError(toolTip);
	}

	void click(String toolTip) throws Throwable {
		edt(() -> button(toolTip).doClick());
	}

	void notebookEvent(int type) throws Throwable {
		// Same path as the host's menu items, but without the Save item's clearing of the edited
		// mark.
		edt(() -> pad.hostPage.getNotebook().fireNotebookEvent(type));
	}

	Component object(int i) {
		// Indexes the pane's object list, which can differ from its component list; see the text
		// mode test.
		return (Component)pad.sketchPane.objects.elementAt(i);
	}

	int index() {
		return pad.sketchPanes.indexOf(pad.sketchPane);
	}

	float lineWidth(Component drawing) {
		// Assumes the drawing's stroke is a BasicStroke.
		return ((BasicStroke)((Drawing)drawing).getStroke()).getLineWidth();
	}

	/** A line, and a text box "abc" that is left again in select mode. */
	void lineAndText() throws Throwable {
		line(20, 20);
		click("Enter text mode");
		mouse(0, 100, 30);
		type("abc");
		click("Enter selection mode");
		// A click on empty space far from both the line and the box.
		mouse(0, 400, 300);
	}

	void minimizeToolbar() throws Throwable {
		// The toolbar's last component is a panel whose first child is the minimize button.
		JPanel p = (JPanel)pad.toolbar.getComponent(pad.toolbar.getComponentCount() - 1);
		edt(() -> ((JButton)p.getComponent(0)).doClick());
	}

	void pickColor(Color color) throws Throwable {
		click("Show color chooser");
		// The toolbar button opens the chooser; the colour is then set on it directly.
		edt(() -> pad.colorChooser.setColor(color));
	}

	static int darkPixels(BufferedImage image) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); ++x)
			for (int y = 0; y < image.getHeight(); ++y) {
				Color c = new Color(image.getRGB(x, y));
				// Dark means summed RGB below 300 of 765: pure red (255) counts, yellow (510) and
				// white (765) do not.
				if (c.getRed() + c.getGreen() + c.getBlue() < 300)
					++n;
			}
		return n;
	}

	static int darkPixels(Component c) {
		// BufferedImage rejects a zero width or height, so the component must be sized first.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		c.paint(g);
		g.dispose();
		return darkPixels(image);
	}

	static Object clipboard(DataFlavor flavor) throws Exception {
		// Throws UnsupportedFlavorException when the clipboard lacks that flavour.
		return Toolkit.getDefaultToolkit().getSystemClipboard().getData(flavor);
	}

	DataInputStream savedStream(String name) throws IOException {
		// Reads a file written by the host's setStream under that stream key.
		return new DataInputStream(new FileInputStream(new File(tmp.getRoot(), name)));
	}

	// Jobs ---------------------------------------------------------------------------------------

	@Test
	public void openShowsToolbarAndOneEmptySketch() {
		assertSame(pad.getContentPane(), pad.toolbar.getParent());
		assertEquals(1, pad.sketchPanes.size());
		assertTrue(pad.sketchPane.isShowing());
		assertEquals(0, pad.sketchPane.getObjectCount());
	}

	@Test
	public void dragDrawsSmoothedLineAndClickAddsNothing() throws Throwable {
		mouse(0, 20, 20);
		assertEquals(0, pad.sketchPane.getObjectCount());
		// Ys 20, 60, 20, 20 make one peak of height 40; the assert below expects it smoothed to
		// about 13.3, within 1.
		mouse(0, 20, 20, 40, 60, 60, 20, 80, 20);
		assertEquals(1, pad.sketchPane.getObjectCount());
		Drawing drawing = (Drawing)object(0);
		assertSame(pad.sketchPane, drawing.getParent());
		assertEquals("the peak at 60 is smoothed to a third", 40 / 3f, drawing.path.getBounds2D().getHeight(), 1);
		assertTrue(darkPixels(pad.sketchPane) > 0);
	}

	@Test
	public void textModeMakesBoxAndDropsEmptyOne() throws Throwable {
		click("Enter text mode");
		mouse(0, 30, 30);
		type("hi");
		mouse(0, 200, 100);
		// The second click leaves its box empty and starts a third; only "hi" stays an object.
		mouse(0, 300, 200);
		assertEquals(1, pad.sketchPane.getObjectCount());
		assertEquals("hi", ((TextBox)object(0)).getText());
		// "hi" and the box now edited; the one left empty is gone
		assertEquals(2, pad.sketchPane.getComponentCount());
	}

	@Test
	public void selectMoveAndDelete() throws Throwable {
		line(20, 20);
		line(120, 20);
		// Select all selects both lines even in drawing mode.
		notebookEvent(13);
		assertTrue(((Drawing)object(0)).isSelected() && ((Drawing)object(1)).isSelected());
		click("Enter selection mode");
		// (40,40) lies on the first line, from (20,20) to (60,60), so it alone is selected.
		mouse(0, 40, 40);
		assertTrue(((Drawing)object(0)).isSelected());
		assertFalse(((Drawing)object(1)).isSelected());
		// The second line runs through (140,40); meta adds it to the selection.
		mouse(InputEvent.META_DOWN_MASK, 140, 40);
		assertTrue(((Drawing)object(1)).isSelected());
		int x0 = object(0).getX(), x1 = object(1).getX(), y1 = object(1).getY();
		// A meta-drag from (40,40) to (70,60) moves every selected object by (30,20).
		mouse(InputEvent.META_DOWN_MASK, 40, 40, 50, 45, 70, 60);
		assertEquals(x0 + 30, object(0).getX());
		assertEquals(x1 + 30, object(1).getX());
		assertEquals(y1 + 20, object(1).getY());
		edt(() -> pad.sketchPane.dispatchEvent(new KeyEvent(pad.sketchPane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(0, pad.sketchPane.getObjectCount());
	}

	@Test
	public void colourGoesToSelectionNewLinesAndWell() throws Throwable {
		line(20, 20);
		click("Enter selection mode");
		notebookEvent(13);
		pickColor(Color.red);
		assertEquals(Color.red, object(0).getForeground());
		assertEquals(Color.red, pad.colorButton.getBackground());
		// The test expects white text on the red well and, below, black on yellow.
		assertEquals(Color.white, pad.colorButton.getForeground());
		click("Enter drawing mode");
		line(120, 20);
		assertEquals(Color.red, object(1).getForeground());
		edt(() -> pad.colorChooser.setColor(Color.yellow));
		assertEquals(Color.black, pad.colorButton.getForeground());
	}

	@Test
	public void lineWidthGoesToSelectionAndNewLines() throws Throwable {
		line(20, 20);
		click("Enter selection mode");
		notebookEvent(13);
		// Entry 9 is 5 px wide, as lineMenuEntriesPaintVisibly checks.
		edt(() -> pad.lineMenu.setSelectedIndex(9));
		assertEquals(5f, lineWidth(object(0)), 0);
		click("Enter drawing mode");
		line(120, 20);
		assertEquals(5f, lineWidth(object(1)), 0);
	}

	@Test
	public void fontGoesToEditedNewAndSelectedBoxesAndControlsFollowFocus() throws Throwable {
		click("Enter text mode");
		mouse(0, 30, 30);
		type("a");
		edt(() -> pad.boldButton.doClick());
		TextBox a = (TextBox)pad.sketchPane.getComponent(0);
		assertTrue(a.getFont().isBold());
		mouse(0, 30, 100);
		type("b");
		TextBox b = (TextBox)pad.sketchPane.getComponent(1);
		assertTrue(b.getFont().isBold());
		edt(() -> pad.boldButton.doClick());
		assertFalse(b.getFont().isBold());
		// Pressing in box a must bring the bold button back in line with a's bold font.
		edt(() -> a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1)));
		assertTrue(pad.boldButton.isSelected());
		click("Enter selection mode");
		notebookEvent(13);
		edt(() -> pad.italicButton.doClick());
		assertTrue(a.getFont().isItalic() && b.getFont().isItalic());
	}

	@Test
	public void newArrowsDeleteAndClear() throws Throwable {
		// Panes start as [A]; a new pane goes right after the current one, giving [A, B] with B
		// current.
		click("Add new sketch");
		SketchPane second = pad.sketchPane;
		assertEquals(1, index());
		click("Show previous sketch");
		assertEquals(0, index());
		assertFalse(button("Show previous sketch").isEnabled());
		// Inserted after A, the new pane makes [A, C, B], so B moves to index 2.
		click("Add new sketch");
		assertEquals(1, index());
		assertSame(second, pad.sketchPanes.elementAt(2));
		assertTrue(button("Show previous sketch").isEnabled() && button("Show next sketch").isEnabled());
		// Deleting C at index 1 shows B, which moves into index 1 as the last pane.
		click("Delete current sketch");
		assertSame(second, pad.sketchPane);
		assertEquals(2, pad.sketchPanes.size());
		assertFalse(button("Show next sketch").isEnabled());
		assertFalse(button("Clear current sketch").isEnabled());
		line(20, 20);
		assertTrue(button("Clear current sketch").isEnabled());
		click("Clear current sketch");
		assertEquals(0, pad.sketchPane.getObjectCount());
		assertFalse(button("Clear current sketch").isEnabled());
	}

	@Test
	public void copyPutsImageAndTextOnClipboardAndPasteGoesToEditedBox() throws Throwable {
		lineAndText();
		click("Copy current sketch to clipboard");
		assertEquals("abc", clipboard(DataFlavor.stringFlavor));
		BufferedImage image = (BufferedImage)clipboard(DataFlavor.imageFlavor);
		int width = pad.sketchPane.getMinimumBounds().width + 8;
		assertEquals(pad.sketchPane.getMinimumBounds().height + 8, image.getHeight());
		// Width and height are the minimum bounds plus 8, the width then rounded up to a multiple
		// of 8: 93 becomes 101, then 104.
		assertEquals((width + 7) / 8 * 8, image.getWidth());
		assertTrue(darkPixels(image) > 0);
		click("Enter text mode");
		mouse(0, 100, 150);
		// Paste puts the clipboard text into the box just being edited.
		notebookEvent(12);
		assertEquals("abc", pad.sketchPane.currentTextBox.getText());
	}

	@Test
	public void toolbarShrinksAndComesBack() throws Throwable {
		minimizeToolbar();
		assertNull(pad.toolbar.getParent());
		assertSame(pad.getContentPane(), pad.minimizedToolbar.getParent());
		edt(() -> ((JButton)pad.minimizedToolbar.getComponent(1)).doClick());
		assertSame(pad.getContentPane(), pad.toolbar.getParent());
		assertNull(pad.minimizedToolbar.getParent());
	}

	@Test
	public void saveHandsBothStreamsToHost() throws Throwable {
		line(20, 20);
		click("Add new sketch");
		notebookEvent(1);
		DataInputStream info = savedStream("appletInfo");
		assertEquals(1, info.readInt());
		assertEquals(1, info.readInt());
		assertTrue(info.readBoolean());
		DataInputStream panes = savedStream("sketchPanes");
		assertEquals(2, panes.readInt());
		// The panes stream starts with the pane count, 2, followed by each pane; the first reads
		// back with its line.
		assertEquals(1, new SketchPane(panes).getObjectCount());
	}

	@Test
	public void restoreBringsBackSketchesAndSettings() throws Throwable {
		line(20, 20);
		click("Add new sketch");
		click("Show previous sketch");
		pickColor(Color.red);
		edt(() -> {
			pad.lineMenu.setSelectedIndex(6);
			pad.fontSizeMenu.setValue(20f);
			pad.boldButton.doClick();
		});
		minimizeToolbar();
		notebookEvent(1);
		// Reopening the same folder restores from the files the save just wrote.
		open(tmp.getRoot(), false);
		assertEquals(2, pad.sketchPanes.size());
		assertEquals(0, index());
		assertEquals(1, pad.sketchPane.getObjectCount());
		assertNull(pad.toolbar.getParent());
		assertEquals(Color.red, pad.colorButton.getBackground());
		assertEquals(3.5f, ((LineIcon)pad.lineMenu.getSelectedItem()).getThickness(), 0);
		assertEquals(20f, pad.fontSizeMenu.getValue());
		assertTrue(pad.boldButton.isSelected());
		assertTrue(pad.sketchPane.getFont().isBold());
	}

	@Test
	public void toolbarsFollowPageBackgroundAndEditsAfterRestoreMarkPage() throws Throwable {
		line(20, 20);
		notebookEvent(1);
		open(tmp.getRoot(), false);
		// Only setEdited adds "(edited)" to the title, so restoring must not call it.
		assertFalse("restoring does not mark the page", host.getTitle().contains("edited"));
		assertEquals(pad.hostPage.getBackground(), pad.toolbar.getBackground());
		edt(() -> pad.hostPage.setBackground(Color.orange));
		assertEquals(Color.orange, pad.toolbar.getBackground());
		assertEquals(Color.orange, pad.minimizedToolbar.getBackground());
		line(120, 20);
		assertTrue(host.getTitle().contains("(edited)"));
	}

	@Test
	public void webPageReadsAppletDataAndDisablesCopy() throws Throwable {
		line(20, 20);
		notebookEvent(1);
		// As a web page the applet gets the folder through the appletData parameter, and copy is
		// disabled.
		open(tmp.getRoot(), true);
		assertFalse(button("Copy current sketch to clipboard").isEnabled());
		assertEquals(1, pad.sketchPane.getObjectCount());
		// An empty folder yields one empty sketch.
		open(tmp.newFolder(), true);
		assertEquals(1, pad.sketchPanes.size());
		assertEquals(0, pad.sketchPane.getObjectCount());
	}

	// Rules --------------------------------------------------------------------------------------

	@Test
	public void writtenPaneReadsBackItsObjects() throws Throwable {
		pickColor(Color.red);
		edt(() -> {
			pad.lineMenu.setSelectedIndex(6);
			pad.fontSizeMenu.setValue(20f);
		});
		lineAndText();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pad.sketchPane.write(bytes);
		// A round trip through bytes must keep each object's location, colour, line width, text
		// and font.
		SketchPane read = new SketchPane(bytes.toByteArray());
		for (int i = 0; i < 2; ++i) {
			Component o = (Component)read.objects.elementAt(i);
			assertEquals(object(i).getLocation(), o.getLocation());
			assertEquals(Color.red, o.getForeground());
		}
		assertEquals(3.5f, lineWidth((Component)read.objects.elementAt(0)), 0);
		TextBox text = (TextBox)read.objects.elementAt(1);
		assertEquals("abc", text.getText());
		assertEquals(object(1).getFont(), text.getFont());
	}

	@Test
	public void deleteClearsOnlySketchAndShowsOneBeforeLast() throws Throwable {
		click("Add new sketch");
		// Inserted after current B, giving [A, B, C]; second is B.
		click("Add new sketch");
		SketchPane second = (SketchPane)pad.sketchPanes.elementAt(1);
		// Deleting the last pane shows the one before it.
		click("Delete current sketch");
		assertSame(second, pad.sketchPane);
		click("Delete current sketch");
		line(20, 20);
		// With one pane left, delete only empties it.
		click("Delete current sketch");
		assertEquals(1, pad.sketchPanes.size());
		assertEquals(0, pad.sketchPane.getObjectCount());
	}

	@Test
	public void fontSizeStepsGrowWithSize() throws Throwable {
		// Pairs of start size and expected result; a negative result means stepping down: 46 up to
		// 48, 48 up to 52, 48 down to 46, 72 down to 68.
		float[][] steps = {{46, 48}, {48, 52}, {48, -46}, {72, -68}};
		for (float[] step : steps)
			edt(() -> {
				pad.fontSizeMenu.setValue(step[0]);
				Object next = step[1] > 0 ? pad.fontSizeMenu.getNextValue() : pad.fontSizeMenu.getPreviousValue();
				assertEquals(Math.abs(step[1]), (Float)next, 0);
			});
	}

	@Test
	public void cutKeepsWhatWasCutOnClipboard() throws Throwable {
		lineAndText();
		notebookEvent(13);
		// Cut empties the pane yet leaves its text and an image on the clipboard.
		notebookEvent(10);
		assertEquals(0, pad.sketchPane.getObjectCount());
		assertEquals("abc", clipboard(DataFlavor.stringFlavor));
		assertTrue(darkPixels((BufferedImage)clipboard(DataFlavor.imageFlavor)) > 0);
	}

	@Test
	public void lineMenuEntriesPaintVisibly() throws Throwable {
		JComboBox menu = pad.lineMenu;
		assertEquals(10, menu.getItemCount());
		assertEquals(5f, ((LineIcon)menu.getItemAt(9)).getThickness(), 0);
		for (int i = 0; i < 10; ++i) {
			Component c = menu.getRenderer().getListCellRendererComponent(new JList(), menu.getItemAt(i), i, false, false);
			// Sized to its preferred size so darkPixels gets a nonzero image.
			c.setSize(c.getPreferredSize());
			assertTrue("entry " + i, darkPixels(c) > 0);
		}
	}
}
