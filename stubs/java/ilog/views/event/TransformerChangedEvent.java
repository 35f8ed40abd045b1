// Stand-in for the graphics framework's view-transformer event (ilog.views.event).
package ilog.views.event;

import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import java.util.EventObject;

public class TransformerChangedEvent extends EventObject
{
  private final IlvTransformer oldValue, newValue;

  public TransformerChangedEvent(IlvManagerView view, IlvTransformer oldValue,
                                 IlvTransformer newValue)
  {
    super(view);
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public IlvTransformer getOldValue()
  {
    return oldValue;
  }

  public IlvTransformer getNewValue()
  {
    return newValue;
  }
}
