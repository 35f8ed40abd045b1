package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.util.text.IlvBidiUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * Places a label on an {@link IlvPolyline}. The label can be placed once on
 * each polyline or repeated along the polyline.
 * <p>
 * When the <code>followPath</code> parameter is <code>true</code>, the text
 * of the label follows the contour of the polyline. Otherwise, the text is
 * simply centered on a segment of the polyline. The content can be a text, an
 * image or a text along with an image.
 * <p>
 * The <code>switchOrientationAngle</code> parameter controls when the path of
 * a text that follows the polyline is reversed, so that the text does not
 * appear upside-down.
 * <p>
 * When a style is given, its <code>isFollowPath()</code> flag overrides the
 * <code>followPath</code> field of the parameter record.
 */
public class IlvMapLineLabel extends IlvMapLabelingLabel {

	/**
	 * This class includes a number of parameters that can be tuned as needed.
	 * <p>
	 * The parameters you can use are described below.
	 * 
	 */
	public static class ParameterRecord {

		/**
		 * Tells whether the label should be repeated along the polyline:
		 * <code>true</code> for yes, and <code>false</code> for no.
		 */
		public boolean repeat = false;
		/**
		 * The minimum distance noted in pixels between two labels.
		 */
		public int cycle = 50;
		/**
		 * Tells whether the label should follow the contour of the polyline:
		 * <code>true</code> for yes.
		 */
		public boolean followPath = true;
		/**
		 * The distance in pixels from the polyline where the label is placed.
		 * It is only used when <code>followPath</code> is <code>true</code>.
		 */
		public int distanceToPath = 1; // only with followPath = true
		/**
		 * The minimum distance noted in pixels between the label and the other
		 * labels.
		 */
		public int clutterDistance = 3;
		/**
		 * The minimum distance in pixels between two points of the polyline.
		 * A point closer than this distance to the previous kept point is
		 * skipped.
		 */
		public int polylineThreshold = 10;
		/**
		 * The minimum span in pixels of the bounding box of the polyline. If
		 * both the width and the height of the bounding box of the polyline
		 * in pixels are smaller than this value, the label is not placed.
		 */
		public int minPolylineRadius = 30;
		/**
		 * The maximum angle <em>in radians</em> between two consecutive
		 * segments that a label following the path can bend over.
		 */
		public double maxAngleBreak = Math.PI; // in radians
		/**
		 * The maximum accumulated angle <em>in radians</em> that a label
		 * following the path can bend over.
		 */
		public double maxAngleVariation = Math.PI; // in radians
		/**
		 * The distance <em>in pixels</em> between candidate positions used
		 * instead of <code>cycle</code> when the label is not repeated.
		 */
		public int candidateThreshold = 20;
		/**
		 * The angle in radians that defines from which direction the path of
		 * a text following the polyline is reversed.
		 */
		public double switchOrientationAngle = 0;
	}

	/**
	 * Package-visible so other classes in this package can reach the target polyline.
	 */
	IlvPolyline polyline = null;
	/**
	 * Each element is a Point[] in view pixels. It is rebuilt by computeVisiblePaths on every
	 * placeLabels call.
	 */
	private Vector paths = new Vector();

	// Cached text stroke used for labels that follow the path
	private Stroke textStroke = null;
    /**
     * Built once from the text and font current at the first non-follow-path placement. Later
     * setText or style changes do not rebuild it, and the same holds for textStroke.
     */
    private GlyphVector glyphVector = null;

	// Rectangle reused by the placement checks
	private Rectangle labelBounds = null;
	private ParameterRecord parameters = null;
	private static HashMap defaultParameters;

    /**
     * Static: one reflective failure turns off follow-path text for every IlvMapLineLabel for the
     * rest of the JVM.
     */
    private static boolean textStrokeUnavailable = false;

