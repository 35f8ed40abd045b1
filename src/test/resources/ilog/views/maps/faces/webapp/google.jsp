<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="urn:ilog.views.maps.faces" prefix="jvmf" %>
<html>
<head><title>Google view</title><script src="gmaps-stub.js"></script></head>
<body>
<f:view>
  <jvmf:googleView id="gview" apiVersion="v3" diagrammer="#{mapBean.diagrammer}"
      data="/mercator.ivl" level="#{mapBean.level}" width="600" height="400"
      style="border:1px solid gray"/>
</f:view>
</body>
</html>
