// Stand-in for ilog.views.IlvPolyPointsInterface: a graphic made of editable points.
package ilog.views;

/**
 * A graphic whose shape is a sequence of points. Points are given and returned in view
 * coordinates of the transformer passed (manager coordinates when it is null).
 */
public interface IlvPolyPointsInterface
{
  int getPointsCardinal();

  IlvPoint getPointAt(int index, IlvTransformer t);

  void movePoint(int index, float x, float y, IlvTransformer t);

  void insertPoint(int index, float x, float y, IlvTransformer t);

  void removePoint(int index, IlvTransformer t);

  boolean allowsPointInsertion();

  boolean allowsPointRemoval();

  boolean allowsPointMove(int index);

  /** Whether all the points lie inside the bounding box. */
  boolean pointsInBBox();
}
