/*
 * Combines two icons into one. The overlay is aligned to the bottom-right of the combined area,
 * which is as large as the bigger of the two.
 */
package gateway.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Draws a base icon with a second icon over its bottom-right corner. Either may be null.
 */
public class OverlayIcon implements Icon {

    private final Icon base;
    private final Icon overlay;

    public OverlayIcon(Icon base, Icon overlay) {
        this.base = base;
        this.overlay = overlay;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (base != null) {
            base.paintIcon(c, g, x, y);
        }
        if (overlay != null) {
            // With a 16x16 base and an 8x8 overlay, the overlay is drawn at (x+8, y+8); an overlay
            // larger than the base starts at (x, y).
            overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(), y + getIconHeight() - overlay.getIconHeight());
        }
    }

    @Override
    public int getIconWidth() {
        // A null icon counts as 0, so two nulls give size 0.
        return Math.max(base == null ? 0 : base.getIconWidth(), overlay == null ? 0 : overlay.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return Math.max(base == null ? 0 : base.getIconHeight(), overlay == null ? 0 : overlay.getIconHeight());
    }
}
