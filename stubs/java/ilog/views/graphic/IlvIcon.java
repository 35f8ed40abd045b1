// Stand-in for ilog.views.graphic.IlvIcon: an image drawn into a rectangle.
package ilog.views.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * An image stretched over a rectangle in manager coordinates. An image given by URL or name (a
 * file, else a class path resource, else a URL) is loaded on first drawing; an image that cannot
 * be loaded draws nothing.
 */
public class IlvIcon extends IlvGraphic
{
  private String location;
  private Image image;
  private boolean loaded;
  private IlvRect rect;
  private boolean highQuality;

  public IlvIcon(URL url, IlvRect rect)
  {
    this(url.toString(), rect);
  }

  public IlvIcon(String location, IlvRect rect)
  {
    this.location = location;
    this.rect = new IlvRect(rect);
  }

  /** An icon of an image already in memory; such an icon is saved without its image. */
  public IlvIcon(Image image, IlvRect rect)
  {
    this.image = image;
    this.loaded = true;
    this.rect = new IlvRect(rect);
  }

  public IlvIcon(IlvIcon source)
  {
    super(source);
    location = source.location;
    image = source.image;
    loaded = source.loaded;
    rect = new IlvRect(source.rect);
    highQuality = source.highQuality;
  }

  public IlvIcon(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    location = stream.readString("location");
    rect = stream.readRect("rect");
    highQuality = stream.readBoolean("highQuality");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("location", location);
    stream.write("rect", rect);
    stream.write("highQuality", highQuality);
  }

  public IlvGraphic copy()
  {
    return new IlvIcon(this);
  }

  /** Whether the image is resampled with bicubic interpolation when scaled. */
  public void setHighQualityRendering(boolean on)
  {
    highQuality = on;
  }

  private Image image()
  {
    if (!loaded && location != null) {
      loaded = true;
      try {
        File f = new File(location);
        URL u = IlvIcon.class.getClassLoader().getResource(location);
        image = f.isFile() ? ImageIO.read(f) : ImageIO.read(u != null ? u : new URL(location));
      } catch (IOException e) {
        image = null;
      }
    }
    return image;
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    Image im = image();
    if (im == null)
      return;
    IlvRect r = boundingBox(t);
    Graphics2D g2 = (Graphics2D)g.create();
    if (highQuality)
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g2.drawImage(im, Math.round(r.x), Math.round(r.y), Math.round(r.width), Math.round(r.height),
                 null);
    g2.dispose();
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvRect r = new IlvRect(rect);
    if (t != null)
      t.apply(r);
    return r;
  }

  public void applyTransform(IlvTransformer t)
  {
    t.apply(rect);
  }
}
