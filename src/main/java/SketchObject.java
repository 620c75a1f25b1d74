import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object held by a SketchPane: a Drawing (type 1) or a TextBox (type 2).
 */
public interface SketchObject {
	public int getType();

	public boolean isSelected();

	public void setSelected(boolean flag);

	public Rectangle getBounds();

	public void setLocation(int x, int y);

	public void write(DataOutputStream stream) throws IOException;
}
