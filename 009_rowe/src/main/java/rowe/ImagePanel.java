/*
 * Shows an image obtained from an ImageInterface inside a Swing panel and lets the user zoom, pan,
 * select regions and sample colours with the mouse. The displayed section is tracked in
 * source-image pixels as x, y, w, h. A press, drag and release turns the on-screen rectangle into
 * those coordinates, and ImageInterface.getImage(x, y, w, h, w_out) supplies the new displayed
 * image. Each change first copies the section into the old_* fields, so undo and the error paths
 * can restore it. After each new image, pixel_grabbing refreshes the pixels array, which the
 * motion listeners read to update red, green and blue for rgb_values. initImage must run once the
 * panel has its size, because it sets image, panel_proportion and panel_height, which the
 * listeners depend on.
 */
package rowe;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Image panel class.
 */

public
class ImagePanel
    extends JPanel
{
    //屏幕显示的图像
    private
    Image image;
    /**
     * Section fetched in colour_choose mode; it is only analysed by colour_choose and is never
     * painted.
     */
    private
    Image image2;
    /**
     * Stays null if ImageInterface.get throws in the constructor, because the error is only
     * printed.
     */
    public
    ImageInterface img_interface;
    public
    RoweView rowe_view;

    /**
     * start is set by a left press and current by each drag. When both are non-null,
     * paintComponent draws the selection rectangle, and the release handler sets both back to
     * null.
     */
    private
    Point start = null, current = null; //选择窗口，框选，起点终电坐标，当前电坐标
    /**
     * Size and ARGB pixels of the image as last grabbed, stored row by row, so the pixel at panel
     * point (px, py) is pixels[py * imgw + px].
     */
    int imgw, imgh, pixels[];
    /**
     * 128 is the grey value written to all three channels whenever a pixel lookup or grab fails.
     */
    int blue = 128, red = 128, green = 128, pixel = 0;
    /**
     * x, y, w, h are the shown section in source-image pixels, and w = h = 0 means the whole image
     * (see reset). The old_* fields hold the values from before the latest press, pan, zoom or
     * undo.
     */
    int x, y, w, h, w_out, old_x, old_y, old_w, old_h, old_w_out;
    /**
     * factor is the source width per displayed pixel of the whole image, set on release.
     * cut_factor is the section width per displayed pixel, or 1 for the whole image. cut_factor
     * stays 0 until the first release, which zoom_plus checks.
     */
    float factor = 0, cut_factor;
    boolean cut_out = false; //true once a section of the image is shown
    /**
     * Width divided by height of the panel, recorded in initImage.
     */
    float panel_proportion; //为面板宽高比

    int panel_height; //为面板高
    /**
     * Set true by Refresh when it fetched a section and false when it rebuilt the preview;
     * showCompleteImage reads it.
     */
    boolean full_image = true;
    /**
     * The release handler branches on the values "view", "select" and "colour_choose".
     */
    String modus = "view"; //mouse select

    /**
     * Written by the select and colour_choose branch of the release handler; the view branch uses
     * a local variable of the same name.
     */
    double proportion;

    public
    void change_modus(String s)
    {
        modus = s;
        // Entering select mode zeroes w_out; the next release sets it again when the selection
        // ratio differs from the panel ratio.
        if (modus == "select")
        {
            this.w_out = 0;
        }

    }

    /**
     * Sets the bounds, obtains the ImageInterface for the file and options, and registers the
     * mouse listeners. It loads no picture itself, so initImage has to follow.
     */
    ImagePanel(String file_name, Rectangle b, String options)
    {
        this.setBounds(b);
        try
        {
            this.img_interface = ImageInterface.get(file_name,options);
        }
        catch (IOException ex)
        {
            System.out.println(ex.getMessage());
        }
        catch (ImageInterfaceException ex)
        {
            System.out.println(ex.getMessage());
        }

        //鼠标按键按下
        this.addMouseListener(
            new MouseAdapter()
        {
            @Override
            public
            void mousePressed(MouseEvent e)
            {
                // Every press, whatever the button, snapshots the section so that a failed or
                // too-small release can restore it.
                old_x = x;
                old_y = y;
                old_w = w;
                old_h = h;
                old_w_out = w_out;
                if (e.getButton() != MouseEvent.BUTTON3) //不是右键
                {
                    if (e.getButton() == MouseEvent.BUTTON1) //是左键
                    {
                        if (image != null)
                        {
                            // A selection starts only on a left press over a loaded image. A left
                            // click without a drag leaves current null, so the release hits a
                            // NullPointerException, which the catch below turns into a message and
                            // a restore.
                            start = e.getPoint(); //设置起电点
                        }
                    }

                }

            }

            //鼠标按键松开
            @Override
            public
            void mouseReleased(MouseEvent e)
            {
                try
                {
                    // Because the press copied x into old_x, this leaves x and y unchanged; its
                    // effect is to mark cut_out whenever the shown section starts at a nonzero x.
                    if (old_x != 0)
                    {
                        x = old_x;
                        y = old_y;
                        cut_out = true;
                    }

                    // The non-left-button return comes after the cut_out update above, so that
                    // update applies to every release.
                    if (e.getButton() != MouseEvent.BUTTON1) //不是左键
                    {
                        return;
                    }
                    if (image == null)
                    {
                        return;
                    }
                    ImageInfo img_info = img_interface.getImageInfo();
                    //if image is new:
                    //x y w h = 0

                    if (cut_out == false)
                    {
                        // Whole image: panel offsets are added to an origin of 0 and are scaled
                        // later by factor.
                        cut_factor = 1;
                        x = 0;
                        y = 0;
                    }
                    else
                    {
                        // Section shown: panel pixels become source pixels at once. For example, w
                        // = 2000 shown 800 wide gives 2.5, so a panel offset of 100 adds 250 to x.
                        cut_factor = (float) w / (float) image.getWidth(null);
                    }

                    // Normalises the drag to a top-left corner and a size, whatever the drag
                    // direction. The offset is added to the current origin because the selection
                    // lies inside the shown section.
                    if (start.x > current.x)
                    {
                        x += (int) ( (float) current.x * cut_factor);
                        w = start.x - current.x;
                    }
                    else
                    {
                        x += (int) ( (float) start.x * cut_factor);
                        w = current.x - start.x;
                    }

                    if (start.y > current.y)
                    {
                        // Only the vertical end is clamped, to 0 above and panel_height below;
                        // horizontal ends are used as dragged.
                        if (current.y < 0)
                        {
                            current.y = 0;
                        }

                        y += (int) ( (float) current.y * cut_factor);
                        h = start.y - current.y;
                    }
                    else
                    {
                        if (current.y > panel_height)
                        {
                            current.y = panel_height;
                        }

                        y += (int) ( (float) start.y * cut_factor);
                        h = current.y - start.y;
                    }

                    // Source pixels per displayed pixel of the whole preview, for example 4000 /
                    // 800 = 5.
                    factor = (float) img_info.width / image.getWidth(null);

                    // Whole image: all four values are still in panel pixels, so all are scaled by
                    // factor. For example, a drag from (100,50) to (300,150) with factor 5 gives
                    // x=500, y=250, w=1000, h=500. For a section, x and y were already scaled by
                    // cut_factor, so only w and h are scaled here.
                    if (cut_out == false)
                    {
                        x = (int) ( (float) x * factor);
                        y = (int) ( (float) y * factor);
                        h = (int) ( (float) h * factor);
                        w = (int) ( (float) w * factor);
                    }
                    else
                    {
                        w = (int) ( (float) w * cut_factor);
                        h = (int) ( (float) h * cut_factor);
                    }
                    // The first value is the whole image's width over height; the second is the
                    // selection's.
                    float selection_proportion = ( (float) img_info.width / (float) img_info.height);
                    float width_height_proportion = (float) w / (float) h;

                    if (modus == "view")
                    {

                        // View mode makes the selection match the panel's shape. A selection wider
                        // than the panel gets its h raised to w / panel_proportion, and w_out
                        // becomes the panel width. If that h exceeds the image height, h ends as
                        // the full image height.
                        if (width_height_proportion > panel_proportion)
                        {
                            h = (int) ( (float) w / panel_proportion);
                            w_out = getWidth();
                            if (h > img_info.height)
                            {
                                h = img_info.height - y;
                                h = img_info.height;
                            }
                        }
                        // A selection taller than the panel gets its w raised to h ×
                        // panel_proportion; for example, with an 800x600 panel, w=300 and h=600
                        // become w=800. If w then exceeds the image width, the section spans the
                        // full width from x=0, and w_out becomes the panel height × w/h.
                        if (width_height_proportion < panel_proportion)
                        {
                            w = (int) (h * panel_proportion);
                            w_out = getWidth();
                            if (img_info.width > img_info.height)
                            {
                                w = (int) (h * panel_proportion);
                            }
                            if (h > img_info.height)
                            {
                                h = (int) (w / selection_proportion);
                            }
                            if (w > img_info.width)
                            {
                                x = 0;
                                w = img_info.width;
                                double proportion = (double) w / (double) h;
                                proportion *= getHeight();
                                w_out = (int) proportion;
                            }
                        }
                    }

                    //非预览模式
                    if (modus == "select" || modus == "colour_choose")
                    {
                        //panel_propotion 为屏幕长宽比
                        //width_height_proportion 为框选长宽比
                        //原图长宽比 selection_proportion
                        //到了框选事件出时 x y w h 为图像皆纹理坐标
                        //需要计算出框选后的元图像高

                        if (width_height_proportion > panel_proportion)
                        {
                            //会出出问题宽度过大超出图像范围
                            w_out = getWidth();
                        }
                        // Select and colour_choose modes keep the dragged shape. A taller
                        // selection gets w_out = w/h × panel height; for example, w=400 and h=800
                        // in a 600-high panel give 300. A wider selection gets the panel width.
                        if (width_height_proportion < panel_proportion)
                        {
                            proportion = (double) (w) /
                                (double) (h);
                            proportion = proportion * (double) getHeight();
                            w_out = (int) (proportion);
                        }
                        // An unset old_w_out is replaced by the panel width, so a later undo has a
                        // usable value.
                        if (old_w_out == 0)
                        {
                            old_w_out = getWidth();
                        }
                    }

                    // Moves the section back so it ends at the bottom or right edge of the image
                    // instead of running past it.
                    if (y + h > img_info.height)
                    {
                        y = img_info.height - h;
                    }

                    if (x + w > img_info.width)
                    {
                        x = img_info.width - w;
                    }

                    // Debug trace of the computed section on standard output.
                    System.out.println("x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ", factor: " + factor + ", cut_factor: " + cut_factor + ", w_out: " + w_out);
                    //if selection > image

                    if (x + w > img_interface.getImageInfo().width)
                    {
                        w = img_interface.getImageInfo().width - x;
                    }
                    if (y + h > img_interface.getImageInfo().height)
                    {
                        h = img_interface.getImageInfo().height - y;
                    }

                    try
                    {
                        // A zero width or height happens when both drag ends share a coordinate,
                        // or when scaling truncates a value to 0. The section is then restored and
                        // the user is told the selection is too small.
                        if (h != 0 && w != 0)
                        {
                            // Normal modes display the fetched section. colour_choose fetches into
                            // image2, shows its colour statistics, and then restores the snapshot
                            // with cut_out false and cut_factor 1, so the displayed image and
                            // section stay as before.
                            if (modus != "colour_choose")
                            {
                                setCursor(new Cursor(
                                    Cursor.WAIT_CURSOR));
                                image = img_interface.getImage(x, y, w, h, w_out);
                                cut_out = true;
                            }
                            else
                            {
                                setCursor(new Cursor(
                                    Cursor.WAIT_CURSOR));
                                image2 = img_interface.getImage(x, y, w, h, w_out);
                                colour_choose();
                                x = old_x;
                                y = old_y;
                                w = old_w;
                                h = old_h;
                                cut_factor = 1;
                                cut_out = false;
                            }

                        }
                        else
                        {
                            x = old_x;
                            y = old_y;
                            w = old_w;
                            h = old_h;
                            show_Messages(Language.__("selection_too_small"));
                        }
                    }
                    catch (ImageInterfaceException ex)
                    {
                        System.out.println(ex.getMessage());
                    }
                    //re-set
                    start = null;
                    current = null;
                    //恢复默认状态
                    repaint();
                    setCursor(new Cursor(
                        Cursor.DEFAULT_CURSOR));

                    // The displayed image may have changed, so the pixel array is grabbed again
                    // before any more colour lookups. This also replaces the image2 pixels that
                    // colour_choose left in the array.
                    pixel_grabbing();
                }
                catch (NullPointerException ex)
                {
                    show_Messages(Language.__("cannot_zoom_section"));
                    x = old_x;
                    y = old_y;
                    w = old_w;
                    h = old_h;
                    setCursor(new Cursor(
                    Cursor.DEFAULT_CURSOR));
                    start = null;
                    current = null;
                    repaint();
                    pixel_grabbing();
                }
            }
        });

        //拖拽事件
        this.addMouseMotionListener(
            new MouseMotionAdapter()
        {
            @Override
            public
            void mouseDragged(MouseEvent e)
            {
                // During a selection, each drag moves the rectangle's end and repaints it; the
                // colour under the pointer is then sampled as in mouseMoved.
                if (start != null)
                {
                    current = e.getPoint();
                    repaint();
                }

                try
                {
                    // Looks up the grabbed pixel under the pointer. Negative or too-large indexes,
                    // or a null array, throw and are caught below, which sets grey 128.
                    if (imgw >= imgh)
                    {
                        pixel = (pixels[e.getY() * imgw + e.getX()]);
                    }
                    else
                    {
                        pixel = (pixels[e.getY() * imgw + e.getX()]);
                    }
                }
                catch (Exception ex)
                {
                    red = 128;
                    blue = 128;
                    green = 128;
                    return;
                }

                // Splits the ARGB int into 8-bit channels; for example, 0xFF3366CC gives red 51,
                // green 102, blue 204.
                int a = (pixel >> 24) & 0xff;
                red = (pixel >> 16) & 0xff;
                green = (pixel >> 8) & 0xff;
                blue = pixel & 0xff;

            }

        });

        // A separate listener samples the colour on plain moves with the same lookup, so the RGB
        // readout follows the pointer without a button held.
        this.addMouseMotionListener(
            new MouseMotionAdapter()
        {
            @Override
            public
            void mouseMoved(MouseEvent e)
            {
                try
                {
                    if (imgw >= imgh)
                    {
                        pixel = (pixels[e.getY() * imgw + e.getX()]);
                    }
                    else
                    {
                        pixel = (pixels[e.getY() * imgw + e.getX()]);
                    }
                }
                catch (Exception ex)
                {
                    red = 128;
                    blue = 128;
                    green = 128;
                    return;
                }

                int a = (pixel >> 24) & 0xff;
                red = (pixel >> 16) & 0xff;
                green = (pixel >> 8) & 0xff;
                blue = pixel & 0xff;

            }

        });

    }

    /**
     * Asks the interface for a preview sized to the panel, records the panel ratio and height, and
     * loads the preview as the displayed image. It then grabs its pixels and returns "ready". The
     * panel must already have a nonzero size, or the ratio divides by zero.
     */
    public
    String initImage(boolean refresh)
    {
        try
        {
            // Timestamps printed before and after makePreview show how long the preview took.
            System.out.println(new Date().getTime());
            img_interface.makePreview(getWidth(), getHeight());
            System.out.println(new Date().getTime());
            panel_proportion = (float) getWidth() / (float) getHeight();
            panel_height = getHeight();
            image = img_interface.getPreview();
        }
        catch (ImageInterfaceException ex) {
            System.out.println(ex.getMessage());
        }

        if (image != null)
        {
            // Waits until the preview is fully loaded, so that getWidth(null) and getHeight(null)
            // in pixel_grabbing and the release handler return real sizes; an interruption ends
            // the JVM.
            MediaTracker mt = new MediaTracker(this);
            mt.addImage(image, 0);
            try
            {
                mt.waitForID(0);
            }
            catch (InterruptedException ex)
            {
                System.err.println(ex);
                System.exit(1);
            }
        }

        // delete_image passes false and repaints on its own after reset.
        if (refresh)
        {
            repaint();
        }

        pixel_grabbing();

        return "ready";
    }

    /**
     * Pans the shown section by half its size: direction 1 decreases x, 2 increases x, 3 decreases
     * y and 4 increases y. Nothing moves unless a section is shown (cut_out), although the
     * snapshot is still taken.
     */
    public
    void showBeside(int direction)
    {
        old_x = x;
        old_y = y;
        old_w = w;
        old_h = h;

        old_w_out = w_out;

        ImageInfo img_info = img_interface.getImageInfo();

        // Image pixels left to the right of and below the section, used to decide whether a half
        // step would pass the edge.
        int dist_right = img_info.width - (x + w);
        int dist_bottom = img_info.height - (y + h);

        if (cut_out)
        {
            switch (direction)
            {
                case 1:
                    // If a full section width is not left on that side, the section snaps to the
                    // edge. For example, with w=400, x=300 becomes 0, while x=1000 becomes 800.
                    if (x < w)
                    {
                        x = 0;
                    }
                    else
                    {
                        x = x - (w / 2);
                    }
                    break;
                case 2:
                    if (dist_right < w)
                    {
                        x = img_info.width - w;
                    }
                    else
                    {
                        x = x + (w / 2);
                    }

                    break;
                case 3:
                    if (y < h)
                    {
                        y = 0;
                    }
                    else
                    {
                        y = y - (h / 2);
                    }
                    break;
                case 4:
                    if (dist_bottom < h)
                    {
                        y = img_info.height - h;
                    }
                    else
                    {
                        y = y + (h / 2);
                    }
                    break;
                default:
                    break;
            }

            try
            {
                // Size and w_out are unchanged, so only the origin of the fetched section differs.
                image = img_interface.getImage(x, y, w, h, w_out);
            }
            catch (ImageInterfaceException ex)
            {
                System.out.println(ex.getMessage());
            }
            repaint();
            pixel_grabbing();
            System.out.println("x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ", factor: " + factor + ", cut_factor: " + cut_factor);
        }

    }

    //图像放大
    public
    void zoom_plus()
    {

        // Shrinks the section around its centre. Each side loses a fifth, or a quarter along the
        // longer side, and the origin moves in by half of that. For example, 4000x3000 at 0,0
        // gives w_per=1000 and h_per=600, so x=500, y=300, w=3000 and h=2400.
        cut_out = true;
        old_x = x;
        old_y = y;
        old_w = w;
        old_h = h;

        old_w_out = w_out;

            double percent_proportion=0;
        //if w or h == 0

        ImageInfo img_info = img_interface.getImageInfo();
        // No section yet, so zooming starts from the full image size.
        if (w == 0 || h == 0)
        {
            w = img_info.width;
            h = img_info.height;
        }

        //找出图像边长差
        int w_per = w / 5;
        int h_per = h / 5;

        if (w < h)
        {
            h_per = h / 4;
        }
        if (w > h)
        {
            w_per = w / 4;

        }

        int x_per = w_per / 2;
        int y_per = h_per / 2;
        x += x_per;
        y += y_per;

        //纵向图像
        if (w < h)
        {
            //重新计算图像大小
            w = w - w_per;
            // Portrait: w_out becomes the new width-to-height ratio times the panel width.
            h = h - h_per;
            percent_proportion = (double)w / (double)h;//宽高比
            percent_proportion=percent_proportion* getWidth();
            w_out = (int)percent_proportion;
        }

        //如果为横向图像
        if (w >= h)
        {
            // Landscape or square: w_out is the panel width. This test uses the values already
            // shrunk above.
            w = w - w_per;
            h = h - h_per;
            percent_proportion = (double)h / (double)w;
            w_out = getWidth();

        }
        try
        {
            // The section is fetched when no release has set cut_factor yet, or when cut_factor
            // exceeds 0.1 and a side is over 10 pixels. Otherwise the user is asked whether to
            // load the complete image instead.
            if (cut_factor == 0 || ( (cut_factor > 0.1) && (w > 10 ||
                h > 10)))
            {

                image = img_interface.getImage(x, y, w, h, w_out);

            }
            else
            {

                if (JOptionPane.showConfirmDialog(null,
                    Language.__("cannot_zoom_section") + " " +
                    Language.__("load_compete_image"),
                    Language.__("ROWE-View Message"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                {
                    // Shows the full image at panel width and puts the pre-zoom section values
                    // back.
                    image = img_interface.getImage(0, 0, img_info.width, img_info.height, getWidth());
                    x = old_x;
                    y = old_y;
                    w = old_w;
                    h = old_h;
                }

            }
        }
        catch (ImageInterfaceException ex)
        {
            System.out.println(ex.getMessage());
        }

        repaint();
        pixel_grabbing();
    }

    /**
     * Grows the section by a fifth on each axis around its centre, clamped to the image. For
     * example, x=500, y=300, w=3000, h=2400 on a 4000x3000 image gives x=200, y=60, w=3600,
     * h=2880.
     */
    public
    void zoom_minus()
    {
        old_x = x;
        old_y = y;
        old_w = w;
        old_h = h;

        old_w_out = w_out;

        ImageInfo img_info = img_interface.getImageInfo();
        if (w == 0 || h == 0)
        {
            w = img_info.width;
            h = img_info.height;
        }

        //找出图像边长差
        int w_per = w / 5;
        int h_per = h / 5;

        int x_per = w_per / 2;
        int y_per = h_per / 2;
        x -= x_per;
        y -= y_per;
        // Clamps the origin at 0 before the size grows, so a section near the top-left corner
        // grows only toward the bottom and right.
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        w += w_per;
        h += h_per;
        if (w > img_info.width)
        {
            w = img_info.width;
        }
        if (h > img_info.height)
        {
            h = img_info.height;
        }

        // If the grown section still runs past an edge, its origin on that axis goes back to 0;
        // the earlier clamps keep w and h within the image size, so it then fits.
        if (x + w > img_info.width)
        {
            x = 0;
        }
        if (y + h > img_info.height)
        {
            y = 0;
        }

        double percent_proportion = 0;
        // Only for portrait sections is w_out recomputed, as w × panel height / h. For example,
        // w=600 and h=1200 in a 600-high panel give 300. Otherwise the previous w_out is reused.
        if (h > w)
        {
            percent_proportion = (double) h / (double) getHeight();
            w_out = (int) ( (double) w / percent_proportion);

        }

        try
        {
            image = img_interface.getImage(x, y, w, h, w_out);
        }
        catch (ImageInterfaceException ex)
        {
            System.out.println(ex.getMessage());
        }
        repaint();
        pixel_grabbing();
    }

    /**
     * Reloads the section saved before the last change, or the whole image when nothing was saved.
     * It then makes that section current, so a second undo reloads the same section again.
     */
    public
    void undo()
    {
        ImageInfo img_info = img_interface.getImageInfo();
        //if image is new:
        if (old_w == 0 || old_h == 0)
        {
            old_x = 0;
            old_y = 0;
            old_w = img_info.width;
            old_h = img_info.height;

            // With no snapshot, the current w_out is used as the width for the whole-image
            // request.
            old_w_out = w_out;
        }

        try
        {
            image = img_interface.getImage(old_x, old_y, old_w, old_h, old_w_out);
        }
        catch (ImageInterfaceException ex)
        {
            System.out.println(ex.getMessage());
        }
        repaint();
        pixel_grabbing();
        // The section fields are updated after the fetch and repaint; w_out keeps its current
        // value and is not restored from old_w_out.
        x = old_x;
        y = old_y;
        w = old_w;
        h = old_h;
    }

    /**
     * show_Messages
     *
     * @param message String
     */
    public
    void show_Messages(String message)
    {
        // Modal information dialog whose title comes from Language.__ for that key.
        JOptionPane.showMessageDialog(null, message, Language.__("ROWE-View Message"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rebuilds the preview when init is set, or when a full picture is wanted and full_image is
     * set. Otherwise it shows the preview already held by the interface without rebuilding it. In
     * every case reset clears the section afterwards, so later selections count from the whole
     * image.
     */
    public
    void showCompleteImage(boolean show_full_picture, boolean init)
    {
        //re-init needed?
        if (init)
        {
            initImage(true);
        }
        else if (show_full_picture && full_image == true)
        {
            initImage(true);
        }
        else
        {
            image = img_interface.getPreview();
            repaint();
        }

        reset();

        pixel_grabbing();
    }

    public
    void reset()
    {
        // Clears the section and its snapshot but leaves w_out, factor and cut_factor as they
        // were.
        cut_out = false;
        x = 0;
        y = 0;
        w = 0;
        h = 0;
        old_x = 0;
        old_y = 0;
        old_w = 0;
        old_h = 0;
    }

    //---------------------
    public
    ImageInfo getInfo()
    {
        // Each call asks the interface afresh; the panel keeps no copy of the image info.
        return img_interface.getImageInfo();
    }

    /**
     * Builds the status text from the original size in millimetres, as pixels / dpi × 25.4, and
     * the horizontal resolution. For example, 3000 px at 300 dpi gives 254.0 mm. Both sides use
     * x_res.
     */
    public
    String statusbar()
    {

        int bild_breite_px;
        int bild_hoehe_px;
        int x_res_dpi;
        double bild_breite_mm;
        double bild_hoehe_mm;

        String s = "";

        ImageInfo img_info = getInfo();

        bild_breite_px = img_info.width;
        bild_hoehe_px = img_info.height;
        x_res_dpi = img_info.x_res;

        //1 inch = 2,54cm -- 1 dpi = 1 p / 2,54cm
        bild_breite_mm = ((double) bild_breite_px / x_res_dpi * 2.54) * 10;
        bild_hoehe_mm = ((double) bild_hoehe_px / x_res_dpi * 2.54) * 10;

        //insert image format information

        double runden_breite = 0;
        double runden_hoehe = 0;
        // Rounds to one decimal by scaling by 10, rounding and dividing; a non-positive width
        // leaves both values at 0.
        if (bild_breite_mm > 0)
        {
            runden_breite = bild_breite_mm * 10;
            runden_breite = Math.round(runden_breite);
            runden_breite = runden_breite / 10;

            runden_hoehe = bild_hoehe_mm * 10;
            runden_hoehe = Math.round(runden_hoehe);
            runden_hoehe = runden_hoehe / 10;
        }

        s = " Original: " + runden_breite +
            " x " +
            runden_hoehe + " (mm)";
        s += "   " + Language.__("resolution") + ": " + Math.round(x_res_dpi) + " dpi";

        return s;
    }

    /**
     * Returns {horizontal source pixels per panel pixel, x, vertical scale, y, displayed image
     * width, displayed image height}. For the whole image, one scale from the longer side fills
     * both scale slots; for example, 4000x3000 in an 800-wide panel gives 5.0 for both. Negative x
     * or y are clamped to 0 in the fields as well.
     */
    public
    double[] cursorposition()
    {
        Object pos_x = null;
        double pos[] = new double[6];

        if (w == 0 && h == 0)
        {
            ImageInfo img_info = getInfo();
            if (img_info.width >= img_info.height)
            {

                pos[0] = (double) img_info.width / (double) getWidth();
                pos[2] = (double) img_info.width / (double) getWidth();


            }
            else
            {
                pos[2] = (double) img_info.height / (double) getHeight();
                pos[0] = (double) img_info.height / (double) getHeight();


            }

            pos[1] = 0;
            pos[3] = 0;
        }
        else
        {
            pos[0] = (double) w / (double) getWidth();

            if (x < 0)
            {
                x = 0;
            }
            pos[1] = x;
            pos[2] = (double) h / (double) getHeight();

            if (y < 0)
            {
                y = 0;
            }
            pos[3] = y;
        }

        try
        {
            // If no image is loaded, the exception path reports the displayed size as 0 x 0.
            pos[4] = image.getWidth(null);
            pos[5] = image.getHeight(null);
        }
        catch (Exception ex)
        {
            pos[4] = 0;
            pos[5] = 0;
        }

        return pos;
    }

    //格式化图像长宽大小
    public
    String image_data()
    {
        String s = "";

        int x_res_dpi;
        double bild_breite_mm;
        double bild_hoehe_mm;
        ImageInfo img_info = getInfo();

        x_res_dpi = img_info.x_res;

        bild_breite_mm = ((double) w / x_res_dpi * 2.54) * 10;
        bild_hoehe_mm = ((double) h / x_res_dpi * 2.54) * 10;

        //insert image format information
        double runden_breite = 0;
        double runden_hoehe = 0;
        if (bild_breite_mm > 0)
        {
            runden_breite = bild_breite_mm * 10;
            runden_breite = Math.round(runden_breite);
            runden_breite = runden_breite / 10;

            runden_hoehe = bild_hoehe_mm * 10;
            runden_hoehe = Math.round(runden_hoehe);
            runden_hoehe = runden_hoehe / 10;
        }

        s = Language.__("cut") + ": " + runden_breite +
            " x " + runden_hoehe + " (mm)";

        return s;
    }

    public
    String rgb_values()
    {
        // Pads each channel to three digits; for example, 5, 42 and 200 give "RGB: 005,042,200".
        String r = Integer.toString(red);
        String g = Integer.toString(green);
        String b = Integer.toString(blue);
        String s = "";

        if (red < 10)
        {
            r = "00" + red; //numbers  < 10 have only 1 position number
        }
        if (red < 100 && red >= 10)
        {
            r = "0" + red; //numbers  < 100 have only 2 position number
        }

        if (green < 10)
        {
            g = "00" + green; //numbers  < 10 have only one position
        }
        if (green < 100 && green >= 10)
        {
            g = "0" + green; //numbers  < 100 have only 2 position number
        }

        if (blue < 10)
        {
            b = "00" + blue; //numbers  < 10 have only one position
        }
        if (blue < 100 && blue >= 10)
        {
            b = "0" + blue; //numbers  < 100 have only 2 position number
        }
        s = "RGB: " + r + "," + g + "," + b;

        return s;
    }

    /**
     * 用于显示上一次图片信息
     * @return String
     */
    public
    String old_image_data()
    {
        // The size is cut to whole millimetres by the int casts rather than rounded, and the label
        // is the fixed text "Cut" rather than a Language entry.
        String s = "";
        int x_res_dpi;
        double bild_breite_mm;
        double bild_hoehe_mm;

        ImageInfo img_info = getInfo();

        x_res_dpi = img_info.x_res;

        bild_breite_mm = ((double) old_w / x_res_dpi * 2.54) * 10;
        bild_hoehe_mm = ((double) old_h / x_res_dpi * 2.54) * 10;

        //insert image format information

        s = "Cut: " + (int) bild_breite_mm + " x " + (int) bild_hoehe_mm + " (mm)";

        return s;
    }

    @Override
    public
    void paintComponent(Graphics g)
    {
        // The image is drawn at its own size at the top-left corner; any scaling to the panel
        // comes from the size the interface returned.
        super.paintComponent(g);
        if (image != null)
        {
            g.drawImage(image, 0, 0, null);
        }

        if (start != null && current != null)
        {
            // Normalises the two corners the same way as the release handler, so the rectangle
            // drawn matches the area that will be selected.
            int selw = 0,
                selh = 0,
                sx = 0,
                sy = 0;
            if (start.x > current.x)
            {
                sx = current.x;
                selw = start.x - current.x;
            }
            else
            {
                sx = start.x;
                selw = current.x - start.x;
            }
            if (start.y > current.y)
            {
                sy = current.y;
                selh = start.y - current.y;
            }
            else
            {
                sy = start.y;
                selh = current.y - start.y;
            }
            g.setColor(
                new Color(120, 0, 36));
            g.drawRect(sx, sy, selw, selh);
        }
    }

    /**
     * The no-argument constructor leaves img_interface null, so methods that use it need the other
     * constructor.
     */
    public
    ImagePanel()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private
    void jbInit() throws Exception
    {
    }

    //scale between source pixels and displayed pixels
    float image_factor()
    {
        // Gives the ratio the release handler uses: for a shown section, section width per
        // displayed pixel, and otherwise image width per displayed pixel. For example, 4000 / 800
        // = 5.0.
        ImageInfo img_info = img_interface.getImageInfo();
        float factor;
        if (cut_out)
        {
            factor = (float) w / (float) image.getWidth(null);
        }
        else
        {
            factor = (float) img_info.width / (float) image.getWidth(null);
        }
        return factor;
    }

    public
    void startPrint(final String action)
    {
        try
        {
            // Passes the current section to the interface; for the whole image, w and h are 0
            // here.
            img_interface.printImage(action, x, y, w, h);
        }
        catch (ImageInterfaceException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public
    void Save(String path)
    {
        try
        {
            // Saves using the current section coordinates, which are all 0 when the whole image is
            // shown.
            img_interface.saveImage(path, x, y, w, h);
        }
        catch (ImageInterfaceException ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    //preview to normal
    public
    String Refresh()
    {
        // A section with a known w_out is fetched again and full_image is set. Otherwise the
        // preview is rebuilt and full_image is cleared, which showCompleteImage later checks.
        if (w != 0 && h != 0 && w_out != 0)
        {
            try
            {
                image = img_interface.getImage(x, y, w, h, w_out);
            }
            catch (ImageInterfaceException ex)
            {
                System.out.println(ex.getMessage());
            }
            repaint();
            full_image = true;
        }
        else
        { //create preview
            initImage(true);
            full_image = false;
        }
        pixel_grabbing();
        return "ready";
    }

    public
    void pixel_grabbing()
    {
        try
        {

            // A null image throws here, and the outer catch sets the RGB values to grey, leaving
            // pixels and its sizes as before.
            imgh = image.getHeight(null);
            imgw = image.getWidth(null);
            pixels = new int[imgw * imgh];
            // Fills a fresh array with the whole image, starting at offset 0 with scan width imgw,
            // which matches the lookup pixels[y * imgw + x].
            final PixelGrabber pg = new PixelGrabber(image, 0, 0, imgw, imgh,
                                                     pixels, 00000,
                                                     imgw);

            try
            {
                pg.grabPixels();
            }
            catch (InterruptedException ex)
            {
                System.out.println("Error getting pixels");
            }
        }
        catch (Exception ex)
        {
            red = 128;
            green = 128;
            blue = 128;
        }
    }

    /**
     * Grabs every pixel of image2 and shows each channel's average, minimum and maximum in a
     * dialog. imgw and imgh are taken from image, but pixels is replaced with image2's data; the
     * release handler calls pixel_grabbing afterwards to make them match again.
     */
    public
    void colour_choose()
    {
        int ired = 0, igreen = 0, iblue = 0;
        try
        {
            imgh = image.getHeight(null);
            imgw = image.getWidth(null);

            // The buffer is sized from image2's own width × height, and image2 is grabbed with
            // that width as scan width.
            int grab_w = image2.getWidth(null);
            int grab_h = image2.getHeight(null);
            pixels = new int[grab_w * grab_h];
            img_interface.getImageInfo();

            // The buffer and the scan width come from image2's own size, so each row lands at
            // index row × grab_w.
            final PixelGrabber pg = new PixelGrabber(image2, 0, 0, grab_w, grab_h,
                pixels,
                0, grab_w);

            setCursor(new Cursor(
                Cursor.DEFAULT_CURSOR));

            try
            {
                pg.grabPixels();
            }
            catch (InterruptedException ex)
            {
                System.out.println("Error getting pixels");
            }
        }
        catch (Exception ex)
        {
            int r = 128;
            int g = 128;
            int b = 128;
        }
        //for loop

        int pixel_rgb_b = 0;
        int pixel_rgb_r = 0;
        int pixel_rgb_g = 0;

        int b_last = 0;
        int b_first = 255;

        int r_last = 0;
        int r_first = 255;

        int g_last = 0;
        int g_first = 255;

        // Each pixel adds its channels to the running sums and tightens the per-channel minimum
        // (starting at 255) and maximum (starting at 0).
        for (int i = 0; i < pixels.length; i++)
        {
            try
            {
                pixel = (pixels[i]);
            }
            catch (Exception ex)
            {
                int a = 128;
                int red = 128;
                int green = 128;
            }

            // Channels are taken from the packed ARGB value; for example, 0xFF102030 gives r=16,
            // g=32, b=48.
            int a = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;

            pixel_rgb_r += r;
            pixel_rgb_b += b;
            pixel_rgb_g += g;

            //determine the highest and smallest of the three colors

            if (r_last < r)
            {
                r_last = r;
            }
            if (r_first > r)
            {
                r_first = r;
            }

            if (g_last < g)
            {
                g_last = g;
            }
            if (g_first > g)
            {
                g_first = g;
            }

            if (b_last < b)
            {
                b_last = b;
            }
            if (b_first > b)
            {
                b_first = b;
            }

        }

        //平均值
        int colour_average_g = pixel_rgb_g / pixels.length;
        // Integer division truncates the averages; for example, red values 10, 20 and 25 average
        // to 55 / 3 = 18.
        int colour_average_r = pixel_rgb_r / pixels.length;
        int colour_average_b = pixel_rgb_b / pixels.length;

        show_Messages(Language.__("average") + "\n" +
                      Language.__(
            "red") + ": " + colour_average_r
                      + "\n" +
                      Language.__(
            "green") + ": " + colour_average_g
                      + "\n" + Language.__("blue") + ": " + colour_average_b +
                      "\n\n" +
                      Language.__("min_max") + "\n" + Language.__(
                      "red") + ": " + r_first + " / " + r_last +
                      "\n" +
                      Language.__("green") + ": " + g_first + " / " +
                      g_last + "\n" +
                      Language.__("blue") + ": " + b_first + " / " +
                      b_last);

    }

    //resets the loaded image, rebuilds the preview and repaints the panel

    public
    void delete_image()
    {
        // The interface's image is reset before initImage, so the preview is built from the reset
        // state. Any exception while rebuilding is only printed, and the panel state is still
        // cleared and repainted.
        img_interface.resetImage();

        try
        {
            initImage(false);
        }
        catch (Exception e)
        {
            System.out.println("Error: delete_image");
        }
        reset();
        repaint();

    }

}
