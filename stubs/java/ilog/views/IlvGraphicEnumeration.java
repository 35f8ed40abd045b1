// Stand-in for the graphics framework's graphic enumeration (ilog.views.IlvGraphicEnumeration).
package ilog.views;

public interface IlvGraphicEnumeration
{
  boolean hasMoreElements();

  IlvGraphic nextElement();
}
