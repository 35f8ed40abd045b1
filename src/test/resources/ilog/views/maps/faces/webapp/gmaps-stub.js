// A small stand-in for the Google Maps API v3 (which cannot be reached here): a map is a gray
// area with a 10-degree graticule in Web Mercator; "idle" is fired once the map is made; a ground
// overlay is an image over its bounds.
var google = { maps: {} };
(function(m) {
  function y(lat) { return Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360)); }
  function lat(y) { return 360 / Math.PI * Math.atan(Math.exp(y)) - 90; }
  m.LatLng = function(la, lo) { this.la = la; this.lo = lo; };
  m.LatLng.prototype.lat = function() { return this.la; };
  m.LatLng.prototype.lng = function() { return this.lo; };
  m.LatLngBounds = function(sw, ne) { this.sw = sw; this.ne = ne; };
  m.LatLngBounds.prototype.getSouthWest = function() { return this.sw; };
  m.LatLngBounds.prototype.getNorthEast = function() { return this.ne; };
  m.event = { addListener: function(o, name, f) { (o.listeners[name] = o.listeners[name] || []).push(f); },
              trigger: function(o, name) { (o.listeners[name] || []).forEach(function(f) { f(); }); } };
  m.Map = function(div, opts) {
    this.div = div;
    this.listeners = {};
    div.style.position = "relative";
    div.style.overflow = "hidden";
    div.style.background = "#dde6ee";
    // Radians per pixel: the world is 256 * 2^zoom pixels wide.
    var k = 2 * Math.PI / (256 * Math.pow(2, opts.zoom)), w = div.clientWidth, h = div.clientHeight;
    var cx = opts.center.lng() * Math.PI / 180, cy = y(opts.center.lat());
    this.project = function(ll) { return [(ll.lng() * Math.PI / 180 - cx) / k + w / 2, (cy - y(ll.lat())) / k + h / 2]; };
    this.bounds = new m.LatLngBounds(new m.LatLng(lat(cy - k * h / 2), (cx - k * w / 2) * 180 / Math.PI),
                                     new m.LatLng(lat(cy + k * h / 2), (cx + k * w / 2) * 180 / Math.PI));
    var svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + w + "' height='" + h + "' style='position:absolute;left:0;top:0'>";
    for (var d = -180; d <= 180; d += 10) {
      var p = this.project(new m.LatLng(Math.max(-80, Math.min(80, d / 2)), d));
      svg += "<line x1='" + p[0] + "' y1='0' x2='" + p[0] + "' y2='" + h + "' stroke='#aab'/>"
        + "<line x1='0' y1='" + p[1] + "' x2='" + w + "' y2='" + p[1] + "' stroke='#aab'/>";
    }
    div.innerHTML = svg + "</svg>";
    var self = this;
    setTimeout(function() { m.event.trigger(self, "idle"); }, 0);
  };
  m.Map.prototype.getBounds = function() { return this.bounds; };
  m.Map.prototype.getDiv = function() { return this.div; };
  m.GroundOverlay = function(url, bounds) { this.url = url; this.bounds = bounds; };
  m.GroundOverlay.prototype.setMap = function(map) {
    if (this.img)
      this.img.parentNode.removeChild(this.img);
    this.img = null;
    if (!map)
      return;
    var a = map.project(new m.LatLng(this.bounds.getNorthEast().lat(), this.bounds.getSouthWest().lng()));
    var b = map.project(new m.LatLng(this.bounds.getSouthWest().lat(), this.bounds.getNorthEast().lng()));
    this.img = document.createElement("img");
    this.img.src = this.url;
    this.img.style.cssText = "position:absolute;opacity:0.7;left:" + a[0] + "px;top:" + a[1]
      + "px;width:" + (b[0] - a[0]) + "px;height:" + (b[1] - a[1]) + "px";
    map.div.appendChild(this.img);
  };
})(google.maps);
