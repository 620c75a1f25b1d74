import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class LineIcon implements Icon {

  float thickness;
  BasicStroke stroke;
  private static final int width = 15;
  private static Font font = new Font("SansSerif", Font.PLAIN, 10);

  public LineIcon(float thickness) {
    this.thickness = thickness;
    stroke = new BasicStroke(thickness);
  }

  public int getIconWidth() {
    // The label, then the line
    return 20 + width;
  }

  public int getIconHeight() {
    return (int)Math.ceil(thickness);
  }

  public float getThickness() {
    return thickness;
  }

  public boolean equals(Object obj) {
    return obj instanceof LineIcon && ((LineIcon)obj).thickness == thickness;
  }

  public int hashCode() {
    // Doubling before truncation keeps half-step thicknesses such as 1.5 and 2.0 at distinct
    // hashes, 3 and 4, while equal thicknesses still share one.
    return (int)(thickness * 2);
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    // In the colour of the component painted for, not whatever the Graphics holds.
    g.setColor(c.getForeground());
    ((Graphics2D)g).setStroke(stroke);
    ((Graphics2D)g).setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    g.setFont(font);
    // Half the thickness is used as the line's vertical center so the label and line sit together.
    int ty = (int)(thickness * 0.5);
    g.drawString(thickness + "", x, y + 4 + ty);
    // The line begins 20 pixels right of x, past the label.
    g.drawLine(x + 20, y + ty, x + 20 + width, y + ty);
  }
}