	/**
	 * Creates a new label
	 * 
	 * @param text The text string to display.
	 * @param image The image to display.
	 * @param style The rendering attributes of the label.
	 * @param poly The target polyline.
	 * @param prams The layout parameters for {@code poly}.
	 */
	public IlvMapLineLabel(String text, Image image, IlvMapLabelStyle style, IlvPolyline poly,
			ParameterRecord prams) {
		super(text, image, style);
		polyline = poly;
		if (prams != null)
			parameters = prams;
		else
			parameters = getDefaultParameters(style);
		// This writes into the record itself, which may be the caller's record or the default
		// shared by all labels with this style.
		if (style != null) {
			parameters.followPath = style.isFollowPath();
		}
	}

	/**
	 * Gets the default layout parameters associated with a given style.
	 * 
	 * @param style
	 *            The style.
	 * @return The default parameter record.
	 */
	public static ParameterRecord getDefaultParameters(IlvMapLabelStyle style) {
		// One record per style key, null included, shared by every label that uses that style.
		// Entries are never removed.
		if (defaultParameters == null)
			defaultParameters = new HashMap();
		Object r = defaultParameters.get(style);
		if (r == null) {
			r = new ParameterRecord();
			defaultParameters.put(style, r);
		}
		return (ParameterRecord) r;
	}

	/**
	 * Creates a new label.
	 * 
	 * @param text
	 *            The text string to display.
	 * @param style
	 *            The rendering attributes of the label.
	 * @param poly
	 *            The target polyline.
	 * @param prms
	 *            The layout parameters for <code>poly</code>.
	 */
	public IlvMapLineLabel(String text, IlvMapLabelStyle style, IlvMapPolyline poly, ParameterRecord prms) {
		this(text, (Image) null, style, poly, prms);
	}

	/**
	 * Returns the crossing points of segment ab with the top, right, bottom and left edges, in
	 * that order. That is 0 to 4 points, and a corner hit can appear twice. Rectangle edges are
	 * truncated to int first.
	 */
	private Vector getBoundaryIntersections(Point a, Point b, Rectangle2D rect) {
		final Vector v = new Vector();

		int x = (int) rect.getX();
		int xe = (int) (rect.getX() + rect.getWidth());
		int y = (int) rect.getY();
		int ye = (int) (rect.getY() + rect.getHeight());

		Point res;
		// top
		res = this.segmentIntersection(a.x, a.y, b.x, b.y, x, y, xe, y);
		if (res != null)
			v.add(res);

		// right
		res = this.segmentIntersection(a.x, a.y, b.x, b.y, xe, y, xe, ye);
		if (res != null)
			v.add(res);

		// bottom
		res = this.segmentIntersection(a.x, a.y, b.x, b.y, x, ye, xe, ye);
		if (res != null)
			v.add(res);

		// left
		res = this.segmentIntersection(a.x, a.y, b.x, b.y, x, y, x, ye);
		if (res != null)
			v.add(res);
		return v;
	}

