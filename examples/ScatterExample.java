import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import legacy.bd.ui.continuous.AbstractScatterElement;

/**
 * A caller of the library: reads a points file, paints it over a model window into a PNG,
 * and prints whether each record's point is visible.
 * <p>
 * Usage: {@code ScatterExample POINTS OUT.png XMIN XMAX YMIN YMAX [showOutsideX] [showOutsideY]}
 * <p>
 * Each line of the points file is one record in model units, {@code x y width [#rrggbb]}.
 */
public class ScatterExample extends AbstractScatterElement {

    /**
     * Width of the picture in pixels.
     */
    private static final int WIDTH = 400;

    /**
     * Height of the picture in pixels.
     */
    private static final int HEIGHT = 300;

    /**
     * Colour of the records whose line gives none.
     */
    private static final Color DEFAULT_COLOR = new Color(0x1f77b4);

    /**
     * One row a record: x, y and width in model units.
     */
    private final List<double[]> rows = new ArrayList<>();

    /**
     * The colour of each record, null where its line gives none.
     */
    private final List<Color> colors = new ArrayList<>();

    /**
     * Construct an element for the records of a points file.
     *
     * @param points the points file.
     * @param showOutsideX draw probes for records outside the window in x.
     * @param showOutsideY draw probes for records outside the window in y.
     *
     * @throws IOException if the file cannot be read.
     */
    private ScatterExample(final Path points, final boolean showOutsideX, final boolean showOutsideY)
        throws IOException {
        super(showOutsideX, showOutsideY, DEFAULT_X_LEG_SIZE);
        for (final String line : Files.readAllLines(points)) {
            final String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty()) {
                continue;
            }
            rows.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                Double.parseDouble(fields[2])});
            colors.add(fields.length > 3 ? Color.decode(fields[3]) : null);
        }
    }

    /**
     * Map the records to device pixels.
     */
    @Override
    protected Info getData(final AffineTransform toDevice) {
        final int size = rows.size();
        final double[][] device = new double[size][];
        for (int i = 0; i < size; i++) {
            final double[] row = rows.get(i);
            final Point2D centre = toDevice.transform(new Point2D.Double(row[0], row[1]), null);
            final Point2D start = toDevice.transform(new Point2D.Double(row[0] - row[2]/2, row[1]), null);
            final Point2D end = toDevice.transform(new Point2D.Double(row[0] + row[2]/2, row[1]), null);
            device[i] = new double[] {centre.getX(), start.getX(), end.getX(), centre.getY()};
        }
        return new Info() {
            public int size() {
                return size;
            }
            public double getX(final int i) {
                return device[i][0];
            }
            public double getStartX(final int i) {
                return device[i][1];
            }
            public double getEndX(final int i) {
                return device[i][2];
            }
            public double getY(final int i) {
                return device[i][3];
            }
            public Color getColor(final int i) {
                return isColorCoded(i) ? colors.get(i) : DEFAULT_COLOR;
            }
            public boolean isColorCoded(final int i) {
                return colors.get(i) != null;
            }
        };
    }

    /**
     * Paint the points file given in the arguments into a PNG and print each record's visibility.
     *
     * @param args the points file, the PNG, xmin xmax ymin ymax, then showOutsideX and
     *     showOutsideY where wanted.
     *
     * @throws IOException if a file cannot be read or written.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length < 6) {
            System.err.println("usage: ScatterExample POINTS OUT.png XMIN XMAX YMIN YMAX"
                + " [showOutsideX] [showOutsideY]");
            System.exit(2);
        }
        final List<String> switches = Arrays.asList(args).subList(6, args.length);
        final ScatterExample element = new ScatterExample(Path.of(args[0]),
            switches.contains("showOutsideX"), switches.contains("showOutsideY"));
        final double xmin = Double.parseDouble(args[2]);
        final double xmax = Double.parseDouble(args[3]);
        final double ymin = Double.parseDouble(args[4]);
        final double ymax = Double.parseDouble(args[5]);

        // The window fills the picture, with y pointing up.
        final AffineTransform toDevice = new AffineTransform();
        toDevice.translate(0, HEIGHT);
        toDevice.scale(WIDTH/(xmax - xmin), -HEIGHT/(ymax - ymin));
        toDevice.translate(-xmin, -ymin);

        final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        final Rectangle region = new Rectangle(0, 0, WIDTH, HEIGHT);
        element.paint(g, toDevice, region, region);
        g.dispose();
        ImageIO.write(image, "png", new File(args[1]));

        for (final double[] row : element.rows) {
            System.out.println("x=" + row[0] + " y=" + row[1]
                + " visible=" + element.isModelPointVisible(row[0], row[1]));
        }
    }
}
