// Stand-in for the graphics framework's XML helper (ilog.views.util.xml.XMLUtil).
package ilog.views.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class XMLUtil
{
  private XMLUtil() {}

  /** Writes a document as XML text, UTF-8. */
  public static void WriteDocument(Document doc, OutputStream out) throws IOException
  {
    try {
      TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(doc), new StreamResult(out));
    } catch (TransformerException e) {
      throw new IOException(e);
    }
  }
}
