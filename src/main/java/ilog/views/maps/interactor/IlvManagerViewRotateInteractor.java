package ilog.views.maps.interactor;

import ilog.views.IlvGraphicUtil;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.IlvUtil;
import ilog.views.util.IlvImageUtil;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.swing.IlvSwingUtil;
import ilog.views.util.text.internal.IlvDecimalFormatSymbolsFactory;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.AccessControlException;
import java.text.DecimalFormat;

/**
 * The <code>IlvManagerViewRotateInteractor</code> interactor
 * provides support for rotating the view of an <code>IlvManagerView</code>.
 * 
 * <p>
 * The interactor displays a compass rose that can be dragged to rotate the view.
 * <p>
 * Several modes of rotation are supported:
 * <ul>
 * <li>The compass follows the mouse.
 * <li>The compass remains in a static position.
 * </ul>
 */
public class IlvManagerViewRotateInteractor extends IlvManagerViewInteractor {

	/**
	 * Keep this value fixed so serialized interactors stay readable.
	 */
	private static final long	serialVersionUID	= -3536609354960689051L;
	// Center of rotation
	IlvPoint					center				= new IlvPoint();
	boolean						snapRequested;
	IlvPublicCompass		compass;
	Image						compassImage;
	/**
	 * The compass is drawn in a 64 x 64 pixel box centered on center.
	 */
	int							compassWidth		= 64, compassHeight = 64;
	private Listener			listener			= new Listener(this);
	private double				northAngle;
	private double				angleDelta;
	private int					savedScreenX, savedScreenY;
	private FontRenderContext	fontRenderContext	= new FontRenderContext(null, true, true);
	/**
	 * This reads compassHeight, so it must stay declared after it. With the defaults it is 64 / 4
	 * = 16 pixels of label below the compass.
	 */
	private int					labelHeight			= compassHeight / 4;
	boolean						ghostWasVisible;
	private int					mode				= DYNAMIC_MODE;

	/**
	 * Interactor mode: the compass is centered on the mouse pointer when
	 * dragging starts.
	 */
	public final static int	DYNAMIC_MODE				= 0;
	/**
	 * Interactor mode: dynamic, continuous.
	 */
	public final static int	DYNAMIC_CONTINUOUS_MODE		= 1;
	/**
	 * Interactor mode: The compass remains in a static position.
	 */
	public final static int	STATIC_MODE					= 2;
	/**
	 * Interactor mode: The compass remains in a static position, centered in
	 * the view when the interactor is attached.
	 */
	public final static int	STATIC_AUTOCENTER_MODE		= 3;
	private boolean			robotMoved;
	private double			rotationStep				= 5;
	private int				rotateCounterClockCode		= KeyEvent.VK_LEFT;
	private int				rotateClockCode				= KeyEvent.VK_RIGHT;
	private int				resetCode					= KeyEvent.VK_ESCAPE;
	/**
	 * Defaults are button 1 to rotate and button 3 to reset.
	 */
	private int				rotateButton				= 1;
	private int				resetButton					= 3;

	/**
	 * Registers one Listener for mouse, motion and key events. It creates a Robot for moving the
	 * pointer when the platform allows it.
	 */
	public IlvManagerViewRotateInteractor() {
		addMouseListener(listener);
		addMouseMotionListener(listener);
		addKeyListener(listener);
		compass = new IlvPublicCompass();
		compass.setCartographicNeedleStyle(3);
		compass.setGeographicNeedleStyle(1);
		compass.setSize(compassWidth, compassHeight);
		compass.setDecorationBackground(null);
		setXORGhost(false);
		Robot robot;
		try {
			robot = new Robot();
		} catch (AWTException e) {
			// If the platform refuses low-level input control, robot stays null and the pointer is
			// never moved.
			robot = null;
		} catch (AccessControlException ue) {
			// If a security manager forbids Robot, the interactor still works, just without moving
			// the pointer.
			robot = null;
		}
		this.robot = robot;
	}

	boolean isRotating() {
		return ghostVisible;
	}

	/**
	 * Sets the compass used by this interactor.
	 * 
	 * @param c
	 *            The new compass.
	 */
	public void setCompass(IlvPublicCompass c) {
		compass = c;
	}

	/**
	 * Returns the current compass used by this interactor.
	 * 
	 * @return The current compass.
	 */
	public IlvPublicCompass getCompass() {
		return compass;
	}

