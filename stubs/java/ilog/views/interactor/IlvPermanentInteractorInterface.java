// Stand-in for the graphics framework's permanent-interactor interface (ilog.views.interactor):
// a non-permanent interactor removes itself from its view after one action.
package ilog.views.interactor;

public interface IlvPermanentInteractorInterface
{
  boolean isPermanent();

  void setPermanent(boolean permanent);
}
