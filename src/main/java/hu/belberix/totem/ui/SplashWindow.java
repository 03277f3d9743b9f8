/*
 * Shows a borderless, always-on-top splash frame with a background image, logo, welcome title,
 * application name and version line. The constructor installs the painting panel, then `pack`
 * sizes the frame from the panel's preferred 960x540 size, and only then is the frame centred. The
 * panel loads its background once, while `paintComponent` redraws every layer on each repaint.
 */
package hu.belberix.totem.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class SplashWindow extends JFrame {
    public SplashWindow(String appName, String version) {
        setUndecorated(true);
        setAlwaysOnTop(true);
        if (BrandAssets.logo() != null) {
            setIconImage(BrandAssets.logo());
        }
        setContentPane(new SplashPanel(appName, version));
        // `pack` must come after `setContentPane`, because the frame's size comes from the panel's
        // preferred size, and centring needs that final size.
        pack();
        setLocationRelativeTo(null);
    }

    private static final class SplashPanel extends JPanel {
        private final String appName;
        private final String version;
        private final Image background;

        private SplashPanel(String appName, String version) {
            this.appName = appName;
            this.version = version;
            // A null result here makes `paintComponent` fill with a solid colour instead.
            this.background = loadBackground();
            setPreferredSize(new Dimension(960, 540));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Drawing on a copy keeps the hints, colours and fonts set below off the caller's
            // Graphics; the copy is released by `dispose` at the end.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (background != null) {
                g2.drawImage(background, 0, 0, getWidth(), getHeight(), this);
            } else {
                g2.setColor(new Color(28, 48, 54));
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            // Semi-transparent overlay to darken the background
            g2.setColor(new Color(0, 0, 0, 125));
            g2.fillRect(0, 0, getWidth(), getHeight());

            Image image = BrandAssets.logo();
            if (image != null) {
                // Scale the logo to a fixed width, keeping its aspect ratio
                int logoWidth = 230;
                // Example: a 460x200 logo is drawn 230 wide and 200*230/460 = 100 high. The inner
                // `Math.max` avoids dividing by zero or by -1 while the width is unknown, and the
                // outer one keeps the height at least 1.
                g2.drawImage(image, 58, 46, logoWidth, Math.max(1, image.getHeight(this) * logoWidth / Math.max(1, image.getWidth(this))), this);
            }
            g2.setColor(new Color(246, 235, 210));
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            g2.drawString("Üdvözli a ToTem", 58, 390);
            g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            g2.drawString(appName, 62, 425);
            g2.setColor(new Color(220, 198, 145));
            g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
            g2.drawString("Verzió " + version + "  |  Java " + System.getProperty("java.version"), 62, 457);
            g2.dispose();
        }

        private Image loadBackground() {
            try {
                // A missing resource gives a null URL, which `ImageIO.read` rejects with
                // `IllegalArgumentException`.
                return ImageIO.read(SplashPanel.class.getResource("/assets/totem-splash.png"));
            } catch (IOException | IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