	/**
	 * Returns the button code used to start rotating with the mouse
	 * 
	 * @return The rotate button code.
	 */
	public int getRotateButton() {
		return rotateButton;
	}

	/**
	 * Sets the current button code used to start rotating with the mouse.
	 * <p>
	 * You can use the following code constants:
	 * <ul>
	 * <li><code>java.awt.event.MouseEvent.BUTTON1</code>
	 * <li><code>java.awt.event.MouseEvent.BUTTON2</code>
	 * <li><code>java.awt.event.MouseEvent.BUTTON3</code>
	 * </ul>
	 * You can also use combinations of these constants. For example
	 * <code>BUTTON2 + BUTTON3</code> or <code>BUTTON1 + BUTTON3</code>.
	 * <p>
	 * By default the rotate code is set to <code>java.awt.event.MouseEvent.BUTTON1</code>.
	 * 
	 * @param code
	 *            The new rotate button to set.
	 */
	public void setRotateButton(int code) {
		rotateButton = code;
	}

	/**
	 * Returns the current button code used to reset the rotated view.
	 * 
	 * @return The current button code used to reset.
	 */
	public int getResetButton() {
		return resetButton;
	}

	/**
	 * Sets the current button code used to reset the rotated view.
	 * <p>
	 * You can use the following code constants:
	 * <ul>
	 * <li><code>java.awt.event.MouseEvent.BUTTON1</code>
	 * <li><code>java.awt.event.MouseEvent.BUTTON2</code>
	 * <li><code>java.awt.event.MouseEvent.BUTTON3</code>
	 * </ul>
	 * You can also use combinations of these constants. For example
	 * <code>BUTTON1 + BUTTON3</code> or <code>BUTTON1 + BUTTON3</code>.
	 * <p>
	 * By default the reset code is set to
	 * <code>java.awt.event.MouseEvent.BUTTON3</code>.
	 * 
	 * @param code
	 *            The new reset button to set.
	 */
	public void setResetButton(int code) {
		resetButton = code;
	}

	/**
	 * Returns the virtual key code used to counterclockwise rotate the view.
	 * 
	 * @return The current virtual key code used to counterclockwise rotate the
	 *         view.
	 */
	public int getRotateCounterClockCode() {
		return rotateCounterClockCode;
	}

	/**
	 * Sets the current virtual key code used to counterclockwise rotate the
	 * view.
	 * <p>
	 * Valid codes can be found in <code>java.awt.event.KeyEvent</code>. By
	 * default the rotate counter clock code is set to
	 * <code>java.awt.event.KeyEvent.VK_LEFT</code> but you can set it to any
	 * of the following:
	 * <ul>
	 * <li><code>java.awt.event.KeyEvent.VK_KP_LEFT</code>
	 * <li><code>java.awt.event.KeyEvent.VK_LEFT</code>
	 * <li><code>java.awt.event.KeyEvent.VK_SUBTRACT</code>
	 * </ul>
	 * 
	 * @param code
	 *            The new virtual key code used to counterclockwise rotate the
	 *            view.
	 */
	public void setRotateCounterClockCode(int code) {
		rotateCounterClockCode = code;
	}

	/**
	 * Returns the virtual key code used to clockwise rotate the view.
	 * 
	 * @return The current virtual key code used to clockwise rotate the view.
	 */
	public int getRotateClockCode() {
		return rotateClockCode;
	}

	/**
	 * Sets the current virtual key code used to clockwise rotate the view.
	 * <p>
	 * Valid codes can be found in <code>java.awt.event.KeyEvent</code>. By
	 * default the rotate clock code is set to
	 * <code>java.awt.event.KeyEvent.VK_RIGHT</code> but you can set it to any of
	 * the following:
	 * <ul>
	 * <li><code>java.awt.event.KeyEvent.VK_KP_RIGHT</code>
	 * <li><code>java.awt.event.KeyEvent.VK_RIGHT</code>
	 * <li><code>java.awt.event.KeyEvent.VK_ADD</code>
	 * </ul>
	 * 
	 * @see java.awt.event.KeyEvent
	 * @param code
	 *            The new virtual key code used to clockwise rotate the view.
	 */
	public void setRotateClockCode(int code) {
		rotateClockCode = code;
	}

	/**
	 * Returns the virtual key code used to reset the view to its initial
	 * rotation.
	 * 
	 * @return The current virtual key code used to reset.
	 */
	public int getResetCode() {
		return resetCode;
	}

