// Stand-in for the graphics framework's read error (ilog.views.io).
package ilog.views.io;

public class IlvReadFileException extends Exception
{
  public IlvReadFileException(String message)
  {
    super(message);
  }

  public IlvReadFileException(Throwable cause)
  {
    super(cause);
  }
}
