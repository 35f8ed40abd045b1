/*
 * Holds the product's version fields as constants that IlvMapsProduct reads, and gives a
 * command-line entry point that prints them. main builds one message line per field, writes them
 * to standard error unless -noconsole is given, shows them in a dialog unless -nopopup is given,
 * then exits.
 */
package ilog.views.maps;

import javax.swing.JOptionPane;

/**
 * The <code>IlvMapsProductData</code> class holds the version data of
 * the product.
 * @see IlvMapsProduct
 */
class IlvMapsProductData
{

  static final int majorVersion = 8;
  static final int minorVersion = 8;
  static final int subMinorVersion = 0;
  static final int patchLevel = 0;
  static final int buildNumber = 3059;
  static final int releaseDate = 20110929;
  static final boolean jlmManaged = false;
  static final boolean fullInstaller = true;

  public static boolean isFullInstaller() {
    return fullInstaller;
  }

  /**
   * The <code>main</code> method displays the product version.
   * From a command prompt, type:<br>
   * java ilog.views.maps.IlvMapsProductData<br>
   */
  public static void main (String[] args) {
    // JOptionPane shows an Object array as stacked lines, so each element is one line in both the
    // console and the dialog.
    String msg[] = {"Version: "+
                    IlvMapsProductData.majorVersion +"."+
                    IlvMapsProductData.minorVersion +"."+
                    IlvMapsProductData.subMinorVersion,
                    "Patch Level: "+
                    IlvMapsProductData.patchLevel,
                    "Build Number: "+
                    IlvMapsProductData.buildNumber,
                    "Release Date: "+
                    IlvMapsProductData.releaseDate,
                    "License Manager: "+
                    (IlvMapsProductData.jlmManaged ? "enabled" : "none"),
                    "Installer Type: "+
                    (IlvMapsProductData.fullInstaller ? "full" : "light")};

    boolean showException = false;
    boolean console  = true ;
    boolean popup = true;

    if (args != null) {
      // Flags match case-insensitively; unknown arguments are ignored.
      for (int i=0; i < args.length; i++) {
        if ("-showException".equalsIgnoreCase(args[i])) {
          showException = true ;
        } else if ("-noconsole".equalsIgnoreCase(args[i])) {
          console = false ;
        } else if ("-nopopup".equalsIgnoreCase(args[i])) {
          popup = false ;
        }
      }
    }

    if (console) {
      for (int i=0; i < msg.length; i++) {
        System.err.println(msg[i]);
      }
    }

    if (popup) {
      try {
        javax.swing.JOptionPane.showMessageDialog(null, msg);
      } catch (Exception e) { // Headless.
        boolean debug = true;
        // When the dialog fails, as in a headless JVM, the stack trace prints only if
        // -showException was given or the system property jviews.product.version.show.exception is
        // "true".
        if (!showException) {
          try {
            showException = Boolean.getBoolean("jviews.product.version.show.exception");
          } catch (Exception ee) {
          }
        }
        if (showException) e.printStackTrace(System.err);
      }
    }

    try {
      // Ends the JVM even if showing the dialog left AWT threads running.
      System.exit(0);
    } catch (Exception e) {
    }
  }
}
