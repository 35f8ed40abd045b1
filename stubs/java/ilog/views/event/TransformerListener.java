// Stand-in for the graphics framework's view-transformer listener (ilog.views.event).
package ilog.views.event;

import java.util.EventListener;

public interface TransformerListener extends EventListener
{
  void transformerChanged(TransformerChangedEvent event);
}
