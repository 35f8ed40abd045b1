// Stand-in for the graphics framework's persistence interface (ilog.views.io): an object that
// writes its fields by key; it is read back through its (IlvInputStream) constructor.
package ilog.views.io;

import java.io.IOException;

public interface IlvPersistentObject
{
  void write(IlvOutputStream stream) throws IOException;
}