	/**
	 * Sets the current virtual key code used to reset the view to its initial
	 * rotation.
	 * <p>
	 * Valid codes can be found in <code>java.awt.event.KeyEvent</code>. By
	 * default the reset code is set to
	 * <code>java.awt.event.KeyEvent.VK_ESCAPE</code> but you can set it to any
	 * other virtual key code.
	 * 
	 * @see java.awt.event.KeyEvent
	 * @param code
	 *            The new virtual key code used to reset the view.
	 */
	public void setResetCode(int code) {
		resetCode = code;
	}

	/**
	 * Adds a rotation of the given degrees around view point (x, y) to the current view
	 * transformer.
	 */
	void rotateView(int x, int y, double degrees) {
		IlvTransformer t = new IlvTransformer();
		t.rotate(x, y, degrees);
		getManagerView().addTransformer(t);
		IlvTransformer t2 = getManagerView().getTransformer();
		// Snap an almost axis-aligned transformer to an exact one
		if (Math.abs(t2.getx12()) < .00001 && Math.abs(t2.getx21()) < .00001) {
			t2.setValues(t2.getx11(), 0, 0, t2.getx22());
			getManagerView().setTransformer(t2);
		}
		getManagerView().repaint();
	}

	void alignToNorth(int x, int y) {
		rotateView(x, y, IlvUtil.radiansToDegrees(compass.getCartographicNorth()));
	}

	void rotateByStep(boolean countClockwise) {
		// A positive angle turns the view clockwise, as in alignToNorth; the default step is 5 degrees.
		rotateView((int) center.x, (int) center.y, countClockwise ? -rotationStep : rotationStep);
	}

	/**
	 * Sets the interactor mode.
	 * 
	 * @param mode
	 *            The interactor mode (one of {@link #DYNAMIC_MODE},
	 *            {@link #DYNAMIC_CONTINUOUS_MODE}, {@link #STATIC_MODE}, or
	 *            {@link #STATIC_AUTOCENTER_MODE}).
	 */
	public void setMode(int mode) {
		// When attached, the interactor detaches and re-attaches, so the old mode's cleanup and
		// the new mode's setup, such as auto-centering the compass, both run.
		IlvManagerView m = getManagerView();
		if (m != null) {
			detach();
			this.mode = mode;
			attach(m);
		} else
			this.mode = mode;
	}

	/**
	 * Returns the current interactor mode.
	 * 
	 * @return The current interactor mode.
	 * @see IlvManagerViewRotateInteractor#setMode
	 */
	public int getMode() {
		return mode;
	}

	boolean isStaticMode() {
		return mode == STATIC_MODE || mode == STATIC_AUTOCENTER_MODE;
	}

	boolean isDynamicMode() {
		return mode == DYNAMIC_MODE || mode == DYNAMIC_CONTINUOUS_MODE;
	}

	protected void drawGhost(Graphics g) {
		drawCompass((Graphics2D) g);
	}

	void updateGeographicNorth() {
		compass.setGeographicNorth(new Double(computeNorthAngle()));
	}

	/**
	 * Draws nothing while the ghost is hidden. Needles are drawn relative to the compass box's
	 * top-left corner; for example, center (200,150) gives origin (168,118).
	 */
	void drawCompass(Graphics2D g2d) {
		if (!ghostVisible)
			return;
		IlvGraphicUtil.StartAntiAliasing(g2d);
		int x = (int) center.x - compassWidth / 2;
		int y = (int) center.y - compassHeight / 2;
		g2d.translate(x, y);
		compass.drawDecorations(g2d);
		compass.drawNeedle(compass.getCartographicNeedleStyle(),
				compass.getCartographicNorth(),
				compass.getCartographicForeground(),
				compass.getCartographicBackground(), compassWidth / 2,
				compassHeight / 2, g2d);
		compass.drawNeedle(compass.getGeographicNeedleStyle(),
				compass.getGeographicNorth(),
				compass.getGeographicForeground(),
				compass.getGeographicBackground(), compassWidth / 2,
				compassHeight / 2, g2d);
		// The translation is undone before the label, which is placed in view coordinates.
		g2d.translate(-x, -y);
		drawLabel(g2d);
		IlvGraphicUtil.StopAntiAliasing(g2d);
	}

