/*
 * Drives one RoweView window through its button handlers and synthetic mouse events, then checks
 * the panel's section, the status texts and the files written, against an ImageDaemon started once
 * for the class. The class setup writes a 400x300 test picture and a 200x100 scan into a temporary
 * folder, then starts the daemon with the scan and a jobs folder. Every test first reopens the
 * picture. Handlers that show modal dialogs block the calling thread, so a helper thread started
 * beforehand finds the dialog, answers it on the event thread and records its message in the
 * shared static field.
 */
package rowe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import rowe.daemon.ImageDaemon;

/**
 * The viewer's jobs through RoweView's handlers against the image daemon stand-in on port 8888.
 * Needs a display (Xvfb). The window closes the session, so that test runs last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoweViewTest {
    /**
     * A class rule, so the folder exists before start() runs and keeps the picture, the scan, the
     * jobs and the saved files for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Ends any test after 60 seconds, for example one still blocked by a dialog the helper thread
     * never found.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Shared by all tests: the running daemon, its jobs folder, the test picture and the one
     * viewer window.
     */
    static HttpServer daemon;
    static File jobs, picture;
    static RoweView view;
    /** Message of the last dialog answered. */
    static volatile String message;

    /**
     * Colours as 0xRRGGBB without alpha, as rgb() returns them; RED is 200,30,30 and GREEN
     * 20,180,40, the values the viewer's texts show.
     */
    static final int RED = 0xc81e1e, BLUE = 0x1e1ec8, GREEN = 0x14b428;

    @BeforeClass
    public static void start() throws Exception {
        // Skips the class without a display; daemon then stays null, which stop() allows for.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // 400x300: left half red, right half blue, a green square at 150..249 x 100..199
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(RED)); g.fillRect(0, 0, 200, 300);
        g.setColor(new Color(BLUE)); g.fillRect(200, 0, 200, 300);
        g.setColor(new Color(GREEN)); g.fillRect(150, 100, 100, 100);
        picture = new File(tmp.getRoot(), "picture.png");
        ImageIO.write(img, "png", picture);
        // The daemon's own image, 200x100 and all black, whose width
        // deleteGoesBackToTheDaemonsImage expects.
        File scan = new File(tmp.getRoot(), "scan.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", scan);
        jobs = tmp.newFolder("jobs");
        // The daemon gets the scan and the folder where the print and save jobs land.
        daemon = new ImageDaemon(scan, jobs).start();
        view = new RoweView("localhost", null);
    }

    @AfterClass
    public static void stop() {
        if (daemon != null) daemon.stop(0);
    }

    /** Every test starts from the picture, opened through the open button. */
    @Before
    public void open() throws Exception {
        // Started before the handler, since the handler does not return until the file chooser is
        // approved.
        Thread t = answer(picture);
        view.jButton1_actionPerformed(null);
        t.join();
    }

    /** Answers the next dialog: a file chooser with the given file, a message or question with OK. */
    static Thread answer(final File file) {
        // Polls the open windows up to 200 times, 50 ms apart (about 10 s), and answers only the
        // first showing dialog that holds a chooser or option pane; if none appears it ends
        // without answering.
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; i < 200; i++) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            final Component c = find(w);
                            if (c != null) {
                                try {
                                    // The component is changed on the event thread, and
                                    // invokeAndWait keeps this thread alive until that is done, so
                                    // the test's join() waits for the answer.
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            if (c instanceof JFileChooser) {
                                                ((JFileChooser)c).setSelectedFile(file);
                                                ((JFileChooser)c).approveSelection();
                                            } else {
                                                // Recorded before setValue closes the pane, so the
                                                // test can check the question or report text.
                                                message = String.valueOf(((JOptionPane)c).getMessage());
                                                ((JOptionPane)c).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                return;
                            }
                        }
                    }
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                }
            }
        };
        t.start();
        return t;
    }

    /**
     * Depth-first search of the component tree that returns the first chooser or option pane, or
     * null.
     */
    static Component find(Component c) {
        if (c instanceof JFileChooser || c instanceof JOptionPane) return c;
        if (c instanceof Container) {
            for (Component k : ((Container)c).getComponents()) {
                Component f = find(k);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Dispatches straight to the panel with button 1 held, so the listeners run on the calling
     * thread and the test can check state right after.
     */
    static void mouse(int id, int x, int y) {
        view.jPanel1.dispatchEvent(new MouseEvent(view.jPanel1, id, System.currentTimeMillis(),
                MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * A press, a single drag step to the end point and a release there.
     */
    static void drag(int x1, int y1, int x2, int y2) {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    static int rgb(BufferedImage img, int x, int y) {
        // Drops the alpha byte so pixels compare equal to the colour constants.
        return img.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void colourModeReportsTheSelectionsColours() throws Exception {
        // Two presses put the panel in colour_choose mode; a third press at the end switches back
        // and labels the button View.
        view.jButton16_actionPerformed(null);
        view.jButton16_actionPerformed(null);
        assertTrue(view.jPanel1.modus == "colour_choose");
        // Started before the drag, because the drag ends in a report dialog that blocks until
        // answered.
        Thread t = answer(null);
        drag(160, 110, 240, 190);
        t.join();
        // The reported values are GREEN's components.
        assertTrue(message, message.contains("Red: 20\nGreen: 180\nBlue: 40"));
        view.jButton16_actionPerformed(null);
        assertEquals("View", view.jButton16.getText());
    }

    /** The real start with a session id the daemon doesn't know: the viewer's message and exit code 1. */
    @Test
    public void anUnknownSessionEndsTheStartWithAMessage() throws Exception {
        File err = new File(tmp.getRoot(), "err.txt");
        // Runs the viewer's main in a new JVM with the same java binary and class path, so its
        // exit code and error output can be read; s404x is a session id the daemon does not know.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), RoweView.class.getName(), "localhost", "s404x")
                .redirectError(err).start();
        assertEquals(1, p.waitFor());
        String text = new String(java.nio.file.Files.readAllBytes(err.toPath()), "UTF-8");
        assertTrue(text, text.contains("no connection to the image daemon on localhost"));
    }

    @Test
    public void deleteGoesBackToTheDaemonsImage() {
        // The scan's width; the status line gives 200 / 72 x 25.4 = 70.6 mm and 100 / 72 x 25.4 =
        // 35.3 mm.
        view.jButton5_actionPerformed(null);
        assertEquals(200, view.jPanel1.getInfo().width);
        assertEquals(" Original: 70.6 x 35.3 (mm)   Resolution: 72 dpi", view.statusbar.getText());
    }

    @Test
    public void mouseMoveShowsTheColourUnderTheCursor() {
        // Panel point 200,150 falls on the green square and 20,20 on the red half; each component
        // is padded to three digits.
        mouse(MouseEvent.MOUSE_MOVED, 200, 150);
        assertEquals("RGB: 020,180,040", view.rgb_values.getText());
        mouse(MouseEvent.MOUSE_MOVED, 20, 20);
        assertEquals("RGB: 200,030,030", view.rgb_values.getText());
    }

    @Test
    public void openShowsTheWholeImage() {
        ImageInfo info = view.jPanel1.getInfo();
        assertEquals("png", info.fileformat);
        assertEquals(400, info.width);
        assertEquals(300, info.height);
        // 400 / 72 x 25.4 = 141.1 mm and 300 / 72 x 25.4 = 105.8 mm.
        assertEquals(" Original: 141.1 x 105.8 (mm)   Resolution: 72 dpi", view.statusbar.getText());
        // A w of 0 means no section is set.
        assertEquals(0, view.jPanel1.w);
    }

    @Test
    public void printAndSaveOnTheDaemonWriteJobFiles() throws Exception {
        // Both handlers ask a question first; each helper thread answers OK and records the
        // question.
        Thread t = answer(null);
        view.jButton3_actionPerformed(null);
        t.join();
        assertEquals("Save image to file?", message);
        t = answer(null);
        view.jButton4_actionPerformed(null);
        t.join();
        assertEquals("Print image to rowe_printer?", message);
        File[] files = jobs.listFiles();
        // Sorting fixes the order: the save job named file- comes before the printer job named
        // rowe_printer-.
        java.util.Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].getName().startsWith("file-"));
        assertTrue(files[1].getName().startsWith("rowe_printer-"));
        BufferedImage printed = ImageIO.read(files[1]);
        assertEquals(400, printed.getWidth());
        // The printed job is the full 400-wide picture, so its centre 200,150 lies in the green
        // square.
        assertEquals(GREEN, rgb(printed, 200, 150));
        assertEquals("file", view.jPanel1.img_interface.getPrinterParam().get("value"));
    }

    @Test
    public void saveLocallyWritesTheShownSection() throws Exception {
        // Narrows the shown section to 300x240 starting at 50,30, the same step
        // panZoomAndUndoMoveTheSection checks; the save then writes only that section.
        view.jButton6_actionPerformed(null);
        Thread t = answer(new File(tmp.getRoot(), "local"));
        view.jButton2_actionPerformed(null);
        t.join();
        // The chooser was given local; the saved file has .tif added.
        BufferedImage saved = ImageIO.read(new File(tmp.getRoot(), "local.tif"));
        assertEquals(300, saved.getWidth());
        assertEquals(240, saved.getHeight());
        // Saved pixel 0,0 is picture 50,30 (red), 100,70 is 150,100 (the green square's corner)
        // and 150,0 is 200,30 (blue).
        assertEquals(RED, rgb(saved, 0, 0));
        assertEquals(GREEN, rgb(saved, 100, 70));
        assertEquals(BLUE, rgb(saved, 150, 0));
    }

    @Test
    public void selectionInViewModeShowsTheSection() {
        drag(100, 50, 300, 200);
        ImagePanel p = view.jPanel1;
        assertEquals(100, p.x);
        assertEquals(50, p.y);
        assertEquals(214, p.w);
        assertEquals(150, p.h);
        // The section is 214 x 150 pixels: 214 / 72 x 25.4 = 75.5 mm and 150 / 72 x 25.4 = 52.9
        // mm.
        assertEquals("Section: 75.5 x 52.9 (mm)", view.image_data.getText());
    }

    @Test
    public void windowCloseEndsTheSession() throws Exception {
        // Closing disposes the window and ends its session on the daemon, so the next call on the
        // same interface is refused.
        view.jButton17_actionPerformed(null);
        assertFalse(view.isDisplayable());
        try {
            view.jPanel1.img_interface.getPrinterParam();
            fail("session still open");
        } catch (ImageInterfaceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown session"));
        }
    }

    @Test
    public void panZoomAndUndoMoveTheSection() {
        ImagePanel p = view.jPanel1;
        // Each step starts from the one before: jButton6 gives a 300-wide section at x 50,
        // jButton9 moves it 50 right, jButton11 moves it 30 down and jButton12 moves it 30 back
        // up.
        view.jButton6_actionPerformed(null);
        assertEquals(50, p.x);
        assertEquals(300, p.w);
        view.jButton9_actionPerformed(null);
        assertEquals(100, p.x);
        view.jButton11_actionPerformed(null);
        assertEquals(60, p.y);
        view.jButton12_actionPerformed(null);
        assertEquals(30, p.y);
        view.jButton7_actionPerformed(null);
        assertEquals(0, p.x);
        assertEquals(6, p.y);
        assertEquals(360, p.w);
        // Clears the section back to w 0, the state openShowsTheWholeImage sees right after
        // opening.
        view.jButton13_actionPerformed(null);
        assertEquals(0, p.w);
    }
}
