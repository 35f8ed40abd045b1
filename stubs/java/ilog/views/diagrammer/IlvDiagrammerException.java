// Stand-in for the diagrammer's checked exception (ilog.views.diagrammer.IlvDiagrammerException).
package ilog.views.diagrammer;

public class IlvDiagrammerException extends Exception
{
  public IlvDiagrammerException(Throwable cause)
  {
    super(cause);
  }
}
