// Maps client classes of the Faces components: the Google map views (IlvGoogleMapViewV3 on the
// Google Maps API v3, IlvGoogleMapView on v2) laying over the map the image that the servlet
// draws for the visible area, and the layer visibility tool. Needs maps-messages.js.

/** The view of the div divId ("<component>_div"); the map is made when the page is loaded. */
function IlvGoogleMapViewV3(divId) {
  this.divId = divId;
  this.facesComponentId = divId.replace(/_div$/, "");
  this.lat = 0;
  this.lon = 0;
  this.level = 1;
  IlvGoogleMapViewV3.views.push(this);
}
IlvGoogleMapViewV3.views = [];
/** Makes the maps (of both kinds) not made yet, or brings their overlays up to date. */
IlvGoogleMapViewV3.onload = function() {
  IlvGoogleMapViewV3.views.forEach(function(v) { v.map ? v.updateOverlay() : v.init(); });
};
IlvGoogleMapViewV3.prototype.setCenter = function(lat, lon, level) {
  this.lat = lat;
  this.lon = lon;
  this.level = level;
};
IlvGoogleMapViewV3.prototype.setServletURL = function(url) { this.servletURL = url; };
IlvGoogleMapViewV3.prototype.setServletClass = function(name) { this.servletClass = name; };
/** "false" hides the map controls. */
IlvGoogleMapViewV3.prototype.setControls = function(controls) { this.controls = controls; };
/** Kept for the symbols, which this client does not show. */
IlvGoogleMapViewV3.prototype.setNodeMovable = function(movable) { this.nodeMovable = movable; };
/** The image request for the area west..east, south..north (degrees) in width x height pixels. */
IlvGoogleMapViewV3.prototype.imageURL = function(west, south, east, north, width, height) {
  return this.servletURL + (this.servletURL.indexOf("?") < 0 ? "?" : "&") + "servletClass="
    + encodeURIComponent(this.servletClass) + "&facesComponentId="
    + encodeURIComponent(this.facesComponentId) + "&request=image&format=PNG&width=" + width
    + "&height=" + height + "&bbox=" + west + "," + (-north) + "," + (east - west) + ","
    + (north - south);
};
IlvGoogleMapViewV3.prototype.noAPI = function() {
  document.getElementById(this.divId).textContent = IlvMapsMessages["googleView.noAPI"];
};
IlvGoogleMapViewV3.prototype.init = function() {
  if (typeof google == "undefined" || !google.maps)
    return this.noAPI();
  var self = this;
  this.map = new google.maps.Map(document.getElementById(this.divId), {
    center: new google.maps.LatLng(this.lat, this.lon), zoom: this.level,
    disableDefaultUI: this.controls == "false" });
  google.maps.event.addListener(this.map, "idle", function() { self.updateOverlay(); });
};
IlvGoogleMapViewV3.prototype.updateOverlay = function() {
  var b = this.map.getBounds(), div = this.map.getDiv();
  if (!b)
    return;
  var sw = b.getSouthWest(), ne = b.getNorthEast();
  if (this.overlay)
    this.overlay.setMap(null);
  this.overlay = new google.maps.GroundOverlay(
    this.imageURL(sw.lng(), sw.lat(), ne.lng(), ne.lat(), div.offsetWidth, div.offsetHeight), b);
  this.overlay.setMap(this.map);
};

/** The same view on the Google Maps API v2. */
function IlvGoogleMapView(divId) {
  IlvGoogleMapViewV3.call(this, divId);
}
IlvGoogleMapView.prototype = Object.create(IlvGoogleMapViewV3.prototype);
IlvGoogleMapView.onload = IlvGoogleMapViewV3.onload;
IlvGoogleMapView.prototype.init = function() {
  if (typeof GMap2 == "undefined")
    return this.noAPI();
  var self = this;
  this.map = new GMap2(document.getElementById(this.divId));
  this.map.setCenter(new GLatLng(this.lat, this.lon), this.level);
  if (this.controls != "false")
    this.map.addControl(new GLargeMapControl());
  GEvent.addListener(this.map, "moveend", function() { self.updateOverlay(); });
  this.updateOverlay();
};
IlvGoogleMapView.prototype.updateOverlay = function() {
  var b = this.map.getBounds(), size = this.map.getSize();
  var sw = b.getSouthWest(), ne = b.getNorthEast();
  if (this.overlay)
    this.map.removeOverlay(this.overlay);
  this.overlay = new GGroundOverlay(
    this.imageURL(sw.lng(), sw.lat(), ne.lng(), ne.lat(), size.width, size.height), b);
  this.map.addOverlay(this.overlay);
};

/** The layer list of a view in the div divId: a check box per layer shows or hides it. */
function IlvFacesLayerVisibilityTool(divId) {
  this.div = document.getElementById(divId);
  this.title = IlvMapsMessages["layerTool.title"];
  this.enabled = true;
}
IlvFacesLayerVisibilityTool.prototype.setTitle = function(title) { this.title = title; };
IlvFacesLayerVisibilityTool.prototype.setMessage = function(message) { this.message = message; };
IlvFacesLayerVisibilityTool.prototype.setMessageBox = function(box) { this.messageBox = box; };
IlvFacesLayerVisibilityTool.prototype.setStyle = function(style) { this.div.style.cssText += ";" + style; };
IlvFacesLayerVisibilityTool.prototype.setStyleClass = function(name) { this.div.className = name; };
IlvFacesLayerVisibilityTool.prototype.setEnabled = function(enabled) { this.enabled = enabled; };
IlvFacesLayerVisibilityTool.prototype.setBaseTextDirection = function(dir) { this.div.dir = dir; };
IlvFacesLayerVisibilityTool.prototype.setView = function(view) {
  var self = this;
  this.view = view;
  view.addLayersListener(function() { self.update(); });
};
IlvFacesLayerVisibilityTool.prototype.onload = function() { this.update(); };
/** Lists the view's layers once it knows them. */
IlvFacesLayerVisibilityTool.prototype.update = function() {
  var view = this.view, layers = view && view.getLayers();
  if (!layers)
    return;
  var self = this, html = "<div><b></b></div>" + (this.message ? "<div></div>" : "");
  this.div.innerHTML = html;
  this.div.querySelector("b").textContent = this.title;
  if (this.message)
    this.div.children[1].textContent = this.message;
  layers.forEach(function(name) {
    var label = document.createElement("label"), box = document.createElement("input");
    box.type = "checkbox";
    box.checked = view.isLayerVisible(name);
    box.disabled = !self.enabled;
    box.onchange = function() { view.setLayerVisible(name, box.checked); };
    label.appendChild(box);
    label.appendChild(document.createTextNode(" " + name));
    label.style.display = "block";
    self.div.appendChild(label);
  });
};
