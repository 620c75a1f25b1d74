// Stand-in for the notebook host program's API: a notebook, which hands its events to its
// listeners.
package com.aquaminds.notetaker;

import java.util.Vector;

public class NTNotebook {

  Vector listeners = new Vector();

  public void addNotebookEventListener(NTNotebookEventAdapter listener) {
    listeners.add(listener);
  }

  // Delivers an event of the given type (1 save, 10 cut, 11 copy, 12 paste, 13 select all)
  public void fireNotebookEvent(int type) {
    NTEvent event = new NTEvent(type);
    for (int i = 0; i < listeners.size(); ++i)
      ((NTNotebookEventAdapter)listeners.elementAt(i)).notebookEvent(event);
  }
}
