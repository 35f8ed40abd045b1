package ilog.views.maps.rendering;

import ilog.views.io.IlvPersistentObject;

/**
 * The base class of the rendering styles: the settings with which a renderer draws the
 * graphics it makes. Rendering styles are saved with their renderer.
 */
public abstract class IlvMapRenderingStyle implements IlvPersistentObject {
}
