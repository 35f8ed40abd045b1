package ilog.views.maps;

import ilog.jlm.Jlm;

/**
 * The <code>IlvMapsProduct</code> describes the current product version.
 * It registers the product bundle, with the products it requires at a
 * minimum version, with the license manager.
 */
public class IlvMapsProduct
{
  /**
   * The current version of the product expressed as a runtime integer.
   */
  public static final int getVersion() {
    // Each lower-case getter and its upper-case twin return the same value from
    // IlvMapsProductData.
    return IlvMapsProductData.majorVersion;
  }
    
  /**
   * The current version of the product expressed as a runtime integer.
   */
  public static final int GetVersion() {
    return IlvMapsProductData.majorVersion;
  }

  /**
   * Returns the current minor version of the product expressed as a runtime integer.
   */
  public static final int getMinorVersion() {
    return IlvMapsProductData.minorVersion;
  }

  /**
   * Returns the current minor version of the product expressed as a runtime integer.
   */
  public static final int GetMinorVersion() {
    return IlvMapsProductData.minorVersion;
  }

  /**
   * The current sub-minor version of the product expressed as a runtime
   * integer.
   */
  public static final int getSubMinorVersion() {
    return IlvMapsProductData.subMinorVersion;
  }

  /**
   * The current sub-minor version of the product expressed as a runtime
   * integer.
   */
  public static final int GetSubMinorVersion() {
    return IlvMapsProductData.subMinorVersion;
  }

  /**
   * The current patch level of the product expressed as a runtime
   * integer.
   */
  public static final int getPatchLevel() {
    return IlvMapsProductData.patchLevel;
  }

  /**
   * The current patch level of the product expressed as a runtime
   * integer.
   */
  public static final int GetPatchLevel() {
    return IlvMapsProductData.patchLevel;
  }

  /**
   * The current build number of the product expressed as a runtime
   * long.
   */
  public static final long getBuildNumber() {
    return IlvMapsProductData.buildNumber;
  }

  /**
   * The current build number of the product expressed as a runtime
   * long.
   */
  public static final long GetBuildNumber() {
    return IlvMapsProductData.buildNumber;
  }

  /**
   * The date of release.
   */
  public static final int getReleaseDate() {
    return IlvMapsProductData.releaseDate;
  }
    
  /**
   * The date of release.
   */
  public static final int GetReleaseDate() {
    return IlvMapsProductData.releaseDate;
  }

  /**
   * The static block below registers one Bundle when this class is initialized, so the first call
   * to any getter here also registers it. Each required product's minimum is major + 0.09999 ×
   * minor. With 8 and 8 that is 8.79992, just below 8.8. The overrides here report the version
   * data from IlvMapsProductData to Jlm.
   */
  private static class Bundle extends Jlm.Bundle {

    public Bundle(Jlm.ProductAtMinimumVersion[] requiredProducts) {
      super("JViews-Maps", requiredProducts);
    }
    
    public int getBundleVersion(){
      return IlvMapsProduct.getVersion();
    }

    public int getBundleMinorVersion(){
      return IlvMapsProduct.getMinorVersion();
    }

    public int getBundleSubMinorVersion(){
      return IlvMapsProduct.getSubMinorVersion();
    }

    public int getBundlePatchLevel(){
      return IlvMapsProduct.getPatchLevel();
    }

    public int getBundleReleaseDate(){
      return IlvMapsProduct.getReleaseDate();
    }

    public boolean isJLMManaged(){
      return IlvMapsProductData.jlmManaged;
    }

    public boolean isFullInstaller(){
      return IlvMapsProductData.fullInstaller;
    }
  }
	
  static {
    // register the bundle with the products it requires
    Jlm.registerBundle(new Bundle(new Jlm.ProductAtMinimumVersion[]{
                new Jlm.ProductAtMinimumVersion("JViews-Maps", 
                                                getVersion() + 0.09999f*getMinorVersion()),
                new Jlm.ProductAtMinimumVersion("JViews-Maps-Defense", 
                                                getVersion() + 0.09999f*getMinorVersion()),
                new Jlm.ProductAtMinimumVersion("JTGO",
                                                getVersion() + 0.09999f*getMinorVersion()),
                new Jlm.ProductAtMinimumVersion("JViews-Enterprise",
                                                getVersion() + 0.09999f*getMinorVersion()),
        }));
  }

  //this class cannot be instantiated
  private IlvMapsProduct() {}
}
