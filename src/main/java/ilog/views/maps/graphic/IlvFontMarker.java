package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.IlvUnresizeableDrawSelection;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * This class defines a one character graphic object, based on a Java
 * font. Only characters supported by the font can be displayed.
 */
public class IlvFontMarker
    extends IlvGraphic
{

    /**
     * Anchor point in untransformed coordinates; setters copy coordinates into it and never keep
     * the caller's object.
     */
    private IlvPoint point = new IlvPoint();
    private Font font;
    private char character;
    private boolean antialiasing=true;
    private Paint strokePaint;
    /**
     * Defaults to black, but a stream without a "fill" field sets it to null.
     */
    private Paint fillPaint= Color.black;
    private double rotation = 0;
    private GlyphVector glyphVector;
    private FontRenderContext fontRenderContext;
    private double glyphWidth;
    private double  glyphHeight;

    /**
     * Fails with IllegalArgumentException, giving the character as its integer code.
     */
    private static void checkCanDisplay(Font f,
                                        char c)
            throws IllegalArgumentException
    {
        if (!f.canDisplay(c)) {
            throw new IllegalArgumentException("The specified font "+f+"\n"+
                                               "cannot display the specified character "+ (int)c);
        }
    }

    /**
     * Builds the single-glyph GlyphVector and caches its visual width and height, which
     * boundingBox() uses.
     */
    private void initialize(IlvPoint point,
                            Font f,
                            char c,
                            boolean antialiasing)
            throws IllegalArgumentException
    {
        this.point.x = point.x;
        this.point.y = point.y;
        character = c;
        font = f;

        this.antialiasing=antialiasing;
        checkCanDisplay(font, character);

        // A null transform means an identity render context; the last argument turns on fractional
        // metrics.
        fontRenderContext= new FontRenderContext(null,this.antialiasing,true);
        char[] data= {c};
        glyphVector=font.createGlyphVector(fontRenderContext,data);
        updateGlyphBounds();
    }

    /**
     * Creates a font marker.
     * @param   point  The one character marker anchor point.
     * @param   font  The one character marker font.
     * @param   c  The one character marker character.
     * @exception IllegalArgumentException If the specified font cannot
     *                                     display the specified character.
     */
    public IlvFontMarker(IlvPoint point,
                       Font font,
                       char c)
            throws IllegalArgumentException
    {
        initialize(point,font,c,false);

    }

    /**
     * Constructs a new marker from another marker.
     * All properties of the original marker are copied.
     * @param src  The source one character marker
     */
    public IlvFontMarker(IlvFontMarker src)
    {
        super(src);

        // Runs the same font check as the public constructors, so copying a marker can throw only
        // if its font can no longer display the character.
        initialize(src.getPoint(),src.getFont(),
                   src.getChar(), src.isAntialiasing());
        rotation=src.rotation;
        strokePaint=src.strokePaint;
        fillPaint=src.fillPaint;
        // The paints are registered with no previous resource because this object has held none
        // yet.
        registerBlinkingResource(null,strokePaint);
        registerBlinkingResource(null,fillPaint);
    }

    /**
     * Constructs a new marker from an input stream.
     * @param   is  The stream from which the marker is read.
     * @exception ilog.views.io.IlvReadFileException If the marker cannot
     *                                               be read.
     */
    public IlvFontMarker(IlvInputStream is)
            throws IlvReadFileException
    {
        super(is);
        // The character is read as an int and narrowed to char.
        initialize(is.readPoint("point"),
                   is.readFont("font"),
                   (char)is.readInt("character"),
                   is.readBoolean("antialiased"));
        rotation=is.readDouble("angle");
        try{
            // Missing paint fields mean the paint was null when written, so null is restored here,
            // not the black default.
            fillPaint= IlvMapGraphicUtility.ReadPaint("fill",is);
        }catch(IlvFieldNotFoundException e){
            fillPaint=null;
        }
        try{
            strokePaint= IlvMapGraphicUtility.ReadPaint("stroke",is);
        }catch(IlvFieldNotFoundException e){
            strokePaint=null;
        }
        registerBlinkingResource(null,strokePaint);
        registerBlinkingResource(null,fillPaint);



    }

    /**
     * Sets the point by which the marker graphic object is anchored.
     * @param point  The one character marker anchor point.
     */
    public void setPoint(IlvPoint point)
    {
        this.point.x = point.x;
        this.point.y = point.y;
    }

    /**
     * Returns the point by which the marker graphic object is anchored.
     * @return  The one character marker anchor point.
     */
    public IlvPoint getPoint()
    {
        // Returns the internal point itself, so changing it moves the marker without going through
        // setPoint.
        return point;
    }

    /**
     * Sets the font for this marker character.
     * @param font  The marker font.
     * @exception IllegalArgumentException If the specified font cannot
     *                                     display the current marker character.
     */
    public void setFont(Font font)
            throws IllegalArgumentException
    {
        // The check runs before the assignment, so a rejected font leaves the marker unchanged.
        checkCanDisplay(font, character);
        this.font = font;
        glyphVector = font.createGlyphVector(fontRenderContext, new char[] {character});
        updateGlyphBounds();
    }

    /**
     * Returns the font used by this marker.
     * @return The marker font.
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Sets the marker character.
     * @param c  The marker character.
     */
    public void setChar(char c)
    {
        // The check runs before the assignment, so a rejected character leaves the marker
        // unchanged.
        checkCanDisplay(font, c);
        this.character = c;
        glyphVector = font.createGlyphVector(fontRenderContext, new char[] {character});
        updateGlyphBounds();
    }

    /**
     * Returns the marker character.
     * @return  The marker character.
     */
    public char getChar()
    {
        return character;
    }

    /**
     * Sets the anti-aliasing property.
     * If <code> true</code>, the marker font is painted using
     * anti-aliasing.
     * @param d  If <code> true</code>, the rendering is with antialiasing
     * ON.
     */
    public void setAntialiasing(boolean d)
    {

        // Setting the same value is a no-op and keeps the current render context.
        if(antialiasing==d) {
            return;
        }

        antialiasing=d;
        fontRenderContext= new FontRenderContext(null,antialiasing,true);

    }

    /**
     * Indicates whether anti-aliasing is on or off.
     * @return True if the rendering is with antialiasing ON.
     */
    public boolean isAntialiasing()
    {
        return antialiasing;
    }


    /**
     * Writes a marker to an output stream.
     * @param  os  The output stream where the object is written.
     * @exception IOException If an I/O problem occurs.
     */
    public void write(IlvOutputStream os)
            throws IOException
    {
        super.write(os);
        os.write("point", point);
        os.write("font", font);
        os.write("character", character);
        os.write("antialiased",antialiasing);
        os.write("angle",rotation);

        // Null paints are omitted; reading treats a missing field as null.
        if(fillPaint!=null){
            IlvMapGraphicUtility.WritePaint("fill",os,fillPaint);
        }
        if(strokePaint!=null){
            IlvMapGraphicUtility.WritePaint("stroke",os,strokePaint);
        }
    }


    public IlvGraphic copy()
    {
        return new IlvFontMarker(this);
    }


    public void draw(Graphics g,
                     IlvTransformer t)
    {

        IlvPoint p;
        // Only the anchor is transformed. The glyph keeps its font size at every zoom, which
        // matches zoomable() returning false.
        if (t != null && !t.isIdentity()) {
            p = new IlvPoint(point);
            t.apply(p);
        } else {
            p = point;
        }


        Rectangle2D r= glyphVector.getVisualBounds();
        double x=r.getX();
        double y=r.getY();
        double width=r.getWidth();
        double height=r.getHeight();

        Shape shape=glyphVector.getOutline();


        Graphics2D g2= (Graphics2D)g;

        // Moves the center of the glyph's visual bounds onto the anchor. Bounds (0, -10, 8x10)
        // have center (4, -5), so anchor (100, 50) gives a translation of (96, 55).
        double cx=x+width/2.0;
        double cy=y+height/2.0;
        double tx= p.x-cx;
        double ty= p.y-cy;
        AffineTransform store=g2.getTransform();
        // Rotation is stored in degrees and applied about the glyph center before the translation.
        double angle=rotation*Math.PI/180;
        if(angle!=0){
            AffineTransform rot=new AffineTransform();
            rot.rotate(angle,cx,cy);
            shape=rot.createTransformedShape(shape);
        }
        g2.translate(tx,ty);
        // Fill is painted before stroke so the outline lies on top. A null paint skips that pass.
        if(fillPaint!=null){
            g2.setPaint(fillPaint);
            g2.fill(shape);
        }

        if(strokePaint!=null){
            g2.setPaint(strokePaint);
            g2.draw(shape);
        }

        // Restores the caller's transform, undoing the translate.
        g2.setTransform(store);
    }

    private void updateGlyphBounds()
    {
        Rectangle2D r= glyphVector.getVisualBounds();
        glyphWidth=r.getWidth();
        glyphHeight=r.getHeight();
    }

    public void applyTransform(IlvTransformer t)
    {
        // Only the anchor moves; a null transformer is a no-op.
        if (t != null) {
            t.apply(point);
        }
    }

    /**
     * Sets the stroke paint for this marker.
     * @param strokePaint  The paint used to draw the marker outline.
     */
    public void setStrokePaint(Paint strokePaint) {
        Paint oldStrokePaint = this.strokePaint;
        this.strokePaint = strokePaint;
        registerBlinkingResource(oldStrokePaint, strokePaint);
    }

    /**
     * Returns the stroke paint component.
     * @return  The paint used to draw the marker outline.
     */
    public Paint getStrokePaint() {
        return this.strokePaint;
    }

    /**
     * Sets the fill paint for this marker.
     * @param fillPaint  The paint used to fill the marker.
     */
    public void setFillPaint(Paint fillPaint) {
        Paint oldFillPaint = this.fillPaint;
        this.fillPaint = fillPaint;
        registerBlinkingResource(oldFillPaint, fillPaint);
    }

    /**
     * Returns the fill paint component.
     * @return The paint used to fill the marker.
     */
    public Paint getFillPaint() {
        return this.fillPaint;
    }

    /**
     * Sets the rotation angle for this marker.
     * @param rotation  The rotation angle in degrees.
     */
    public void setRotation(double rotation) {
        this.rotation = rotation;

    }

    /**
     * Returns the rotation angle for this marker.
     * @return The rotation angle in degrees, 0 by default.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Returns this marker bounding rectangle, given a transformer.
     * @param transformer  The current transformer from the universe coordinate
     *                     system to the output coordinate system, or
     *                     <code> null</code>.
     * @return  The bounding rectangle.
     */
    public IlvRect boundingBox(IlvTransformer transformer) {
        IlvPoint temp;
        if (transformer != null && !transformer.isIdentity()) {
            temp = new IlvPoint(point);
            transformer.apply(temp);
        } else {
            temp = point;
        }

        // The box has the cached glyph size and is centered on the transformed anchor, matching
        // where draw() places the glyph.
        float llx = (float) (temp.x - glyphWidth / 2);
        float lly = (float) (temp.y - glyphHeight / 2);
        float w = (float) glyphWidth;
        float h = (float) glyphHeight;


        IlvRect bbox = new IlvRect();

        // Each of the four corners is mapped through trans and the axis-aligned box enclosing the
        // results is kept.
        if (rotation != 0) {
            double radangle = rotation;

            IlvPoint pc = new IlvPoint(llx + w / 2, lly + h / 2);
            IlvTransformer trans = new IlvTransformer(pc, radangle);


            float min_x;
            float max_x;
            float min_y;
            float max_y;
            pc.x = llx;
            pc.y = lly;
            trans.apply(pc);
            max_x = pc.x;
            max_y = pc.y;
            min_x = pc.x;
            min_y = pc.y;
            pc.x = llx + w;
            pc.y = lly;
            trans.apply(pc);
            max_x = pc.x > max_x ? pc.x : max_x;
            max_y = pc.y > max_y ? pc.y : max_y;
            min_x = pc.x < min_x ? pc.x : min_x;
            min_y = pc.y < min_y ? pc.y : min_y;

            pc.x = llx;
            pc.y = lly + h;
            trans.apply(pc);
            max_x = pc.x > max_x ? pc.x : max_x;
            max_y = pc.y > max_y ? pc.y : max_y;
            min_x = pc.x < min_x ? pc.x : min_x;
            min_y = pc.y < min_y ? pc.y : min_y;

            pc.x = llx + w;
            pc.y = lly + h;
            trans.apply(pc);
            max_x = pc.x > max_x ? pc.x : max_x;
            max_y = pc.y > max_y ? pc.y : max_y;
            min_x = pc.x < min_x ? pc.x : min_x;
            min_y = pc.y < min_y ? pc.y : min_y;



            bbox.x = min_x;
            bbox.y = min_y;
            bbox.width = max_x - min_x;
            bbox.height = max_y - min_y;
        } else {
            bbox.x = llx;
            bbox.y = lly;
            bbox.width = w;
            bbox.height = h;

        }
        return bbox;
    }

    /**
     * Creates a selection handler that can edit this font marker.
     */
    public IlvSelection makeSelection() {
        // Selection allows moving but not resizing, since the size comes from the font.
        return new IlvUnresizeableDrawSelection(this);
    }

    public boolean zoomable(){
        return false;
    }

}
