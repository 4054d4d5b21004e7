package rowe;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
* This class provides the connection to the rowe-core daemon.
*/

public class ImageInterface {
    /**
     * XML-RPC client on port 8888 of the host. The same port also serves the HTTP data URLs built
     * below.
     */
    private XmlRpcClient xmlrpc;
    private Image preview;
    private Image image;
    private String host;
    private ImageInfo info;
    private String session_id;
    private float factor;
    private boolean prev_hq = false;
    private int high_low = 0;

    /**
     * A single shared instance, so every caller of get() works on the same connection and the same
     * image info.
     */
    static private ImageInterface me = null;

    /**
     * The first call creates the instance and fixes the host. Later calls ignore host and only
     * swap the session id, without reloading the image info.
     */
    static ImageInterface get(String host, String session_id) throws ImageInterfaceException, IOException {
        if(me == null) {
            me = new ImageInterface(host, session_id);
        }
        else {
            me.setSessionId(session_id);
        }
        return me;
    }

    /**
     * Throws unless get(host, session_id) has already created the instance.
     */
    static ImageInterface get() throws Exception {
        if (me == null) {
            throw new Exception("Interner Fehler. Noch keine Instanz erzeugt!");
        }
        return me;
    }

    /**
     * A null session_id opens a fresh session on the daemon and sets up its filters. A given id is
     * reused as it is, with no filter setup. Either way the image info is loaded at the end, so
     * construction fails if the session has no loadable image.
     */
    private ImageInterface(String host, String session_id) throws ImageInterfaceException, IOException {
        xmlrpc = new XmlRpcClient("http://"+host+":8888");
        if(session_id != null) this.session_id = session_id;
        else { 
            try {
                // Every later call passes this id as its first argument, so it has to be obtained
                // before anything else.
                this.session_id = (String)xmlrpc.execute("open", new Vector());
                {
                    /* clear the active filters and turn sharpen on */
                    Vector options = new Vector();
                    Vector active_filters = new Vector();
                    options.addElement(this.session_id);
                    // The empty list deactivates every filter before sharpen is configured.
                    options.addElement(active_filters);
                    xmlrpc.execute("image.setActiveFilters", options);

                    Hashtable ht = new Hashtable();

                    Vector parameter =  new Vector();
                    ht.put("sharpen", new Integer(1));
                    parameter.addElement(this.session_id);
                    parameter.addElement("sharpen");
                    parameter.addElement(ht);

                    xmlrpc.execute("image.setFilterParams", parameter);
                }
                {
                    Vector v = new Vector();
                    v.addElement(this.session_id);
                    v.addElement("dither_feedback");
                    Hashtable ht = (Hashtable)xmlrpc.execute("image.getFilterParams", v);
                } 
            } catch (XmlRpcException e) {
                throw new ImageInterfaceException(e.getMessage());
            }
        }
        this.host = host;
        info = new ImageInfo();
        // Fills info, which makePreview and getImage use for their bounds checks.
        load();
    }


    /**
    * If prev_hq is false, the preview is calculated with a rowe low quality mechanism.
    * If prev_hq is true, the preview is calculated with a rowe high quality mechanism.
    *
    * @param prev_hq
    */

    public void setpreview_hq(boolean prev_hq) {
            // high_low mirrors the flag as 0 or 1 for the highquality query parameter.
            this.prev_hq = prev_hq;
            if(!this.prev_hq == true) high_low = 0;
            if(this.prev_hq == true) high_low = 1;
    }
    
    /**
    * Creates a new preview image with maximal Width x-Pixel preview_width, and maximal Height x-Pixel preview_height.
    *
    * @param preview_width
    * @param preview_height
    */
    
