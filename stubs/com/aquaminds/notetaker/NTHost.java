// Stand-in for the notebook host program and for a web page: hosts one SketchPad applet in a
// frame. "NTHost DIR" puts it on a notebook page whose streams are kept as files in folder DIR;
// "NTHost -applet DIR" runs it as a web page would, with parameter appletData "DIR/".
package com.aquaminds.notetaker;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class NTHost extends JFrame implements AppletStub, AppletContext {

  public Applet applet;
  File dir;
  NTPage page; // null in a web page
  HashMap streams = new HashMap(); // a web page's streams

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: NTHost [-applet] DIR");
      System.exit(2);
    }
    NTHost host = open(new File(args[args.length - 1]), args[0].equals("-applet"));
    host.setDefaultCloseOperation(EXIT_ON_CLOSE);
  }

  // Loads SketchPad as the host does, on the event thread: init, show, then start
  public static NTHost open(final File dir, final boolean webPage) throws Exception {
    final NTHost[] host = new NTHost[1];
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        host[0] = new NTHost(dir, webPage);
        host[0].applet.init();
        host[0].setVisible(true);
        host[0].applet.start();
      }
    });
    return host[0];
  }

  NTHost(File dir, boolean webPage) {
    this.dir = dir;
    try {
      applet = (Applet)Class.forName("SketchPad").getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    applet.setStub(this);
    if (webPage) {
      setTitle("SketchPad - " + dir + " (web page)");
      getContentPane().add(applet);
    } else {
      dir.mkdirs();
      page = new NTPage(new NTNotebook());
      page.add(applet);
      new NTEntry(applet, page);
      setContentPane(page);
      page.addPropertyChangeListener("edited", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          updateTitle();
        }
      });
      updateTitle();

      JMenuBar menuBar = new JMenuBar();
      JMenu menu = new JMenu("File");
      menu.add(eventItem("Save", 1));
      menuBar.add(menu);
      menu = new JMenu("Edit");
      menu.add(eventItem("Cut", 10));
      menu.add(eventItem("Copy", 11));
      menu.add(eventItem("Paste", 12));
      menu.add(eventItem("Select All", 13));
      menuBar.add(menu);
      menu = new JMenu("Page");
      JMenuItem item = new JMenuItem("Background...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Color color = JColorChooser.showDialog(NTHost.this, "Page background", page.getBackground());
          if (color != null)
            page.setBackground(color);
        }
      });
      menu.add(item);
      menuBar.add(menu);
      setJMenuBar(menuBar);
    }
    setSize(860, 520);
  }

  // A menu item that hands a notebook event to the applet; Save also clears the edited mark
  JMenuItem eventItem(String name, final int type) {
    JMenuItem item = new JMenuItem(name);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        page.getNotebook().fireNotebookEvent(type);
        if (type == 1) {
          page.edited = false;
          updateTitle();
        }
      }
    });
    return item;
  }

  void updateTitle() {
    setTitle("SketchPad - " + dir + (page.edited ? " (edited)" : ""));
  }

  // AppletStub

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return getCodeBase();
  }

  // The current folder
  public URL getCodeBase() {
    try {
      return new File("").getAbsoluteFile().toURI().toURL();
    } catch (MalformedURLException ex) {
      throw new RuntimeException(ex);
    }
  }

  public String getParameter(String name) {
    return page == null && name.equals("appletData") ? dir.getPath() + "/" : null;
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
  }

  // AppletContext: streams are files in DIR on a notebook page, held in memory in a web page

  public void setStream(String key, InputStream stream) throws IOException {
    byte[] data = stream.readAllBytes();
    if (page == null)
      streams.put(key, data);
    else
      Files.write(new File(dir, key).toPath(), data);
  }

  public InputStream getStream(String key) {
    try {
      byte[] data = page == null ? (byte[])streams.get(key) : Files.readAllBytes(new File(dir, key).toPath());
      return data == null ? null : new ByteArrayInputStream(data);
    } catch (IOException ex) {
      return null; // no such stream
    }
  }

  public Iterator getStreamKeys() {
    return page == null ? streams.keySet().iterator() : Arrays.asList(dir.list()).iterator();
  }

  // Not used by SketchPad

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Image getImage(URL url) {
    return getToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration getApplets() {
    return null;
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String target) {
  }

  public void showStatus(String status) {
  }
}
