// Stand-in for the graphics framework's centre link connector (ilog.views.linkconnector): links end at the centre of the graphics it is attached to, which the IlvLinkImage stand-in does already.
package ilog.views.linkconnector;

import ilog.views.IlvGraphic;

/**
 * attach has an empty body here, so redraw is ignored; the framework's attach registers the
 * connector on the graphic.
 */
public class IlvCenterLinkConnector
{
  /** Attaches this connector to the graphic (the ends of its links). */
  public void attach(IlvGraphic g, boolean redraw)
  {
  }
}
