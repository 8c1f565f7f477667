package org.seldalio.applet;

/**
 * The LoadingInformer interface provides ways to communicate with 
 * a ProgressApplet.
 */

 
public interface LoadingInformer {
  /**
   * Gets the loading message from the applet.
   * 
   * @return          An informative message on the progress of 
   *                  applet loading.
   */
  String getLoadMessage();
  /**
   * Tell whether the applet has finished loading.
   * 
   * @return          true if the applet has finished loading,
   *                  false otherwise.
   */
  boolean isLoaded(); 
}
