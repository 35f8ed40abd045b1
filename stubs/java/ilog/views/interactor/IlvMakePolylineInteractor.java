// Stand-in for the graphics framework's polyline creation interactor (ilog.views.interactor): an IlvMakePolyPointsInteractor making polylines.
package ilog.views.interactor;

public class IlvMakePolylineInteractor extends IlvMakePolyPointsInteractor
{
}