	private Point segmentIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
			double y4) {
		Point p = null;

		// d is the cross product of the two directions. A value of 0 means parallel or collinear,
		// which yields null even for overlapping segments.
		double d = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		if (d != 0) {
			double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / d;
			double ub = ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / d;
			// Both parameters must lie in [0,1], so endpoints count. For (0,0)-(10,10) against
			// (0,10)-(10,0), d=-200 and ua=0.5, which gives (5,5). setLocation rounds to integers.
			if ((ua >= 0) && (ua <= 1) && (ub >= 0) && (ub <= 1)) {
				p = new Point();
				p.setLocation(x1 + ua * (x2 - x1), y1 + ua * (y2 - y1));
			}
		}
		return p;
	}

	/**
	 * Splits the transformed polyline into runs of points inside canvasBounds. A run starts with
	 * its entry crossing and ends with its exit crossing.
	 */
	private void computeVisiblePaths(IlvManagerView view, Vector paths, IlvLabelingAreas areas) {
		paths.removeAllElements();
		IlvTransformer transform = view.getTransformer();
		IlvRect polyRect = polyline.boundingBox(transform);

		int wr = polyRect.widthFloor();
		int hr = polyRect.heightFloor();

		// skip polylines that are too small to carry a label
		if (wr < parameters.minPolylineRadius && hr < parameters.minPolylineRadius) {
			return;
		}

		int cardinal = polyline.getPointsCardinal();

		Vector currentPath = new Vector();
		Point previousPt = null;
		Point pt = null;

		Rectangle2D canvasBounds = areas.bounds;
		Line2D line = new Line2D.Float();

		for (int i = 0; i < cardinal; i++) {
			IlvPoint p = polyline.getPointAt(i, transform);
			Point currentPt = new Point(p.xFloor(), p.yFloor());

			if (canvasBounds.contains(currentPt)) {
				if (currentPath.size() == 0) {
					if (previousPt != null) {
						// add intersection
						currentPath.addAll(getBoundaryIntersections(previousPt, currentPt, canvasBounds));
					}
				}
				// calculate distance between two points
				int sqrDist = -1;
				if (previousPt != null) {
					int dx = (int) (currentPt.getX() - previousPt.getX());
					int dy = (int) (currentPt.getY() - previousPt.getY());
					// The square root is taken, so this holds the distance in pixels, truncated.
					// dx=6, dy=8 gives 10, which is not above the default threshold of 10, so that
					// point is dropped.
					sqrDist = (int) Math.sqrt(dx * dx + dy * dy);
				}
				// if difference < minimum don't add it
				// but check to add the last point
				if (previousPt == null || i == cardinal - 1 || sqrDist > parameters.polylineThreshold) {
					currentPath.add(currentPt);
					previousPt = currentPt;
				}
			} else {
				if (currentPath.size() != 0) {
					// add intersection
					currentPath.addAll(getBoundaryIntersections(previousPt, currentPt, canvasBounds));

					// set path , curve or line
					paths.add(currentPath.toArray(new Point[] {}));
					currentPath.removeAllElements();
				} else {
					if (previousPt != null) {
						// check segment intersection
						line.setLine(new Point2D.Double(previousPt.getX(), previousPt.getY()), new Point2D.Double(
								currentPt.getX(), currentPt.getY()));
						// The rectangle is shrunk by one pixel per side, so a segment that only
						// grazes the border does not form a path. A segment crossing straight
						// through yields a path made of just its two crossings.
						if (line.intersects(canvasBounds.getX() + 1, canvasBounds.getY() + 1,
								canvasBounds.getWidth() - 2, canvasBounds.getHeight() - 2)) {
							// add intersection
							currentPath.addAll(getBoundaryIntersections(previousPt, currentPt, canvasBounds));
							// set path , curve or line
							paths.add(currentPath.toArray(new Point[] {}));
							currentPath.removeAllElements();
						}
					}
				}
				// Outside points always advance previousPt, so the next entry crossing is computed
				// from the real previous vertex.
				previousPt = currentPt;

			}

		}
		if (currentPath.size() != 0) {
			// set path , curve or line
			paths.add(currentPath.toArray(new Point[] {}));
		}
	}

	/**
	 * Places the labels along the paths defined for the geometry associated
	 * with those paths. The labels might be repeated if required.
	 */
	private void placeOnPaths(IlvManagerView view, IlvLabelingAreas areas, boolean repeat, int tresh) {
		// clear old label
		this.getLabelShapes().removeAllElements();
		this.getOutlineShapes().removeAllElements();
		this.getImageAnchorPoints().removeAllElements();

		if (paths.size() == 0)
			return;

		String textLabel = getText();
		if(IlvBidiUtil.isAdvancedBidiOn()){
		  // make sure label is formatted
		  textLabel = IlvBidiUtil.bidiTransform(textLabel, isTextRTL(view));
		}

		// get Bounds , initial Stroke and font size
		Rectangle2D canvasBounds = areas.bounds;
		Font font = getLabelStyle().getLabelFont();
		int wFont = 1, ascent = 0, descent = 0;

		if (textLabel != null) {
			FontMetrics metrics = view.getFontMetrics(font);
			// Two extra "o" widths pad the measured text. wFont stays 1 when there is no text.
			wFont = metrics.stringWidth(getText()) + metrics.stringWidth("oo");

			ascent = metrics.getAscent();
			descent = metrics.getDescent();
		}

		int totalLengthSelf = 0;
		Vector visiblePoints = new Vector();
		// Text shapes placed on the current path
		Vector selfPathList = new Vector();
		// Image positions on the current path
		Vector positionList = new Vector();
		int dx = 0, dy = 0;
		Shape toPlaceShape = null;
		double localAngle = Double.NaN;
		double accumulatedAngle = 0;
		// The path is reversed when the displacement (dx,dy) points against (cos, sin). With angle
		// 0, text running leftward is flipped so it reads left to right.
		double cosAngle = Math.cos(parameters.switchOrientationAngle);
		double sinAngle = Math.sin(parameters.switchOrientationAngle);
		if (!repeat)
			tresh = parameters.candidateThreshold;
		for (int h = 0; h < paths.size(); h++) {
			visiblePoints.removeAllElements();
			Point[] points = (Point[]) paths.elementAt(h);
			selfPathList.removeAllElements();
			positionList.removeAllElements();

			int indexCaret = 0; // length of the path covered by the current label
			int lastIndexCaret2 = 0;
			// Starting at tresh makes the first segment of each path eligible at once.
			int thresholdIndex = tresh;
			// place labels
			for (int i = 0; i < points.length - 1; i++) {
				int x1 = (int) points[i].getX();
				int y1 = (int) points[i].getY();
				int x2 = (int) points[i + 1].getX();
				int y2 = (int) points[i + 1].getY();

				// length between points
				int length = (int) Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
				// Segments are skipped until thresholdIndex has accumulated tresh pixels since the
				// last placement. This keeps placed candidates apart.
				if (thresholdIndex < tresh || wFont <= indexCaret) {
					thresholdIndex += length;
					continue;
				} else if (textLabel == null)
					continue;

				if (parameters.followPath) {
					if (visiblePoints.size() == 0) {
						visiblePoints.add(new Point(x1, y1));
					}
					indexCaret += length;
					double localAngle2 = Math.atan2(y2 - y1, x2 - x1);
					double deltaAngle = 0;
					if (!Double.isNaN(localAngle)) {
						// The bend is folded into [0, π]. Headings 170° and -170° give
						// (-340°+360°) mod 360° = 20°.
						deltaAngle = (localAngle2 - localAngle + 2 * Math.PI) % (2 * Math.PI);
						if (deltaAngle > Math.PI)
							deltaAngle = 2 * Math.PI - deltaAngle;

					}
					localAngle = localAngle2;
					accumulatedAngle += deltaAngle;
					if (deltaAngle < parameters.maxAngleBreak && accumulatedAngle < parameters.maxAngleVariation) {
						if (indexCaret >= wFont) {

							// the real point to place
							double percent = 1 - (((double) (indexCaret - wFont)) / (double) length);

							int x3 = x1 + (int) (percent * (x2 - x1));
							int y3 = y1 + (int) (percent * (y2 - y1));
							visiblePoints.add(new Point(x3, y3));
							dx += (int) (percent * (x2 - x1));
							dy += (int) (percent * (y2 - y1));
							// correct
							if (visiblePoints.size() == 2) {
								// Correction for short paths (labels
								// whose text length is much longer than the path length)
								((Point) visiblePoints.elementAt(0)).x += (x2 - x3) / 2;
								((Point) visiblePoints.elementAt(0)).y += (y2 - y3) / 2;
								((Point) visiblePoints.elementAt(1)).x += (x2 - x3) / 2;
								((Point) visiblePoints.elementAt(1)).y += (y2 - y3) / 2;

							}

							if (dx * cosAngle - sinAngle * dy < 0) {
								Collections.reverse(visiblePoints);
							}
							GeneralPath polyLine = new GeneralPath();
							Point position;
							position = (Point) visiblePoints.elementAt(0);
							polyLine.moveTo((float) position.getX(), (float) position.getY());
							for (int z = 1; z < visiblePoints.size(); z++) {
								position = (Point) visiblePoints.elementAt(z);
								polyLine.lineTo((float) position.getX(), (float) position.getY());
							}
							boolean ok = false;
							toPlaceShape = null;

							// After any failure ok stays false, so no text is placed for this
							// candidate or, through the static flag, ever again.
							if (!textStrokeUnavailable) {
								try {
									// create the initial TextStroke
									Class textStrokeClass;
									textStrokeClass = Class.forName("ilog.views.maps.label.TextStroke");

									if (textStroke == null) {
										textStroke = new TextStroke(" " + textLabel, font, false, false);
									}
									Method createStrokedArrow = textStrokeClass
											.getDeclaredMethod("createStrokedShape", new Class[] { Shape.class,
													Integer.TYPE });

									// try on top , if fails on bottom
									toPlaceShape = (Shape) createStrokedArrow.invoke(textStroke,
											new Object[] { polyLine, new Integer(parameters.distanceToPath + descent) });

									ok = isPlacementValid(toPlaceShape, parameters.clutterDistance, canvasBounds,
											areas);
									if (!ok) {
										// place on outSide
										toPlaceShape = (Shape) createStrokedArrow.invoke(
												textStroke,
												new Object[] { polyLine,
														new Integer(-(parameters.distanceToPath + ascent)) });
										ok = isPlacementValid(toPlaceShape, parameters.clutterDistance,
												canvasBounds, areas);
									}
								} catch (ClassNotFoundException e) {
									// Text label will not be placed with description text if the TextStroke class is not available.
									textStrokeUnavailable = true;
									e.printStackTrace();
                                                                        // Report the missing class
                                                                        new IlvExceptionMessage(
                                                                            e,
                                                                            IlvMapUtil.getString(IlvMapDefaultLabeler.class,
                                                                                           "IlvMapDefaultLabeler.NoTextStrokeClass"));
								} catch (IllegalArgumentException e1) {
									textStrokeUnavailable = true;
									e1.printStackTrace();
								} catch (IllegalAccessException e) {
									textStrokeUnavailable = true;
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									textStrokeUnavailable = true;
									e.printStackTrace();
								} catch (SecurityException e) {
									textStrokeUnavailable = true;
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									textStrokeUnavailable = true;
									e.printStackTrace();
								}
							}
							if (ok) {
								selfPathList.add(toPlaceShape);
								// The part of the segment past the label end counts toward the
								// next spacing. With percent 0.5 and length 40 that is 20.
								thresholdIndex = (int) ((1 - percent) * length);
							}
							visiblePoints.removeAllElements();
							indexCaret = 0;
							dx = 0;
							dy = 0;
						} else {
							// index caret < wFont
							visiblePoints.add(new Point(x2, y2));
							dx = dx + x2 - x1;
							dy = dy + y2 - y1;
						}

					} else {
						// reset everything and retry from this segment
						visiblePoints.removeAllElements();
						indexCaret = 0;
						localAngle = Double.NaN;
						accumulatedAngle = 0;
						dx = 0;
						dy = 0;
						// Combined with the loop increment, this reprocesses the same segment as
						// the first one of a fresh label.
						i--;
					}
				} else {
					// non parallel
					if (glyphVector == null) {
						glyphVector = font.createGlyphVector(getFontRenderContext(), textLabel);
					}
					// Centred on the segment midpoint, with the baseline dropped by half the text
					// height. The offset uses wFont, so it includes the "oo" padding.
					toPlaceShape = glyphVector.getOutline((x1 + x2) / 2 - wFont / 2, (y1 + y2) / 2 + (ascent + descent)
							/ 2);
					if (isPlacementValid(toPlaceShape, parameters.clutterDistance, canvasBounds, areas)) {
						selfPathList.add(toPlaceShape);
						// Half the segment already counts, so the next candidate needs only tresh
						// minus length/2 more pixels.
						thresholdIndex = length / 2; // to or half
					}
				}
			}

			int nbLabels = selfPathList.size();
			if (nbLabels > 0) {
				// With repeat every candidate is kept. Otherwise only the middle one is kept:
				// index 1 of 3, index 2 of 4. Each kept bound goes into areas so later labels
				// avoid it.
				if (repeat) {
					for (int i = 0; i < nbLabels; i++) {
						Shape newTextStroke = (Shape) selfPathList.elementAt(i);
						getLabelShapes().add(newTextStroke);
						if (getLabelStyle().isDrawOutline()) {
							Shape hole = getLabelStyle().getLabelStroke().createStrokedShape(newTextStroke);
							getOutlineShapes().add(hole);
						}
						areas.add(newTextStroke.getBounds());
					}
				} else {
					if (nbLabels > 0) {
						int i = selfPathList.size() / 2;
						Shape newTextStroke = (Shape) selfPathList.elementAt(i);
						getLabelShapes().add(newTextStroke);
						if (getLabelStyle().isDrawOutline()) {
							Shape hole = getLabelStyle().getLabelStroke().createStrokedShape(newTextStroke);
							getOutlineShapes().add(hole);
						}
						areas.add(((Shape) selfPathList.elementAt(i)).getBounds());
					}
				}
			}

			// Place an image
			indexCaret = 0; // index to compare with String length
			lastIndexCaret2 = 0;
			thresholdIndex = tresh;
			for (int i = 0; i < points.length - 1; i++) {
				int x1 = (int) points[i].getX();
				int y1 = (int) points[i].getY();
				int x2 = (int) points[i + 1].getX();
				int y2 = (int) points[i + 1].getY();
				// length between points
				int length = (int) Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
				if (thresholdIndex < tresh || wFont <= indexCaret) {
					thresholdIndex += length;
					continue;
				} else if (getImage() != null) {
					// Image sizes are -1 until known, so images should be fully loaded before
					// placement.
					int w = getImage().getWidth(null);
					int height = getImage().getHeight(null);

					Rectangle imageBounds = new Rectangle((x1 + x2) / 2 - w / 2, (y1 + y2) / 2 - height / 2, w, height);
					if (isPlacementValid(imageBounds, parameters.clutterDistance, canvasBounds, areas)) {
						positionList.add(new Point((int) imageBounds.getX(), (int) imageBounds.getY()));
						thresholdIndex = length / 2; // to or half
					}
				}
			}
			nbLabels = positionList.size();
			if (nbLabels > 0) {
				if (nbLabels > 0) {
					if (repeat) {
						for (int i = 0; i < positionList.size(); i++) {
							Point2D anchorPoint = (Point2D) positionList.elementAt(i);
							getImageAnchorPoints().add(anchorPoint);
							// Register the area occupied by the image into the LabelingArea:
							areas.add(new Rectangle((int)anchorPoint.getX(),
									(int)anchorPoint.getY(),
									getImage().getWidth(null),
									getImage().getHeight(null)));
						}
					} else {
						int i = positionList.size() / 2;
						Point2D anchorPoint = (Point2D) positionList.elementAt(i);
						getImageAnchorPoints().add(anchorPoint);
						// Register the area occupied by the image into the LabelingArea:
						areas.add(new Rectangle((int)anchorPoint.getX(),
								(int)anchorPoint.getY(),
								getImage().getWidth(null),
								getImage().getHeight(null)));
					}
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the bounds of the shape, enlarged by a
	 * margin, lie inside <code>bounds</code> and do not intersect any area
	 * already occupied.
	 * 
	 * @param shape
	 *            The shape being tested.
	 * @param increase
	 *            The new shape bounds are increased by a margin of this value.
	 * @param bounds
	 *            The area that should contain the bounding box of
	 *            <code>shape</code>.
	 * @param labelingAreas
	 *            The collection of areas already occupied in the
	 *            {@link IlvManagerView} where this label is placed.
	 */
	private boolean isPlacementValid(Shape shape, int increase, Rectangle2D bounds,
									 IlvLabelingAreas labelingAreas) {
		// Reused across calls. Callers never keep it; areas receive shape.getBounds() instead.
		if (labelBounds == null) {
			labelBounds = new Rectangle();
		}
		// The margin grows every side. Bounds (10,20,50,12) with margin 3 become (7,17,56,18).
		labelBounds.setBounds((int) shape.getBounds().getX() - increase, (int) shape.getBounds().getY() - increase,
				(int) shape.getBounds().getWidth() + 2 * increase, (int) shape.getBounds().getHeight() + 2 * increase);
		return !labelingAreas.intersects(labelBounds) && bounds.contains(labelBounds);

	}

	private int countSegments(Vector paths) {
		int nb = 0;
		for (int i = 0; i < paths.size(); i++) {
			// Sums points-1 per path. An empty array would subtract one.
			nb += ((Point[]) paths.elementAt(i)).length - 1;
		}
		return nb;
	}

	/**
	 * Places the labels along the paths defined for the geometry associated
	 * with those paths. The labels might be repeated if required.
	 */
	@Override
	public void placeLabels(IlvManagerView view, IlvLabelingAreas areas, boolean initial) {
		int nbSegments = 0;
		int nbPaths = 0;
		// Without repeat nbPaths stays 0, so any visible path forces a fresh placement.
		if (parameters.repeat) {
			nbSegments = countSegments(paths);
			nbPaths = paths.size();
		}

		// Compute visible subpaths from current View and paths
		computeVisiblePaths(view, paths, areas);

		boolean needsRecompute = initial || this.getLabelShapes().size() == 0
				|| paths.size() != nbPaths;
		if (parameters.repeat) {
			needsRecompute = needsRecompute || countSegments(paths) != nbSegments;
		}
		// Reuse needs every existing shape to fit. All are checked before any bounds are added, so
		// a failure leaves areas unchanged.
		if (!needsRecompute) {
			// Reuse the current placement, find if it still fits
			// in the free areas:
			Rectangle2D canvasBounds = areas.bounds;
			boolean doIt = true;
			Vector boundsList = new Vector();
			for (int i = 0; i < this.getLabelShapes().size(); i++) {
				Shape shape = (Shape) this.getLabelShapes().elementAt(i);
				if (!isPlacementValid(shape, parameters.clutterDistance, canvasBounds, areas)) {
					doIt = false;
					break;
				}
				boundsList.add(shape.getBounds());
			}
			if (doIt) {
				for (int i = 0; i < boundsList.size(); i++) {
					areas.add((Rectangle) boundsList.get(i));
				}
				if (getImage() != null) {
					for (int i = 0; i < getImageAnchorPoints().size(); i++) {
						Point2D anchorPoint = (Point2D) getImageAnchorPoints().elementAt(i);
						areas.add(new Rectangle((int) anchorPoint.getX(), (int) anchorPoint.getY(),
								getImage().getWidth(null), getImage().getHeight(null)));
					}
				}
				// The labeler placement is still OK
				return;
			}
		} 
		// Placement cache invalidated, recompute it
		placeOnPaths(view, areas, parameters.repeat, parameters.cycle);
	}
}
