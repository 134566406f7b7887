/*
 * Shows a small borderless, always-on-top window with an animated loading graphic and two text
 * lines that callers set while a long task runs. Opening the window starts a Swing timer: the
 * first tick leaves a symbol image, the second a triangle image, and every later tick moves a
 * circle image around a box and slides a bar image under it. Each tick calls repaint, and paint
 * draws whichever stage the shared flags and positions select. The timer and paint both run on the
 * Swing event thread, so they share these fields without locking. Callers use showDialog, setText
 * and hideDialog around their work.
 */
package com.valvara.sbot_update;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.Timer;

public class FrameLoadingUpdater extends javax.swing.JFrame {

    /**
     * Half the screen size, which is the screen centre; the constructor subtracts half the frame
     * size from these to centre the window.
     */
    private int x = Toolkit.getDefaultToolkit().getScreenSize().width / 2;
    private int y = Toolkit.getDefaultToolkit().getScreenSize().height / 2;

    public Timer timer;
    BufferedImage triangle;
    BufferedImage back;
    BufferedImage circle;
    BufferedImage bar;
    BufferedImage symbol;

    /**
     * Horizontal limits of the circle's travel: it turns left once its x passes x2 minus
     * widthCircle (131 - 35 = 96), and turns right once it drops below x1.
     */
    int x1 = 17;
    int x2 = 131;

    /**
     * y1 is the top limit of the circle's vertical travel; the bottom limit is derived from
     * posYbar in the timer.
     */
    int y1 = 40;
    int y2 = 123;

    /**
     * Image widths in pixels, used to centre the bar under the circle: (59 - 35) / 2 puts the bar
     * 12 pixels left of the circle.
     */
    int widthBar = 59;
    int widthCircle = 35;

    /**
     * Current bar position; posYbar also sets the lowest point the circle may reach.
     */
    int posXbar = 64;
    int posYbar = 115;

    int posXCircle = 26;
    int posYCircle = 72;

    /**
     * Stays false until the circle first moves right past x 92; until then paint draws the bar at
     * fixed x 64, and afterwards at posXbar. Nothing shown here sets it back to false.
     */
    boolean moveBar = false;

    /**
     * Direction flags: true means moving right for dirHCircle and down for dirVCircle.
     */
    boolean dirHCircle = true;
    boolean dirVCircle = false;

    /**
     * Stage flags: the first timer tick clears drawSymbol, the second clears drawTriangle, and
     * from the third tick on the circle animates.
     */
    boolean drawSymbol = true, drawTriangle = true;

    /**
     * Pixels moved per tick; each turnaround picks a new value from 1 to 4.
     */
    int stepH = 2, stepV = 2;

    /**
     * Creates the loading frame
     */
    public FrameLoadingUpdater() {
        // initComponents packs the frame, so getWidth and getHeight already hold the packed size
        // when the next line centres it.
        initComponents();
        this.setLocation(x - this.getWidth() / 2, y - this.getHeight() / 2);

        // A missing resource makes the read throw; the stack trace is printed and every image not
        // yet read stays null.
        try {
            bar = ImageIO.read(getClass().getResourceAsStream("/barra.png"));
            triangle = ImageIO.read(getClass().getResourceAsStream("/triangulo.png"));
            circle = ImageIO.read(getClass().getResourceAsStream("/circulo.png"));
            back = ImageIO.read(getClass().getResourceAsStream("/fondo.png"));
            symbol = ImageIO.read(getClass().getResourceAsStream("/simbolo.png"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A fully transparent frame background is only allowed on an undecorated frame, which
        // initComponents has already set.
        this.setBackground(new java.awt.Color(0, 0, 0, 0));
        labelTop.setBackground(new java.awt.Color(0, 0, 0, 0));
        labelDown.setBackground(new java.awt.Color(0, 0, 0, 0));

        this.setOpacity(1);
        labelImage.setIcon(new ImageIcon(getClass().getResource("/fondo.png")));

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        labelTop = new javax.swing.JLabel();
        labelDown = new javax.swing.JLabel();
        labelImage = new javax.swing.JLabel();

        // Closing from the window system does nothing; only hideDialog hides the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);
        setResizable(false);
        setType(java.awt.Window.Type.UTILITY);
        // windowOpened fires on the first time the frame becomes visible, and that is where the
        // animation timer is created and started.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jPanel1.setOpaque(false);
        // With no layout manager each label keeps the absolute bounds set below.
        jPanel1.setLayout(null);

        labelTop.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12)); // NOI18N
        labelTop.setForeground(new java.awt.Color(0, 204, 204));
        labelTop.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labelTop.setText("AUTOMATION");
        jPanel1.add(labelTop);
        labelTop.setBounds(0, 168, 150, 14);

        labelDown.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12)); // NOI18N
        labelDown.setForeground(new java.awt.Color(0, 204, 204));
        labelDown.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labelDown.setText("LOADING");
        labelDown.setOpaque(true);
        jPanel1.add(labelDown);
        labelDown.setBounds(-3, 152, 155, 20);

