/*
 * Delegates every LayoutManager call to the wrapped layout and, after each layout pass, moves the
 * container's fourth child, when present, to y 0 at its laid-out x.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class SpinnerLayout implements LayoutManager {
	LayoutManager layout;

	/**
	 * originalLayout must be non-null, since every method calls it unchecked.
	 */
	public SpinnerLayout(LayoutManager originalLayout) {
		this.layout = originalLayout;
	}

	public void addLayoutComponent(String name, Component comp) {
		layout.addLayoutComponent(name, comp);
	}

	public void removeLayoutComponent(Component comp) {
		layout.removeLayoutComponent(comp);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layout.preferredLayoutSize(parent);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layout.minimumLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		layout.layoutContainer(parent);

		//	Pin the fourth component to the top edge
		if (parent.getComponentCount() >= 4) {
			Component c = parent.getComponent(3);

			if (c != null) {
				c.setLocation(c.getLocation().x, 0);
			}
		}
	}
}
