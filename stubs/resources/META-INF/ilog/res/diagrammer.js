// Stand-in for the diagrammer's Faces client script: IlvDiagrammerView shows the image of the
// diagram that its servlet (servletClass, reached through the controller at servletURL) draws,
// after reading the bounding box and the layers from the servlet's capabilities; hidden layers
// are left out of the image request.
function IlvDiagrammerView(divId, width, height) {
  this.div = document.getElementById(divId);
  this.width = width;
  this.height = height;
  this.servletClass = "ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServlet";
  this.hidden = {};
  this.listeners = [];
  this.img = document.createElement("img");
  this.img.style.cssText = "position:absolute;left:0;top:0";
  this.div.appendChild(this.img);
}
IlvDiagrammerView.prototype.setServletURL = function(url) { this.servletURL = url; };
IlvDiagrammerView.prototype.setServletClass = function(name) { this.servletClass = name; };
IlvDiagrammerView.prototype.setFacesComponentId = function(id) { this.facesComponentId = id; };
IlvDiagrammerView.prototype.requestURL = function(request, params) {
  return this.servletURL + (this.servletURL.indexOf("?") < 0 ? "?" : "&") + "servletClass="
    + encodeURIComponent(this.servletClass) + "&facesComponentId="
    + encodeURIComponent(this.facesComponentId) + "&request=" + request + "&width=" + this.width
    + "&height=" + this.height + (params ? "&" + params : "");
};
IlvDiagrammerView.prototype.onload = function() {
  var self = this, x = new XMLHttpRequest();
  x.open("GET", this.requestURL("capabilities"));
  x.onload = function() {
    var caps = {};
    x.responseText.split("\n").forEach(function(line) {
      var i = line.indexOf("=");
      if (i > 0) caps[line.substring(0, i)] = line.substring(i + 1).trim();
    });
    self.bbox = caps.bbox;
    self.layers = caps.layers ? caps.layers.split(",") : [];
    self.updateImage();
    self.listeners.forEach(function(f) { f(self); });
  };
  x.send();
};
/** The layer names, null until the capabilities are read. */
IlvDiagrammerView.prototype.getLayers = function() { return this.layers || null; };
IlvDiagrammerView.prototype.addLayersListener = function(f) {
  this.listeners.push(f);
  if (this.layers) f(this);
};
IlvDiagrammerView.prototype.isLayerVisible = function(name) { return !this.hidden[name]; };
IlvDiagrammerView.prototype.setLayerVisible = function(name, visible) {
  this.hidden[name] = !visible;
  this.updateImage();
};
IlvDiagrammerView.prototype.updateImage = function() {
  var self = this;
  var shown = this.layers.filter(function(l) { return !self.hidden[l]; });
  this.img.src = this.requestURL("image", "format=PNG&bbox=" + this.bbox + "&layer="
                                 + encodeURIComponent(shown.join(",")));
};
