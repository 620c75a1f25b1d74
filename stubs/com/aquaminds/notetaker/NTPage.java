// Stand-in for the notebook host program's API: a notebook page, the panel that holds the applet.
// Its background is the page background, and setBackground fires "background".
package com.aquaminds.notetaker;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class NTPage extends JPanel {

  NTNotebook notebook;
  boolean edited;

  public NTPage(NTNotebook notebook) {
    super(new BorderLayout());
    this.notebook = notebook;
  }

  public NTNotebook getNotebook() {
    return notebook;
  }

  // Marks the page edited; the host listens for "edited"
  public void setEdited() {
    boolean old = edited;
    edited = true;
    firePropertyChange("edited", old, true);
  }
}
