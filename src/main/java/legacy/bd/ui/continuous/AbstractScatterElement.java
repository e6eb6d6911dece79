package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Renders scatter data using AWT line, rectangle, and circle drawing so that
 * it remains crisp at any zoom level.
 */
public abstract class AbstractScatterElement extends ViewElementAdapter {

    /**
     * Default length in pixels of probes for outside the view region of
     * data located entirely outside that region.
     */
    public static final double DEFAULT_X_LEG_SIZE = 2;

    /**
     * Line drawing width for points and probes for entire record spans
     * outside the view region.
     */
    private static final Stroke STROKE = new BasicStroke(0.5f);

    /**
     * A one-pixel stroke for probes drawn through gOutBox.
     */
    private static final Stroke OUT_BOX_STROKE = new BasicStroke(1f);

    /**
     * Ratio of the radius for circles bound by a color-coded data span
     * to that for circles bound by a non-color-coded data span.
     */
    private static final double BIG_RADIUS_SCALE = 1.5;

    /**
     * Height in multiples of xLegSize of the troughs in the saw-tooth
     * probe drawn around an outside point for a record that spans horizontally
     * a significant fraction of the view region.
     */
    private static final double TROUGH_HEIGHT = 0.5;

    /**
     * Width in multiples of xLegSize of a half saw tooth of a saw tooth probe for
     * outside the view region.
     */
    private static final double SAWTOOTH_WIDTH = 1.5;

    /**
     * Length in pixels of the probe for a data point that is outside the
     * view region.
     */
    private final double xLegSize;

    /**
     * Show points whose x coords are outside the view region.
     */
    private final boolean showOutsideX;

    /**
     * Show points whose y coords are outside the view region.
     */
    private final boolean showOutsideY;

    /**
     * Get data associated with this element.
     * 
     * @param toDevice the transformation from model coords to device coords.
     * 
     * @return the data info.
     */
    protected abstract Info getData(AffineTransform toDevice);

    private AbstractScatterElement() {
        this(false, false, DEFAULT_X_LEG_SIZE);
    }

    /**
     * Construct an element.
     * 
     * @param showPointsOutsideX how to handle points with valid y coords but x coord outside of the viewport
     * 
     * @param showPointsOutsideY how to handle points outside the view region in y
     *
     * @param legSize probe length in pixels when probe is drawn for an outside data span
     */
    public AbstractScatterElement(boolean showPointsOutsideX, boolean showPointsOutsideY,
                                  double legSize) {
        super();
        showOutsideX = showPointsOutsideX;
        showOutsideY = showPointsOutsideY;
        xLegSize = legSize;
    }

    protected Point2D visibleModelPoint1;
    protected Point2D visibleModelPoint2;

	public boolean isModelPointVisible(double x, double y) {
		// The check assumes point1 holds the smaller x and larger y, as happens when the
		// model-to-device mapping flips y. It returns false until a paint has set both points.
		return (this.visibleModelPoint1 != null) && (this.visibleModelPoint2 != null) &&
				x >= this.visibleModelPoint1.getX() &&
				x <= this.visibleModelPoint2.getX() &&
				y >= this.visibleModelPoint2.getY() &&
				y <= this.visibleModelPoint1.getY();
	}

    /**
     * @inheritDoc
     */
    @Override
    public void paint(Graphics2D g, AffineTransform toView, 
        Rectangle viewRegion, Rectangle updateRegion) {
        final AffineTransform oldTransform = g.getTransform();

        double sx = oldTransform.getScaleX();
        double sy = oldTransform.getScaleY();

        // Root mean square of the two axis scales. Example: sx=3, sy=1 gives sqrt(5), about 2.24.
        double scale = Math.sqrt( (sx*sx + sy*sy)/2.);

        final AffineTransform newTransform = new AffineTransform(oldTransform);
        newTransform.concatenate(toView);

        // From here on, drawing is in device pixels, so strokes, radii and probe lengths stay the
        // same size at any zoom. Info coordinates must therefore be in device pixels, because they
        // are compared against newRect.
        g.setTransform(new AffineTransform());
        final Rectangle2D newRect = new Rectangle2D.Double();

        final Point2D p1 = oldTransform.transform(
            new Point2D.Double( viewRegion.getMinX(), viewRegion.getMinY() ),
            null);
        final Point2D p2 = oldTransform.transform(
            new Point2D.Double( viewRegion.getMaxX(), viewRegion.getMaxY() ),
            null);

        newRect.setFrameFromDiagonal(p1, p2);

        try {
            // The corners are kept in model coordinates for isModelPointVisible. If the transform
            // cannot be inverted, painting goes on and the earlier values stay.
            this.visibleModelPoint1 =
                newTransform.inverseTransform(p1, this.visibleModelPoint1);
            this.visibleModelPoint2 =
                newTransform.inverseTransform(p2, this.visibleModelPoint2);
        }
        catch(NoninvertibleTransformException excpt) {
            excpt.printStackTrace();
        }

        Info info = getData(newTransform);

        final double spotrad = determineCircleRad(info, newRect, scale);
        // Spots no wider than about a pixel are drawn as single pixels, without antialiasing.
        if (spotrad > 0.5) {
            paintCircles(g, info, newRect, spotrad);
        }
        else {
            paintPoints(g, info, newRect);
        }

        g.setTransform(oldTransform);
    }

