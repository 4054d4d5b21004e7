package rowe;

/**
 * The daemon's description of the current image: file format, size in pixels and resolution in dpi.
 */
public class ImageInfo{
	public String fileformat;
	public int width;
	public int height;
	public int x_res;
	public int y_res;
}
