// Stand-in for the graphics framework's grapher (ilog.views.IlvGrapher): a manager whose
// objects are nodes and the links between them.
package ilog.views;

public class IlvGrapher extends IlvManager
{
  private int linksInsertionLayer;

  /** Sets the layer that takes new links by default. */
  public void setLinksInsertionLayer(int layer)
  {
    linksInsertionLayer = layer;
  }

  /** Adds a node on the insertion layer. */
  public void addNode(IlvGraphic node, boolean redraw)
  {
    addObject(node, redraw);
  }

  /** Adds a link on layer (the links insertion layer when negative). */
  public void addLink(IlvLinkImage link, int layer, boolean redraw)
  {
    addObject(link, layer < 0 ? linksInsertionLayer : layer, redraw);
  }

  /** The bounds of the grapher's objects in manager coordinates. */
  public IlvRect boundingBox()
  {
    return computeBBox(null);
  }
}
