// Stand-in for the notebook host program's API: receives a notebook's events for an applet, which
// overrides notebookEvent.
package com.aquaminds.notetaker;

import java.applet.Applet;

public class NTNotebookEventAdapter {

  public NTNotebookEventAdapter(Applet applet) {
  }

  public void notebookEvent(NTEvent event) {
  }
}
