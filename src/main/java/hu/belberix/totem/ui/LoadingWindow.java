/*
 * Shows an undecorated splash frame, centred on screen, with a title, a replaceable status line
 * and an indeterminate progress bar. The frame ignores the close button, so whoever creates it
 * must dispose it. setStatus replaces the line under the title and, as a Swing call, belongs on
 * the event thread.
 */
package hu.belberix.totem.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class LoadingWindow extends JFrame {

    private final JLabel statusLabel = new JLabel("Indítás...");

    public LoadingWindow(String title) {
        super(title);
        if (BrandAssets.logo() != null) {
            setIconImage(BrandAssets.logo());
        }
        // Must come before pack, which makes the frame displayable; Swing rejects this change once
        // the frame is displayable.
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setPreferredSize(new Dimension(520, 180));
        root.setBorder(BorderFactory.createEmptyBorder(28, 34, 28, 34));
        root.setBackground(new Color(28, 44, 48));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(new Color(246, 235, 210));
        titleLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));

        statusLabel.setForeground(new Color(223, 217, 202));
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));

        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);

        root.add(titleLabel, BorderLayout.NORTH);
        root.add(statusLabel, BorderLayout.CENTER);
        root.add(progress, BorderLayout.SOUTH);
        setContentPane(root);
        pack();
        setLocationRelativeTo(null);
    }

    public void setStatus(String status) {
        statusLabel.setText(status);
    }
}
