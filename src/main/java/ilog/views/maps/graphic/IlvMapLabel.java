package ilog.views.maps.graphic;

import ilog.views.IlvBidiGraphic;
import ilog.views.IlvFontInterface;
import ilog.views.IlvGraphic;
import ilog.views.IlvLabelInterface;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvToolkit;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;
import ilog.views.util.text.IlvBidiUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A graphic representing a label. The label can span several lines. If its
 * visibility height is lower than a specified minimum value, it is not
 * displayed.
 */
public class IlvMapLabel
        extends IlvBidiGraphic
        implements IlvFontInterface, IlvLabelInterface {

    /*
     * Internal transform.
     */
    private _IlvAffineTransform transform = new _IlvAffineTransform();

    /**
     * Scratch points shared by computeScale(), checkMinimumHeight() and clampToMaximumHeight().
     * Each call overwrites them.
     */
    private Point2D.Float topPoint = new Point2D.Float();
    private Point2D.Float bottomPoint = new Point2D.Float();
    private IlvPoint scale = new IlvPoint();
    /*
     * The anchor or the rectAnchor is set, according to the constructor.
     */
    private IlvPoint anchor;

    private String[] lines;
    private String label;
    /**
     * One cached rect per entry of lines, in the same order. They are refilled by computeLayout()
     * and shifted by placeLabel().
     */
    private IlvRect[] lineBounds;

    /**
     * Allocated only for rect-anchored labels and sized like lines. It holds each line's
     * measured-to-target height ratio.
     */
    private float[] lineScales;
    private IlvRect bounds = new IlvRect();
    /**
     * When true, computeLayout() returns bounds without re-measuring. Every setter that affects
     * layout must clear it.
     */
    private boolean valid = false;

    private IlvRect rectAnchor = null;
    /**
     * 16 centers the label on its anchor.
     */
    private int attachment = 16;
    private IlvPoint offset = new IlvPoint();
    private Paint backgroundPaint = null;
    private Paint strokePaint = null;
    private Paint fillPaint = Color.black;

    private Paint framePaint = null;
    /**
     * 2 left-aligns the lines. 0 centers them and 4 right-aligns them.
     */
    private int alignment = 2;
    private float interline = 1.0f;

    private Font font = IlvToolkit.defaultFont;
    private float innerMargin = 0.0f;

    private boolean antialiasing;
    private boolean fractionalMetrics;

    /**
     * Built with both flags false, since those fields still hold their defaults at this point. The
     * setters return early when a flag is unchanged, so this context must match false/false.
     */
    private FontRenderContext fontRenderContext = new FontRenderContext(null,
                                                                        antialiasing,
                                                                        fractionalMetrics);
    private int minimumHeight = 0;

    private int maximumHeight = Integer.MAX_VALUE;

    private int maximumLineHeight = Integer.MAX_VALUE;

    private boolean fitToRect = false;

    /**
     * The shared horizontal fit ratio, set by computeLayout() for rect anchors and read by
     * drawText().
     */
    private double fitRatio;

    /**
     * Creates an IlvMapLabel.
     * 
     * @param point
     *            The point with which the label is associated.
     * @param label
     *            The text displayed by the label.
     */
    public IlvMapLabel(IlvPoint point, String label) {
        this.label = label;
        lines = splitLines(label, "\n");
        lineBounds = new IlvRect[lines.length];
        // A point-anchored label has no lineScales, and only the rect constructor allocates them.
        anchor = new IlvPoint(point);
        placeLabel();
    }

    /**
     * Creates an IlvMapLabel.
     * 
     * @param rect
     *            The rectangle with which the label is associated.
     * @param label
     *            The text displayed by the label.
     */
    public IlvMapLabel(IlvRect rect, String label) {
        this.label = label;
        lines = splitLines(label, "\n");
        final int size = lines.length;
        lineBounds = new IlvRect[size];
        lineScales = new float[size];
        rectAnchor = new IlvRect(rect);
        placeLabel();
    }

    /**
     * Copy constructor.
     * 
     * @param copyFrom
     *            The instance of IlvMapLabel to copy.
     */
    public IlvMapLabel(IlvMapLabel copyFrom) {
        // The transformer is copied first so that placeLabel() at the end uses it.
        setTransformer(copyFrom.getTransformer());
        if (copyFrom.anchor != null) {
            anchor = new IlvPoint(copyFrom.anchor);
        } else {
            rectAnchor = new IlvRect(copyFrom.rectAnchor);
        }
        this.label = new String(copyFrom.label);
        lines = splitLines(label, "\n");
        int size = lines.length;
        lineBounds = new IlvRect[size];
        if (rectAnchor != null) {
            lineScales = new float[size];
            rectAnchor = new IlvRect(copyFrom.rectAnchor);
        }

        setFont(copyFrom.getFont());
        setFillPaint(copyFrom.getFillPaint());
        setStrokePaint(copyFrom.getStrokePaint());
        setBackgroundPaint(copyFrom.getBackgroundPaint());
        setFramePaint(copyFrom.getFramePaint());
        setAlignment(copyFrom.getAlignment());
        setAntialiasing(copyFrom.isAntialiasing());
        setUsingFractionalMetrics(copyFrom.isUsingFractionalMetrics());
        setOffset(copyFrom.getOffset());
        setAttachment(copyFrom.getAttachment());
        setInnerMargin(copyFrom.getInnerMargin());
        setInterline(copyFrom.getInterline());
        setMinimumHeight(copyFrom.getMinimumHeight());
        setMaximumHeight(copyFrom.getMaximumHeight());
        setMaximumLineHeight(copyFrom.getMaximumLineHeight());
        setFitToRect(copyFrom.isFitToRect());
        // The setters above only invalidate, so the copy is placed once here, after all of them.
        invalidate();
        placeLabel();
    }

    /**
     * Constructor for streaming.
     * 
     * @param input
     *            The stream used to read the label's attributes.
     * @throws IlvReadFileException
     *             If an exception occurs while reading from the stream.
     */
    public IlvMapLabel(IlvInputStream input) throws IlvReadFileException {
        super(input);
        IlvTransformer t = input.readTransformer("transformer");
        transform = new _IlvAffineTransform(t);
        try {
            // A stream holds either "anchor" or "rectAnchor", matching write(), so the missing one
            // is read as null.
            anchor = input.readPoint("anchor");
        } catch (IlvFieldNotFoundException e) {
            anchor = null;
        }
        try {
            rectAnchor = input.readRect("rectAnchor");
        } catch (IlvFieldNotFoundException e) {
            rectAnchor = null;
        }
        label = input.readString("label");
        lines = splitLines(label, "\n");
        int size = lines.length;
        lineBounds = new IlvRect[size];
        if (rectAnchor != null) {
            lineScales = new float[size];
        }

        font = input.readFont("font");
        fillPaint = IlvMapGraphicUtility.ReadPaint("fill", input);
        strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", input);
        backgroundPaint = IlvMapGraphicUtility.ReadPaint("background", input);
        framePaint = IlvMapGraphicUtility.ReadPaint("frame", input);
        registerBlinkingResource(null, fillPaint);
        registerBlinkingResource(null, strokePaint);
        registerBlinkingResource(null, backgroundPaint);
        registerBlinkingResource(null, framePaint);

        alignment = input.readInt("alignment");
        antialiasing = input.readBoolean("antialiasing");
        fractionalMetrics = input.readBoolean("fractionalMetrics");
        // Rebuilt here because the field initializer ran before the flags were read.
        fontRenderContext = new FontRenderContext(null,
                                                  antialiasing,
                                                  fractionalMetrics);
        offset = input.readPoint("offset");
        attachment = input.readInt("attachment");
        innerMargin = input.readFloat("margin");
        interline = input.readFloat("interline");
        minimumHeight = input.readInt("minimumHeight");
        maximumHeight = input.readInt("maximumHeight");
        maximumLineHeight = input.readInt("maximumLineHeight");
        // Streams without "fit" read as not fitting.
        try {
            fitToRect = input.readBoolean("fit");
        } catch (IlvFieldNotFoundException e) {
            fitToRect = false;
        }
        valid = false;
        placeLabel();
    }

    /**
     * Method for streaming.
     * 
     * @param os
     *            The stream the attributes of the label are written to.
     * @exception java.io.IOException
     *                If an exception occurs while writing into the stream.
     */
    @Override
    public void write(IlvOutputStream os) throws IOException {
        super.write(os);
        os.write("transformer", transform.toTransformer());
        // Only one anchor kind is written. A point anchor takes precedence.
        if (anchor != null) {
            os.write("anchor", anchor);
        } else if (rectAnchor != null) {
            os.write("rectAnchor", rectAnchor);
        }
        os.write("label", label);
        os.write("font", font);
        IlvMapGraphicUtility.WritePaint("fill", os, getFillPaint());
        IlvMapGraphicUtility.WritePaint("stroke", os, getStrokePaint());
        IlvMapGraphicUtility.WritePaint("background",
                                        os,
                                        getBackgroundPaint());
        IlvMapGraphicUtility.WritePaint("frame", os, getFramePaint());
        os.write("alignment", alignment);
        os.write("antialiasing", antialiasing);
        os.write("fractionalMetrics", fractionalMetrics);
        os.write("offset", offset);
        os.write("attachment", attachment);
        os.write("margin", innerMargin);
        os.write("interline", interline);
        os.write("minimumHeight", minimumHeight);
        os.write("maximumHeight", maximumHeight);
        os.write("maximumLineHeight", maximumLineHeight);
        os.write("fit", fitToRect);
    }

    /**
     * StringTokenizer drops empty tokens, so "a\n\nb" gives ["a", "b"]. Leading and trailing
     * newlines add no lines, and an empty label gives zero lines.
     */
    private static String[] splitLines(String label, String delim) {
        StringTokenizer st = new StringTokenizer(label, delim);
        int size = st.countTokens();
        String[] lines = new String[size];
        int index = 0;
        while (st.hasMoreTokens()) {
            lines[index++] = st.nextToken();
        }
        return lines;
    }

    private IlvRect measureLine(String line, IlvRect bBox) {
        if (bBox == null) {
            bBox = new IlvRect();
        }
        Font font = getFont();
        // Lines are measured after the same bidi transform that drawText() applies, so measured
        // widths match the drawn glyphs.
        if (IlvBidiUtil.isAdvancedBidiOn()) {
            line = IlvBidiUtil
                    .bidiTransform(line, IlvBidiUtil.isStringRTL(this,
                                                                 label,
                                                                 this
                                                                         .getComponentOrientation()));
        }
        GlyphVector vector = font.createGlyphVector(fontRenderContext, line);
        // Logical bounds cover the advance and the line's ascent, descent and leading, not just
        // the inked pixels.
        Rectangle2D r = vector.getLogicalBounds();
        bBox.x = (float) r.getX();
        bBox.y = (float) r.getY();
        bBox.width = (float) r.getWidth();
        bBox.height = (float) r.getHeight();
        return bBox;
    }

    private IlvRect computeLayout() {
        if (valid) {
            return bounds;
        }
        final float interline = getInterline();
        final int size = lines.length;
        for (int i = 0; i < size; i++) {
            String artline = lines[i];
            lineBounds[i] = measureLine(artline, lineBounds[i]);
        }
        // A null rectAnchor means the label is point-anchored, and anchor must then be set.
        if (rectAnchor == null) {
            float mx = 0;
            for (int i = 0; i < lineBounds.length; i++) {
                if (lineBounds[i].width > mx) {
                    mx = lineBounds[i].width;
                }
            }
            float dx = 0;
            float dy = 0;
            float height = 0;
            for (int i = 0; i < lineBounds.length; i++) {
                if (i > 0) {
                    // The gap under the previous line is its height times (interline - 1). At 1.0
                    // the lines touch. At 1.5 there is half a line of space. Below 1.0 the value
                    // is negative and the lines overlap.
                    final float add = lineBounds[i - 1].height * (interline - 1);
                    lineBounds[i].y = lineBounds[i - 1].y
                            + lineBounds[i - 1].height + add;
                    height += lineBounds[i].height + add;
                } else {
                    // Logical bounds are relative to the glyph origin on the baseline, so the
                    // first line's y is the offset from that origin to the top of the text block.
                    dy = lineBounds[i].y;
                    height = lineBounds[i].height;
                }
                switch (getAlignment()) {
                case 0: // centered
                    lineBounds[i].x = (mx - lineBounds[i].width) / 2;
                    break;
                case 2: // left
                    lineBounds[i].x = dx;
                    break;
                case 4: // right
                    lineBounds[i].x = mx - lineBounds[i].width;
                    break;
                default:
                    break;
                }
            }

            float x = anchor.x;
            float y = anchor.y;

            float dx1 = 0;
            float dy1 = 0;

            // Attachment values behave as flags: 1 puts the anchor on the left edge, 2 on the
            // right, 4 on the top, 8 on the bottom and 16 at the center. Combined values work too,
            // so 5 is top-left, 6 top-right, 9 bottom-left and 10 bottom-right. A lone 1 or 2
            // centers vertically, and a lone 4 or 8 centers horizontally. Any other value leaves
            // the layout at its measured origin and not at the anchor.
            switch (getAttachment()) {
            case 1:
                dx1 = x - dx;
                dy1 = y - dy - height / 2;
                break;
            case 2:
                dx1 = x - dx - mx;
                dy1 = y - dy - height / 2;
                break;
            case 4:
                dx1 = x - dx - mx / 2;
                dy1 = y - dy;
                break;
            case 5:
                dx1 = x - dx;
                dy1 = y - dy;
                break;
            case 6:
                dx1 = x - dx - mx;
                dy1 = y - dy;
                break;
            case 8:
                dx1 = x - dx - mx / 2;
                dy1 = y - dy - height;
                break;
            case 9:
                dx1 = x - dx;
                dy1 = y - dy - height;
                break;
            case 10:
                dx1 = x - dx - mx;
                dy1 = y - dy - height;
                break;
            case 16:
                dx1 = x - dx - mx / 2;
                dy1 = y - dy - height / 2;
                break;
            default:
                break;
            }
            bounds.x = dx + dx1;
            bounds.y = dy + dy1;
            bounds.width = mx;
            bounds.height = height;
            for (int i = 0; i < lineBounds.length; i++) {
                lineBounds[i].x = lineBounds[i].x + dx1;
                lineBounds[i].y = lineBounds[i].y + dy1;
            }
            valid = true;
        } else {
            float x = rectAnchor.x;
            float y = rectAnchor.y;
            final float width = rectAnchor.width;
            final float height = rectAnchor.height;
            bounds.x = x;
            bounds.y = y;
            bounds.width = width;
            bounds.height = height;
            // Each line gets an equal height and each gap is (interline - 1) of a line, so size
            // lines plus (size - 1) gaps fill the rectangle exactly. For example, height 100 with
            // 3 lines and interline 1.5 gives a divisor of 3 + 0.5 * 2 = 4, so each line is 25
            // high.
            float lineHeight = (float) height
                    / (size + (interline - 1) * (size - 1));
            // This is the gap left over once the lines are laid down, spread over the size - 1
            // spaces. With the numbers above it is (100 - 75) / 2 = 12.5, the same as 25 * 0.5. A
            // single line gets no gap.
            float add = (size > 1) ? ((height - lineHeight * size) / (size - 1))
                    : 0f;
            float scalex = 0f;
            double maxWidth = 0.0;
            double scale = 1.0;
            for (int i = 0; i < size; i++) {
                IlvRect r = lineBounds[i];
                // This is the ratio of measured line height to target line height, kept per line
                // for drawText(). A line measured at 20 with a target of 25 gives 0.8, and drawing
                // then scales it by 1 / 0.8 = 1.25.
                lineScales[i] = r.height / lineHeight;
                r.height /= lineScales[i];
                // Without fit, the width is scaled by the same ratio as the height. The bounds
                // widen to hold the widest scaled line, and scalex records by how much the width
                // grew.
                if (!isFitToRect()) {
                    r.width /= lineScales[i];
                    if (r.width > bounds.width) {
                        scalex = r.width - bounds.width;
                        bounds.width = r.width;
                    }
                } else if (r.width > maxWidth) {
                    maxWidth = Math.max(maxWidth, r.width);
                    scale = maxWidth / bounds.width;
                }
            }
            // drawText() reads this as the horizontal factor 1 / fitRatio, so it must be set
            // before any draw in fit mode.
            fitRatio = scale;
            if (isFitToRect()) {
                for (int i = 0; i < size; i++) {
                    IlvRect lineBounds1 = lineBounds[i];
                    lineBounds1.width /= scale;
                }
            }
            // When the bounds were widened, alignment decides which way they grow from the rect's
            // x.
            if (!isFitToRect()) {
                switch (getAlignment()) {
                case 0: // centered
                    bounds.x = x - scalex / 2;
                    break;
                case 2: // left
                    bounds.x = x;
                    break;
                case 4: // right
                    bounds.x = x - scalex;
                    break;
                default:
                    break;
                }
            }
            // Lines are stacked from the rect's top, each one lineHeight plus the gap below the
            // previous one.
            for (int i = 0; i < size; i++) {
                IlvRect r = lineBounds[i];
                r.y = y;

                y += lineHeight + add;
                switch (getAlignment()) {
                case 0: // centered
                    lineBounds[i].x = bounds.x + (bounds.width - lineBounds[i].width)
                            / 2;
                    break;
                case 2: // left
                    r.x = bounds.x;
                    break;
                case 4: // right
                    lineBounds[i].x = bounds.x + bounds.width - lineBounds[i].width;
                    break;
                default:
                    break;
                }
            }
            valid = true;
        }
        return bounds;
    }

    /**
     * The label is placed so that the transformed bounding box meets the transformed anchor, plus
     * the offset, at the attachment point. The shift is written into the cached bounds and
     * lineBounds in place. After an invalidate() with no following placeLabel(), the next
     * computeLayout() rebuilds from the anchor alone, without this shift.
     */
    private void placeLabel() {
        float dx = 0;
        float dy = 0;
        IlvRect rect = boundingBox(null);
        if (anchor != null) {
            IlvPoint a = getAnchor();
            float x = a.x + offset.x;
            float y = a.y + offset.y;

            switch (getAttachment()) {
            case 1:
                dx = x - rect.x;
                dy = y - rect.y - rect.height / 2;
                break;
            case 2:
                dx = x - rect.x - rect.width;
                dy = y - rect.y - rect.height / 2;
                break;
            case 4:
                dx = x - rect.x - rect.width / 2;
                dy = y - rect.y;
                break;
            case 5:
                dx = x - rect.x;
                dy = y - rect.y;
                break;
            case 6:
                dx = x - rect.x - rect.width;
                dy = y - rect.y;
                break;
            case 8:
                dx = x - rect.x - rect.width / 2;
                dy = y - rect.y - rect.height;
                break;
            case 9:
                dx = x - rect.x;
                dy = y - rect.y - rect.height;
                break;
            case 10:
                dx = x - rect.x - rect.width;
                dy = y - rect.y - rect.height;
                break;
            case 16:
                dx = x - rect.x - rect.width / 2;
                dy = y - rect.y - rect.height / 2;
                break;
            default:
                break;
            }
        }
        // When boundingBox() above left the cache valid, this returns the same cached bounds, and
        // the shift below is then added on top of that cached layout.
        computeLayout();
        bounds.x += dx;
        bounds.y += dy;
        int size = lineBounds.length;
        for (int i = 0; i < size; i++) {
            IlvRect r = lineBounds[i];
            r.x += dx;
            r.y += dy;
        }
    }

    /**
     * Returns the bounding box, in Java 2D coordinates, of the label.
     * 
     * @param t
     *            The transformer to apply to the label.
     */
    @Override
    public IlvRect boundingBox(IlvTransformer t) {
        // Works on a copy so the stored transform is never changed by the transformer passed in or
        // by the clamp.
        _IlvAffineTransform local = copyTransform();

        if (t != null) {
            local.preConcatenate(t);
        }
        // The clamp can invalidate the layout, so it must run before computeLayout().
        clampToMaximumHeight(local);
        IlvRect r = computeLayout();
        local.translateAfter(offset.x, offset.y);
        return transformBounds(r, local);
    }

    /**
     * Returns the axis-aligned box around the transformed rectangle. Under rotation it is larger
     * than the rectangle.
     */
    private IlvRect transformBounds(IlvRect r, _IlvAffineTransform t) {
        Shape shape = t
                .createTransformedShape(new Rectangle2D.Float(r.x,
                                                              r.y,
                                                              r.width,
                                                              r.height));
        Rectangle2D b2d = shape.getBounds2D();
        return new IlvRect((float) b2d.getX(),
                           (float) b2d.getY(),
                           (float) b2d.getWidth(),
                           (float) b2d.getHeight());
    }

    private void drawBackgroundAndFrame(Graphics g, _IlvAffineTransform t) {
        Paint bg = getBackgroundPaint();
        Paint fg = getFramePaint();
        if ((bg != null) || (fg != null)) {
            Graphics2D g2 = (Graphics2D) g;
            IlvRect dummy = computeLayout();
            Shape shape = t
                    .createTransformedShape(new Rectangle2D.Float(dummy.x,
                                                                  dummy.y,
                                                                  dummy.width,
                                                                  dummy.height));
            if (bg != null) {
                g2.setPaint(bg);
                g2.fill(shape);
            }
            if (fg != null) {
                g2.setPaint(fg);
                g2.draw(shape);
            }
        }
    }

    private void drawText(Graphics2D g2, _IlvAffineTransform t) {
        Shape s = null;
        Font f = getFont();
        int linesCount = lineBounds.length;
        double scale = 1.0f;
        double scale0 = 1.0f;
        if (isFitToRect()) {
            double maxWidth = 0;
            for (int i = 0; i < linesCount; i++) {
                maxWidth = Math.max(maxWidth, lineBounds[i].width);
            }
            scale0 = maxWidth / bounds.width;
        }
        for (int i = 0; i < linesCount; i++) {
            IlvRect dummy = lineBounds[i];
            float dx = dummy.x;
            float dy = dummy.y;
            String st = lines[i];
            if (IlvBidiUtil.isAdvancedBidiOn()) {
                st = IlvBidiUtil
                        .bidiTransform(st, IlvBidiUtil.isStringRTL(this,
                                                                   label,
                                                                   this
                                                                           .getComponentOrientation()));
            }
            GlyphVector v = f.createGlyphVector(fontRenderContext, st);
            LineMetrics lm = f.getLineMetrics(st, fontRenderContext);
            // lineBounds y is the top of the line and glyph outlines hang from the baseline, so
            // the ascent is added to bring the baseline down.
            s = v.getOutline(dx, dy + lm.getAscent());
            AffineTransform lineTransform = t;
            if (rectAnchor != null) {
                // scales the line around its origin to fit the anchor rectangle
                AffineTransform scaled = new _IlvAffineTransform(t);
                // lineScales exists only for rect-anchored labels, and this branch is the only
                // reader. Vertical scale always comes from the per-line height ratio. Horizontal
                // scale is the same ratio, or the shared fit ratio when fitting.
                double scaleY = 1.0 / lineScales[i];
                double scaleX;
                if (!isFitToRect()) {
                    scaleX = scaleY;
                } else {
                    scaleX = 1.0 / fitRatio;
                }
                // This scales about the line's own top-left corner (dx, dy), because the
                // translation dx - scaleX * dx keeps that point fixed. For example, with scaleX 2
                // and dx 10 the translation is -10, and 10 maps to 2 * 10 - 10 = 10.
                scaled.concatenate(new AffineTransform(scaleX,
                                                       0.0,
                                                       0.0,
                                                       scaleY,
                                                       dx - scaleX * dx,
                                                       dy - scaleY * dy));
                lineTransform = scaled;
            }
            s = lineTransform.createTransformedShape(s);
            Paint p;
            p = getFillPaint();
            if (p != null) {
                g2.setPaint(p);
                g2.fill(s);
            }
            p = getStrokePaint();
            if (p != null) {
                g2.setPaint(p);
                g2.draw(s);
            }
        }
    }

    /**
     * Returns the transformed-to-untransformed length ratios of the box's vertical midline (in x)
     * and horizontal midline (in y). For example, a box 10 high drawn 20 high gives x = 2. The
     * returned point is the shared scale field, and the next call overwrites it.
     */
    private IlvPoint computeScale(_IlvAffineTransform t) {
        IlvRect r = boundingBox();
        Point2D.Float p1 = topPoint;
        Point2D.Float p2 = bottomPoint;
        p1.x = r.x + r.width / 2;
        p1.y = r.y;
        p2.x = r.x + r.width / 2;
        p2.y = r.y + r.height;
        double dist = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
                * (p1.y - p2.y);
        t.transform(p1, p1);
        t.transform(p2, p2);
        double dist1 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
                * (p1.y - p2.y);
        dist = dist1 / dist;

        p1.x = r.x;
        p1.y = r.y + r.height / 2;
        p2.x = r.x + r.width;
        p2.y = r.y + r.height / 2;
        double dist2 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
                * (p1.y - p2.y);

        t.transform(p1, p1);
        t.transform(p2, p2);
        dist1 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
        dist2 = dist1 / dist2;

        scale.x = (float) Math.sqrt(dist);
        scale.y = (float) Math.sqrt(dist2);
        return scale;
    }

    /**
     * The margin is given in pixels. Dividing by the on-screen scale turns it into label units.
     * For example, a margin of 4 at scale 2 insets each side by 2. A margin of zero or below
     * leaves t unchanged.
     */
    private void applyInnerMargin(_IlvAffineTransform t) {
        float marge = getInnerMargin();
        if (marge <= 0) {
            return;
        }
        IlvRect bounds = computeLayout();

        IlvRect bounds2 = new IlvRect(bounds);
        IlvPoint s = computeScale(t);
        float dx = marge / s.x;
        float dy = marge / s.y;
        bounds2.x += dx;
        bounds2.y += dy;
        bounds2.width -= 2 * dx;
        bounds2.height -= 2 * dy;

        // t2 is built from the full bounds and the inset bounds2. Applied to t, it affects only
        // what is drawn afterwards.
        _IlvAffineTransform t2 = new _IlvAffineTransform();
        _IlvAffineTransform.mapRect(bounds, bounds2, t2);
        t.concatenate(t2);
    }

    /**
     * A minimum height of zero or below disables the check. Squared lengths are compared so that
     * no square root is needed. For example, a minimum of 10 compares against 100, so an on-screen
     * midline of 8 pixels (64) hides the label.
     */
    private boolean checkMinimumHeight(IlvRect bounds, _IlvAffineTransform t) {
        int minimumHeight = getMinimumHeight();

        if (minimumHeight <= 0) {
            return true;
        }
        Point2D.Float p1 = topPoint;
        Point2D.Float p2 = bottomPoint;
        p1.x = bounds.x + bounds.width / 2;
        p1.y = bounds.y;
        p2.x = bounds.x + bounds.width / 2;
        p2.y = bounds.y + bounds.height;

        t.transform(p1, p1);
        t.transform(p2, p2);
        if ((double) ((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)) < minimumHeight
                * minimumHeight) {
            return false;
        }
        return true;
    }

    /**
     * This limits the on-screen height of the label by scaling t about the anchor point, or about
     * the rect anchor's center. The whole-label limit is checked first. The per-line limit applies
     * only when the whole label is within its limit, so at most one scaling is applied. For
     * example, 50 pixels high with a maximum of 20 gives a factor of 0.4.
     */
    private void clampToMaximumHeight(_IlvAffineTransform t) {
        IlvRect bounds = computeLayout();
        Point2D.Float p1 = topPoint;
        Point2D.Float p2 = bottomPoint;
        p1.x = bounds.x + bounds.width / 2;
        p1.y = bounds.y;
        p2.x = bounds.x + bounds.width / 2;
        p2.y = bounds.y + bounds.height;
        t.transform(p1, p1);
        t.transform(p2, p2);
        double dist = Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
                * (p1.y - p2.y));
        if (dist > getMaximumHeight()) {
            float scaleFactor = (float) getMaximumHeight() / (float) dist;
            double centerX, centerY;
            if (anchor != null) {
                centerX = anchor.x;
                centerY = anchor.y;
            } else {
                centerX = rectAnchor.x + rectAnchor.width / 2;
                centerY = rectAnchor.y + rectAnchor.height / 2;
            }
            // The translation center - f * center keeps the center fixed. For example, center 100
            // with f 0.5 gives 50, and 100 maps to 0.5 * 100 + 50 = 100.
            t.concatenate(new _IlvAffineTransform(scaleFactor,
                                        0,
                                        0,
                                        scaleFactor,
                                        centerX - scaleFactor * centerX,
                                        centerY - scaleFactor * centerY));
            // Marks the layout stale so the next computeLayout() rebuilds it from the anchors.
            valid = false;
        } else {
            // This is the average line height in pixels. For example, 3 lines over 60 pixels with
            // a maximum line height of 15 gives an average of 20, which scales by 0.75.
            dist /= lines.length;
            if (dist > getMaximumLineHeight()) {
                float scaleFactor = (float) getMaximumLineHeight()
                        / (float) dist;
                double centerX, centerY;
                if (anchor != null) {
                    centerX = anchor.x;
                    centerY = anchor.y;
                } else {
                    centerX = rectAnchor.x + rectAnchor.width / 2;
                    centerY = rectAnchor.y + rectAnchor.height / 2;
                }
                t.concatenate(new _IlvAffineTransform(scaleFactor,
                                            0,
                                            0,
                                            scaleFactor,
                                            centerX - scaleFactor * centerX,
                                            centerY - scaleFactor * centerY));
                valid = false;
            }
        }
    }

    /**
     * Returns <code>true</code> if the label is visible, <code>false</code>
     * otherwise.
     * 
     * @param t
     *            The IlvTransformer or <code>null</code> if the graphic must be
     *            displayed normally.
     */
    public boolean isVisible(IlvTransformer t) {
        _IlvAffineTransform local = copyTransform();
        // A null or identity transformer is not applied, so the stored transform alone decides
        // visibility.
        if ((t != null) && !t.isIdentity()) {
            local.preConcatenate(t);
        }
        return isVisibleWith(local);
    }

    private boolean isVisibleWith(_IlvAffineTransform transform) {
        IlvRect bounds = computeLayout();
        return checkMinimumHeight(bounds, transform);
    }

    /**
     * Draws the label in the specified graphics context.
     * 
     * @param g
     *            The graphics context in which the label is drawn.
     * @param t
     *            The transformer that is used to draw the label, or
     *            <code>null</code> if the point is not transformed.
     */
    @Override
    public void draw(Graphics g, IlvTransformer t) {
        _IlvAffineTransform local = copyTransform();

        if ((t != null) && !t.isIdentity()) {
            local.preConcatenate(t);
        }
        // Visibility is judged on the unclamped size, before the maximum-height clamp shrinks the
        // label.
        if (!isVisibleWith(local)) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        // The Graphics2D transform is saved and restored so that nothing set during drawing leaks
        // to later graphics. The shapes themselves are already transformed.
        AffineTransform t2 = g2.getTransform();
        // The clamp comes before the offset, and the background and frame are drawn before the
        // inner margin. So the margin moves only the text, and the box keeps the full layout
        // bounds. boundingBox() uses the same clamp-then-offset order, so the box it returns
        // matches what is painted.
        clampToMaximumHeight(local);
        local.translateAfter(offset.x, offset.y);
        drawBackgroundAndFrame(g, local);
        applyInnerMargin(local);
        drawText(g2, local);
        g2.setTransform(t2);
    }

    /**
     * Applies the transformation to the label.
     * 
     * @param t
     *            The transformation to apply.
     */
    @Override
    public void applyTransform(IlvTransformer t) {
        // Neither anchor is changed here. The layout is redone relative to the anchors under the
        // new transform.
        if (t != null) {
            transform.preConcatenate(t);
        }
        invalidate();
        placeLabel();
    }

    /**
     * Copies a label.
     * 
     * @return A new copy of the graphic.
     */
    @Override
    public IlvGraphic copy() {
        return new IlvMapLabel(this);
    }

    private _IlvAffineTransform copyTransform() {
        return new _IlvAffineTransform(transform);
    }

    /**
     * Returns the transformation of the label except the anchor point.
     * 
     * @return The transformation of the label except the anchor point.
     */
    public IlvTransformer getTransformer() {
        return new IlvTransformer(_IlvAffineTransform.toAffineTransform(transform));
    }

    /**
     * Sets the transformation as ITF transformer.
     * 
     * @param itf
     *            The transformation to set.
     */
    public void setTransformer(IlvTransformer itf) {
        transform.setTransformer(itf);
    }

    /**
     * Returns <code>true</code> because Maps labels are always zoom sensitive,
     * unless an offset has been set.
     * 
     * @see #setOffset
     */
    @Override
    public boolean zoomable() {
        // A non-zero offset is in pixels, so it does not follow zoom.
        return (offset.x == 0) && (offset.y == 0);
    }

    /**
     * Sets the offset of the label. The offset defines the displacement of the
     * graphic. Its default value is <code>(0.0f, 0.0f)</code>.
     * 
     * @param x
     *            The x offset in pixels.
     * @param y
     *            The y offset in pixels.
     */
    public void setOffset(float x, float y) {
        offset.x = x;
        offset.y = y;
    }

    /**
     * Sets the offset of the label. The offset defines the displacement of the
     * graphic. Its default value is <code>IlvPoint(0.0f, 0.0f)</code>.
     * 
     * @param o
     *            The offset in pixels.
     */
    public void setOffset(IlvPoint o) {
        setOffset(o.x, o.y);
    }

    /**
     * Returns the offset of the graphic.
     * 
     * @see IlvPoint
     */
    public IlvPoint getOffset() {
        // Returns the field itself, not a copy, so changing it moves the label without
        // invalidating the layout.
        return offset;
    }

    /**
     * For more information on setting background paints, see
     * {@link IlvMapFeature#setFillPaint(Paint)}.
     * 
     * @param p
     *            The paint to set.
     */
    public void setBackgroundPaint(Paint p) {
        Paint old = backgroundPaint;
        backgroundPaint = p;
        registerBlinkingResource(old, p);
    }

    /**
     * Returns the background paint of the label.
     * 
     * @return The background paint of the label.
     * @see #setBackgroundPaint(Paint)
     */
    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    /**
     * Sets the fill paint of the label. For more information about the fill paint
     * of graphics, see {@link IlvMapFeature#setFillPaint(Paint)}.
     * 
     * @param p
     *            The paint to set.
     */
    public void setFillPaint(Paint p) {
        Paint old = fillPaint;
        fillPaint = p;
        registerBlinkingResource(old, p);
    }

    /**
     * Returns the fill paint of the label.
     * 
     * @return The fill paint of the label.
     * @see #setFillPaint(Paint)
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * For more information about the outline paint of graphics, see
     * {@link IlvMapFeature#setStrokePaint(Paint)}.
     * 
     * @param p
     *            Paint used to stroke the graphic
     */
    public void setStrokePaint(Paint p) {
        Paint old = strokePaint;
        strokePaint = p;
        invalidate();
        registerBlinkingResource(old, p);
    }

    /**
     * Returns the outline paint of the label.
     * 
     * @return The outline paint of the label.
     * @see #setStrokePaint(Paint)
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * For more information about the frame of graphics, see
     * {@link IlvMapFeature#setFramePaint(Paint)}.
     * 
     * @param p
     *            Paint used to draw the frame of the graphic
     */
    public void setFramePaint(Paint p) {
        Paint old = framePaint;
        framePaint = p;
        registerBlinkingResource(old, framePaint);
    }

    /**
     * Returns the paint used to draw the frame.
     * 
     * @return The paint used to draw the frame.
     * @see #setFramePaint(Paint)
     */
    public Paint getFramePaint() {
        return framePaint;
    }

    /**
     * Returns the alignment of the multiple lines of text that compose the label.
     * 
     * @see #setAlignment
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Sets the alignment of the multiple lines of text that compose the label.
     * 
     * @see #getAlignment
     */
    public void setAlignment(int align) {
        alignment = align;
        invalidate();
    }

    /**
     * Returns the font of the label.
     * 
     * @return The font of the label.
     * @see #setFont(Font)
     */
    public Font getFont() {
        return font;
    }

    /**
     * Sets the font of the label.
     * 
     * @param f
     *            The font to set.
     * @see #getFont
     */
    public void setFont(Font f) {
        font = f;
        invalidate();
    }

    /**
     * Returns the interline factor that is applied to the height of one line of text
     * in order to compute the space between lines. A factor less than 1.0 means
     * that no space will be inserted between the lines.
     * 
     * @see #setInterline
     */
    public float getInterline() {
        return interline;
    }

    /**
     * Sets the interline factor that is applied to the font's height (one line of
     * text) to compute the space between lines of text. A factor less than 1.0
     * means that no space is inserted between the lines.
     * 
     * @param ratio
     *            The new ratio to apply.
     * @see #getInterline
     */
    public void setInterline(float ratio) {
        interline = ratio;
        invalidate();
    }

    /**
     * Returns the location of the label relative to its specified anchor point. The
     * default location is the center of the label.
     * 
     * @return The attachment point.
     * @see #setAnchor
     * @see IlvGraphic
     */
    public int getAttachment() {
        return attachment;
    }

    /**
     * Sets the location of the label relative to its specified anchor point.
     * 
     * @param att
     *            The new attachment point.
     * @see #getAttachment
     * @see IlvGraphic
     */
    public void setAttachment(int att) {
        attachment = att;
        invalidate();
    }

    /**
     * Returns the margin factor set on the label. The margin factor is the margin
     * inside the bounds of the label in pixels. The default value is 0.0.
     * 
     * @return The margin factor set on the label.
     */
    public float getInnerMargin() {
        return innerMargin;
    }

    /**
     * Sets the margin factor. The margin is applied on the bounds of the label.
     * 
     * @param marge
     *            The margin to set, in pixels.
     * @see #getInnerMargin
     */
    public void setInnerMargin(float marge) {
        innerMargin = marge;
        invalidate();
    }

    /**
     * Sets the name of the label. A label is usually a text string.
     * 
     * @param name
     *            The new label.
     * @see #getLabel
     */
    public void setLabel(String name) {
        // lineBounds and lineScales are reallocated so that they stay the same length as lines.
        // The label is not re-placed here.
        label = name;
        lines = splitLines(label, "\n");
        lineBounds = new IlvRect[lines.length];
        if (rectAnchor != null) {
            lineScales = new float[lines.length];
        }
        invalidate();
    }

    /**
     * Returns the label of this graphic.
     * 
     * @return The label of this graphic.
     * @see #setLabel(String)
     */
    public String getLabel() {
        return label;
    }

    /**
     * Tests whether this graphic supports multiline labels.
     * 
     * @return <code>true</code> if the graphic supports multiline labels;
     *         <code>false</code> otherwise.
     * @see IlvGraphic#setLabel(String)
     * @see #getLabel
     */
    public boolean supportMultiline() {
        return true;
    }

    /**
     * Returns the bounding box of the label.
     * 
     * @param t
     *            The IlvTransformer to apply to compute the bounding box.
     * @return The bounding box.
     */
    public IlvRect getLabelBBox(IlvTransformer t) {
        return boundingBox(t);
    }

    /**
     * Sets a boolean value to use anti-aliasing.
     * 
     * @param b
     *            If <code>b</code> is <code>True</code>, rendering uses the
     *            anti-aliasing transformer for the background and the foreground
     *            paint. If the value is <code>False</code> a simple transformer is
     *            used.
     * @see #isAntialiasing()
     */
    public void setAntialiasing(boolean b) {
        if (antialiasing == b) {
            return;
        }
        antialiasing = b;
        fontRenderContext = new FontRenderContext(null,
                                                  antialiasing,
                                                  fractionalMetrics);
        invalidate();
    }

    /**
     * Returns the anti-aliasing status.
     * 
     * @return A boolean value to indicate whether the anti-aliasing transformer for
     *         the background and the foreground paint are used for rendering. The
     *         value is <code>False</code> if a simple transformer is used in
     *         <code>draw()</code>.
     * @see #setAntialiasing(boolean)
     */
    public boolean isAntialiasing() {
        return antialiasing;
    }

    /**
     * Sets the fractional metrics flag of the label.
     * 
     * @param b
     *            [<code>false</code> | <code>true</code>] Set to
     *            <code>true</code> to use fractional metrics.
     * @see #isUsingFractionalMetrics()
     */
    public void setUsingFractionalMetrics(boolean b) {
        if (fractionalMetrics == b) {
            return;
        }
        fractionalMetrics = b;
        fontRenderContext = new FontRenderContext(null,
                                                  antialiasing,
                                                  fractionalMetrics);
        invalidate();
    }

    /**
     * Returns the fractional metrics flag of the label.
     * 
     * @return A boolean value to indicate whether fractional metrics are used in
     *         <code>draw()</code>.
     * @see #setUsingFractionalMetrics(boolean)
     */
    public boolean isUsingFractionalMetrics() {
        return fractionalMetrics;
    }

    /**
     * Sets the minimum visibility height of the label. It sets the minimum height in
     * pixels for which the label is to be displayed. The default value is 0. If the
     * label's visibility height is lower than the limit value, then the label is
     * not displayed.
     * 
     * @see #getMinimumHeight
     * @param height
     *            The minimum height in pixels.
     */
    public void setMinimumHeight(int height) {
        minimumHeight = height;
        invalidate();
    }

    /**
     * Returns the minimum visibility height of this label.
     * 
     * @return The minimum visibility height of this label, in pixels.
     * @deprecated use {@link #getMinimumHeight()} instead
     */
    public int getMinimunHeight() {
        return minimumHeight;
    }

    /**
     * Returns the minimum visibility height of this label.
     * 
     * @return The minimum visibility height of this label, in pixels.
     */
    public int getMinimumHeight() {
        return minimumHeight;
    }

    /**
     * Sets the maximum height of this label. If the label is larger than the
     * maximum, it is clamped to the specified height. By default, there is no
     * maximum.
     * 
     * @see #getMaximumHeight
     * @param height
     *            The maximum height in pixels.
     */
    public void setMaximumHeight(int height) {
        maximumHeight = height;
        invalidate();
    }

    /**
     * Returns the maximum visibility height of this label.
     * 
     * @return The maximum visibility height of this label, in pixels.
     */
    public int getMaximumHeight() {
        return maximumHeight;
    }

    /**
     * Sets the maximum line height of this label. If the label lines are larger than
     * the maximum, they are clamped to the height. By default, there is no maximum.
     * 
     * @see #getMaximumLineHeight
     * @param height
     *            The maximum line height in pixels.
     */
    public void setMaximumLineHeight(int height) {
        maximumLineHeight = height;
        invalidate();
    }

    /**
     * Returns the maximum line height of this label.
     * 
     * @return The maximum line height of this label, in pixels.
     */
    public int getMaximumLineHeight() {
        return maximumLineHeight;
    }

    /**
     * Sets the anchor point of this label.
     * 
     * @param anchor
     *            The anchor point.
     */
    public void setAnchor(IlvPoint anchor) {
        // This does nothing for a rect-anchored label. The point is given in transformed
        // coordinates and stored untransformed. If the transform cannot be inverted, the point is
        // stored as given.
        if (this.anchor != null) {
            Point2D.Float pt = new Point2D.Float(anchor.x, anchor.y);
            // gives the coordinates in a non transformed image
            try {
                transform.inverseTransform(pt, pt);
            } catch (NoninvertibleTransformException exception) {
                System.err.println(exception);
            }
            this.anchor.x = pt.x;
            this.anchor.y = pt.y;
            invalidate();
            placeLabel();
        }
    }

    /**
     * Returns the anchor point of the label.
     * 
     * @return The anchor point of the label.
     * @see #setAnchor
     */
    public IlvPoint getAnchor() {
        // Returns a new point in transformed coordinates, or null for a rect-anchored label.
        // Changing the returned point does not move the label.
        if (anchor == null) {
            return null;
        }
        Point2D.Float pt = new Point2D.Float(anchor.x, anchor.y);
        transform.transform(pt, pt);
        return new IlvPoint((float) pt.getX(), (float) pt.getY());
    }

    /**
     * Sets the anchor rectangle of this label.
     * 
     * @param anchor
     *            The anchor rectangle.
     */
    public void setRectAnchor(IlvRect anchor) {
        // This does nothing for a point-anchored label. The stored rect is the axis-aligned box of
        // the four inverse-transformed corners, so under rotation it is larger than the given one.
        if (rectAnchor != null) {
            Point2D.Float pt1 = new Point2D.Float(anchor.x, anchor.y);
            Point2D.Float pt2 = new Point2D.Float(anchor.x + anchor.width,
                                                  anchor.y);
            Point2D.Float pt3 = new Point2D.Float(anchor.x + anchor.width,
                                                  anchor.y + anchor.height);
            Point2D.Float pt4 = new Point2D.Float(anchor.x,
                                                  anchor.y + anchor.height);
            // gives the coordinates in a non transformed image
            try {
                transform.inverseTransform(pt1, pt1);
                transform.inverseTransform(pt2, pt2);
                transform.inverseTransform(pt3, pt3);
                transform.inverseTransform(pt4, pt4);
            } catch (NoninvertibleTransformException exception) {
                System.err.println(exception);
            }
            float minx = Math.min(Math.min(Math.min(pt1.x, pt2.x), pt3.x),
                                  pt4.x);
            float miny = Math.min(Math.min(Math.min(pt1.y, pt2.y), pt3.y),
                                  pt4.y);

            float maxx = Math.max(Math.max(Math.max(pt1.x, pt2.x), pt3.x),
                                  pt4.x);
            float maxy = Math.max(Math.max(Math.max(pt1.y, pt2.y), pt3.y),
                                  pt4.y);

            rectAnchor.x = minx;
            rectAnchor.y = miny;
            rectAnchor.width = maxx - minx;
            rectAnchor.height = maxy - miny;
            invalidate();
            placeLabel();
        }
    }

    /**
     * Returns the anchor rectangle of the label.
     * 
     * @return The anchor rectangle of this label.
     * @see #setRectAnchor
     */
    public IlvRect getRectAnchor() {
        if (rectAnchor == null) {
            return null;
        }
        // All four corners are transformed so that the returned box still encloses the rect under
        // rotation.
        Point2D.Float pt1 = new Point2D.Float(rectAnchor.x, rectAnchor.y);
        Point2D.Float pt2 = new Point2D.Float(rectAnchor.x + rectAnchor.width,
                                              rectAnchor.y);
        Point2D.Float pt3 = new Point2D.Float(rectAnchor.x + rectAnchor.width,
                                              rectAnchor.y + rectAnchor.height);
        Point2D.Float pt4 = new Point2D.Float(rectAnchor.x,
                                              rectAnchor.y + rectAnchor.height);

        transform.transform(pt1, pt1);
        transform.transform(pt2, pt2);
        transform.transform(pt3, pt3);
        transform.transform(pt4, pt4);
        float minx = Math.min(Math.min(Math.min(pt1.x, pt2.x), pt3.x), pt4.x);
        float miny = Math.min(Math.min(Math.min(pt1.y, pt2.y), pt3.y), pt4.y);

        float maxx = Math.max(Math.max(Math.max(pt1.x, pt2.x), pt3.x), pt4.x);
        float maxy = Math.max(Math.max(Math.max(pt1.y, pt2.y), pt3.y), pt4.y);

        return new IlvRect(minx, miny, maxx - minx, maxy - miny);
    }

    protected void invalidate() {
        this.valid = false;
    }

    /**
     * Returns <code>true</code> if rectangle anchor is set and labels fits to the
     * given rectangle.
     * 
     * @see #setRectAnchor
     * @see #setFitToRect
     */
    public boolean isFitToRect() {
        return fitToRect;
    }

    /**
     * Sets whether labels fits to the rectangle anchor. This option is ignored when
     * no rectangle anchor is set.
     * 
     * @param fitToRect
     *            Whether labels fits to the rectangle anchor.
     */
    public void setFitToRect(boolean fitToRect) {
        // The layout is invalidated so that the next computeLayout() uses the new fit mode.
        this.fitToRect = fitToRect;
        invalidate();
    }

    /*
     * @see ilog.views.IlvBidiGraphic#usesBidiMarkers()
     */
    public boolean usesBidiMarkers() {
        if (IlvBidiUtil.isStringRTL(this,
                                    label,
                                    this.getComponentOrientation())) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * @see ilog.views.IlvBidiGraphic#isBaseTextDirectionSensitive()
     */
    public boolean isBaseTextDirectionSensitive() {
        return true;
    }

    /*
     * @see ilog.views.IlvBidiGraphic#baseTextDirectionChanged(int, int)
     */
    @Override
    public void baseTextDirectionChanged(int oldValue, int newValue) {
        super.baseTextDirectionChanged(oldValue, newValue);
        // The base direction changes the bidi transform of each line, so the measured widths must
        // be recomputed.
        invalidate();
    }
}
