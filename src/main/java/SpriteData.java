import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds the image and animation data of a sprite sheet. The data can be read
 * in two formats: a compact one, read in blocks, from which mirrored copies of
 * the animations are built, and a legacy one, read byte by byte.
 * 
 */
public final class SpriteData {
	/* Part table, four bytes per part */
	public byte[] table;
	/** Reference to the image loaded. */
	public Image image;
	/** Animation headers, leading to... */
	public byte[][] headers;
	/** ...animation frames. */
	public byte[][][] parts;
	/** Random start offset that Scene.registerUnit gives each unit's sheet. */
	public int animOffset;

	/**
	 * Default constructor.
	 */
	public SpriteData() {

	}

	/**
	 * Construct a new SpriteData out of a resource in the compact format.
	 * 
	 * @param image
	 *            the image to use.
	 * @param file
	 *            the file to load from.
	 */
	public SpriteData(Image image, String file) {
		try {
			DataInputStream f = new DataInputStream(this.getClass().getResourceAsStream("/" + file));
			readCompact(image, f);
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Construct a new SpriteData out of an image resource and a data resource
	 * in the legacy format.
	 * 
	 * @param image
	 *            the image resource to load.
	 * @param file
	 *            the file to load from.
	 */
	public SpriteData(final String image, String file) {
		try {
			InputStream f = this.getClass().getResourceAsStream("/" + file);
			readLegacy(Image.createImage("/" + image), f);
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load the compact data from the stream into this class. Every animation
	 * read is stored together with a horizontally mirrored copy.
	 * 
	 * @param image
	 *            the image to use.
	 * @param f
	 *            the stream to load from.
	 */
	private void readCompact(Image image, DataInputStream f) {
		int b = 0;
		int x = 0;
		int y = 0;
		byte[] tmp = null;

		this.image = image;

		try {
			b = f.read();
			// The first byte is the number of entries in the part table; each entry takes four
			// bytes, so 3 entries read 12 bytes.
			table = new byte[b * 4];
			tmp = new byte[table.length];
			f.readFully(tmp, 0, tmp.length);

			for (int m = 0; m < b; m++) {
				table[m * 4 + 0] = tmp[m * 4 + 0];
				table[m * 4 + 1] = tmp[m * 4 + 1];
				table[m * 4 + 2] = tmp[m * 4 + 2];
				table[m * 4 + 3] = tmp[m * 4 + 3];
			}

			tmp = null;

			y = f.read();
			// Slots are doubled so that every animation read has a mirrored copy, e.g. 4 stored
			// animations give 8 slots.
			headers = new byte[y * 2][];
			parts = new byte[y * 2][][];
			// The step of two with two inner passes reads y animations in total, pairing each read
			// slot with a mirror two slots away.
			for (int m = 0; m < y; m += 2) {
				for (int n = 0; n < 2; n++) {
					// Slot of the animation read; its mirror goes two slots away
					int my = 2;
					if (n == 0) {
						// Pass 0 fills slot 2m and its mirror 2m+2; pass 1 fills slot 2m+3 and its
						// mirror 2m+1, so m=0 covers slots 0 to 3.
						my = m * 2;
					} else {
						my = m * 2 + 3;
					}

					x = f.read();

					// Subtract the first frame which only gives preinfo
					x--;

					headers[my] = new byte[6 * x];
					parts[my] = new byte[x][];
					headers[my + (n < 1 ? 2 : -2)] = new byte[6 * x];
					parts[my + (n < 1 ? 2 : -2)] = new byte[x][];

					byte anchorX = (byte) f.read();
					byte anchorY = (byte) f.read();

					// The offsets of the previous frame are needed to turn absolute points into
					// deltas.
					byte[][][] pointList = new byte[y * 2][x][2];

					for (int p = 0; p < x; p++) {
						// Read/advance the header
						byte[] headerBuffer = new byte[6];
						f.readFully(headerBuffer, 0, headerBuffer.length);
						headers[my][p * 6 + 0] = headerBuffer[0];
						headers[my][p * 6 + 1] = headerBuffer[1];
						headers[my + (n < 1 ? 2 : -2)][p * 6 + 1] = headers[my][p * 6 + 1];
						headers[my][p * 6 + 2] = headerBuffer[2];
						headers[my + (n < 1 ? 2 : -2)][p * 6 + 2] = headers[my][p * 6 + 2];
						headers[my][p * 6 + 3] = headerBuffer[3];
						headers[my + (n < 1 ? 2 : -2)][p * 6 + 3] = headers[my][p * 6 + 3];
						// The mirrored first header byte is the third byte minus the original
						// first, e.g. 20 - 5 gives 15.
						headers[my + (n < 1 ? 2 : -2)][p * 6 + 0] = (byte) (headers[my + (n < 1 ? 2 : -2)][p * 6 + 2] - headers[my][p * 6 + 0]);

						pointList[my][p][0] = headerBuffer[4];
						pointList[my][p][1] = headerBuffer[5];

						if (p == 0) {
							// The first frame is offset from the anchor; later frames are offset
							// from the frame before.
							headers[my][p * 6 + 4] = (byte) (pointList[my][p][0] - anchorX);
							headers[my][p * 6 + 5] = (byte) (pointList[my][p][1] - anchorY);
						} else {
							headers[my][p * 6 + 4] = (byte) (pointList[my][p][0] - pointList[my][p - 1][0]);
							headers[my][p * 6 + 5] = (byte) (pointList[my][p][1] - pointList[my][p - 1][1]);
						}
						// The mirror negates the horizontal offset and keeps the vertical one.
						headers[my + (n < 1 ? 2 : -2)][p * 6 + 4] = (byte) (-headers[my][p * 6 + 4]);
						headers[my + (n < 1 ? 2 : -2)][p * 6 + 5] = headers[my][p * 6 + 5];

						// Number of parts in this frame
						b = f.read();
						parts[my][p] = new byte[b * 4];
						parts[my + (n < 1 ? 2 : -2)][p] = new byte[b * 4];

						byte[] partBuffer = new byte[b * 4];
						f.readFully(partBuffer, 0, partBuffer.length);
						for (int q = 0; q < b; q++) {
							parts[my][p][q * 4 + 0] = partBuffer[q * 4 + 0];
							parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 0] = parts[my][p][q * 4 + 0];
							parts[my][p][q * 4 + 1] = partBuffer[q * 4 + 1];
							parts[my][p][q * 4 + 2] = partBuffer[q * 4 + 2];
							parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 2] = parts[my][p][q * 4 + 2];
							parts[my][p][q * 4 + 3] = partBuffer[q * 4 + 3];

							// The fourth part byte is a transform code from 0 to 7; the mirror
							// maps 0 and 4, 1 and 7, 2 and 6, 3 and 5 onto each other.
							switch (parts[my][p][q * 4 + 3]) {
							case 0:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 4;
								// The mirrored x becomes minus the sum of the original x and the
								// part's size from the table. Codes 0, 2, 4 and 6 use table byte
								// 2, and codes 1, 3, 5 and 7 use table byte 3, e.g. x 3 with size
								// 10 gives -13.
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 1:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 7;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							case 2:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 6;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 3:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 5;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							case 4:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 0;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 5:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 3;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							case 6:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 2;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 7:
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 1;
								parts[my + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[my][p][q * 4 + 1] + table[parts[my + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load the legacy data from the stream into this class.
	 * 
	 * @param image
	 *            the image to use.
	 * @param f
	 *            the stream to load from.
	 */
	private void readLegacy(Image image, InputStream f) {
		int b = 0;
		int x = 0;
		int y = 0;

		this.image = image;

		try {
			b = f.read();
			// Same layout as the compact format, but read one byte at a time and without mirrored
			// copies.
			table = new byte[b * 4];

			for (int m = 0; m < b; m++) {
				table[m * 4 + 0] = (byte) f.read();
				table[m * 4 + 1] = (byte) f.read();
				table[m * 4 + 2] = (byte) f.read();
				table[m * 4 + 3] = (byte) f.read();
			}

			y = f.read();
			headers = new byte[y][];
			parts = new byte[y][][];
			for (int m = 0; m < y; m++) {
				x = f.read();

				// Subtract the first frame which only gives preinfo
				x--;

				headers[m] = new byte[6 * x];
				parts[m] = new byte[x][];

				byte anchorX = (byte) f.read();
				byte anchorY = (byte) f.read();

				byte[][][] pointList = new byte[y][x][2];

				for (int n = 0; n < x; n++) {
					headers[m][n * 6 + 0] = (byte) f.read();
					headers[m][n * 6 + 1] = (byte) f.read();
					headers[m][n * 6 + 2] = (byte) f.read();
					headers[m][n * 6 + 3] = (byte) f.read();
					pointList[m][n][0] = (byte) f.read();
					pointList[m][n][1] = (byte) f.read();

					if (n == 0) {
						headers[m][n * 6 + 4] = (byte) (pointList[m][n][0] - anchorX);
						headers[m][n * 6 + 5] = (byte) (pointList[m][n][1] - anchorY);
					} else {
						// As in the compact format, each frame offset is relative to the one
						// before it.
						headers[m][n * 6 + 4] = (byte) (pointList[m][n][0] - pointList[m][n - 1][0]);
						headers[m][n * 6 + 5] = (byte) (pointList[m][n][1] - pointList[m][n - 1][1]);
					}

					// Number of parts in this frame
					b = f.read();
					parts[m][n] = new byte[b * 4];
					for (int p = 0; p < b; p++) {
						parts[m][n][p * 4 + 0] = (byte) f.read();
						parts[m][n][p * 4 + 1] = (byte) f.read();
						parts[m][n][p * 4 + 2] = (byte) f.read();
						parts[m][n][p * 4 + 3] = (byte) f.read();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
