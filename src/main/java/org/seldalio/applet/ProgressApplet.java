package org.seldalio.applet;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

/** An applet to indicate progress while an applet loads.
 *  Uses reflection to communicate with the loading applet.
 *
 */
public class ProgressApplet extends Applet implements Runnable {
  /**
   * A frame for holding a user information bar.
   */
  private static class ProgressIndicator extends Frame {
  /**
   * The component of an progress indicator which actually displays the
   * progress to the user.  Displays a simple bar which grows left-right
   * as the progress increases.
   */
    private static class ProgressPanel extends Panel {
	private final ProgressIndicator indicator;

	private float prog; // Progress load [0.0-100.0])
	    
	/**
	 * Constructor
	 * @param indicator    The indicator to which this panel belongs.
	 */
	ProgressPanel(ProgressIndicator indicator) {
	    this.indicator = indicator;
	    prog = 0.0f;
	    setBackground(Color.white);
	}
	    
	/**
	 * Return the progress level displayed on this indicator
	 */ 
	public float getProgress() {
	    return prog;
	}
	    
	/**
	 * Paints the progress bar.
	 */
	public void paint(Graphics g) {
	    Dimension dim = getSize();
	    // pixels of indicator to color in to reflect progress of the applet.
	    int BarPixelWidth = (int)((prog / (double) ProgressIndicator.MAX) * dim.width); 
	    g.setColor(Color.blue);
	    g.fillRect(0, 0, BarPixelWidth, dim.height);
	}

	/**
	 * Set the raw progress value	 
	 * @param c      The raw progress [0.0-100.0] at which to represent this indicator.
	 */
	public void setProgress(float c) {
	    prog = c;
	    repaint();
	}
    }

    private final ProgressApplet applet;
    private float count; // bouncing progress counter
    private float increment; // change between time intervals
    
    private Point posn;     // Applet Pos
    private Point offset;   // Offset from the applet position
    
    private ProgressPanel progBar;   // Panel for the progress bar
    private Label msgBar;      // Message bar explaining the software's progress
    public static final float MAX = 100.0f;
    public static final float MIN = 0.0f;
    
    /**
     * Constructor
     */
    ProgressIndicator(ProgressApplet applet, String classToLoad) {
	super(classToLoad + " loading...");
	this.applet = applet;
	count = 0.0f;
	increment = 3.0f;	    
	
	posn = new Point();
	offset = new Point();
	posn.setLocation(0,0);
	offset.setLocation(0,0);
	    
	setVisible(false);
	    
	progBar = new ProgressPanel(this);
	    
	// Name the Loading_Status_Bar and show it...
	msgBar = new Label("Loading " + classToLoad + "...");
	msgBar.setBackground(Color.lightGray);
	    
	setLayout(new GridLayout(2, 1));
	add(msgBar);
	add(progBar);
	    
	int height = 70;
	// Leaves room for the warning banner shown on untrusted windows, e.g. 70 becomes 87 pixels.
	if (getWarningString() != null) {
	    height = (int)(height * 1.25);
	}
	setSize (250, height); //Normalise dimensions

	setResizable(false);
	    
	if (applet.isVisible()) {
	    // getLocationOnScreen needs the applet to be showing on screen. When it is not, a fixed
	    // position is used.
	    try {
		posn = applet.getLocationOnScreen();
	    } catch (NullPointerException | IllegalComponentStateException e) {
		posn = new Point(200, 200);
	    }
	}
	setLocation(posn.x + offset.x, posn.y + offset.y);
	validate();
	setVisible(true);
	addWindowListener(new ExitWinAdapter(this));
    }	


    public float getProg() {
	return progBar.getProgress();
    }

    /** Set the message bar to a given String
     * @param s The String to which to set the message bar.
     */	    
    public void setMsg(String s) {
	msgBar.setText(s);
    }	

    /**
     * Set the progress level for this indicator.
     * @param val The progress value between 0.0 and 100.0 inclusive
     *            at which to represent progress on this bar.
     */
    public void setProg(float val) {
	progBar.setProgress(val);
    }
	
    /**
     * Updates the progressbar by incrementing the counter
     * in one direction, and then the other once it reaches
     * either end.
     */
    public void update() {
	count += increment;
	// Reverses at either end, so count can run past the bounds by less than one increment, e.g. 99
	// + 3 = 102. The panel then paints at 102%, which fillRect clips to the panel width.
	if ((count >= ProgressIndicator.MAX) || (count <= ProgressIndicator.MIN)) {
	    increment = -increment;
	}
	setProg(count);
	
    }
    
    /**
     * A class to hide the indicator when a window close request happens.
     * @see java.awt.event.WindowListener
     * @see java.awt.event.WindowEvent
     */
    private static class ExitWinAdapter extends WindowAdapter {
	private final ProgressIndicator indicator;

	ExitWinAdapter(ProgressIndicator indicator) {
	    this.indicator = indicator;
	}

	/** Hides the indicator window. 
	 * @see java.awt.event.WindowListener
	 * @see java.awt.event.WindowEvent
	 */
	public void windowClosing(WindowEvent e) {
	    indicator.setVisible(false);
	}
    }
}

    // Data    
    private String nameToLoad = "";
    private ProgressIndicator pInd;
    private static int SLEEP_PERIOD = 200;
    private Thread myThread;
    private boolean appletLoaded = false;
    private boolean endOfLoading = false;
    private boolean terminated = false;

    /**
     * Read under the applet's lock so the progress thread sees the flag that stop() sets from
     * another thread.
     */
    private synchronized boolean getTerminated() {
        return terminated;
    }

