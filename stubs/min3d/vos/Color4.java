/* Stand-in for the min3d 3D library (modified version): an RGBA colour, 0-255 per channel. */
package min3d.vos;

public class Color4 {
	public int r = 255;
	public int g = 255;
	public int b = 255;
	public int a = 255;

	public void setAll(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
