// Stand-in for the graphics framework's direction flags (ilog.views.IlvDirection), combinable:
// Left 1, Right 2, Top 4, Bottom 8, Center 16.
package ilog.views;

public final class IlvDirection
{
  public static final int Left = 1;
  public static final int Right = 2;
  public static final int Top = 4;
  public static final int Bottom = 8;
  public static final int Center = 16;
  public static final int TopLeft = Top | Left;
  public static final int TopRight = Top | Right;
  public static final int BottomLeft = Bottom | Left;
  public static final int BottomRight = Bottom | Right;

  private IlvDirection() {}
}
