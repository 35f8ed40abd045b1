// Stand-in for the framework's SVG stream factory (ilog.views.svg.SVGStreamFactory): holds the
// configuration of the SVG reader.
package ilog.views.svg;

/**
 * This stub only stores the reader settings and creates no SVG streams, unlike the framework's SVG
 * stream factory, which reads and writes SVG.
 */
public class SVGStreamFactory
{
  private final ReaderConfigurator configurator = new ReaderConfigurator();

  /** The reader's settings: the graphic factory. */
  public static class ReaderConfigurator
  {
    SVGGraphicFactory factory;

    public void setGraphicFactory(SVGGraphicFactory factory)
    {
      this.factory = factory;
    }
  }

  public ReaderConfigurator getReaderConfigurator()
  {
    return configurator;
  }
}
