// Stand-in for the notebook host program's API: thrown when the host cannot serve a request.
package com.aquaminds.notetaker;

public class NoteTakerException extends Exception {

  public NoteTakerException(String message) {
    super(message);
  }
}
