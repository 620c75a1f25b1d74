/*
 * Runs a drawing applet that holds an ordered list of SketchPane drawings and shows one of them at
 * a time in a scroll pane, driven by a toolbar. init builds the interface. start then connects
 * once to the host notebook, restores saved settings and sketches, and makes sure a pane is
 * showing. setCurrentSketch is where panes are switched: it moves this applet's property listener
 * to the new pane and pushes the toolbar's colour, line width, font and mode into it. The toolbar
 * controls themselves hold those settings; save writes them and every pane into two named applet
 * streams, and restore reads them back in the same order.
 */
import com.aquaminds.notetaker.NTEntry;
import com.aquaminds.notetaker.NTEvent;
import com.aquaminds.notetaker.NTNotebookEventAdapter;
import com.aquaminds.notetaker.NTPage;
import com.aquaminds.notetaker.NoteTakerException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The applet watches the current pane's "objectCount", "bounds" and "text" properties through
 * propertyChange, which refreshes the navigation buttons and marks the host page edited.
 */
public class SketchPad extends JApplet implements PropertyChangeListener {

  JComponent contentPane;
  JScrollPane scrollPane;
  /**
   * The pane shown in the scroll pane; it stays null until restore or start picks the first one,
   * which is why several handlers check for null.
   */
  SketchPane sketchPane;
  /**
   * Back and forward move through this list by index, and save writes the panes in this order.
   */
  Vector sketchPanes;
  /**
   * minimizedToolbar takes toolbar's place in the NORTH slot when collapsed, so only one of the
   * two is in the content pane at a time; save tells which by testing toolbar's parent.
   */
  JToolBar toolbar, minimizedToolbar;
  JColorChooser colorChooser;
  JFrame colorChooserFrame;
  /**
   * Its background doubles as the current drawing colour: setCurrentSketch and save read the
   * colour back from it.
   */
  JButton colorButton;
  JButton backButton, forwardButton, clearButton, copyButton;
  JComboBox lineMenu;
  JComboBox fontMenu;
  JSpinner fontSizeMenu;
  JToggleButton boldButton, italicButton;
  /**
   * Kept so that each newly shown pane is put into the same mode as the toolbar.
   */
  int mode;
  /**
   * Set once start has restored. Until then setEdited does nothing, so building the interface and
   * restoring saved state do not flag the host page, and start does not run twice.
   */
  boolean restored;
  /**
   * Stays null when no host entry was found; getInputStream then tries the applet data URL first.
   */
  NTEntry hostEntry;
  NTPage hostPage;

  /**
   * Default toolbar colour, replaced by the host page background once connected.
   */
  private static Color toolbarBackground = new Color (208, 208, 216);

