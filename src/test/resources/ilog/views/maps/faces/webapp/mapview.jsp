<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="urn:ilog.views.maps.faces" prefix="jvmf" %>
<%@ taglib uri="urn:ilog.views.diagrammer.faces" prefix="jvdf" %>
<html>
<head><title>Map view</title></head>
<body>
<f:view>
  <jvdf:diagrammerView id="map" binding="#{mapBean.mapView}" data="/europe.ivl"/>
  <jvmf:layerVisibilityTool id="layers" viewId="map" title="Map layers"
      style="float:right;width:150px"/>
</f:view>
</body>
</html>
