// Stand-in for the graphics framework's URL helper (ilog.views.util.internal.IlvURLUtil).
package ilog.views.util.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public final class IlvURLUtil
{
  private IlvURLUtil() {}

  public static InputStream openStream(URL url) throws IOException
  {
    return url.openStream();
  }

  public static URLConnection openConnection(URL url) throws IOException
  {
    return url.openConnection();
  }

  /** The URL to hand to image loaders (unchanged by the stand-in). */
  public static URL prepare(URL url) throws MalformedURLException
  {
    return url;
  }

  /** The file a file: URL names. */
  public static File convertFileURLToFile(URL url)
  {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }

  public static String convertFileURLToFilename(URL url)
  {
    return convertFileURLToFile(url).getPath();
  }
}