    public void makePreview(int preview_width, int preview_height)  throws ImageInterfaceException {
        try {
            // Reloads the image info on every call, so the bounds follow whatever image the
            // session currently holds.
            load();
            // The preview is never requested wider than the image itself.
            if (preview_width > info.width)
                preview_width = info.width;
            float a = (float)info.width / info.height;
            float b = (float)preview_width / preview_height;

            // If the box is relatively wider than the image, the width is cut so the height fits
            // instead. Example: an image of 2000x1000 (a=2) and a box of 800x200 (b=4) give a
            // width of 800*2/4 = 400, so the preview is 400x200.
            if (b > a)
                preview_width = (int)(preview_width * (a / b));

            // Only the output width is sent, and the rectangle goes as zeros. Element 1 of
            // openDataURL's result is the image stream.
            InputStream pis = (InputStream)openDataURL(new URL("http://"+host+":8888/image.getFilteredData?id="+session_id+"&x=0&y=0&w=0&h=0&w_out="+preview_width+"&highquality="+high_low )).get(1);
            try {
                preview = ImageIO.read(new BufferedInputStream(pis));
            } finally {
                pis.close();
            }
        } catch (IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }
    
    /* private help function */
    
    private void setSessionId(String session_id) {
        this.session_id = session_id;
    }
    
    /**
    * Returns an ImageInfo object containing information about the current image.
    *
    * @return the image information.
    */
    
    public ImageInfo getImageInfo() {
        return info;
    }
    
    /**
    * Returns a preview image of the current image.
    *
    * @return the preview image.
    */
    
    public Image getPreview() {
        return preview;
    }
    
    /**
    * Returns the current image as an Image object according to the parameters given.
    *
    * @param x the x offset
    * @param y the y offset
    * @param w the width of the rectangle containing the image
    * @param h the height of the rectangle containing the image
    * @param out_w the width in pixels of the returned resized image 
    * @return the image.
    */
    
    public Image getImage(int x, int y, int w, int h, int out_w) throws ImageInterfaceException {
        InputStream is;
        Image scaledImage;
        Image out_scaledImage;
        Image image;
        try {
            // Negative offsets are clamped to zero before the range check. So x=-10 with w=100 is
            // checked as 0+100 against the image width.
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x+w > info.width) {
                // A rectangle reaching past the image shows an error dialog and then throws.
                JOptionPane.showMessageDialog(null,Language.__("out_of_range"),Language.__("ROWE-View Message"), JOptionPane.ERROR_MESSAGE);
                throw new ImageInterfaceException("Parameter x/w ("+x+"/"+w+") out of range (image_width: "+info.width+").");
            }
            if (y+h > info.height) {
                JOptionPane.showMessageDialog(null,Language.__("out_of_range"),Language.__("ROWE-View Message"), JOptionPane.ERROR_MESSAGE);
                throw new ImageInterfaceException("Parameter y/h ("+y+"/"+h+") out of range (image_height: "+info.height+").");
            }

            // For enlargement the daemon is still asked for out_w, and the result is then scaled
            // locally.
            if(out_w > w) { /* scale it from image.getFilteredData  to out_w */
                is = (InputStream)openDataURL(new URL("http://"+host+":8888/image.getFilteredData?id="+session_id+"&x="+x+"&y="+y+"&w="+w+"&h="+h+"&w_out="+out_w+"&highquality="+high_low)).get(1);
                try {
                    scaledImage = ImageIO.read(new BufferedInputStream(is));
                } finally {
                    is.close();
                }

                // The height h*out_w/w keeps the aspect ratio in integer arithmetic. Example:
                // w=500, h=300, out_w=1000 gives 1000x600. With w=0 and a positive out_w the
                // division throws an ArithmeticException, which is not wrapped.
                out_scaledImage = scaledImage.getScaledInstance(out_w,h*out_w/w,Image.SCALE_FAST); /*  out_w corresponds to (h*out_w/w) */

                return out_scaledImage;

            } else { /* get it directly from image.getFilteredData  */
                is = (InputStream)openDataURL(new URL("http://"+host+":8888/image.getFilteredData?id="+session_id+"&x="+x+"&y="+y+"&w="+w+"&h="+h+"&w_out="+out_w+"&highquality="+high_low )).get(1);
                // ImageIO.read returns null when no registered reader accepts the data, and that
                // null is returned as is.
                try {
                    image = ImageIO.read(new BufferedInputStream(is));
                } finally {
                    is.close();
                }
                return image;
            }
                            
        } catch (IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }
    
    /**
    * Discards the current image and session in rowe-core daemon.
    */
    
    public void resetImage() {
        // Failures are only printed to standard output, so callers never see an exception.
        Vector params = new Vector();
        params.addElement(session_id);
        try {
            xmlrpc.execute("image.resetImage", params); 
        } catch(Exception e) { System.out.println("Error: delete_image2"); }
    }

    /**
    * Loads a jpeg, tiff, cals or jpeg2000 image into the current session.
    *
    * @param file the image file
    * @return the rowe-core reply, or an empty string on failure
    */
        
    public String setImage(File file) {
        // Returns the daemon's reply text. If anything fails, it shows an error dialog and returns
        // the empty string.
        String answer="";

        try {
            /* Find out File Extension */
            String ext = null;
            String s = file.getName();
            int i = s.lastIndexOf('.');

            // i > 0 skips names that only start with a dot, and the upper bound skips a trailing
            // dot. Both count as having no extension.
            if (i > 0 &&  i < s.length() - 1)
                {
                    ext = s.substring(i+1).toLowerCase();
                }
            // The short forms and .jpeg are recognised, after lowercasing. A missing or unknown
            // extension is sent as tiff.
            if (ext == null || !ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("tif") && !ext.equals("cal") && !ext.equals("jp2")) ext = "tiff";

            if(ext.equals("tif")) /* allow both notations */
                ext = "tiff";
            if(ext.equals("jpg")) /* allow both notations */
                ext = "jpeg";
            if(ext.equals("cal")) /* allow both notations */
                ext = "cals";

            if(ext.equals("jp2"))
                ext = "jp2";
            /* Find out File Extension END */

            HttpClient client = new HttpClient();

            PostMethod post = null;
            post = new PostMethod("http://"+host+":8888/image.setImage");

            // CALS goes out as application/cals-1840, every other format as image/<ext>.
            if (!ext.equals("cals")) {
                post.setRequestHeader("Content-Type", "image/"+ext);
            } else {
                post.setRequestHeader("Content-Type", "application/"+ext+"-1840");
            }
            
            // The session travels in the Id header, not in the URL.
            post.setRequestHeader("Id", session_id);
            // The file length is declared up front as the content length of the request.
            FileInputStream fis = new FileInputStream(file);
            try {
                post.setRequestEntity(new InputStreamRequestEntity(fis, file.length()));
                client.executeMethod(post);

                answer = post.getResponseBodyAsString();
            } finally {
                post.releaseConnection();
                fis.close();
            }
            
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null,Language.__("cannot_load_file"),Language.__("ROWE-View Message"), JOptionPane.ERROR_MESSAGE);
        }
        return answer;
    }

