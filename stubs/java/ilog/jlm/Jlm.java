// Stand-in for the licence manager library (ilog.jlm), which no registry serves.
// It keeps the bundles registered with it and grants no licence: a bundle that says it is
// licence-managed is refused with an exception. Module listeners are kept and run when a
// property of their module is fired.
package ilog.jlm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Jlm
{
  private static final Map<String, Bundle> bundles = new HashMap<String, Bundle>();
  private static final Map<String, List<Runnable>> listeners =
    new HashMap<String, List<Runnable>>();

  private Jlm() {}

  /** A product version that a bundle needs at a minimum. */
  public static class ProductAtMinimumVersion
  {
    private final String product;
    private final float version;

    public ProductAtMinimumVersion(String product, float version)
    {
      this.product = product;
      this.version = version;
    }
  }

  /** A product bundle and the version data it reports. */
  public abstract static class Bundle
  {
    private final String name;
    private final ProductAtMinimumVersion[] requiredProducts;

    public Bundle(String name, ProductAtMinimumVersion[] requiredProducts)
    {
      this.name = name;
      this.requiredProducts = requiredProducts;
    }

    public String getName() { return name; }

    public abstract int getBundleVersion();
    public abstract int getBundleMinorVersion();
    public abstract int getBundleSubMinorVersion();
    public abstract int getBundlePatchLevel();
    public abstract int getBundleReleaseDate();
    public abstract boolean isJLMManaged();
    public abstract boolean isFullInstaller();
  }

  /**
   * Registers a bundle. No licence can be had here, so a licence-managed bundle is refused.
   */
  public static synchronized void registerBundle(Bundle bundle)
  {
    if (bundle.isJLMManaged())
      throw new SecurityException("No licence for " + bundle.getName());
    bundles.put(bundle.getName(), bundle);
  }

  public static synchronized void addPropertyChangeListener(String module, Class<?> product,
                                                            int releaseDate, Runnable listener)
  {
    List<Runnable> l = listeners.get(module);
    if (l == null)
      listeners.put(module, l = new ArrayList<Runnable>());
    if (!l.contains(listener))
      l.add(listener);
  }

  public static synchronized void removePropertyChangeListener(String module, Class<?> product,
                                                               int releaseDate, Runnable listener)
  {
    List<Runnable> l = listeners.get(module);
    if (l != null)
      l.remove(listener);
  }

  public static void fireIntegerPropertyChanged(String module, Class<?> product,
                                                int releaseDate, Runnable listener)
  {
    fire(module, product, releaseDate, listener);
  }

  public static void fireLongPropertyChanged(String module, Class<?> product,
                                             int releaseDate, Runnable listener)
  {
    fire(module, product, releaseDate, listener);
  }

  // Runs the module's listeners, then keeps the caller's own as one of them.
  private static void fire(String module, Class<?> product, int releaseDate, Runnable listener)
  {
    List<Runnable> copy;
    synchronized (Jlm.class) {
      List<Runnable> l = listeners.get(module);
      copy = l == null ? new ArrayList<Runnable>() : new ArrayList<Runnable>(l);
    }
    for (Runnable r : copy)
      r.run();
    addPropertyChangeListener(module, product, releaseDate, listener);
  }
}
