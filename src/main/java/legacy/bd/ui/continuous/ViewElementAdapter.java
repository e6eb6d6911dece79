package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Base of the elements that a view paints, each drawing itself with Java2D
 * through {@link #paint}.
 */
public abstract class ViewElementAdapter {

    /**
     * Paint this element.
     *
     * @param g paint into this graphics object; its transform maps view coords to device coords.
     *
     * @param toView the transformation from model coords to view coords.
     *
     * @param viewRegion the region being viewed, in view coords.
     *
     * @param updateRegion the region to be repainted, in view coords.
     */
    public abstract void paint(Graphics2D g, AffineTransform toView,
        Rectangle viewRegion, Rectangle updateRegion);
}