	/**
	 * The view is painted into an image that is 2 pixels larger on each side, then copied to the
	 * screen. The offsets match those in paintGhostImage.
	 */
	void refreshGhost() {
		Graphics2D g2d = (Graphics2D) getManagerView().getGraphics();
		if (useImageGhost) {
			Image img = paintGhostImage(compassImage);
			g2d.drawImage(
					img,
					(int) (center.x - compassWidth / 2.0 - 2),
					(int) (center.y - compassHeight / 2.0 - 2),
					new Component() {
					});
		}
		else
			drawCompass(g2d);
	}

	/**
	 * In DYNAMIC_MODE the angle comes from the drag and has 360 added, so formatDegrees shows it
	 * as a signed value. For example, -30 becomes 330, which is shown as "-030D00'00\"". Other
	 * modes read the angle from the view transformer.
	 */
	void drawLabel(Graphics2D g2d) {
		double degrees;
		if (mode == DYNAMIC_MODE)
			degrees = 360 + getNorthDegrees();
		else
			degrees = -(180 * computeNorthAngle()) / Math.PI;
		drawTextInRect(g2d, formatDegrees(degrees), new Rectangle2D.Float(
				center.x - compassWidth / 2.0F,
				center.y + compassHeight / 2.0F,
				(float) compassWidth,
				(float) labelHeight));
	}

	/**
	 * Maps a 1000-unit x-axis segment through the view transformer and returns the negated angle
	 * of its image in radians. This is 0 for an unrotated view; it is negated because screen y
	 * points down.
	 */
	double computeNorthAngle() {
		IlvTransformer t = getManagerView().getTransformer();
		IlvPoint p0 = new IlvPoint(0.0F, 0.0F);
		IlvPoint p1 = new IlvPoint(1000.0F, 0.0F);
		t.apply(p0);
		t.apply(p1);
		return -Math.atan2(p1.y - p0.y, p1.x - p0.x);
	}

	/**
	 * Scales and translates r0 onto r1 without preserving aspect ratio. For example, r0
	 * (0,-10,50,12) onto r1 (168,182,64,16) gives scaleX 1.28, scaleY 1.333, dx 168 and dy 195.33.
	 * An r0 with zero width or height yields an infinite scale.
	 */
	static AffineTransform createRectTransform(Rectangle2D r0, Rectangle2D r1) {
		double x0 = r0.getX();
		double y0 = r0.getY();
		double w0 = r0.getWidth();
		double h0 = r0.getHeight();
		double x1 = r1.getX();
		double y1 = r1.getY();
		double w1 = r1.getWidth();
		double h1 = r1.getHeight();
		double scaleX = w1 / w0;
		double scaleY = h1 / h0;
		double dx = x1 - scaleX * x0;
		double dy = y1 - scaleY * y0;
		return new AffineTransform(scaleX, 0, 0, scaleY, dx, dy);
	}

	/**
	 * The text outline is stretched to fill rect exactly, whatever the font size.
	 */
	void drawTextInRect(Graphics2D g2d, String text, Rectangle2D rect) {
		Font font = g2d.getFont();
		Rectangle2D bounds = font.getStringBounds(text, fontRenderContext);
		GlyphVector glyph = font.createGlyphVector(fontRenderContext, text);
		Shape outline = glyph.getOutline();
		AffineTransform at = createRectTransform(bounds, rect);
		g2d.fill(at.createTransformedShape(outline));
	}

	/**
	 * The ghost flag is cleared during the redraw so the compass is not painted back into the
	 * invalidated area. The flag and the view's redraw mode are then restored.
	 */
	void redrawWithoutGhost() {
		IlvManagerView v = getManagerView();
		boolean wasVisible = ghostVisible;
		ghostVisible = false;
		int redrawMode = v.getRedrawMode();
		v.setRedrawMode(1);
		v.invalidateRect(getGhostRect());
		v.reDrawViews();
		v.setRedrawMode(redrawMode);
		ghostVisible = wasVisible;
	}

	/**
	 * Covers the compass and the label below it: 64 x 80 pixels with the defaults.
	 */
	IlvRect getGhostRect() {
		return new IlvRect(center.x - compassWidth / 2.0F, center.y
				- compassHeight / 2.0F, compassWidth, compassHeight + labelHeight);
	}

	void setCenter(int x, int y) {
		center.setLocation(x, y);
	}

	void updateAngle(int x1, int y1) {
		// Gives the pointer's angle around center, shifted by PI. angleDelta keeps the change
		// since the previous call.
		double angle = +Math.atan2((x1 - center.x), (y1 - center.y)) + Math.PI;
		angleDelta = angle - northAngle;
		northAngle = angle;
		compass.setGeographicNorth(new Double(northAngle));
	}