    /**
    * Returns true if the requested option is valid with the current session_id and false otherwise.
    * Can be used to check if an option is valid with the current rowescan hardware and rowe-core configuration.
    *
    * @param option the requested option.
    * @return true if option is valid, false otherwise.
    */
        public boolean getOptions(String option) throws ImageInterfaceException {
            // Fetches the whole option list on every call and matches the exact string.
            boolean result = false;
            try
                {
                    Vector params = new Vector();
                    params.addElement(session_id);
                    List options = (List)xmlrpc.execute("system.getOptions",params);
                    if (options.contains(option)) {
                        result = true;
                    }
                }
            catch (XmlRpcException e) {
                throw new ImageInterfaceException(e.getMessage());
            } catch (IOException e){
                throw new ImageInterfaceException(e.getMessage());
            }
            return result;
        }

    /**
    * Writes a jpeg, tiff, pdf, cals or jpeg2000 image to a path set by the user.
    *
    * @param path the path of the target file
    * @param x the x offset
    * @param y the y offset
    * @param w the width of the rectangle containing the image
    * @param h the height of the rectangle containing the image
    */

    public void saveImage(String path, int x, int y, int w, int h) throws ImageInterfaceException {
        try {
            // The crop rectangle is passed as printer parameters before the file is requested. It
            // is then set back to zero so it does not stay on later jobs of the session. If a call
            // fails before the reset, the rectangle stays set.
            setPrinterParam("source_x", new Integer(x));
            setPrinterParam("source_y", new Integer(y));
            setPrinterParam("source_w", new Integer(w));
            setPrinterParam("source_h", new Integer(h));
            Vector reply = openDataURL(new URL("http://"+host+":8888/print.getFile?id="+session_id));
            InputStream is = new BufferedInputStream((InputStream)reply.get(1));
            try {
            setPrinterParam("source_x", "0");
            setPrinterParam("source_y", "0");
            setPrinterParam("source_w", "0");
            setPrinterParam("source_h", "0");
            // The extension follows the reply's MIME type, and any type not listed below is saved
            // as .jpg.
            String ext = ".jpg";
            String mime = (String)reply.get(0);
            if(mime.equals("image/tiff"))
                ext = ".tif";
            if(mime.equals("application/pdf"))
                ext = ".pdf";
            if(mime.equals("application/cals-1840"))
                ext = ".cal";

            if(mime.equals("image/jp2")) {
                ext = ".jp2";
                System.out.println("saveImage(): ext = JPEG2000");
            }


            // A path that already ends in one of these extensions (case-sensitive) is used
            // unchanged, even when that extension differs from the MIME type.
            if(path.endsWith(".jpg") || path.endsWith(".tif") || path.endsWith(".pdf") || path.endsWith(".cal") || path.endsWith(".jp2"))
                ext = "";
            FileOutputStream fos = new FileOutputStream(path+ext);
            try {
            // Copies in 1 KB chunks until read returns -1.
            byte buffer[] = new byte[1024];
            for(int i = 0; (i = is.read(buffer)) >= 0;)
                fos.write(buffer, 0, i);
            } finally {
                fos.close();
            }
            } finally {
                is.close();
            }
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        } catch(IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }
    
    /*
      get and set printer parameter
    */
    
    private void setPrinterParam(String key, Object value) throws XmlRpcException, IOException {
        // The daemon takes the session id, key and value in this order.
        Vector params = new Vector();
        params.addElement(session_id);
        params.addElement(key);
        params.addElement(value);
        xmlrpc.execute("print.setParam", params);
    }

    /** 
    * Returns a Hashtable object described by format, range, value, values, min, max, inc (if supported) and type.
    *
    * @return the printer parameters.
    */
    
    public Hashtable getPrinterParam() throws ImageInterfaceException {
        // In the reply, "value" holds the current printer name and "values" holds the list that
        // printImage splits.
        try {
            Vector params = new Vector();
            params.addElement(session_id);
            params.addElement("printer");
            return (Hashtable)xmlrpc.execute("print.getParam", params);
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        } catch(IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }

    /**
     * Same request as getPrinterParam, for the g2b_converter key.
     */
    public Hashtable getg2b_converter() throws ImageInterfaceException {
        try {
            Vector params = new Vector();
            params.addElement(session_id);
            params.addElement("g2b_converter");
            return (Hashtable)xmlrpc.execute("print.getParam", params);
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        } catch(IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }


    /** 
    * Returns a Hashtable object described by format, range, value, values, min, max, inc (if supported) and type.
    *
    * @return the current file format.
    */
    
    public Hashtable getFileFormat() throws ImageInterfaceException {
        try {
            Vector params = new Vector();
            params.addElement(session_id);
            params.addElement("file_format");
            return (Hashtable)xmlrpc.execute("print.getParam", params);
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        } catch(IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }

    /**
     * Same request, for the account_not_valid key.
     */
    public Hashtable getAccounting() throws ImageInterfaceException {
        try {
            Vector params = new Vector();
            params.addElement(session_id);
            params.addElement("account_not_valid");
            return (Hashtable)xmlrpc.execute("print.getParam", params);
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        } catch(IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }
    
    /**
    * Sends an image to the printer after the user has confirmed it.
    * If the current printer is a file, virtual or email device and action is "Print",
    * a design or rowe printer from the printer list is selected for the job.
    * Afterwards the previous printer (and file format) is set again.
    *
    * @param action "Print" or "Save"
    * @param x the x offset
    * @param y the y offset
    * @param w the width of the rectangle containing the image
    * @param h the height of the rectangle containing the image
    */
    
    public void printImage(String action,int x, int y, int w, int h) throws ImageInterfaceException {
        // The printer switch, the confirmation and the restore of the original printer all happen
        // inside this call.
        int state=0;
        boolean match=false;

        String email="";

        try {
            /* remember file_format so it can be set again afterwards */
            String ffvalue = "";
            // A missing file_format is tolerated. ffvalue then stays empty and the format is not
            // restored at the end.
            try {
                ffvalue = (String) getFileFormat().get("value");
            } catch(Exception e) {
                System.out.println("No param file_format -> do not reset ff.");
    
            }
            int send_mode = state;

            String[] printers;
            Hashtable printer_param = getPrinterParam();
            /* the printer list arrives as "[a, b, ...]": strip brackets and blanks before splitting */
            String printerobjects = (""+printer_param.get("values")).replaceAll("\\[","").replaceAll("\\]","").replaceAll(" ","");
            printers  = printerobjects.split(","); 
            // p_def_name keeps the original spelling for the restore. p_name is lowercased only
            // for the prefix tests.
            String p_name = (String)printer_param.get("value");
            String p_def_name = (String)printer_param.get("value");
            p_name = p_name.toLowerCase();
            if ( (p_name.startsWith("file") || p_name.startsWith("virtual") || p_name.startsWith("email")) && action == "Print" ) {
                // The email address is read now so it can be written back after the original
                // printer is restored.
                if (p_name.startsWith("email")){
                   Vector params = new Vector();
                    params.addElement(session_id);
                    params.addElement("email");
                   
                    Hashtable res = (Hashtable)xmlrpc.execute("print.getParam", params);
                    email = (String) res.get("value");
                }
                // The loop does not stop at a match, so the last design or rowe entry in the list
                // ends up selected. Names starting with rowesetplot are skipped.
                for(int i=0; i<printers.length; i++){
                    
                    String p_clean = printers[i].toLowerCase();
                    if((p_clean.startsWith("design") || p_clean.startsWith("rowe")) && p_clean.startsWith("rowesetplot") ==false) {
                        setPrinterParam("printer",printers[i]);
                        match = true;
                    }
                }
            }
    
            Hashtable printer_def = getPrinterParam();
            int new_selection = -1;
            // The currently selected printer, possibly just switched, is the name shown in the
            // confirmation.
            String new_label = (String)printer_def.get("value");
            if(!match || p_name.startsWith("virtual") && action == "Print" ) {
                if(( p_name.startsWith("file") || p_name.startsWith("email")) && action == "Print"  ) {
                    JOptionPane.showMessageDialog(null,Language.__("no_printer_found")+match,Language.__("ROWE-View Message"), JOptionPane.ERROR_MESSAGE);
                }
            }
            if(match || (( p_name.startsWith("file") || p_name.startsWith("email")) && action == "Save") || action == "Print") {
                if (p_name.startsWith("email") && action == "Save") {
                       Vector params = new Vector();
                        params.addElement(session_id);
                        params.addElement("email");
                       
                        Hashtable res = (Hashtable)xmlrpc.execute("print.getParam", params);
                        email = (String) res.get("value");
                }

                // -1 means the dialog was closed, 0 is OK and 2 is Cancel. A closed dialog is
                // handled like Cancel.
                int answer = JOptionPane.showConfirmDialog(null, ""+Language.__(action+"_image_to")+" "+new_label+"?",Language.__("ROWE-View Message"), JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null);
                if (answer == JOptionPane.CLOSED_OPTION) answer = JOptionPane.CANCEL_OPTION;
                if(answer != JOptionPane.CLOSED_OPTION) {
                    if (answer == JOptionPane.OK_OPTION) {
                        if (x < 0) x = 0;
                        if (y < 0) y = 0;
                        // These checks run only after confirmation. They throw without a dialog,
                        // after restoring the printer.
                        if (x+w > info.width || y+h > info.height) {
                            setPrinterParam("printer",p_def_name);
                            if (p_name.startsWith("email")) setPrinterParam("email", email);
                        }
                        if (x+w > info.width) {
                            throw new ImageInterfaceException("Parameter x/w ("+x+"/"+w+") out of range (image_width: "+info.width+").");
                        }
                        if (y+h > info.height) {
                            throw new ImageInterfaceException("Parameter y/h (" +y+"/"+h+") out of range (image_height: "+info.height+").");
                        }
    
                        // Same order as in saveImage: set the crop, start the job, then reset the
                        // crop.
                        setPrinterParam("source_x", new Integer(x));
                        setPrinterParam("source_y", new Integer(y));
                        setPrinterParam("source_w", new Integer(w));
                        setPrinterParam("source_h", new Integer(h));
                        Vector params =  new Vector();
                        params.addElement(session_id);
                        xmlrpc.execute("print.start", params);
                        /* reset aperture-rectangle */
                        setPrinterParam("source_x", "0");
                        setPrinterParam("source_y", "0");
                        setPrinterParam("source_w", "0");
                        setPrinterParam("source_h", "0");
    
                        // Restores the printer selected before the call, by its original spelling.
                        setPrinterParam("printer",p_def_name);
    
                        printer_def = getPrinterParam();
                        new_label = ((String)printer_def.get("value")).toLowerCase();
                        // Only an email device gets the saved address written back.
                        if (new_label.startsWith("email")) {
                            setPrinterParam("email", email);
                        }
    
                    } else if (answer == JOptionPane.CANCEL_OPTION) {
                        
                        setPrinterParam("printer",p_def_name); /*   hier wird der richtige drucker wieder gesetzt */
                        printer_def = getPrinterParam();
                        new_label = ((String)printer_def.get("value")).toLowerCase();
                        if (new_label.startsWith("email")) {
                            setPrinterParam("email", email);
        
                          }
                        
                    }
                    // The saved file format goes back only to file, virtual or email devices, and
                    // only if it was read at the start.
                    if (new_label.startsWith("virtual") || new_label.startsWith("file") || new_label.startsWith("email")) {
                        if(!ffvalue.equals("")) {
                            System.out.println("Set file_format to: "+ffvalue);
                            setPrinterParam("file_format", ffvalue);
                        } else
                            System.out.println("Do not (Re)set file_format.");
                    }
                }
            }
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        } catch(IOException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }
    /**
    * Closes the connection to rowe-core daemon.
    */
    
    public void close() throws ImageInterfaceException, IOException {
        // Ends the session in the daemon. The shared instance still holds the old session id.
        Vector params = new Vector();
        params.addElement(session_id);
        try {
            xmlrpc.execute("close", params);
        } 
        catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
    }
    
    /**
    * Loads the current image. This should be called after setImage.
    */
    
    protected void load() throws ImageInterfaceException, IOException {
        Hashtable result;
        Vector params = new Vector();
        params.addElement(session_id);
        try {
            // The image has to be loaded in the daemon before its info can be read.
            xmlrpc.execute("image.loadImage",params);
            xmlrpc.execute("image.getInfo", params);
            result = (Hashtable)xmlrpc.execute("image.getInfo", params);
        } catch(XmlRpcException e) {
            throw new ImageInterfaceException(e.getMessage());
        }
        // fileformat falls back to "jpeg" when the daemon omits it.
        if (result.containsKey("fileformat")) {
            info.fileformat = (String)result.get("fileformat");
        } else {
            info.fileformat = "jpeg";
        }
        // width, height, x_res and y_res must be present as Integers, or a NullPointerException or
        // ClassCastException follows.
        info.width      = ((Integer)result.get("width")).intValue();
        info.height     = ((Integer)result.get("height")).intValue();
        info.x_res      = ((Integer)result.get("x_res")).intValue();
        info.y_res      = ((Integer)result.get("y_res")).intValue();
    }
    
    /**
     * Returns a two-element Vector with the content type at 0 and the body stream at 1.
     */
    protected Vector openDataURL(URL url) throws ImageInterfaceException, IOException {
        Vector rv = new Vector();

        URLConnection con = url.openConnection();
        String type = con.getContentType();
        rv.add(type);
        if (type == null) 
            throw new ImageInterfaceException("Error getting content-type.");
        // Any text/plain reply with a Status line throws, even "Status: OK", because image data
        // was expected. Example: "Status: 404 Not found" becomes "ImageInterfaceException: 404: ",
        // since only the first word is kept and errmsg stays empty. A text/plain reply with no
        // Status line falls through and is returned as data.
        if (type.equals("text/plain")) {
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            int status = 0;
            String errmsg = "";
            
            String line = br.readLine();
            while (line != null) {
                if (line.startsWith("Status:")) {
                    String real_status = line.split(": ",2)[1];
                    if (real_status.startsWith("OK"))
                        throw new ImageInterfaceException("Invalid content-type (text/plain). Excepted image/*.");
                    real_status = real_status.split(" ", 2)[0];
                    String[] stat = real_status.split(": ",2);
                    status = Integer.parseInt(stat[0]);
                    if (stat.length == 2)  
                        errmsg = stat[1];
                    throw new ImageInterfaceException("ImageInterfaceException: "+status+": "+errmsg);
                }
                line = br.readLine();
            }
        }
        rv.add(con.getInputStream());
        return rv;
    }
    
    /**
     * Requires text/plain with an uppercase "STATUS:" line, unlike the "Status:" in openDataURL.
     * Every other line is gathered with a trailing newline.
     */
    protected Reader openTextURL(URL url) throws ImageInterfaceException, IOException {
        
        URLConnection con = url.openConnection();
        String type = con.getContentType();
        String line, data = "";
        if (type == null) 
            throw new ImageInterfaceException("Error getting content-type.");
        if (!type.equals("text/plain")) 
            throw new ImageInterfaceException("Invalid content-type.");
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        
        int status = 0;
        int status_line = 0;
        String errmsg = "";
        line = br.readLine();
        while (line != null) {
            if (line.startsWith("STATUS:")) {
                status_line = 1;
                String real_status = line.split(": ", 2)[1];
                // An OK status lets reading continue. Any other status throws, for example
                // "STATUS: 500 failed" becomes "ImageInterfaceException 2: 500: ".
                if (!real_status.startsWith("OK")) {
                    real_status = real_status.split(" ", 2)[0];
                    String[] stat = real_status.split(": ", 2);
                    status = Integer.parseInt(stat[0]);
                    if (stat.length == 2)
                        errmsg = stat[1];
                    throw new ImageInterfaceException("ImageInterfaceException 2: "+status+": "+errmsg);
                }
            } else {
                data += line+"\n";
            }
            line = br.readLine();
        }
        // A reply without any status line is rejected, even if it carried data.
        if (status_line == 0) {
            throw new ImageInterfaceException("Error: Invalid answer (no status).");
        }
        return (Reader) new StringReader(data);
    }
}
