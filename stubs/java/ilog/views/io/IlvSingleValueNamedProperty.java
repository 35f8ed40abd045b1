// Stand-in for the graphics framework's one-value named property
// (ilog.views.io.IlvSingleValueNamedProperty): a persistent property holding a String, a boxed
// number or boolean, or a double array.
package ilog.views.io;

import ilog.views.IlvNamedProperty;
import java.io.IOException;

public class IlvSingleValueNamedProperty extends IlvNamedProperty
{
  private final Object value;

  public IlvSingleValueNamedProperty(String name, Object value)
  {
    super(name);
    this.value = value;
  }

  public IlvSingleValueNamedProperty(IlvSingleValueNamedProperty source)
  {
    super(source);
    value = source.value instanceof double[] ? ((double[])source.value).clone() : source.value;
  }

  public IlvSingleValueNamedProperty(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    String type = stream.readString("type");
    switch (type) {
    case "int": value = stream.readInt("value"); break;
    case "long": value = stream.readLong("value"); break;
    case "double": value = stream.readDouble("value"); break;
    case "boolean": value = stream.readBoolean("value"); break;
    case "double[]": value = stream.readDoubleArray("value"); break;
    default: value = stream.readString("value");
    }
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    if (value instanceof Integer) {
      stream.write("type", "int");
      stream.write("value", (Integer)value);
    } else if (value instanceof Long) {
      stream.write("type", "long");
      stream.write("value", (Long)value);
    } else if (value instanceof Number) {
      stream.write("type", "double");
      stream.write("value", ((Number)value).doubleValue());
    } else if (value instanceof Boolean) {
      stream.write("type", "boolean");
      stream.write("value", (Boolean)value);
    } else if (value instanceof double[]) {
      stream.write("type", "double[]");
      stream.write("value", (double[])value);
    } else {
      stream.write("type", "String");
      stream.write("value", value == null ? null : value.toString());
    }
  }

  public Object getValue()
  {
    return value;
  }

  public IlvNamedProperty copy()
  {
    return new IlvSingleValueNamedProperty(this);
  }

  public boolean isPersistent()
  {
    return true;
  }
}