        // Added last, the background label is lowest in the panel's z-order, so both text labels
        // paint over it.
        jPanel1.add(labelImage);
        labelImage.setBounds(0, 0, 155, 180);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Fixes the panel at 150 by 180, which becomes the frame size after pack.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 180, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        pack();
        setLocationRelativeTo(null);
    }

    private void formWindowOpened(java.awt.event.WindowEvent evt) {

        // The first two ticks come 200 ms apart, so the symbol and the triangle each stay on
        // screen for about 200 ms before the delay drops to 30 ms.
        timer = new Timer(200, (ActionEvent ae) -> {

            // repaint only queues a paint, which runs after the flag below is cleared, so each
            // stage's tick actually paints the following stage.
            if (drawSymbol) {
                repaint();
                drawSymbol = false;
                return;
            } else if (drawTriangle) {
                repaint();
                // setDelay affects later ticks, so from here the circle moves about 33 times a
                // second (1000 / 30).
                timer.setDelay(30);
                drawTriangle = false;
                return;
            } else if(dirHCircle){
                
                // Moves right until x exceeds 96, then reverses with a new random step from 1 to
                // 4; with step 4 it can overshoot to 100.
                posXCircle += stepH;
                if ( posXCircle> x2 - widthCircle){
                    stepH = new SecureRandom().nextInt(4)+1;
                    dirHCircle = false;
                }
                
            }else{
                // Moves left until x drops below x1 (17), then reverses with a new step.
                posXCircle -= stepH;
                if ( posXCircle < x1 ){
                    stepH = new SecureRandom().nextInt(4)+1;
                    dirHCircle = true;
                }
            }
            
            // Vertical bounce between y1 (40) and posYbar - widthCircle + 5, which is 115 - 35 + 5
            // = 85.
            if(dirVCircle){
                posYCircle+=stepV;
                if ( posYCircle > posYbar - widthCircle + 5){
                    stepV = new SecureRandom().nextInt(4)+1;
                    dirVCircle = false;
                }
            }else{
                posYCircle -= stepV;
                if ( posYCircle < y1 ){
                    stepV = new SecureRandom().nextInt(4)+1;
                    dirVCircle = true;
                }
            }
            
            
            // Centres the bar under the circle: circle x 50 gives bar x 50 - 12 = 38; paint then
            // clamps it to the range 22 to 67.
            posXbar = posXCircle - (widthBar - widthCircle) / 2;
            

            repaint();
            
            // 92 lies below the right turnaround at 96, so this switch happens during the circle's
            // first rightward pass.
            if (dirHCircle && posXCircle > 92)
            {
                moveBar = true;
            }
            

        });
        timer.setActionCommand("Timer");
        timer.start();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {

    }

    public void hideDialog() {
        // timer stays null until windowOpened has run, so the catch lets this be called before the
        // frame was ever shown.
        try {
            timer.stop();
        } catch (Exception e) {
        }
        this.setVisible(false);
    }

    public void showDialog() {
        try {
            // Before the first show timer is null and this call is skipped; setVisible then fires
            // windowOpened, which creates and starts the timer. On later calls this restarts the
            // existing timer.
            timer.start();
        } catch (Exception e) {
        }
        this.setVisible(true);
    }

    @Override
    public void paint(Graphics g) {
        // super.paint draws the labels and background first, so the images below are drawn on top
        // of them.
        super.paint(g);

        if (drawSymbol) {
            g.drawImage(symbol, 24, 36, null);
        } else if (drawTriangle) {
            g.drawImage(triangle, 28, 44, null);
        } else {
            // Clamps posXbar to x1 + 5 = 22 and x2 - widthBar - 5 = 67; the circle position itself
            // is never clamped.
            if (posXbar < x1+5) {
                posXbar = x1+5;
            }
            if (posXbar > x2-widthBar-5) {
                posXbar = x2-widthBar-5;
            }
            g.drawImage(circle, posXCircle, posYCircle, null);
        }

        if (!moveBar) {
            
            g.drawImage(bar, 64, posYbar, null);

        } else {
            g.drawImage(bar, posXbar, posYbar, null);
            
        }

    }

    /**
     * textDown goes to labelDown, placed higher at y 152, and textTop to labelTop, placed lower at
     * y 168.
     */
    public void setText(String textDown, String textTop){
        labelDown.setText(textDown);
        labelTop.setText(textTop);
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel labelDown;
    private javax.swing.JLabel labelImage;
    private javax.swing.JLabel labelTop;
}
