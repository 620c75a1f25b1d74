// Stand-in for the notebook host program's API: the entry through which a page hosts an applet.
package com.aquaminds.notetaker;

import java.applet.Applet;
import java.util.HashMap;

public class NTEntry {

  private static HashMap entries = new HashMap();
  NTPage page;

  // Registers the entry, so that getHostEntry finds it for the applet
  public NTEntry(Applet applet, NTPage page) {
    this.page = page;
    entries.put(applet, this);
  }

  public static NTEntry getHostEntry(Applet applet) throws NoteTakerException {
    NTEntry entry = (NTEntry)entries.get(applet);
    if (entry == null)
      throw new NoteTakerException("No notebook entry hosts this applet");
    return entry;
  }

  public NTPage getPage() {
    return page;
  }
}
