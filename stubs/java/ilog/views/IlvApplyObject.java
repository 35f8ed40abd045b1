// Stand-in for the graphics framework's change callback (ilog.views.IlvApplyObject).
package ilog.views;

public interface IlvApplyObject
{
  void apply(IlvGraphic obj, Object arg);
}