  public void initGUI () {

    // The look and feel is installed before any component is created so that all of them pick it
    // up; a failure only prints a message and keeps the default.
    String laf = UIManager.getSystemLookAndFeelClassName ();
    try {
        UIManager.setLookAndFeel (laf);
    } catch (UnsupportedLookAndFeelException exc) {
        System.err.println ("Warning: UnsupportedLookAndFeel: " + laf);
    } catch (Exception exc) {
        System.err.println ("Error loading " + laf + ": " + exc);
    }

    // The toolbar icons are loaded as class-path resources through this loader.
    ClassLoader classLoader = getClass ().getClassLoader ();

    // Set up interface
    // -----------------------------------------------------------------------

    contentPane = (JComponent)getContentPane ();

    contentPane.setLayout (new BorderLayout ());

    toolbar = new JToolBar ();
    toolbar.setFloatable (false);
    Font f = new Font ("Lucida Grande", Font.PLAIN, 11);
    toolbar.setFont (f);
    toolbar.setBackground (toolbarBackground);
    contentPane.add (toolbar, BorderLayout.NORTH);

    scrollPane = new JScrollPane ();
    contentPane.add (scrollPane, BorderLayout.CENTER);

    // This font is the fallback that the focus listener shows in the font controls when no pane
    // font is available.
    contentPane.setFont (UIManager.getDefaults ().getFont ("TextArea.font"));

    Dimension s = new Dimension (22, 22);

    backButton = new JButton (new AbstractAction (null) {
      public void actionPerformed (ActionEvent e) {
        // indexOf returns -1 when no pane is current, so the test then leaves the view unchanged.
        int i = sketchPanes.indexOf (sketchPane);
        if (i > 0)
          setCurrentSketch ((SketchPane)sketchPanes.elementAt (i - 1));
      }
    });
    backButton.setIcon (new ImageIcon (classLoader.getResource ("left.gif")));
    backButton.setToolTipText ("Show previous sketch");
    backButton.setPreferredSize (s);
    backButton.setMaximumSize (s);
    toolbar.add (backButton);

    forwardButton = new JButton (new AbstractAction (null) {
      public void actionPerformed (ActionEvent e) {
        int i = sketchPanes.indexOf (sketchPane);
        if (i < sketchPanes.size () - 1)
          setCurrentSketch ((SketchPane)sketchPanes.elementAt (i + 1));
      }
    });
    forwardButton.setIcon (new ImageIcon (classLoader.getResource ("right.gif")));
    forwardButton.setToolTipText ("Show next sketch");
    forwardButton.setPreferredSize (s);
    forwardButton.setMaximumSize (s);
    toolbar.add (forwardButton);    

    toolbar.add (new JToolBar.Separator (new Dimension (8, 20)));

    JButton button = new JButton ("New");
    button.setAction (new AbstractAction ("New") {
      public void actionPerformed (ActionEvent e) {
        // Inserts the new pane right after the current one: with the current pane at index 1, i
        // becomes 2 and the new pane is shown there.
        int i = sketchPanes.indexOf (sketchPane);
        sketchPanes.add (++i, new SketchPane ());
        setCurrentSketch ((SketchPane)sketchPanes.elementAt (i));
      }
    });
    button.setToolTipText ("Add new sketch");
    toolbar.add (button);

    copyButton = new JButton ("Copy");
    copyButton.setAction (new AbstractAction ("Copy") {
      public void actionPerformed (ActionEvent e) {
        sketchPane.copy ();
      }
    });
    copyButton.setToolTipText ("Copy current sketch to clipboard");
    toolbar.add (copyButton);

    button = new JButton ("Delete");
    button.setAction (new AbstractAction ("Delete") {
      public void actionPerformed (ActionEvent e) {
        // The last remaining sketch is cleared instead of removed, so this action never empties
        // the list.
        int n = sketchPanes.size ();
        if (n == 1)
          sketchPane.clear ();
        else {
          int i = sketchPanes.indexOf (sketchPane);
          sketchPanes.remove (sketchPane);
          --n;
          // The pane after the deleted one takes its place, or the one before it if the deleted
          // pane was last. With 3 panes and index 2 deleted, n becomes 2 and index 1 is shown;
          // deleting index 0 shows the pane that moved down to index 0.
          setCurrentSketch ((SketchPane)sketchPanes.elementAt (i < n ? i : i - 1));
        }
      }
    });
    button.setToolTipText ("Delete current sketch");
    toolbar.add (button);

    clearButton = new JButton ("Clear");
    clearButton.setAction (new AbstractAction ("Clear") {
      public void actionPerformed (ActionEvent e) {
        sketchPane.clear ();
        // Clearing changes the object count, so the Clear button's enabled state is refreshed here
        // too.
        updateButtons ();
      }
    });
    clearButton.setToolTipText ("Clear current sketch");
    toolbar.add (clearButton);

    toolbar.add (new JToolBar.Separator (new Dimension (8, 20)));

    // The group makes the select, draw and text toggles exclusive; draw starts selected, matching
    // setMode(MODE_DRAW) further down.
    ButtonGroup group = new ButtonGroup ();
    JToggleButton rbutton = new JToggleButton (new AbstractAction (null) {
      public void actionPerformed (ActionEvent e) {
        setMode (SketchPane.MODE_SELECT);
      }
    });
    rbutton.setIcon (new ImageIcon (classLoader.getResource ("select.gif")));
    s = new Dimension (22, 22);
    rbutton.setPreferredSize (s);
    rbutton.setMinimumSize (s);
    rbutton.setMaximumSize (s);
    rbutton.setToolTipText ("Enter selection mode");
    toolbar.add (rbutton);
    group.add (rbutton);

    rbutton = new JToggleButton (new AbstractAction (null) {
      public void actionPerformed (ActionEvent e) {
        setMode (SketchPane.MODE_DRAW);
      }
    });
    rbutton.setIcon (new ImageIcon (classLoader.getResource ("pencil.gif")));
    rbutton.setPreferredSize (s);
    rbutton.setMinimumSize (s);
    rbutton.setMaximumSize (s);
    rbutton.setToolTipText ("Enter drawing mode");
    toolbar.add (rbutton);
    group.add (rbutton);
    rbutton.setSelected (true);

    rbutton = new JToggleButton ("T");
    rbutton.setFont (new Font ("Serif", Font.PLAIN, 16));
    rbutton.setAction (new AbstractAction ("T") {
      public void actionPerformed (ActionEvent e) {
        setMode (SketchPane.MODE_TEXT);
      }
    });
    rbutton.setPreferredSize (s);
    rbutton.setMinimumSize (s);
    rbutton.setMaximumSize (s);
    rbutton.setToolTipText ("Enter text mode");
    toolbar.add (rbutton);
    group.add (rbutton);

    toolbar.add (new JToolBar.Separator (new Dimension (8, 20)));

    colorButton = new JButton ("Color");
    colorButton.setBorder (new BevelBorder (BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.DARK_GRAY));
    colorButton.setMargin (new Insets (0, 8, 0, 8));
    colorButton.setAction (new AbstractAction ("Color") {
      public void actionPerformed (ActionEvent e) {
        // The colour window is built on first use and reused after that; it starts with the
        // current pane's foreground colour.
        if (colorChooserFrame == null) {
          colorChooserFrame = new JFrame ("Colors");
          colorChooserFrame.setBounds (100, 100, 440, 365);
          colorChooserFrame.setLocationRelativeTo (SketchPad.this);
          colorChooser = new JColorChooser (sketchPane.getForeground ());
          colorChooserFrame.setContentPane (colorChooser);

          colorChooser.getSelectionModel ().addChangeListener (new ChangeListener () {
            public void stateChanged (ChangeEvent ce) {
              // The listener reads the sketchPane field at event time, so the colour goes to
              // whichever pane is current, and the colour well is updated to match.
              ColorSelectionModel model = (ColorSelectionModel)ce.getSource ();
              Color color = model.getSelectedColor ();
              sketchPane.setForeground (color);
              setColorWellColor (color);
            }
          });
        }
        colorChooserFrame.show ();
        colorChooserFrame.toFront ();
      }
    });
    colorButton.setFocusable (false);
    // Limits the width to the label plus 4 pixels so the toolbar layout cannot stretch the button.
    colorButton.setMaximumSize (new Dimension (colorButton.getPreferredSize ().width + 4, 22));
    colorButton.setToolTipText ("Show color chooser");
    colorButton.setFont (f);
    toolbar.add (colorButton);

    lineMenu = new JComboBox ();
    lineMenu.setMaximumRowCount (10);
    lineMenu.setPreferredSize (new Dimension (80, 24));
    lineMenu.setMinimumSize (new Dimension (80, 24));
    lineMenu.setMaximumSize (new Dimension (80, 24));
    lineMenu.setFocusable (false);
    lineMenu.setToolTipText ("Select line thickness");
    lineMenu.setOpaque (false);
    toolbar.add (lineMenu);

    toolbar.add (new JToolBar.Separator (new Dimension (6, 20)));

    fontMenu = new JComboBox (GraphicsEnvironment.getLocalGraphicsEnvironment ().getAvailableFontFamilyNames ());
    fontMenu.setMaximumRowCount (10);
    fontMenu.setPreferredSize (new Dimension (120, 24));
    fontMenu.setMinimumSize (new Dimension (90, 24));
    fontMenu.setMaximumSize (new Dimension (140, 24));
    fontMenu.setFocusable (false);
    fontMenu.setToolTipText ("Select font family");
    fontMenu.setOpaque (false);
    fontMenu.setFont (f);
    toolbar.add (fontMenu);

    // The spinner holds Float values from 6 to 128, starting at 12, because getSelectedFont passes
    // the value straight through as TextAttribute.SIZE.
    fontSizeMenu = new JSpinner (new SpinnerNumberModel (new Float (12), new Float (6), new Float (128), new Float (1)) {
      private void updateIncrement () {
      }
      public Object getNextValue () {
        float val = ((Float)getValue ()).floatValue ();
        // The step grows with the size. Going up from 24 the step is 2, so 24 becomes 26; at 72
        // the step is 8, giving 80.
        setStepSize (new Float (val < 24 ? 1 : val < 48 ? 2 : val < 72 ? 4 : 8));
        return super.getNextValue ();
      }
      public Object getPreviousValue () {
        float val = ((Float)getValue ()).floatValue ();
        // Going down uses <= so the step matches the band being left: 24 drops by 1 to 23, 48 by 2
        // to 46 and 72 by 4 to 68, which retraces the steps taken on the way up.
        setStepSize (new Float (val <= 24 ? 1 : val <= 48 ? 2 : val <= 72 ? 4 : 8));
        return super.getPreviousValue ();
      }
    });
    // setAll recurses into the spinner's child components so its editor and arrow buttons share
    // the small font and the tooltip and also cannot take focus.
    setAll (fontSizeMenu, f, false, "Select font size");
    fontSizeMenu.setPreferredSize (new Dimension (40, 22));
    fontSizeMenu.setMinimumSize (new Dimension (40, 22));
    fontSizeMenu.setMaximumSize (new Dimension (40, 22));
    fontSizeMenu.setLayout (new SpinnerLayout (fontSizeMenu.getLayout ()));
    fontSizeMenu.setOpaque (false);
    toolbar.add (fontSizeMenu);

    s = new Dimension (18, 22);

    boldButton = new JToggleButton ("B");
    boldButton.setFont (new Font ("Serif", Font.BOLD, 14));
    boldButton.setPreferredSize (s);
    boldButton.setMinimumSize (s);
    boldButton.setMaximumSize (s);
    boldButton.setFocusable (false);
    boldButton.setToolTipText ("Toggle bold font style");
    toolbar.add (boldButton);

    italicButton = new JToggleButton ("I");
    italicButton.setFont (new Font ("Serif", Font.ITALIC, 15));
    italicButton.setPreferredSize (s);
    italicButton.setMinimumSize (s);
    italicButton.setMaximumSize (s);
    italicButton.setFocusable (false);
    italicButton.setToolTipText ("Toggle italic font style");
    toolbar.add (italicButton);

    // A small right-aligned button at the end of the toolbar collapses it into minimizedToolbar.
    JPanel p = new JPanel (new FlowLayout (FlowLayout.RIGHT, 0, 1));
    p.setPreferredSize (new Dimension (24, 24));
    p.setMinimumSize (new Dimension (24, 24));
    p.setBackground (null);
    JButton b = new JButton ("");
    b.setPreferredSize (new Dimension (16, 8));
    b.setMinimumSize (new Dimension (16, 8));
    p.add (b);
    toolbar.add (p);

    b.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        // Acts only while the full toolbar is installed, so a repeated click does nothing.
        if (toolbar.getParent () == getContentPane ()) {
          Container c = getContentPane ();
          c.remove (toolbar);
          minimizedToolbar.setOrientation (toolbar.getOrientation ());
          c.add (minimizedToolbar, BorderLayout.NORTH);
          // validate and repaint are needed after swapping children of a visible container;
          // without them the layout keeps the old toolbar's space.
          c.validate ();
          c.repaint ();
        }
      }
    });

    minimizedToolbar = new JToolBar ();
    minimizedToolbar.setFloatable (false);
    minimizedToolbar.setBackground (toolbarBackground);
    // The separator asks for a width of 10000 pixels so the restore button is pushed to the far
    // right of the thin bar, while its small minimum size lets it shrink.
    minimizedToolbar.add (new JToolBar.Separator (new Dimension (6, 10)) {
      public Dimension getPreferredSize () {
        return new Dimension (10000, 10);
      }
      public Dimension getMinimumSize () {
        return new Dimension (6, 6);
      }
    });
    b = new JButton ("");
    minimizedToolbar.add (b);
    b.setPreferredSize (new Dimension (16, 8));
    b.setMinimumSize (new Dimension (16, 8));
    // Puts the full toolbar back; this button lives only on the minimized bar, so no parent check
    // is needed.
    b.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        Container c = getContentPane ();
        c.remove (minimizedToolbar);
        c.add (toolbar, BorderLayout.NORTH);
        c.validate ();
        c.repaint ();
      }
    });

    // -----------------------------------------------------------------------

    updateFontButtons (contentPane.getFont ());

    sketchPanes = new Vector ();

    setMode (SketchPane.MODE_DRAW);
    // setEdited does nothing at this point because restored is still false.
    setColorWellColor (Color.black);

    // Ten widths from 0.5 to 5 in steps of 0.5. Halves are exact in binary floating point, so w ==
    // 2 matches and 2 is preselected. A row count of 10 shows every entry at once.
    for (float w = .5f; w <= 5; w += .5f) {
      LineIcon m = new LineIcon (w);
      lineMenu.addItem (m);
      if (w == 2)
        lineMenu.setSelectedItem (m);
    }

    lineMenu.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        JComboBox menu = (JComboBox)e.getSource ();
        float thickness = ((LineIcon)menu.getSelectedItem ()).getThickness ();
        // The menu can fire before start has created the first pane, hence the null check.
        if (sketchPane != null)
          sketchPane.setLineWidth (thickness);
      }
    });

    // The font listeners are attached only after the initial updateFontButtons call above, so that
    // call does not push a font into any pane.
    ActionListener al = new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        fontChanged ();
      }
    };
    fontMenu.addActionListener (al);
    boldButton.addActionListener (al);
    italicButton.addActionListener (al); 
    fontSizeMenu.addChangeListener (new ChangeListener () {
      public void stateChanged (ChangeEvent e) {
        fontChanged ();
      }
    });

    KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager ();

    // When focus moves into a TextBox, the controls show that box's font; otherwise they show the
    // current pane's font, or the content pane font before a pane exists.
    km.addPropertyChangeListener ("focusOwner", new PropertyChangeListener () {
      public void propertyChange (PropertyChangeEvent e) {
        Component focusOwner = (Component)e.getNewValue ();
        updateFontButtons (
          focusOwner instanceof TextBox ? focusOwner.getFont () :
          sketchPane != null ? sketchPane.getFont () : contentPane.getFont ());
      }
    });

  }

  // Finish initialization relating to NoteTaker
  //
  public void connectToNoteTaker () {
    // The null check makes the connection happen only once.
    if (hostEntry == null)
      try {
        hostEntry = NTEntry.getHostEntry (this);
        hostPage = hostEntry.getPage ();

        // Notebook commands go to the pane that is current when the event arrives; event types
        // without a case are ignored.
        hostPage.getNotebook ().addNotebookEventListener (new NTNotebookEventAdapter (this) {
          public void notebookEvent (NTEvent event) {
            int type = event.getType ();
            switch (type) {
              case 1: // save
                save ();
                break;
              case 10: // cut
                sketchPane.cut ();
                break;
              case 11: // copy
                sketchPane.copy ();
                break;
              case 12: // paste
                sketchPane.paste ();
                break;
              case 13: // select all
                sketchPane.selectAll ();
                break;
            }
          }
        });

        // The toolbars take the page background now and follow later changes through the
        // "background" listener below.
        Color bg = hostPage.getBackground ();
        toolbar.setBackground (bg);
        minimizedToolbar.setBackground (bg);

        hostPage.addPropertyChangeListener ("background", new PropertyChangeListener () {
          public void propertyChange (PropertyChangeEvent e) {
            Color bg = hostPage.getBackground ();
            toolbar.setBackground (bg);
            minimizedToolbar.setBackground (bg);
          }
        });

      } catch (NoteTakerException ex) {
        // Without a host entry the applet still runs, but the Copy button is disabled.
        System.err.println (ex);
        copyButton.setEnabled (false);
      }
  }

  // Applet methods

  public void init () {
    initGUI ();
  }

  public void start () {
    // Runs only once, even if the applet is stopped and started again.
    if (!restored) {
      connectToNoteTaker ();
      restore ();
      restored = true;
      // When nothing was restored, a fresh pane is shown. setCurrentSketch runs before the pane is
      // added to the list, so its own updateButtons sees index -1; the later updateButtons call
      // sets the buttons right.
      if (sketchPane == null) {
        setCurrentSketch (new SketchPane ());
        sketchPanes.add (sketchPane);
      }
      updateButtons ();
    }
  }

  // -------------------------------------------------------------------------

  private void updateFontButtons (Font f) {
    // A null font leaves the controls as they are. Style bits are tested separately, so
    // BOLD|ITALIC selects both toggles.
    if (f != null) {
      fontMenu.setSelectedItem (f.getFamily ());
      fontSizeMenu.setValue (new Float (f.getSize ()));
      boldButton.setSelected ((f.getStyle () & Font.BOLD) != 0);
      italicButton.setSelected ((f.getStyle () & Font.ITALIC) != 0);
    }
  }

  /**
   * Each child is cast to JComponent, so this suits containers whose children are all Swing
   * components.
   */
  private void setAll (JComponent comp, Font font, boolean focusable, String tooltip) {
    comp.setFont (font);
    comp.setFocusable (focusable);
    comp.setToolTipText (tooltip);
    Component [] comps = comp.getComponents ();
    for (int i = 0; i < comps.length; ++i)
      setAll ((JComponent)comps [i], font, focusable, tooltip);
  }

  public void setMode (int mode) {
    this.mode = mode;
    // The mode is stored even when there is no pane, so setCurrentSketch can apply it later.
    if (sketchPane != null)
      sketchPane.setMode (mode);
    switch (mode) {
      case SketchPane.MODE_TEXT:
        // Only text mode changes the cursor; select and draw both use the default cursor.
        getContentPane ().setCursor (Cursor.getPredefinedCursor (Cursor.TEXT_CURSOR));
        break;
      default:
        getContentPane ().setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
    }
  }

  public void setEdited () {
    if (restored && hostPage != null)
      hostPage.setEdited ();
  }

  public void setColorWellColor (Color color) {
    colorButton.setBackground (color);
    // The colour is reduced to one gray level to pick a readable label colour: white gives a gray
    // near 1 and black text, while black gives 0 and white text.
    float [] gray = color.getColorComponents (ColorSpace.getInstance (ColorSpace.CS_GRAY), null);
    colorButton.setForeground (gray [0] >= .5 ? Color.BLACK : Color.WHITE);
    setEdited ();
  }

  /**
   * Builds the font from toolbar state, with italic mapped to POSTURE_OBLIQUE. fontChanged,
   * setCurrentSketch and save all get the font through this method.
   */
  private Font getSelectedFont () {
    HashMap map = new HashMap ();
    map.put (TextAttribute.FAMILY, fontMenu.getSelectedItem ());
    map.put (TextAttribute.WEIGHT,
      boldButton.isSelected () ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
    map.put (TextAttribute.POSTURE,
      italicButton.isSelected () ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
    map.put (TextAttribute.SIZE, fontSizeMenu.getValue ());
    return Font.getFont (map);
  }

  public void fontChanged () {
    if (sketchPane != null)
      sketchPane.setFont (getSelectedFont ());
  }

  /**
   * Listeners are removed from the old pane first, so only the shown pane drives button updates
   * and edit marks.
   */
  protected void setCurrentSketch (SketchPane pane) {
    if (sketchPane != null) {
      sketchPane.removePropertyChangeListener ("objectCount", this);
      sketchPane.removePropertyChangeListener ("bounds", this);
      sketchPane.removePropertyChangeListener ("text", this);
    }
    sketchPane = pane;
    scrollPane.setViewportView (sketchPane);
    sketchPane.sizeToFit ();

    // The new pane takes on the toolbar state: the colour from the colour well background, then
    // line width, font and mode.
    sketchPane.setForeground (colorButton.getBackground ());

    LineIcon icon = (LineIcon)lineMenu.getSelectedItem ();
    if (icon != null)
      sketchPane.setLineWidth (icon.getThickness ()); 

    sketchPane.setFont (getSelectedFont ());
    sketchPane.setMode (mode);
    repaint ();
    updateButtons ();

    sketchPane.addPropertyChangeListener ("objectCount", this);
    sketchPane.addPropertyChangeListener ("bounds", this);
    sketchPane.addPropertyChangeListener ("text", this);
    // Switching sketches counts as an edit, since save stores the current index.
    setEdited ();
  }

  public void updateButtons () {
    int n = sketchPanes.size ();
    // With no current pane, i is -1, so back is disabled and forward is enabled whenever the list
    // is not empty.
    int i = sketchPanes.indexOf (sketchPane);
    backButton.setEnabled (i > 0);
    forwardButton.setEnabled (i < n - 1);
    if (sketchPane != null)
      clearButton.setEnabled (sketchPane.getObjectCount () > 0);
  }

  /**
   * Each of the three watched properties on the current pane triggers the same refresh.
   */
  public void propertyChange (PropertyChangeEvent evt) {
    updateButtons ();
    setEdited ();
  }

  // ------------------------------------------------------------------------------

  // Save sketches
  //
  public void save () {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream ();
      DataOutputStream outStream = new DataOutputStream (byteStream);
      // Version number; restore reads the toolbar flag only when it is above 0.
      outStream.writeInt (1);
      // The stream holds, in order: version, current index, toolbar-expanded flag, the RGBA floats
      // of the colour well, line width, font family, style and size. restore reads them in the
      // same order.
      outStream.writeInt (sketchPanes.indexOf (sketchPane));
      // The full toolbar has no parent while minimized, so true means expanded.
      outStream.writeBoolean (toolbar.getParent () != null);
      float [] rgba = new float [4];
      colorButton.getBackground ().getRGBComponents (rgba);
      outStream.writeFloat (rgba [0]);
      outStream.writeFloat (rgba [1]);
      outStream.writeFloat (rgba [2]);
      outStream.writeFloat (rgba [3]);
      outStream.writeFloat (((LineIcon)lineMenu.getSelectedItem ()).getThickness ());
      Font f = getSelectedFont ();
      outStream.writeUTF (f.getFamily ());
      outStream.writeInt (f.getStyle ());
      outStream.writeFloat (f.getSize ());

      InputStream inStream = new ByteArrayInputStream (byteStream.toByteArray ());
      // The bytes go to the applet context under "appletInfo", the same name restore asks for.
      getAppletContext ().setStream ("appletInfo", inStream);

      int n = sketchPanes.size ();
      if (n > 0) {
        byteStream = new ByteArrayOutputStream ();
        outStream = new DataOutputStream (byteStream);
        // The count comes first, then each pane writes itself in list order; restore rebuilds the
        // panes with the stream constructor in that order.
        outStream.writeInt (n);
        for (int i = 0; i < n; ++i)
          ((SketchPane)sketchPanes.elementAt (i)).write (outStream);
        inStream = new ByteArrayInputStream (byteStream.toByteArray ());
        getAppletContext ().setStream ("sketchPanes", inStream);
      }

      updateButtons ();
    } catch (IOException ex) {
      ex.printStackTrace ();
    }
  }

  /**
   * Without a host entry the data is first fetched from a URL made by appending the name to the
   * "appletData" parameter, relative to the code base. If that gives no stream, the applet context
   * stream of the same name is used. A malformed URL is only logged; other IO errors propagate to
   * the caller.
   */
  protected InputStream getInputStream (String name) throws IOException {
    InputStream stream = null;
    if (hostEntry == null)
      try {
        URL url = new URL (getCodeBase (), getParameter ("appletData") + name);
        stream = url.openStream ();
      } catch (MalformedURLException ex) {
        System.err.println (ex);
      }
    if (stream == null) 
      stream = getAppletContext ().getStream (name);
    return stream;
  }

  // Restore sketches
  //
  public void restore () {
    try {
      int curSketchIndex = 0;

      InputStream stream = getInputStream ("appletInfo");

      if (stream != null) {

        DataInputStream inStream = new DataInputStream (stream);

        int version = inStream.readInt ();
        curSketchIndex = inStream.readInt ();

        // Version 0 streams carry no toolbar flag, so the boolean is read only for later versions.
        if (version > 0) {
          Container c = getContentPane ();
          // Installs the toolbar the saved flag names, changing the layout only when it differs
          // from the current one.
          if (inStream.readBoolean ()) {
            if (toolbar.getParent () == null) {
              c.remove (minimizedToolbar);
              c.add (toolbar, BorderLayout.NORTH);
              c.validate ();
              c.repaint ();
            }
          } else if (toolbar.getParent () != null) {
            c.remove (toolbar);
            c.add (minimizedToolbar, BorderLayout.NORTH);
            c.validate ();
            c.repaint ();
          }
        }

        float r = inStream.readFloat ();
        float g = inStream.readFloat ();
        float b = inStream.readFloat ();
        float a = inStream.readFloat ();
        Color c = new Color (r, g, b, a);
        // Going through setColorWellColor also updates the label contrast; setEdited does nothing
        // yet because restored is still false.
        setColorWellColor (c);

        float w = inStream.readFloat ();
        // A non-editable combo box selects the new LineIcon only if it equals one of the menu's
        // entries.
        lineMenu.setSelectedItem (new LineIcon (w));
        String family = inStream.readUTF ();
        int style = inStream.readInt ();
        float size = inStream.readFloat ();
        // No pane is current during start, so listeners fired by these setters find sketchPane
        // null and do nothing; setCurrentSketch below applies the values to the pane.
        fontMenu.setSelectedItem (family);
        fontSizeMenu.setValue (new Float (size));
        boldButton.setSelected ((style & Font.BOLD) != 0);
        italicButton.setSelected ((style & Font.ITALIC) != 0);
        inStream.close ();
      }

      stream = getInputStream ("sketchPanes");

      if (stream != null) {
        DataInputStream inStream = new DataInputStream (stream);
        int n = inStream.readInt ();
        // A saved count of zero keeps the existing list.
        if (n > 0) {
          sketchPanes.clear ();
          for (int i = 0; i < n; ++i)
            sketchPanes.add (new SketchPane (inStream));
        }
        inStream.close ();
      }

      int n = sketchPanes.size ();
      if (n > 0)
        setCurrentSketch ((SketchPane)sketchPanes.elementAt (curSketchIndex < n ? curSketchIndex : n - 1));
      else
        updateButtons ();

    } catch (IOException ex) {
      ex.printStackTrace ();
    }
  }

  /**
   * Reports a minimum width of 400 pixels and no minimum height.
   */
  public Dimension getMinimumSize () {
    return new Dimension (400, 0);
  }

}