	/**
	 * Dynamic modes center the compass on the press point; static modes rotate around the existing
	 * center.
	 */
	void startDrag(int x, int y) {
		if (isDynamicMode()) {
			setCenter(x, y);
			showGhost();
		} else {
			x = (int) center.x;
			y = (int) center.y;
		}
		compass.setView(getManagerView());
		northAngle = 0;
		compass.setCartographicNorth(null);
		compass.setGeographicNorth(null);
		int maxCount = 10;
		// Repeats until the transformer reports exactly zero. maxCount caps this at 11 rotations,
		// so an angle that never snaps cannot loop forever.
		while (computeNorthAngle() != 0) {
			alignToNorth(x, y);
			if (--maxCount < 0)
				break;
		}
		refreshGhost();
	}

	void finishDrag() {
		if (isDynamicMode()) {
			restoreRobotPosition();
			redrawWithoutGhost();
		} else {
			refreshGhost();
		}
	}

	void resetRotation() {
		northAngle = 0;
		alignToNorth((int) center.x, (int) center.y);
		refreshGhost();
	}

	/**
	 * When no image is supplied, a 68 x 84 buffer is created: the ghost rect plus 2 pixels on each
	 * side. The view is painted shifted so that the area under the ghost lands at the image
	 * origin.
	 */
	Image paintGhostImage(Image image) {
		if (image == null)
			image = new BufferedImage(compassWidth + 4, compassHeight + labelHeight + 4, BufferedImage.TYPE_INT_RGB);
		IlvManagerView view = getManagerView();
		Graphics imageGraphics = ((Image) image).getGraphics();
		int x = (int) (center.x - compassWidth / 2.0 - 2);
		int y = (int) (center.y - compassHeight / 2.0 - 2);
		imageGraphics.translate(-x, -y);
		view.paint(imageGraphics);
		imageGraphics.translate(x, y);
		return image;
	}

	private boolean useImageGhost = true;
	private boolean ghostVisible;

	void showGhost() {
		ghostVisible = true;
	}

	boolean isGhostVisible() {
		return ghostVisible;
	}

	Robot robot;

	/**
	 * With disableMouseGrab and a Robot available, the pointer's screen position is saved. The
	 * pointer is then moved half a compass height above center, and restoreRobotPosition moves it
	 * back.
	 */
	void startDragAt(int x, int y, boolean disableMouseGrab) {
		showGhost();
		setCenter(x, y);
		compass.setView(getManagerView());
		northAngle = 0;
		if (disableMouseGrab && robot != null) {
			robotMoved = true;
			Point screen = new Point(x, y);
			IlvSwingUtil.convertPointToScreen(screen, getView());
			savedScreenX = screen.x;
			savedScreenY = screen.y;
			robot.mouseMove(screen.x, screen.y - compassHeight / 2);
		}
	}

	/**
	 * Always hides the ghost. The pointer is only moved back if startDragAt moved it.
	 */
	void restoreRobotPosition() {
		ghostVisible = false;
		if (robotMoved) {
			robotMoved = false;
			if (robot != null)
				robot.mouseMove(savedScreenX, savedScreenY);
		}
	}

	/**
	 * Converts radians to degrees with the sign flipped; for example, PI/2 gives -90.
	 */
	double getNorthDegrees() {
		return -(180 * northAngle) / Math.PI;
	}

	double getMouseDegrees() {
		return -(180 * angleDelta) / Math.PI;
	}

	IlvTransformer createNorthTransformer() {
		double angle = getNorthDegrees();
		return new IlvTransformer(center, angle);
	}

	IlvTransformer createMouseTransformer() {
		double angle = getMouseDegrees();
		return new IlvTransformer(center, angle);
	}

	IlvManagerView getView() {
		return getManagerView();
	}

	/**
	 * Degrees are padded to three digits and minutes and seconds to two, using the current
	 * locale's symbols.
	 */
	static DecimalFormat	degreeFormat	= new DecimalFormat("000", IlvDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(IlvLocaleUtil.getCurrentULocale()));
	static DecimalFormat	minuteFormat	= new DecimalFormat("00", IlvDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(IlvLocaleUtil.getCurrentULocale()));

