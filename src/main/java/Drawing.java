/*
 * Records a freehand mouse stroke as a smoothed path, then acts as a Swing component that paints
 * it and can be saved and loaded. The mouse-event constructor registers the object as a listener
 * on the event source. Each drag calls addPoint, which averages the middle of the last three
 * points into the path and draws that segment straight onto the target component. Release ends the
 * path, removes the listeners and shifts the path so the component's location marks its top-left
 * corner. write and read share one format: position, RGBA floats, line width, then point pairs
 * ending in -1,-1.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class Drawing extends JComponent
    implements SketchObject, MouseListener, MouseMotionListener {

  GeneralPath path;
  Stroke stroke;
  boolean selected;
  //Intermediate state
  Component mouseComponent;
  Component drawComponent;
  /**
   * Points taken so far, counting the first press; smoothing starts once this exceeds 2.
   */
  int pointCount;
  /**
   * x1..y3 hold the last three points in draw-component coordinates, oldest first; x2,y2 is
   * overwritten by its smoothed value once it is added.
   */
  float x1, y1;
  float x2, y2;
  float x3, y3;
  boolean isDrawing;

  /**
   * Dashed 1-pixel outline, 4 on and 4 off, used only to mark a selected drawing in paint.
   */
  private static float[] dash = { 4.0f, 4.0f };
  private static BasicStroke selectionStroke = new BasicStroke(
      1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
      10.0f, dash, 0.0f);

  public Drawing(GeneralPath path, Color color, Stroke stroke) {
    this.path = path;
    setForeground(color);
    this.stroke = stroke;
  }

  public Drawing(DataInputStream in) throws IOException {
    read(in);
  }

  public Drawing(
      Component drawComponent,
      MouseEvent e, Color color, Stroke stroke) {
    this(new GeneralPath(), color, stroke);
    this.drawComponent = drawComponent;
    this.mouseComponent = (Component)e.getSource();
    mouseComponent.addMouseListener(this);
    mouseComponent.addMouseMotionListener(this);
    x1 = x2 = x3 = e.getX();
    y1 = y2 = y3 = e.getY();
    // Mouse coordinates are relative to the event source, so they are converted when the listening
    // component differs from the one drawn on.
    if (mouseComponent != drawComponent) {
      Point p = SwingUtilities.convertPoint(mouseComponent, (int)x3, (int)y3, drawComponent);
      x1 = x2 = x3 = p.x;
      y1 = y2 = y3 = p.y;
    }
    path.moveTo((int)x1, (int)y1);
    pointCount = 1;
    isDrawing = true;
  }

  public int getType() {
    return 1;
  }

  public void setSelected(boolean flag) {
    selected = flag;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setStroke(Stroke stroke) {
    this.stroke = stroke;
  }

  public Stroke getStroke() {
    return stroke;
  }

  private void addPoint(float newX, float newY) {
    float px = newX;
    float py = newY;
    if (mouseComponent != drawComponent) {
      Point p = SwingUtilities.convertPoint(mouseComponent, (int)newX, (int)newY, drawComponent);
      px = p.x;
      py = p.y;
    }
    //Shift the last three points
    x1 = x2;
    y1 = y2;
    x2 = x3;
    y2 = y3;
    x3 = px;
    y3 = py;
    pointCount++;
    // For example x1=0, x2=3, x3=9 give a smoothed x2 of 3.996; the newest raw point joins the
    // path only on release.
    if (pointCount > 2) {
      //Smooth the middle point by weighting the three points with .333 each
      x2 = x1 * .333f + x2 * .333f + x3 * .333f;
      y2 = y1 * .333f + y2 * .333f + y3 * .333f;
      path.lineTo(x2, y2);
    }
  }

  // implements java.awt.event.MouseMotionListener
  public void mouseDragged(MouseEvent e) {
    addPoint(e.getX(), e.getY());
    //Render the line
    if (pointCount > 2) {
      // Painted directly on the target's Graphics for immediate feedback, from the older point to
      // the new smoothed one; the Graphics is disposed because getGraphics hands out a fresh one
      // each call.
      Graphics g = drawComponent.getGraphics();
      ((Graphics2D)g).setRenderingHint(
          RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(getForeground());
      ((Graphics2D)g).setStroke(this.stroke);
      g.drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
      g.dispose();
    }
  }

  // implements java.awt.event.MouseListener
  public void mousePressed(MouseEvent e) {
  }

  // implements java.awt.event.MouseListener
  public void mouseReleased(MouseEvent e) {
    //Complete the path using the last point
    if (pointCount > 1) {
      // Adds the last raw point, which smoothing never reached.
      path.lineTo(x3, y3);
      pointCount++;
     }
    // From here both components are null, so the listeners must be gone before any further drag
    // could reach addPoint.
    mouseComponent.removeMouseListener(this);
    mouseComponent.removeMouseMotionListener(this);
    mouseComponent = null;
    drawComponent = null;
    Rectangle r = getPathBounds();
    setLocation(r.x, r.y);
    setSize(r.width, r.height);
    //Translate drawing to 0,0
    AffineTransform transform = new AffineTransform();
    // Shifting by the padded bounds leaves every point at least the stroke width from 0, so stored
    // coordinates stay non-negative and cannot clash with the -1 end marker.
    transform.translate(-r.x, -r.y);
    path.transform(transform);
    isDrawing = false;
  }

  public Rectangle getBounds() {
    // While drawing, the component has no location or size yet, so bounds come from the path in
    // draw-component coordinates.
    if (isDrawing) {
      return getPathBounds();
    }
    return super.getBounds();
  }


  //Unused methods
  // implements java.awt.event.MouseListener
  public void mouseClicked(MouseEvent e) {
  }

  // implements java.awt.event.MouseListener
  public void mouseEntered(MouseEvent e) {
  }

  // implements java.awt.event.MouseListener
  public void mouseExited(MouseEvent e) {
  }

  // implements java.awt.event.MouseMotionListener
  public void mouseMoved(MouseEvent e) {
  }

  public void write(DataOutputStream out) throws IOException {
    //Write the header
    out.writeInt(getX());
    out.writeInt(getY());
    //Write the color
    float[] rgba = new float[] { 0,0,0,0 };
    getForeground().getRGBComponents(rgba);
    out.writeFloat(rgba[0]);
    out.writeFloat(rgba[1]);
    out.writeFloat(rgba[2]);
    out.writeFloat(rgba[3]);
    //Write the stroke
    out.writeFloat(((BasicStroke)stroke).getLineWidth());
    //Write the path
    float[] buf = new float[6];  //currentSegment requires a 6 element array
    // Only the first coordinate pair of each segment is written, which is the endpoint for the
    // moveTo and lineTo segments this class builds.
    PathIterator pathIterator = path.getPathIterator(null);
    while (!pathIterator.isDone()) {
      pathIterator.currentSegment(buf);
      out.writeFloat(buf[0]);
      out.writeFloat(buf[1]);
      pathIterator.next();
    }
    //Write invalid number to signify end
    out.writeFloat(-1);
    out.writeFloat(-1);
  }

  public void read(DataInputStream in) throws IOException {
    Point p = new Point();
    p.x = in.readInt();
    p.y = in.readInt();
    setLocation(p);
    //Read the color
    try {
      // new Color rejects components outside 0 to 1; the error is then printed and the foreground
      // stays as it was.
      float r = in.readFloat();
      float g = in.readFloat();
      float b = in.readFloat();
      float a = in.readFloat();
      setForeground(new Color(r, g, b, a));
    }
    catch (IllegalArgumentException ex) {
      System.err.println(ex);
    }
    //Read the stroke
    float w = in.readFloat();
    // Only the width is stored, so caps and joins come back round.
    stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    //Read the points
    pointCount = 0;
    while (true) {
      float x = in.readFloat();
      float y = in.readFloat();
      // The first pair starts the path when none exists; after that, a pair with a negative
      // coordinate ends the list.
      if (path == null) {
        path = new GeneralPath();
        path.moveTo((int)x, (int)y);
        pointCount++;
      }
      else if (x >= 0 && y >= 0) {
        path.lineTo((int)x, (int)y);
        pointCount++;
      }
      else break;
    }
    setSize(getPathBounds().getSize());
  }

  public void paint(Graphics g) {
    g.setColor(getForeground());
    ((Graphics2D)g).setStroke(stroke);
    ((Graphics2D)g).draw(path);
    if (selected) {
      g.setColor(Color.GRAY);
      ((Graphics2D)g).setStroke(selectionStroke);
      Rectangle r = getBounds();
      // Width and height less one keep the right and bottom edges inside the component.
      g.drawRect(0, 0, r.width - 1, r.height - 1);
    }
  }

  public int getPointCount() {
    return pointCount;
  }

  public Rectangle getPathBounds() {
    Rectangle r = path.getBounds();
    // Pads the path by the rounded-up stroke width on each side, e.g. bounds 10,10,20x5 with width
    // 2.5 become 7,7,26x11.
    int w = (int)Math.ceil(((BasicStroke)stroke).getLineWidth());
    r.x -= w;
    r.y -= w;
    r.width += 2*w;
    r.height += 2*w;
    return r;
  }

}