    public void init() {
	super.init();
	nameToLoad = getParameter("loadApplet");
	setVisible(true);
    }	

    public void run() {
	pInd = new ProgressIndicator(this, nameToLoad);
	pInd.show();
	pInd.setMsg("Loading required classes");

	Applet loadingApplet = null;
	String appletText = new String(" ");
	String helpText = new String(" ");
	Method getMsg = null;
	Method appLoaded = null;
	Class c = null;

	appletLoaded = false;
	// see if applet has loaded into context yet.
	while (!appletLoaded && !getTerminated()) {
	    try {
		if ((getAppletContext() != null) &&
		    ((loadingApplet = getAppletContext().getApplet(nameToLoad))
		     != null)) {
		    appletLoaded = true;
		    break;
		}
	    } catch (Exception e) {
		// Exceptions from the applet context count as "not loaded yet", so the loop keeps polling.
		;
	    }            
	    
	    pInd.update();
	    try { 
		Thread.sleep(SLEEP_PERIOD); 
	    } catch (InterruptedException e) {
		;
	    }
	}

	pInd.setMsg("Applet " + nameToLoad + " loaded");

	/*
	 * First run a search up the class tree to make sure this is
	 * in fact a multiverse applet.
	 */
	c = (loadingApplet != null) ? loadingApplet.getClass() : null;
	final String MV_APPLET = "org.seldalio.applet.JSApplet"; // seldalio base extension
	final String LOAD_INF = "org.seldalio.applet.LoadingInformer";
	// Walks up the superclasses until JSApplet is found. If the top of the tree is reached, c ends
	// up null and the messaging steps are skipped.
	while ((c != null) && 
	       (!c.getName().equals(MV_APPLET))) {
	    try {
		c = c.getSuperclass();
	    } catch (Exception e) {
		c = null;
		pInd.setMsg("Not a MultiVerse Applet!");
	    }
	}

	if (c != null) {
	    /* 
	     * Now that we have established that this is in fact the applet we
	     * are wanting, lets check to make sure that it implements 
	     * LoadingInformer. 
	     */
	    Class[] ifs = c.getInterfaces();
	    int i = 0;
	    Object o = null;
	    while (i < ifs.length) {
		if (!ifs[i].getName().equals(LOAD_INF)) {
		    i++;
		} else {
		    try {
			// Only acts as a non-null flag that LoadingInformer can be resolved. The value is not
			// used afterwards.
			o = Class.forName(ifs[i].getName());
		    } catch (ClassNotFoundException e) {
			o = null;
			pInd.setMsg("Cannot communicate with MultiVerse applet!");
		    } 
		    break;
		}
	    }

	    if (o != null) {
		/*
		 * We do have a legitimate link with the correct applet, so
		 * look up its communication methods.
		 */
		try {
		    // Looked up on JSApplet and then invoked on the loading applet, which is an instance
		    // of that class.
		    getMsg = c.getMethod("getLoadMessage", null);
		    appLoaded = c.getMethod("isLoaded", null);
		} catch (NoSuchMethodException e) {
		    pInd.setMsg("Cannot access communication methods!");
		} catch (Exception e) {
		    pInd.setMsg("Cannot access loading applet!");
		}

		if ((getMsg != null) && (appLoaded != null)) {
		    endOfLoading = false;
		    while (!endOfLoading && !getTerminated()) {
			// get the info from the applet
			try {
			    // Any failure, including a non-String result, gives null, so the message and the
			    // bar are not updated for this pass.
			    helpText = (String)getMsg.invoke(loadingApplet, null);

			} catch (Exception e) {
			    helpText = null;
			}

			if (helpText != null) {
			    // Only changed text is pushed to the label, which avoids relabelling on every 200
			    // ms poll.
			    if (!(appletText.equals(helpText))) {
				pInd.setMsg(helpText);
				appletText = helpText;
			    }
			    pInd.update();
			}

			// check if still loading
			try {
			    // If the call fails, the applet is treated as finished, so this loop cannot spin
			    // forever.
			    endOfLoading = ((Boolean)appLoaded.invoke(loadingApplet, 
								      null)).booleanValue(); 
			} catch (Exception e) {
			    endOfLoading = true;
			}

			try { 
			    Thread.sleep(SLEEP_PERIOD); 
			} catch (InterruptedException e) {
			    ;
			}
		    }
		}
	    }
	}

	// Skipped after stop() so the join in stop() is not held up by the closing animation.
	if (!getTerminated()) {
    	    // Nice finish to the animation
	    while (pInd.getProg() < ProgressIndicator.MAX) {
		try { 
		    Thread.sleep(50); 
		} catch (InterruptedException e) {
		    ;
		}
		pInd.update();
	    }
	    
	    try { 
	        Thread.sleep(500); 
	    } catch (InterruptedException e) {
		;
	    }
	}

	// Kill the Bar
	if (pInd != null) {
	    pInd.setVisible(false);
	    pInd.dispose();
	    pInd = null;
	}
    }

    public void start() {
	super.start();
	terminated = false;
	    
	// Start the progress thread if a name was found
	if (nameToLoad != null){
	    myThread = new Thread(this);
	    myThread.start();

	}
    }

    public void stop() {
	// Signal the progress thread to finish and wait for it
	synchronized (this) {
	    terminated = true;
	}
	
	if (myThread != null && myThread.isAlive()) {
	    try {
		// Interrupt cuts short a pending sleep, so join waits at most for one loop pass.
		myThread.interrupt();
		myThread.join();
	    } catch (InterruptedException e) {
		;
	    }
	}
	super.stop();
    }
}
