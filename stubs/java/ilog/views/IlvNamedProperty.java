// Stand-in for the graphics framework's named property (ilog.views.IlvNamedProperty): a value
// stored under a name on a graphic, a layer or a manager, saved with it when persistent.
package ilog.views;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import java.io.IOException;

public abstract class IlvNamedProperty implements IlvPersistentObject
{
  private final String name;

  public IlvNamedProperty(String name)
  {
    this.name = name;
  }

  public IlvNamedProperty(IlvNamedProperty source)
  {
    this.name = source.name;
  }

  public IlvNamedProperty(IlvInputStream stream) throws IlvReadFileException
  {
    this.name = stream.readString("propertyName");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    stream.write("propertyName", name);
  }

  public String getName()
  {
    return name;
  }

  public abstract IlvNamedProperty copy();

  /** Whether the property is saved with its holder. */
  public boolean isPersistent()
  {
    return false;
  }
}
