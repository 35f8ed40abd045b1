// Stand-in for ilog.views.IlvLabelInterface: a graphic that shows a text label.
package ilog.views;

public interface IlvLabelInterface
{
  String getLabel();

  void setLabel(String label);

  /** The bounds of the label as drawn through t. */
  IlvRect getLabelBBox(IlvTransformer t);

  boolean supportMultiline();
}
