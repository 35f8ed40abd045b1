// Stand-in for the graphics framework's missing-field error (ilog.views.io).
package ilog.views.io;

public class IlvFieldNotFoundException extends IlvReadFileException
{
  public IlvFieldNotFoundException(String field)
  {
    super("Field not found: " + field);
  }
}
