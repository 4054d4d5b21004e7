package rowe.daemon;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for one session of the rowe-core image daemon (the scanner's image server that the
 * rowe viewer talks to): the image posted to it, its filter settings and its print parameters,
 * with the image work done by javax.imageio.
 */
class Session {
    /** Resolution reported when the image file names none. */
    static final int DEFAULT_DPI = 72;

    /** The posted file, decoded by load(); null until an image is posted or after a reset. */
    byte[] posted;
    BufferedImage image;
    String format;
    int xRes, yRes;
    Vector activeFilters = new Vector();
    Hashtable filterParams = new Hashtable();
    Hashtable printParams = new Hashtable();

    Session() {
        param("printer", "file", new String[] {"file", "rowe_printer"});
        param("file_format", "tiff", new String[] {"tiff", "jpeg"});
        param("email", "", null);
        param("source_x", new Integer(0), null);
        param("source_y", new Integer(0), null);
        param("source_w", new Integer(0), null);
        param("source_h", new Integer(0), null);
    }

    private void param(String key, Object value, String[] values) {
        Hashtable p = new Hashtable();
        p.put("value", value);
        p.put("type", value instanceof Integer ? "int" : "string");
        if (values != null) {
            Vector v = new Vector();
            for (int i = 0; i < values.length; i++) v.add(values[i]);
            p.put("values", v);
        }
        printParams.put(key, p);
    }

    /** Decodes the given file into the session's current image, with its format and resolution. */
    void load(byte[] data) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) throw new IOException("unsupported image format");
        ImageReader reader = (ImageReader)readers.next();
        reader.setInput(in);
        image = reader.read(0);
        format = reader.getFormatName().toLowerCase();
        xRes = yRes = DEFAULT_DPI;
        IIOMetadata meta = reader.getImageMetadata(0);
        if (meta != null && meta.isStandardMetadataFormatSupported()) {
            Element tree = (Element)meta.getAsTree("javax_imageio_1.0");
            xRes = dpi(tree, "HorizontalPixelSize", xRes);
            yRes = dpi(tree, "VerticalPixelSize", yRes);
        }
        reader.dispose();
    }

    /** The standard metadata gives millimetres per pixel. */
    private static int dpi(Element tree, String name, int dflt) {
        NodeList l = tree.getElementsByTagName(name);
        if (l.getLength() == 0) return dflt;
        float mm = Float.parseFloat(((Element)l.item(0)).getAttribute("value"));
        return mm > 0 ? Math.round(25.4f / mm) : dflt;
    }

    Hashtable info() {
        Hashtable h = new Hashtable();
        h.put("fileformat", format);
        h.put("width", new Integer(image.getWidth()));
        h.put("height", new Integer(image.getHeight()));
        h.put("x_res", new Integer(xRes));
        h.put("y_res", new Integer(yRes));
        return h;
    }

    /** A section in RGB; a width or height of 0 means the whole image. */
    BufferedImage section(int x, int y, int w, int h) throws IOException {
        if (w == 0 || h == 0) {
            x = 0; y = 0; w = image.getWidth(); h = image.getHeight();
        }
        if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > image.getWidth() || y + h > image.getHeight())
            throw new IOException("400 section out of range");
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
        g.dispose();
        return out;
    }

    /** Scales down to the output width, keeping the aspect; the daemon never enlarges. */
    static BufferedImage scale(BufferedImage src, int wOut, boolean highQuality) {
        if (wOut <= 0 || wOut >= src.getWidth()) return src;
        int hOut = Math.max(1, Math.round((float)src.getHeight() * wOut / src.getWidth()));
        BufferedImage out = new BufferedImage(wOut, hOut, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (highQuality) {
            g.drawImage(src.getScaledInstance(wOut, hOut, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        } else {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(src, 0, 0, wOut, hOut, null);
        }
        g.dispose();
        return out;
    }

    Object value(String key) {
        return ((Hashtable)printParams.get(key)).get("value");
    }

    private int intValue(String key) {
        return Integer.parseInt(String.valueOf(value(key)));
    }

    /** The print section (source_x/y/w/h) encoded in the session's file_format. */
    byte[] render() throws IOException {
        BufferedImage s = section(intValue("source_x"), intValue("source_y"), intValue("source_w"), intValue("source_h"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!ImageIO.write(s, (String)value("file_format"), bos))
            throw new IOException("415 no writer for " + value("file_format"));
        return bos.toByteArray();
    }

    String mimeType() {
        return "image/" + value("file_format");
    }

    String extension() {
        return "tiff".equals(value("file_format")) ? ".tif" : ".jpg";
    }
}
