// Stand-in for the framework's file chooser filter (ilog.views.util.swing.internal.IlvFileFilterByExtension).
package ilog.views.util.swing.internal;

import java.io.File;
import java.util.Locale;
import javax.swing.filechooser.FileFilter;

public class IlvFileFilterByExtension extends FileFilter
{
  private final String[] extensions;
  private final String description;
  private final boolean acceptDirectories;

  /** Accepts files ending with "." and one of the extensions (any case), and directories if asked. */
  public IlvFileFilterByExtension(String[] extensions, String description, boolean acceptDirectories)
  {
    this.extensions = extensions;
    this.description = description;
    this.acceptDirectories = acceptDirectories;
  }

  public boolean accept(File f)
  {
    if (f.isDirectory())
      return acceptDirectories;
    String name = f.getName().toLowerCase(Locale.ROOT);
    for (String e : extensions)
      if (name.endsWith("." + e.toLowerCase(Locale.ROOT)))
        return true;
    return false;
  }

  public String getDescription()
  {
    return description;
  }
}
