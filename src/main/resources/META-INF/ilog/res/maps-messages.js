// Messages of the maps client classes (maps.js).
var IlvMapsMessages = {
  "layerTool.title": "Layers",
  "googleView.noAPI": "The Google Maps API could not be loaded."
};
