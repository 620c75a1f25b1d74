/*
 * Keeps freehand drawings and text boxes both in the objects vector and as child components, and
 * routes mouse presses by mode: draw mode builds a Drawing from press to release, text mode drops
 * a TextBox that joins objects when it loses focus holding text, and select mode selects and drags
 * objects. Changes fire the objectCount, text and bounds properties. The pane sizes itself to
 * cover its objects and its parent, serializes to a header plus a tagged record per object, and
 * serves as its own clipboard contents, with an image and text captured at copy time.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SketchPane extends JPanel
			implements MouseListener, Scrollable, Transferable, ClipboardOwner {
	/**
	 * Committed objects in insertion order; entry i is also a child component and owns row i of
	 * dragStartPos. A new text box becomes a child at once but enters this list only when it loses
	 * focus holding text.
	 */
	Vector objects = new Vector();
	Drawing currentDrawing;
	/**
	 * Text box holding focus, set by focusGained and cleared on a permanent focus loss; while set,
	 * cut, copy and paste go to it, and colour and font changes also apply to it.
	 */
	TextBox currentTextBox;
	BasicStroke stroke;
	int mode = -1;
	/**
	 * Top-left corner of each object at the last select press, indexed like objects; reallocated
	 * only when too short, so it can hold extra rows.
	 */
	int[][] dragStartPos;
	MouseMotionListener dragListener;
	/**
	 * Object a Command-press has just selected, so the matching release does not toggle it
	 * straight back off.
	 */
	SketchObject lastSelected;
	boolean dragged;
	/**
	 * Set by any edit to the focused box's document and reported as a text property change when
	 * focus is lost for good.
	 */
	boolean textChanged = false;
	public static final int MODE_SELECT = 0,
						MODE_DRAW = 1,
						MODE_TEXT = 2;
	private static final KeyStroke deleteKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
									backspaceKey = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);

	//-----------------------------------------------------------------------------------------------------//

	/**
	 * Create an empty sketch pane with black lines of width 2
	 */
	public SketchPane() {
		setLayout(null);
		setBackground(Color.white);
		setForeground(Color.BLACK);
		setLineWidth(2);
		setFont(UIManager.getDefaults().getFont("TextArea.font"));
		addMouseListener(this);

		getActionMap().put("DeleteSelect", new AbstractAction("DeleteSelect") {
			public void actionPerformed(ActionEvent e) {
				deleteSelection();
			}
		});
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(deleteKey, "DeleteSelect");
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(backspaceKey, "DeleteSelect");
	}

	//-----------------------------------------------------------------------------------------------------//

	/**
	 * Remove the current drawing
	 */
	public void clear() {
		// Does nothing when objects is empty; otherwise removeAll also drops any child not yet in
		// objects, such as an uncommitted text box, and one objectCount change from n to 0 is
		// fired.
		int n = objects.size();

		if (n > 0) {
			removeAll();
			objects.clear();
			sizeToFit();
			repaint();
			if (objects.size() != n)
				firePropertyChange("objectCount", n, 0);
		}
	}

	/**
	 * Walks backwards so removing entry i does not shift the entries still to visit; one
	 * objectCount event gives the old and new counts, and none fires when nothing was selected.
	 */
	final void deleteSelection() {
		int n = objects.size();

		for (int i = n; --i >= 0; ) {
			SketchObject object = (SketchObject)objects.elementAt(i);

			if (object.isSelected()) {
				objects.removeElementAt(i);
				remove((Component)object);
				repaint(object.getBounds());
			}
		}
		if (objects.size() != n)
			firePropertyChange("objectCount", n, objects.size());
	}

	/**
	 * Repeating the current mode is a no-op. The selection is cleared before switching; text boxes
	 * are editable only in text mode, and in select mode the pane also listens to their mouse
	 * events so a press on a box selects and drags it.
	 */
	public void setMode(int mode) {
		if (mode != this.mode) {
			this.mode = mode;
			clearSelection();

			boolean isTextMode = (mode == MODE_TEXT),
						isSelectMode = (mode == MODE_SELECT);
			int n = objects.size();
			for (int i=0; i<n; i++) {
				SketchObject object = (SketchObject)objects.elementAt(i);

				switch (object.getType()) {
					case 2:	// Text box
						((TextBox)object).setEnabled(isTextMode);
						if (isSelectMode)
							((TextBox)object).addMouseListener(this);
						else
							((TextBox)object).removeMouseListener(this);
						break;
				}
			}
		}
	}

	/**
	 * Set the foreground (line) colour
	 * @param color New colour for lines
	 */
	public void setForeground(Color color) {
		// The pane colour, used for new drawings and text boxes, changes only when it differs;
		// selected objects are recoloured only in select mode. objects is checked for null because
		// this override can run from the superclass constructor before field initializers, when
		// mode still reads 0, which equals MODE_SELECT.
		Color fg = getForeground();

		if (fg==null || !fg.equals(color)) {
			super.setForeground(color);

			if (currentTextBox != null) {
				currentTextBox.setForeground(color);
			}
		}

		//	Now update selected objects
		if (mode == MODE_SELECT && objects != null) {
			int n = objects.size();

			for (int i=0; i<n; i++) {
				SketchObject object = (SketchObject)objects.elementAt(i);

				if (object.isSelected())
					((Component)object).setForeground(color);
			}
		}
	}

	/**
	 * Set the line width, maintaining rounded joins
	 * @param width New lines width for lines
	 */
	public void setLineWidth(float width) {
		// BasicStroke is immutable, so a new one replaces it when the width changes; selected
		// drawings and later new drawings get this same instance.
		if (stroke==null || width!=stroke.getLineWidth())
			stroke = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		//	Now update selected line widths
		if (mode == MODE_SELECT) {
			int n = objects.size();

			for (int i=0; i<n; i++) {
				SketchObject object = (SketchObject)objects.elementAt(i);

				if (object.isSelected() && object instanceof Drawing)
					((Drawing)object).setStroke(stroke);
			}
		}
	}

	/**
	 * Get the current line width
	 * 
	 * @return float current line width
	 */
	public float getLineWidth() {
		return stroke.getLineWidth();
	}

	public void setFont(Font font) {
		Font curFont = getFont();

		if (curFont==null || !curFont.equals(font)) {
			super.setFont(font);
			if (currentTextBox != null) {
				currentTextBox.setFont(font);
				currentTextBox.sizeToFit();
			}
		}

		//	Now update selected objects
		if (mode == MODE_SELECT && objects != null) {
			int n = objects.size();

			for (int i=0; i<n; i++) {
				SketchObject object = (SketchObject)objects.elementAt(i);

				if (object.isSelected())
					((Component)object).setFont(font);
			}
		}
	}

	/**
	 * Get the current object count
	 * 
	 * @return int current object count
	 */
	public int getObjectCount() {
		return objects.size();
	}

	/**
	 * Set size of component to preferred size
	 */
	public void sizeToFit() {
		setSize(getPreferredSize());
	}

	/**
	 * Paint lines - override super method to ensure antialiasing of lines
	 * @param g Graphics object to paint on
	 */
	public void paint(Graphics g) {
		// Only the stroke and colour of g are put back; the antialiasing hint stays on, and
		// children painted by super.paint inherit it.
		Stroke stroke = ((Graphics2D)g).getStroke();
		Color color = g.getColor();

		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);

		super.paint(g);

		((Graphics2D)g).setStroke(stroke);
		g.setColor(color);
	}

	//-----------------------------------------------------------------------------------------------------//

	/**
	 * Select objects under the given point
	 */
	private void select(int x, int y, int mods, boolean mouseDown) {
		// META_MASK is read as the Command key. With it held, a press adds an unselected hit
		// object and a release removes a selected one, so a Command-click toggles: on unselected
		// A, the press selects A and sets lastSelected to A, so the release skips it. Without it,
		// hit objects are selected and all others deselected.
		boolean commandDown = ((mods & InputEvent.META_MASK) != 0);	// Meta as Command key
		int n = objects.size();

		//	Record the initial drag locations
		if (dragStartPos == null || dragStartPos.length < n)
			dragStartPos = new int[n][2];

		for (int i=0; i<n; i++) {
			SketchObject object = (SketchObject)objects.elementAt(i);

			//	Select and/or deselect the object
			boolean selected = object.isSelected();
			Rectangle bounds = object.getBounds();

			if (bounds.contains(x, y)) {
				if (commandDown) {
					if (!selected && mouseDown) {
						object.setSelected(true);
						lastSelected = object;
						repaint(bounds);
					}
					else if (selected && !mouseDown && object!=lastSelected) {
						object.setSelected(false);
						repaint(bounds);
					}
				}
				else if (!selected) {
					object.setSelected(true);
					repaint(bounds);
				}
			}
			else if (!commandDown && selected) {
				object.setSelected(false);
				repaint(bounds);
			}

			//	Record the start position for transformation computations
			if (mouseDown) {
				dragStartPos[i][0] = bounds.x;
				dragStartPos[i][1] = bounds.y;
			}
		}

		if (!mouseDown)
			lastSelected = null;

		repaint();
	}

	private void clearSelection() {
		lastSelected = null;
		// Runs a release pass at a far-off point with no modifiers, which deselects each object
		// whose bounds exclude that point.
		select(-999999, -999999, 0, false);
	}

	/**
	 * Select all objects on the pane
	 */
	public void selectAll() {
		int n = objects.size();

		for (int i=0; i<n; i++) {
			((SketchObject)objects.elementAt(i)).setSelected(true);
		}
		repaint();
	}

	//-----------------------------------------------------------------------------------------------------//
	//	Dragging listener inner class

	class DragListener implements MouseMotionListener {
		int startX;
		int startY;

		public DragListener(int startX, int startY) {
			this.startX = startX;
			this.startY = startY;
		}

		public void mouseDragged(MouseEvent e) {
			Component comp = e.getComponent();
			int x = e.getX(),
				y = e.getY();

			if (comp!=null && comp != SketchPane.this) {
				x += comp.getX();
				y += comp.getY();
			}

			// Each selected object moves to its press-time corner plus the offset. Example: press
			// at (100, 50), drag to (130, 40) gives dx 30 and dy -10, so a box recorded at (20,
			// 20) goes to (50, 10).
			int dx = x - startX,
				dy = y - startY;
			// Objects added since the press have no recorded corner, so only the first
			// dragStartPos.length entries can move.
			int n = Math.min(dragStartPos.length, objects.size());

			for (int i=0; i<n; i++) {
				SketchObject object = (SketchObject)objects.elementAt(i);

				if (object.isSelected())
					object.setLocation(dragStartPos[i][0] + dx, dragStartPos[i][1] + dy);
			}
			dragged = true;
		}

		public void mouseMoved(MouseEvent e) {}
	};

	/**
	 * Respond to mouse down event
	 * @param e Mouse event received
	 */
	public void mousePressed(MouseEvent e) {
		// Focusing the parent takes focus from any text box, letting its focus listener commit or
		// discard it.
		getParent().requestFocus();

		if (mode == MODE_DRAW) {
			currentDrawing = new Drawing(this, e, getForeground(), stroke);
		}
		else if (mode == MODE_SELECT) {
			Component comp = e.getComponent();
			int x = e.getX(),
				y = e.getY();

			if (comp!=null && comp != this) {
				x += comp.getX();
				y += comp.getY();
			}
			select(x, y, e.getModifiers(), true);
			// The drag listener goes on the component that got the press, pane or text box,
			// because AWT sends the later drag and release events to that same component.
			dragged = false;

			//	Add a dragging mouse listener
			comp.addMouseMotionListener(dragListener = new DragListener(x, y));
		}
		else if (mode == MODE_TEXT) {
			// Text boxes lack this listener outside select mode, so here the event comes from the
			// pane and its coordinates place the box.
			TextBox t = new TextBox("", getForeground(), getFont());

			t.setLocation(e.getX(), e.getY());
			t.addFocusListener(new TextBoxFocusListener());
			t.getDocument().addDocumentListener(new TextBoxDocumentListener());
			add(t);
			t.requestFocus();	// Generate a focus event so the text box becomes the current one
		}
	}

	class TextBoxFocusListener implements FocusListener {
		public TextBoxFocusListener() {}

		public void focusLost(FocusEvent e) {
			// A box with text joins objects the first time it loses focus; an empty one leaves
			// both objects and the pane, and its old area is repainted.
			TextBox textBox = (TextBox)e.getComponent();

			int n = textBox.getText().length();

			if (n > 0 && !objects.contains(textBox)) {
				objects.add(textBox);
				firePropertyChange("objectCount", objects.size()-1, objects.size());
			} else if (n == 0) {
				int i = objects.indexOf(textBox);
				if (i >= 0)
					objects.removeElementAt(i);
				remove(textBox);
				SketchPane.this.repaint(textBox.getBounds());
			}

			//	Report text changes once focus is permanently lost
			if (!e.isTemporary()) {
				// On a temporary loss, such as to another window, the box is still committed or
				// discarded, but currentTextBox and textChanged are left as they are.
				if (textChanged)
					firePropertyChange("text", null, null);
				currentTextBox = null;
				textChanged = false;
			}
		}

		public void focusGained(FocusEvent e) {
			currentTextBox = (TextBox)e.getComponent();
			textChanged = false;
		}
	};

	class TextBoxDocumentListener implements DocumentListener {
		public TextBoxDocumentListener() {}
			
		public void changedUpdate(DocumentEvent e) {
			textChanged = true;
		}

		public void insertUpdate(DocumentEvent e) {
			textChanged = true;
		}

		public void removeUpdate(DocumentEvent e) {
			textChanged = true;
		}
	};


	/**
	 * Add a stroke to the pane when a mouse up event occurs
	 */
	public void mouseReleased(MouseEvent e) {
		if (mode == MODE_DRAW) {
			//	Add drawing, but only if more than one point
			if (currentDrawing.getPointCount() > 1) {
				objects.add(currentDrawing);
				add(currentDrawing);
				firePropertyChange("objectCount", objects.size()-1, objects.size());
			}
			sizeToFit();
			repaint();
		} else if (mode == MODE_SELECT) {
			Component comp = e.getComponent();
			int x = e.getX(),
				y = e.getY(),
				mods = e.getModifiers();

			if (comp!=null && comp != this) {
				x += comp.getX();
				y += comp.getY();
			}

			//	Remove the dragging mouse listener
			if (dragListener != null) {
				// A drag moved objects, so the pane is resized and its new bounds reported; no
				// selection pass follows a drag.
				comp.removeMouseMotionListener(dragListener);
				if (dragged) {
					sizeToFit();
					firePropertyChange("bounds", null, getBounds());
				}
			}
			//	No dragging took place, so select and/or deselect
			if (!dragged)
				select(x, y, mods, false);
		}
	}

	public void mouseClicked(MouseEvent e){};
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	//-----------------------------------------------------------------------------------------------------//
	//	I/O

	public void write(OutputStream outStream) throws IOException {
		// Format: int version 0, int object count, then per object an int type tag and the
		// object's own data. Text boxes not yet in objects are not written, and the stream is
		// neither flushed nor closed here.
		int			n = objects.size();
		DataOutputStream stream = (outStream instanceof DataOutputStream) ?
										(DataOutputStream)outStream :
										new DataOutputStream(outStream);

		//	Create the header
		stream.writeInt(0);	// Version
		stream.writeInt(n);

		//	Write objects
		for (int i=0; i<n; i++) {
			SketchObject object = (SketchObject)objects.elementAt(i);

			stream.writeInt(object.getType());
			object.write(stream);
		}
	}

	/**
	 * Reads what write produces; the version is read and ignored. Tag 1 builds a Drawing and tag 2
	 * a TextBox with the same focus and document listeners text mode uses; other tags add no
	 * object. No objectCount event fires, and boxes get the mouse listener only once setMode
	 * enters select mode.
	 */
	public SketchPane(InputStream inStream) throws IOException {
		this();

		DataInputStream stream = (inStream instanceof DataInputStream) ?
										(DataInputStream)inStream :
										new DataInputStream(inStream);
		//	Clear existing drawing
		clear();

		//	Read the header
		stream.readInt();	// Version
		int nObjects = stream.readInt();

		//	Create the objects
		for (int i=0; i<nObjects; i++) {
			int type = stream.readInt();
			SketchObject object;

			switch (type) {
				case 1:	// Drawing
					object = new Drawing(stream);
					break;
				case 2:	// Text box
					object = new TextBox(stream);
					((TextBox)object).addFocusListener(new TextBoxFocusListener());
					((TextBox)object).getDocument().addDocumentListener(new TextBoxDocumentListener());
					break;
				default:
					object = null;
			}
			if (object != null) {
				objects.add(object);
				add((Component)object);
			}
		}
	}

	public SketchPane(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}

	//-----------------------------------------------------------------------------------------------------//
	//	Scrollable interface

	public Rectangle getMinimumBounds() {
		int n = objects.size();
		Rectangle r = null;

		if (n > 0) {
			for (int i=0; i<n; i++) {
				Object object = objects.elementAt(i);
				Rectangle r2 = ((SketchObject)object).getBounds();
				if (object instanceof TextBox  && ((TextBox)object).hasFocus()) {	// Ensure that width of text to edit/fit is allowed for while focus is held
					// A focused box is sized to the maximum width, so its measured text width is
					// used instead to keep the pane from widening to that.
					r2.width = ((TextBox)object).getCurrentWidth();
				}
				if (r == null)
					r = r2;
				else
					r.add(r2);
			}
		}
		return (r != null) ? r : new Rectangle(0, 0, 0, 0);
	}

	/**
	 * Adds a 4-pixel margin, unions with the parent's size at the origin, then drops any extent
	 * left of or above the origin. Example: objects at (-10, 5, 100, 40) in a 200x100 parent give
	 * (-10, 0, 210, 100), and width 210 less 10 yields 200x100.
	 */
	public Dimension getMinimumSize() {
		Rectangle r = getMinimumBounds();
		Container parent = getParent();

		r.width += 4;
		r.height += 4;
		if (parent != null) {
			Dimension s = parent.getSize();
			r.add(new Rectangle(0, 0, s.width, s.height));
		}
		if (r.x < 0)
			r.width += r.x;
		if (r.y < 0)
			r.height += r.y;
		return r.getSize();
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
										int orientation,
										int direction) {
		return	5;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
										int orientation,
										int direction) {
		return	orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	/**
	 * Neither dimension tracks the viewport, so an enclosing scroll pane scrolls when the pane is
	 * larger.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return	false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return	false;
	}

	//-----------------------------------------------------------------------------------------------------//
	//	Copy/paste

	private static DataFlavor[] dataFlavors = {DataFlavor.imageFlavor, DataFlavor.stringFlavor};
	Object clipImage, clipText;	// Taken at the last cut or copy

	public DataFlavor[] getTransferDataFlavors() {
		return dataFlavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return	DataFlavor.imageFlavor.equals(flavor) ||
				DataFlavor.stringFlavor.equals(flavor);
	}

	public boolean hasSelection() {
		int n = objects.size();

		for (int i=0; i<n; i++) {
			if (((SketchObject)objects.elementAt(i)).isSelected())
				return true;
		}
		return false;
	}

	public Rectangle getSelectedBounds() {
		int n = objects.size();
		Rectangle r = null;

		for (int i=0; i<n; i++) {
			SketchObject object = (SketchObject)objects.elementAt(i);
			if (object.isSelected()) {
				if (r == null)
					r = new Rectangle(object.getBounds());
				else
					r.add(object.getBounds());
			}
		}
		return (r != null) ? r : getMinimumBounds();
	}

	public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
		return DataFlavor.imageFlavor.equals(flavor) ? clipImage :
				DataFlavor.stringFlavor.equals(flavor) ? clipText : null;
	}

	/**
	 * Image or text of the selection, or of everything when nothing is selected, as it is now
	 */
	Object getCurrentData(DataFlavor flavor) {
		if (DataFlavor.imageFlavor.equals(flavor)) {
			Rectangle	r = getSelectedBounds();
			r.grow(4, 4);

			//	Round the image width up to a multiple of 8 pixels
			r.width = (int)Math.ceil(r.width / 8.0) * 8;

			// Example: a grown width of 101 becomes ceil(12.625) * 8 = 104.
			BufferedImage	image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D		g = image.createGraphics();

			g.translate(-r.x, -r.y);
			paint(g);
			g.dispose();
			return image;
		}
		else if (DataFlavor.stringFlavor.equals(flavor)) {
			StringBuffer buff = new StringBuffer();
			int n = objects.size();
			boolean selections = hasSelection();

			// Joins the text of type 2 objects with newlines in list order; only selected boxes
			// count when there is a selection, otherwise all do.
			for (int i=0; i<n; i++) {
				SketchObject object = (SketchObject)objects.elementAt(i);
				if (object.getType() == 2 &&
					(!selections || object.isSelected())) {
					if (buff.length() > 0)
						buff.append('\n');
					buff.append(((TextBox)object).getText());
				}
			}
			return buff.toString();
		}
		return null;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {}

	public void cut() {
		// With no focused box, copies and then deletes the selection; if nothing is selected, the
		// copy takes everything and nothing is deleted.
		if (currentTextBox != null) {
			currentTextBox.cut();
		} else {
			copy();
			deleteSelection();
		}
	}

	public void copy() {
		if (currentTextBox != null) {
			currentTextBox.copy();
		} else {
			// Taken now, so later edits and a cut's deletion leave the clipboard as it was copied
			clipImage = getCurrentData(DataFlavor.imageFlavor);
			clipText = getCurrentData(DataFlavor.stringFlavor);
			getToolkit().getSystemClipboard().setContents(this, this);
		}
	}

	public void paste() {
		if (currentTextBox != null) {
			currentTextBox.paste();
		}
	}
}