	/**
	 * Values above 180 are shown as their negative equivalent. Rounded seconds of 60 carry upward;
	 * for example, 12.9999 gives 12 degrees, 59 minutes, 59.64 seconds, which becomes
	 * "+013D00'00\"".
	 */
	static String formatDegrees(double d) {
		String sign = "+";
		if (d > 180) {
			d -= 360;
		}
		if (d < 0) {
			sign = "-";
		}
		StringBuffer sb = new StringBuffer();
		double fabs = Math.abs(d);
		int dd = (int) Math.floor(fabs);
		fabs = (fabs - Math.floor(fabs)) * 60;
		int dm = (int) Math.floor(fabs);
		fabs = (fabs - Math.floor(fabs)) * 60;
		int ds = (int) Math.round(fabs);
		if (ds == 60) {
			ds = 0;
			if (++dm == 60) {
				dm = 0;
				++dd;
			}
		}
		sb.append(sign + degreeFormat.format(dd) + "D");
		sb.append(minuteFormat.format(dm) + "'");
		sb.append(minuteFormat.format(ds) + "\"");
		return sb.toString();
	}

	private Cursor	rotateCursor, savedCursor;

	void installRotateCursor() {
		// The cursor is built once and reused, on a screen only (a headless toolkit makes no
		// cursor). If the image cannot be read, rotateCursor stays null.
		if (rotateCursor == null && !GraphicsEnvironment.isHeadless()) {
			try {
				Image image = IlvImageUtil.getImageFromFile(IlvManagerViewRotateInteractor.class, "/images/rotateCursor.gif");
				Component observer = new Component() {
				};
				// Waits until the image is fully loaded so its width and height are known for the
				// hot spot at its center.
				MediaTracker mt = new MediaTracker(observer);
				mt.addImage(image, observer.hashCode());
				try {
					mt.waitForID(observer.hashCode());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mt.removeImage(image);
				Point cursorHotSpot = new Point(image.getWidth(observer) / 2,
						image.getHeight(observer) / 2);
				rotateCursor = Toolkit.getDefaultToolkit().createCustomCursor(image,
						cursorHotSpot, "Resize Cursor");

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The view's current cursor is saved on every install so restoreCursor can put it back.
		savedCursor = getManagerView().getCursor();
		getManagerView().setCursor(rotateCursor);
	}

	void restoreCursor() {
		getManagerView().setCursor(savedCursor);
	}

	@Override
	protected void attach(IlvManagerView view) {
		// super.attach must run first, since the steps below reach the view through
		// getManagerView().
		super.attach(view);
		compass.setView(view); // the reset key reads north from the compass before any drag
		installRotateCursor();
		updateGeographicNorth();
		switch (mode) {

		// The compass is shown at the view's center right away and only its rectangle is
		// repainted.
		case STATIC_AUTOCENTER_MODE: {
			Dimension d = view.getSize();
			startDragAt(d.width / 2, d.height / 2, false);
			IlvRect r = getGhostRect();
			view.repaint(0, (int) r.x, (int) r.y, (int) r.width, (int) r.height);
		}
			break;
		}
		// Focus is requested so the key listener receives the rotate and reset keys.
		view.requestFocus();
		view.addTransformerListener(listener);
		if (needsRepaintOnAttach())
			view.repaint();
	}

	@Override
	protected void detach() {
		restoreCursor();
		// Only static modes leave a compass on screen that must be erased.
		switch (mode) {
		case STATIC_MODE:
			redrawWithoutGhost();
			restoreRobotPosition();
			break;
		case STATIC_AUTOCENTER_MODE:
			redrawWithoutGhost();
			restoreRobotPosition();
			break;
		default:
			break;
		}
		// The view is read and the listener removed before super.detach, while getManagerView()
		// still returns the view.
		IlvManagerView v = getManagerView();
		v.removeTransformerListener(listener);
		super.detach();
		if (needsRepaintOnDetach())
			v.repaint();
	}

	private boolean needsRepaint;

	boolean needsRepaintOnAttach() {
		return needsRepaint;
	}

	boolean needsRepaintOnDetach() {
		return needsRepaint;
	}

	/**
	 * Only static modes keep the compass on screen between drags, so only they repaint its
	 * rectangle.
	 */
	public void repaint() {
		if ((mode == STATIC_AUTOCENTER_MODE) || (mode == STATIC_MODE)) {
			IlvManagerView view = getManagerView();
			IlvRect r = getGhostRect();
			view.repaint(0, (int) r.x, (int) r.y, (int) r.width, (int) r.height);
		}
	}

}
