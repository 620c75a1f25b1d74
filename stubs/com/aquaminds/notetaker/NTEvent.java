// Stand-in for the notebook host program's API: a notebook event of a numbered type.
package com.aquaminds.notetaker;

public class NTEvent {

  int type;

  public NTEvent(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
