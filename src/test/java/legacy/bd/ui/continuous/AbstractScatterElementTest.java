package legacy.bd.ui.continuous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Paints scatter elements into images through {@link AbstractScatterElement#paint}
 * and checks the pixels and the visibility answers.
 */
class AbstractScatterElementTest {

    private static final int WHITE = Color.WHITE.getRGB();

    private static final Color FILL = new Color(40, 120, 200);

    /**
     * A caller's element: records in model coords, mapped to device pixels in getData.
     */
    private static final class Scatter extends AbstractScatterElement {

        /**
         * One row a record: x, y, width, and 1 when colour-coded.
         */
        private final List<double[]> rows = new ArrayList<>();

        /**
         * Construct an element with the default probe length.
         */
        Scatter(final boolean showOutsideX, final boolean showOutsideY) {
            super(showOutsideX, showOutsideY, DEFAULT_X_LEG_SIZE);
        }

        /**
         * Add a record and return this element.
         */
        Scatter add(final double x, final double y, final double width, final boolean colorCoded) {
            rows.add(new double[] {x, y, width, colorCoded ? 1 : 0});
            return this;
        }

        @Override
        protected Info getData(final AffineTransform toDevice) {
            final List<Point2D> centres = new ArrayList<>();
            for (final double[] row : rows) {
                centres.add(toDevice.transform(new Point2D.Double(row[0], row[1]), null));
            }
            final double scaleX = toDevice.getScaleX();
            return new Info() {
                public int size() {
                    return rows.size();
                }
                public double getX(final int i) {
                    return centres.get(i).getX();
                }
                public double getStartX(final int i) {
                    return getX(i) - scaleX*rows.get(i)[2]/2;
                }
                public double getEndX(final int i) {
                    return getX(i) + scaleX*rows.get(i)[2]/2;
                }
                public double getY(final int i) {
                    return centres.get(i).getY();
                }
                public Color getColor(final int i) {
                    return FILL;
                }
                public boolean isColorCoded(final int i) {
                    return rows.get(i)[3] != 0;
                }
            };
        }
    }

    /**
     * Paint the element onto a white square image of the given side, the whole image viewed.
     */
    private static BufferedImage paint(final Scatter element, final AffineTransform toView, final int side) {
        final BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, side, side);
        final Rectangle region = new Rectangle(0, 0, side, side);
        element.paint(g, toView, region, region);
        g.dispose();
        return image;
    }

    /**
     * Count the pixels of a row that are not white.
     */
    private static int setInRow(final BufferedImage image, final int y) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            if (image.getRGB(x, y) != WHITE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count the pixels of the image that are not white.
     */
    private static int setPixels(final BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            count += setInRow(image, y);
        }
        return count;
    }

    @Test
    void fewRecordsArePaintedAsSpotsAndBars() {
        // Three visible records in 100x100 pixels: the radius is capped at 2 pixels.
        final Scatter element = new Scatter(false, false)
            .add(20.5, 20.5, 0, false)
            .add(60.5, 20.5, 0, true)
            .add(50.5, 70.5, 20, false);
        final BufferedImage image = paint(element, new AffineTransform(), 100);

        assertEquals(FILL.getRGB(), image.getRGB(20, 20));
        // A circle of radius 2 covers x 18.5 to 22.5; the colour-coded one, 1.5 times as wide,
        // covers x 57.5 to 63.5.
        assertTrue(image.getRGB(18, 20) != WHITE && image.getRGB(22, 20) != WHITE);
        assertTrue(image.getRGB(57, 20) != WHITE && image.getRGB(63, 20) != WHITE);
        assertEquals(5 + 7, setInRow(image, 20));
        // The bar spans x 40.5 to 60.5 and is as high as a spot.
        assertEquals(21, setInRow(image, 70));
        assertEquals(FILL.getRGB(), image.getRGB(41, 69));
        assertEquals(WHITE, image.getRGB(50, 74));
    }

    /**
     * Add 36 records on a 3-pixel grid over a 20x20 region, too many for spots.
     */
    private static Scatter grid(final Scatter element) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                element.add(1.3 + 3*i, 1.7 + 3*j, 0, true);
            }
        }
        return element;
    }

    /**
     * Assert that the set pixels are exactly those at floor(x), floor(y) of the grid.
     */
    private static void assertGridPixels(final BufferedImage image) {
        assertEquals(36, setPixels(image));
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                assertEquals(FILL.getRGB(), image.getRGB(1 + 3*i, 1 + 3*j));
            }
        }
    }

    @Test
    void denseRecordsAreSinglePixels() {
        assertGridPixels(paint(grid(new Scatter(false, false)), new AffineTransform(), 20));
    }

    @Test
    void recordsOutsideGetProbesWhenAsked() {
        final Scatter withX = new Scatter(true, false).add(-20, 50.5, 0, false);
        final BufferedImage x = paint(withX, new AffineTransform(), 100);
        // An X of legs 2 around (1, 50.5), at the left edge.
        assertTrue(setPixels(x) > 4);
        for (int y = 0; y < 100; y++) {
            for (int col = 4; col < 100; col++) {
                assertEquals(WHITE, x.getRGB(col, y));
            }
        }
        assertTrue(x.getRGB(1, 50) != WHITE);
        assertEquals(0, setPixels(paint(new Scatter(false, false).add(-20, 50.5, 0, false),
            new AffineTransform(), 100)));

        // A record 40 pixels wide above the region: a saw tooth along the top edge.
        final BufferedImage saw = paint(new Scatter(false, true).add(50.5, -30, 40, false),
            new AffineTransform(), 100);
        boolean darker = false;
        for (int y = 0; y < 100; y++) {
            for (int col = 0; col < 100; col++) {
                final Color c = new Color(saw.getRGB(col, y));
                if (y > 4 || col < 29 || col > 71) {
                    assertEquals(Color.WHITE, c);
                }
                darker |= c.getRed() + c.getGreen() + c.getBlue()
                    < FILL.getRed() + FILL.getGreen() + FILL.getBlue();
            }
        }
        assertTrue(darker);
        assertTrue(setInRow(saw, 3) > 10);
    }

    @Test
    void modelPointIsVisibleOnlyInsideThePaintedWindow() {
        final Scatter element = new Scatter(false, false).add(5, 5, 0, false);
        assertFalse(element.isModelPointVisible(5, 5));

        // Model window x 0..10, y 0..10 onto 100x100 pixels, y pointing up.
        final AffineTransform flip = new AffineTransform(10, 0, 0, -10, 0, 100);
        paint(element, flip, 100);
        assertTrue(element.isModelPointVisible(5, 5));
        assertFalse(element.isModelPointVisible(5, 11));
        assertFalse(element.isModelPointVisible(-1, 5));
    }

    @Test
    void rowsWithoutFiniteYOrHiddenOutsideYGetNoMark() {
        final double[] notFinite = {Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};

        final Scatter spots = new Scatter(true, true);
        final Scatter dense = grid(new Scatter(true, true));
        for (final double y : notFinite) {
            spots.add(50.5, y, 0, false);
            dense.add(10.5, y, 0, false);
        }
        assertEquals(0, setPixels(paint(spots, new AffineTransform(), 100)));
        assertGridPixels(paint(dense, new AffineTransform(), 20));

        // Outside in y with showOutsideY off: no probe, narrow or wide, whatever showOutsideX says.
        final Scatter hidden = new Scatter(true, false)
            .add(50.5, -30, 0, false)
            .add(50.5, 130, 40, false);
        assertEquals(0, setPixels(paint(hidden, new AffineTransform(), 100)));
    }
}
