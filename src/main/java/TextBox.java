/*
 * A transparent, word-wrapping text area used as a sketch object: it keeps a selection flag that
 * draws a dashed outline, resizes itself to fit its text, with a very wide editing width while
 * focused, and writes or reads its position, colour, font and text as one record.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class TextBox extends JTextArea
					implements SketchObject {
	boolean selected;
	private static float dash[] = new float[]{4.0f, 4.0f};
	private static BasicStroke selectionStroke = new BasicStroke(1.0f,
							BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
							10.0f, dash, 0.0f);

	public TextBox(String text, Color foregroundColor, Font font) {
		super(text);
		setBorder(new EmptyBorder(1, 1, 1, 1));
		if (foregroundColor != null)
			setForeground(foregroundColor);
		// No background and not opaque, so drawings behind show through; the maximum width set
		// below doubles as the editing width while focused.
		setBackground(null);
		if (font != null)
			setFont(font);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setAutoscrolls(false);
		setMaximumSize(new Dimension(10000, 10000));
		sizeToFit();
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				sizeToFit();
			}
			public void focusLost(FocusEvent e) {
				sizeToFit();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				super.keyTyped(e);
				setSize(getPreferredSize());
			}
		});
	}

	public TextBox(DataInputStream stream) throws IOException {
		this("", null, null);
		read(stream);
	}

	public TextBox() {
		this("", null, null);
	}

	public void setForeground(Color color) {
		super.setForeground(color);
		// Outside text mode the pane disables the box, so the disabled text colour tracks the
		// foreground and the text keeps its own colour.
		setDisabledTextColor(color);
	}

	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		setCursor(flag ? Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR) :
						Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void setSelected(boolean flag) {
		selected = flag;
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Scans every character's view rectangle for the right-most edge, starting from 20, then adds
	 * the font size as slack; any exception ends the scan with the edge found so far. Example:
	 * edge 150 with a 12-point font gives 162.
	 */
	public int getCurrentWidth() {
		int n = getText().length();
		int x = 20;

		try {
			for (int i=0; i<n; i++) {
				Rectangle r = modelToView(i);
				if (r.x+r.width > x)
					x = r.x + r.width;
			}
		}
		catch (Exception ex) {}

		return x + getFont().getSize();
	}

	/**
	 * Empty text is briefly replaced by Hj so the preferred height covers one line, then restored.
	 * The width is the maximum width, 10000, while focused, so lines wrap only at that width, and
	 * the measured text width otherwise.
	 */
	public void sizeToFit() {
		String text = getText();
		int len = (text != null) ? text.length() : 0;

		if (text == null || text.length() == 0)
			setText("Hj");	// Force it to set a non-zero bounds
		Dimension s = getPreferredSize();

		s.width = (hasFocus()) ? getMaximumSize().width : getCurrentWidth();
		if (len == 0)
			setText("");	// Reset the text length
		setSize(s);
	}

	public int getType() {
		return 2;
	}

	/**
	 * Record order: x and y, RGBA as four floats from 0 to 1, font family, style and size, then
	 * the text; read consumes the same order. writeUTF throws if a string's encoded form exceeds
	 * 65535 bytes.
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeInt(getX());
		stream.writeInt(getY());

		float[] rgba = new float[]{0.0f, 0.0f, 0.0f, 0.0f};

		getForeground().getRGBComponents(rgba);
		stream.writeFloat(rgba[0]);
		stream.writeFloat(rgba[1]);
		stream.writeFloat(rgba[2]);
		stream.writeFloat(rgba[3]);

		Font f = getFont();

		stream.writeUTF(f.getFamily());
		stream.writeInt(f.getStyle());
		stream.writeInt(f.getSize());

		stream.writeUTF(getText());
	}

	public void read(DataInputStream stream) throws IOException {
		int x = stream.readInt();
		int y = stream.readInt();
		setLocation(x, y);

		try {
			float r, g, b, a;

			r = stream.readFloat();
			g = stream.readFloat();
			b = stream.readFloat();
			a = stream.readFloat();
			// Color rejects components outside 0 to 1; the four floats are already consumed, so
			// reading continues with the old colour.
			setForeground(new Color(r, g, b ,a));
		}
		catch (IllegalArgumentException ex) {
			System.err.println(ex);
		}

		String family = stream.readUTF();
		int style = stream.readInt();
		int size = stream.readInt();
		setFont(new Font(family, style, size));

		setText(stream.readUTF());
		// Sized to the maximum first so the text lays out wide before sizeToFit measures it.
		setSize(getMaximumSize());
		sizeToFit();
	}

	public void paint(Graphics g)
		{
		super.paint(g);
		
		if (selected)
			{
			g.setColor(Color.GRAY);
			((Graphics2D)g).setStroke(selectionStroke);
			Rectangle r = getBounds();
			g.drawRect(0, 0, r.width-1, r.height-1);
			}
		}
}
