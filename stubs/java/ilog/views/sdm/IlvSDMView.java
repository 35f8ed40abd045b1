// Stand-in for the diagrammer's view (ilog.views.sdm.IlvSDMView): a manager view showing the grapher
// of its own engine, which starts with an empty model.
package ilog.views.sdm;

import ilog.views.IlvManagerView;

public class IlvSDMView extends IlvManagerView
{
  private final IlvSDMEngine engine;

  public IlvSDMView()
  {
    this(new IlvSDMEngine());
  }

  private IlvSDMView(IlvSDMEngine engine)
  {
    super(engine.getGrapher());
    this.engine = engine;
    engine.setModel(new IlvSDMModel());
  }

  public IlvSDMEngine getSDMEngine()
  {
    return engine;
  }

  public IlvSDMModel getModel()
  {
    return engine.getModel();
  }
}
