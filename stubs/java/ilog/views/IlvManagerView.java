// Stand-in for the graphics framework's manager view (ilog.views.IlvManagerView): a Swing
// component that paints the visible layers of a manager through its transformer (manager to
// view coordinates), then its decorations, the selections and its interactor.
package ilog.views;

import ilog.views.event.InteractorChangedEvent;
import ilog.views.event.InteractorListener;
import ilog.views.event.ManagerChangedEvent;
import ilog.views.event.ManagerChangedListener;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class IlvManagerView extends JComponent
{
  private IlvManager manager;
  private IlvTransformer transformer = new IlvTransformer();
  private boolean keepingAspectRatio;
  private boolean antialiasing;
  private IlvManagerViewInteractor interactor;
  private final List<IlvManagerViewInteractor> pushed = new ArrayList<IlvManagerViewInteractor>();
  private final List<IlvManagerViewDecoration> decorations =
    new ArrayList<IlvManagerViewDecoration>();
  private IlvRect invalid;
  private int redrawMode;

  /** A view of a new, empty manager. */
  public IlvManagerView()
  {
    this(new IlvManager());
  }

  public IlvManagerView(IlvManager manager)
  {
    setManager(manager);
    setBackground(Color.white);
    setOpaque(true);
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                 | AWTEvent.KEY_EVENT_MASK);
  }

  public IlvManager getManager()
  {
    return manager;
  }

  public void setManager(IlvManager manager)
  {
    IlvManager old = this.manager;
    if (old == manager)
      return;
    if (old != null)
      old.removeView(this);
    this.manager = manager;
    if (manager != null)
      manager.addView(this);
    ManagerChangedEvent e = new ManagerChangedEvent(this, old, manager);
    for (ManagerChangedListener l : listenerList.getListeners(ManagerChangedListener.class))
      l.managerChanged(e);
    repaint();
  }

  public void addManagerChangedListener(ManagerChangedListener l)
  {
    listenerList.add(ManagerChangedListener.class, l);
  }

  public void removeManagerChangedListener(ManagerChangedListener l)
  {
    listenerList.remove(ManagerChangedListener.class, l);
  }

  // ---- transformer

  /** A copy of the transformer from manager to view coordinates. */
  public IlvTransformer getTransformer()
  {
    return new IlvTransformer(transformer);
  }

  /** Sets the transformer (any affine one: scale, translation, rotation), tells the listeners. */
  public void setTransformer(IlvTransformer t)
  {
    IlvTransformer old = transformer;
    transformer = t == null ? new IlvTransformer() : new IlvTransformer(t);
    if (old.equals(transformer))
      return;
    TransformerChangedEvent e =
      new TransformerChangedEvent(this, new IlvTransformer(old), getTransformer());
    for (TransformerListener l : listenerList.getListeners(TransformerListener.class))
      l.transformerChanged(e);
    repaint();
  }

  /** Composes the transformer with t (t applied after it). */
  public void addTransformer(IlvTransformer t)
  {
    IlvTransformer n = getTransformer();
    n.compose(t);
    setTransformer(n);
  }

  /** Zooms by sx, sy around p (view coordinates); sx for both when keeping the aspect ratio. */
  public void zoom(IlvPoint p, double sx, double sy, boolean redraw)
  {
    if (keepingAspectRatio)
      sy = sx;
    // The redraw argument is ignored here, because setTransformer always repaints, whereas the
    // library's zoom redraws the view only when redraw is true.
    addTransformer(new IlvTransformer(sx, sy, p));
  }

  public void addTransformerListener(TransformerListener l)
  {
    listenerList.add(TransformerListener.class, l);
  }

  public void removeTransformerListener(TransformerListener l)
  {
    listenerList.remove(TransformerListener.class, l);
  }

  /** Whether the mouse wheel zooms the other way round; the stand-in never inverts it. */
  public boolean isWheelZoomingInverted()
  {
    return false;
  }

  /** How the view repaints invalidated regions; kept for callers, the stand-in always repaints. */
  public int getRedrawMode()
  {
    return redrawMode;
  }

  public void setRedrawMode(int mode)
  {
    redrawMode = mode;
  }

  public boolean isKeepingAspectRatio()
  {
    return keepingAspectRatio;
  }

  public void setKeepingAspectRatio(boolean keep)
  {
    keepingAspectRatio = keep;
  }

  /** Moves the contents by dx, dy (view coordinates). */
  public void translate(float dx, float dy, boolean redraw)
  {
    // As in zoom, redraw is ignored here and the view always repaints through setTransformer,
    // whereas the library's translate redraws only when redraw is true.
    addTransformer(new IlvTransformer(1, 0, 0, 1, dx, dy));
  }

  /** The visible area, in view coordinates. */
  public Rectangle visibleRect()
  {
    return new Rectangle(0, 0, getWidth(), getHeight());
  }

  /** Whether the manager layer at index is shown in this view. */
  public boolean isVisible(int layer)
  {
    return manager.getManagerLayer(layer).isVisible(this);
  }

  /** Shows or hides the manager layer at index in this view. */
  public void setVisible(int layer, boolean visible)
  {
    manager.setVisible(this, layer, visible, true);
  }

  // ---- interactor

  public IlvManagerViewInteractor getInteractor()
  {
    return interactor;
  }

  /** Makes i the view's interactor, in place of the current one. */
  public void setInteractor(IlvManagerViewInteractor i)
  {
    if (interactor != i)
      install(i, true, true);
  }

  /**
   * Sets i as interactor, keeping the current one to come back to with popInteractor. The
   * covered interactor stays attached (with the listeners it put on the view) but gets no events.
   */
  public void pushInteractor(IlvManagerViewInteractor i)
  {
    pushed.add(interactor);
    install(i, false, true);
  }

  /** Goes back to the interactor in place before the last pushInteractor (or none). */
  public void popInteractor()
  {
    if (pushed.isEmpty())
      setInteractor(null);
    else
      install(pushed.remove(pushed.size() - 1), true, false);
  }

  private void install(IlvManagerViewInteractor i, boolean detachOld, boolean attachNew)
  {
    IlvManagerViewInteractor old = interactor;
    if (old != null && detachOld && old != i)
      old.detach();
    interactor = i;
    if (i != null && attachNew)
      i.attach(this);
    InteractorChangedEvent e = new InteractorChangedEvent(this, old, i);
    for (InteractorListener l : listenerList.getListeners(InteractorListener.class))
      l.interactorChanged(e);
    repaint();
  }

  public void addInteractorListener(InteractorListener l)
  {
    listenerList.add(InteractorListener.class, l);
  }

  public void removeInteractorListener(InteractorListener l)
  {
    listenerList.remove(InteractorListener.class, l);
  }

  protected void processEvent(AWTEvent e)
  {
    super.processEvent(e);
    if (interactor != null)
      interactor.processEvent(e);
  }

  // ---- painting

  public void addViewDecoration(IlvManagerViewDecoration d)
  {
    decorations.add(d);
    repaint();
  }

  public void removeViewDecoration(IlvManagerViewDecoration d)
  {
    decorations.remove(d);
    repaint();
  }

  public boolean isAntialiasing()
  {
    return antialiasing;
  }

  public void setAntialiasing(boolean antialiasing)
  {
    this.antialiasing = antialiasing;
    repaint();
  }

  /** Marks rect (view coordinates) for repainting by reDrawViews. */
  public void invalidateRect(IlvRect rect)
  {
    if (invalid == null)
      invalid = new IlvRect(rect);
    else
      invalid.add(rect);
  }

  /** Repaints the area marked by invalidateRect. */
  public void reDrawViews()
  {
    if (invalid != null)
      repaint((int)Math.floor(invalid.x) - 1, (int)Math.floor(invalid.y) - 1,
              (int)Math.ceil(invalid.width) + 3, (int)Math.ceil(invalid.height) + 3);
    invalid = null;
  }

  /** The stand-in keeps no off-screen layer buffers. */
  public int getTripleBufferedLayerCount()
  {
    return 0;
  }

  public void invalidateTripleBuffer(boolean repaint)
  {
    if (repaint)
      repaint();
  }

  protected void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      if (isOpaque()) {
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
      if (antialiasing)
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if (manager != null)
        synchronized (manager.getTreeLock()) {
          manager.draw(g2, this);
        }
      for (IlvManagerViewDecoration d : decorations)
        d.paint(g2, this);
      if (interactor != null)
        interactor.handleExpose(g2);
    } finally {
      g2.dispose();
    }
  }
}