    /**
     * Set circle radius so that circles will occupy about 5% of region,
     * capped at twice the scale.
     */
    private double determineCircleRad(final Info info, final Rectangle2D viewRegion,
        final double scale) {

        int count = 0;
        final double lowX = viewRegion.getMinX();
        final double lowY = viewRegion.getMinY();
        final double highX = viewRegion.getMaxX();
        final double highY = viewRegion.getMaxY();
        final int size = info.size();
        for (int i = 0; i < size; i++) {

            final double x = info.getX(i);
            final double y = info.getY(i);
            if (lowX <= x && x < highX && lowY <= y && y < highY) {
                count++;
            }
        }

        final double regionArea = viewRegion.getWidth()*viewRegion.getHeight();

        final double occupancyGoal = 0.05;

        // Five percent of the area, shared over the visible points as circles, gives the radius,
        // capped at twice the scale. Example: a 400x300 region with 100 points gives
        // sqrt(120000*0.05/(PI*100)), about 4.37, and with scale 1 the cap of 2 wins. With no
        // visible points the quotient is infinite, so the cap applies.
        return Math.min(2.*scale, Math.sqrt(regionArea*occupancyGoal/(Math.PI*count)));
    }

    /**
     * Paint all scatter points in terms of circles.
     *
     * @param g paint into this graphics object.
     * @param info the data
     * @param viewRegion the region being viewed, i.e., the region within the view
     *     for which circles are completely visible.
     * @param spotRad the radius of an ordinary spot in pixels for centered points
     *     with valid coords for this element
     */
    private void paintCircles(final Graphics2D g, Info info,
        final Rectangle2D viewRegion, final double spotRad) {

        Color currentColor = null;
        final Stroke oldStroke = g.getStroke();

        g.setStroke(STROKE);

        final RenderingHints renderingHints = g.getRenderingHints();

        g.setRenderingHint
            (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The copy picks up the current color and clip, but gets its own stroke and antialiasing
        // for probes.
        final Graphics2D gOutBox = createOutBoxGraphics(g);

        final int size = info.size();
        for (int i = 0; i < size; i++) {

            double currentSpotRad = spotRad;

            // Colors are compared by reference, so equal but distinct Color objects only cause a
            // redundant reset. getColor must not return null, because the value is darkened.
            if (info.getColor(i) != currentColor) {
                currentColor = info.getColor(i);
                g.setColor(currentColor);

                gOutBox.setColor(currentColor.darker().darker());
            }

            if (info.isColorCoded(i)) {
                currentSpotRad = BIG_RADIUS_SCALE*spotRad;
            }

            final double cenX = info.getX(i);
            final double cenY = info.getY(i);

            // Rows whose y is infinite or NaN are skipped without a probe.
            if (Double.isInfinite(cenY) || Double.isNaN(cenY)) {
                continue;
            }

            final double width = info.getEndX(i) - info.getStartX(i);
            final double halfWidth = width/2;
            // The limits widen by the half span less one pixel, so a record counts as inside while
            // about a pixel of its span still reaches into the region. The y limits do the same
            // with the spot radius.
            final Side sideX = Side.determineSide
                (cenX, viewRegion.getMinX() - halfWidth + 1., viewRegion.getMaxX() + halfWidth - 1.);

            final Side sideY = Side.determineSide
                (cenY, viewRegion.getMinY() - currentSpotRad + 1., viewRegion.getMaxY() + currentSpotRad - 1.);

            if (sideX.isInside() && sideY.isInside()) {
                // A record wider than the spot is drawn as a bar of its full span and the spot's
                // height.
                if (halfWidth > currentSpotRad) {
                    g.fill(new Rectangle2D.Double(cenX - halfWidth, cenY - currentSpotRad, width, 2.*currentSpotRad));
                }
                else {
                    final double spotDiam = 2.*currentSpotRad;
                    g.fill(new Ellipse2D.Double
                        (cenX - currentSpotRad, cenY - currentSpotRad, spotDiam, spotDiam));
                }
            }
            else {
                drawOutsideProbeIfRequested(g, gOutBox, viewRegion, currentSpotRad,
                    sideX, sideY, cenX, cenY, width);
            }

        }

        gOutBox.dispose();

        // This restores the whole hint set saved before antialiasing was changed.
        g.setRenderingHints(renderingHints);

        g.setStroke(oldStroke);
    }

    /**
     * Paint all scatter points in terms of single pixel rectangles.
     *
     * @param g paint into this graphics object.
     * @param info the data
     * @param viewRegion the region being viewed, i.e., the region within the view
     *     for which spot are entirely visible or not at all visible
     */
    private void paintPoints(Graphics2D g, Info info, final Rectangle2D viewRegion) {

        Color currentColor = null;
        final Stroke oldStroke = g.getStroke();

        g.setStroke(STROKE);

        final RenderingHints renderingHints = g.getRenderingHints();
        
        g.setRenderingHint
            (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        final Graphics2D gOutBox = createOutBoxGraphics(g);

        final int size = info.size();
        for (int i = 0; i < size; i++) {

            if (info.getColor(i) != currentColor) {
                currentColor = info.getColor(i);
                g.setColor(currentColor);

                gOutBox.setColor(currentColor.darker().darker());
            }

            final double cenX = info.getX(i);
            final double cenY = info.getY(i);

            if (Double.isInfinite(cenY) || Double.isNaN(cenY)) {
                continue;
            }

            // Flooring snaps each point to the pixel that contains it. That pixel counts as inside
            // from minX-1 through maxX.
            final int floorCenX = (int)Math.floor(cenX);
            final int floorCenY = (int)Math.floor(cenY);

            final Side sideX = Side.determineSide
                (floorCenX, viewRegion.getMinX() - 1., viewRegion.getMaxX());

            final Side sideY = Side.determineSide
                (floorCenY, viewRegion.getMinY() - 1., viewRegion.getMaxY());

            if (sideX.isInside() && sideY.isInside()) {
                g.fillRect(floorCenX, floorCenY, 1, 1);
            }
            else {
                double width = info.getEndX(i) - info.getStartX(i);
                drawOutsideProbeIfRequested(g, gOutBox, viewRegion, xLegSize,
                    sideX, sideY, cenX, cenY, width);
            }

        }

        gOutBox.dispose();

        g.setRenderingHints(renderingHints);

        g.setStroke(oldStroke);
    }

    private enum Side {
        BELOW(false), INSIDE(true), ABOVE(false);

        private final boolean isInside;

        Side(final boolean isInside) {
            this.isInside = isInside;
        }

        private boolean isInside() {
            return isInside;
        }

        private boolean isOutside() {
            return !isInside;
        }

        /**
         * A position equal to min or max counts as INSIDE.
         */
        private static Side determineSide(final double pos, final double min, final double max) {

            final Side side;
            if (pos < min) {
                side = BELOW;
            }
            else if (pos > max) {
                side = ABOVE;
            }
            else {
                side = INSIDE;
            }

            return side;
        }
    }

    protected interface Info {
        int size();
        double getX(int i);
        double getStartX(int i);
        double getEndX(int i);
        double getY(int i);
        Color getColor(int i);
        boolean isColorCoded(int i);
    }

    /**
     * Create graphics object with our canonical Stroke and rendering hints
     * for drawing the probes outside the view region.
     *
     * @return the graphics object.
     */
    private Graphics2D createOutBoxGraphics(final Graphics2D g) {

        final Graphics2D gOutBox = (Graphics2D) g.create();

        gOutBox.setStroke(OUT_BOX_STROKE);

        gOutBox.setRenderingHint
            (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        return gOutBox;
    }

    private void drawOutsideProbeIfRequested(Graphics2D g, Graphics2D gOutBox,
        Rectangle2D viewRegion, double xLegSize, Side sideX, Side sideY,
        double cenX, double cenY, double width) {

        // Points outside in y get a probe only when showOutsideY is set. Points outside in x get
        // one when showOutsideX is set or their span still overlaps the region in x.
        if (showOutsideY || sideY.isInside()) {

            // allow for record thickness

            final double halfWidth = width/2;

            final boolean isOverlapX = sideX.isInside ||
                (cenX + halfWidth > viewRegion.getMinX() && cenX - halfWidth < viewRegion.getMaxX());

            if (showOutsideX || isOverlapX) {
                // A saw tooth along the edge is used only when the record lies above or below,
                // overlaps in x, and is wider than two legs. Otherwise an X is drawn.
                if (sideY.isOutside() && isOverlapX && halfWidth > xLegSize) {
                    drawOutsideProbeAsSawToothBox
                        (gOutBox, viewRegion, xLegSize, sideY, cenX, width, halfWidth);
                }
                else {
                    drawOutsideProbeAsX(g, viewRegion, xLegSize, cenX, cenY);
                }
            }
        }
    }

    private double clamp(double cen, double min, double max) {

        if (cen < min) {
            cen = min;
        }

        if (cen > max) {
            cen = max;
        }

        return cen;
    }

    /**
     * Reused by every call, so one instance must not paint from two threads at once.
     */
    private final Line2D.Double line = new Line2D.Double();

    private void drawOutsideProbeAsX(Graphics2D g, Rectangle2D viewRegion, double xLegSize,
        double cenX, double cenY) {

        // The X's center is kept one pixel inside each edge, so the mark stays at the border
        // nearest the point. If the region is under two pixels wide, clamp returns the upper
        // bound.
        cenX = clamp(cenX, viewRegion.getMinX() + 1., viewRegion.getMaxX() - 1.);
        cenY = clamp(cenY, viewRegion.getMinY() + 1., viewRegion.getMaxY() - 1.);

        line.x1 = cenX - xLegSize;
        line.y1 = cenY - xLegSize;
        line.x2 = cenX + xLegSize;
        line.y2 = cenY + xLegSize;
        g.draw(line);

        line.x1 = cenX - xLegSize;
        line.y1 = cenY + xLegSize;
        line.x2 = cenX + xLegSize;
        line.y2 = cenY - xLegSize;
        g.draw(line);
    }

    private final Path2D.Double path = new Path2D.Double();

    /**
     * Draw a saw tooth box along the edge of the viewport spanning the record.
     */
    private void drawOutsideProbeAsSawToothBox(final Graphics2D g,
        final Rectangle2D viewRegion, final double xLegSize,
        final Side sideY, final double cenX, final double width, final double halfWidth) {

        final double edgeY;
        final double troughY;
        final double peakY;

        // Below, the teeth point down into the region from its top edge. Above, they point up from
        // its bottom edge. Peaks lie xLegSize+1 pixels from the edge and troughs half as far plus
        // one.
        if (sideY == Side.BELOW) {
            edgeY = viewRegion.getMinY();
            troughY = edgeY + TROUGH_HEIGHT*xLegSize + 1.;
            peakY = edgeY + xLegSize + 1.;
        }
        else if (sideY == Side.ABOVE) {
            edgeY = viewRegion.getMaxY();
            troughY = edgeY - TROUGH_HEIGHT*xLegSize - 1.;
            peakY = edgeY - xLegSize - 1.;
        }
        else {
            // Only reached if the caller passes a y side that is inside, which
            // drawOutsideProbeIfRequested does not do.
            throw new IllegalArgumentException("Unexpected sideY (" + sideY + ")");
        }

        final double leftX = cenX - halfWidth;
        final double rightX = cenX + halfWidth;

        final double halfSawToothWidth = SAWTOOTH_WIDTH*xLegSize + 1.;
        // Rounding half the count and then doubling keeps the number of half teeth even. The path
        // then starts and ends on a peak. Example: xLegSize 2 gives half teeth 4 pixels wide, so
        // halfWidth 10 gives round(2.5)*2 = 6 half teeth of 20/6 pixels each.
        int nHalfSawTeeth = 2*(int)Math.round(halfWidth/halfSawToothWidth);
        // There is at least one full tooth, even for a narrow span.
        if (nHalfSawTeeth < 2) {
            nHalfSawTeeth = 2;
        }

        final double halfSawToothStep = width/nHalfSawTeeth;

        path.reset();
        path.moveTo(leftX, edgeY);

        for (int i = 0; i <= nHalfSawTeeth; i++) {
            final double x = leftX + i*halfSawToothStep;
            final double y = (i % 2 == 0) ? peakY : troughY;
            path.lineTo(x, y);
        }

        path.lineTo(rightX, edgeY);

        final Color originalColor = g.getColor();

        // The probe box comes out darker than gOutBox's color, which is itself two steps darker
        // than the fill.
        g.setColor(originalColor.darker().darker());

        g.draw(path);

        g.setColor(originalColor);
    }

}
