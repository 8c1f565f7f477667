package org.seldalio.applet;

import java.applet.Applet;

/**
 * The base for applets that a ProgressApplet can follow while they load.
 * An applet built on it reports its progress through setLoadMessage and
 * setLoaded; a ProgressApplet reads it back through LoadingInformer.
 */
public class JSApplet extends Applet implements LoadingInformer {
  /**
   * Null until the loading applet first calls setLoadMessage, so a reader may get null.
   */
  private String loadMessage = null;
  /**
   * Stays false until setLoaded(true); it only goes back if a subclass calls setLoaded(false).
   */
  private boolean loaded = false;

  /*
   * The state is read by the ProgressApplet's thread while the loading
   * applet's thread writes it, so every access holds the applet's lock.
   */
  public synchronized String getLoadMessage() {
    return loadMessage;
  }

  public synchronized boolean isLoaded() {
    return loaded;
  }

  /**
   * Sets the message that tells how loading is going.
   *
   * @param msg       An informative message on the progress of loading.
   */
  protected synchronized void setLoadMessage(String msg) {
    loadMessage = msg;
  }

  /**
   * Sets whether the applet has finished loading.
   *
   * @param loaded    true once loading is finished.
   */
  protected synchronized void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }
}
