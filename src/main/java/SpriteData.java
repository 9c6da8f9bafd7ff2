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
		int count = 0;
		int frameCount = 0;
		int animCount = 0;
		byte[] tmp = null;

		this.image = image;

		try {
			count = f.read();
			// The first byte is the number of entries in the part table; each entry takes four
			// bytes, so 3 entries read 12 bytes.
			table = new byte[count * 4];
			tmp = new byte[table.length];
			f.readFully(tmp, 0, tmp.length);

			for (int m = 0; m < count; m++) {
				table[m * 4 + 0] = tmp[m * 4 + 0];
				table[m * 4 + 1] = tmp[m * 4 + 1];
				table[m * 4 + 2] = tmp[m * 4 + 2];
				table[m * 4 + 3] = tmp[m * 4 + 3];
			}

			tmp = null;

			animCount = f.read();
			// Slots are doubled so that every animation read has a mirrored copy, e.g. 4 stored
			// animations give 8 slots.
			headers = new byte[animCount * 2][];
			parts = new byte[animCount * 2][][];
			// The step of two with two inner passes reads animCount animations in total, pairing each read
			// slot with a mirror two slots away.
			for (int m = 0; m < animCount; m += 2) {
				for (int n = 0; n < 2; n++) {
					// Slot of the animation read; its mirror goes two slots away
					int slot = 2;
					if (n == 0) {
						// Pass 0 fills slot 2m and its mirror 2m+2; pass 1 fills slot 2m+3 and its
						// mirror 2m+1, so m=0 covers slots 0 to 3.
						slot = m * 2;
					} else {
						slot = m * 2 + 3;
					}

					frameCount = f.read();

					// Subtract the first frame which only gives preinfo
					frameCount--;

					headers[slot] = new byte[6 * frameCount];
					parts[slot] = new byte[frameCount][];
					headers[slot + (n < 1 ? 2 : -2)] = new byte[6 * frameCount];
					parts[slot + (n < 1 ? 2 : -2)] = new byte[frameCount][];

					byte anchorX = (byte) f.read();
					byte anchorY = (byte) f.read();

					// The offsets of the previous frame are needed to turn absolute points into
					// deltas.
					byte[][][] pointList = new byte[animCount * 2][frameCount][2];

					for (int p = 0; p < frameCount; p++) {
						// Read/advance the header
						byte[] headerBuffer = new byte[6];
						f.readFully(headerBuffer, 0, headerBuffer.length);
						headers[slot][p * 6 + 0] = headerBuffer[0];
						headers[slot][p * 6 + 1] = headerBuffer[1];
						headers[slot + (n < 1 ? 2 : -2)][p * 6 + 1] = headers[slot][p * 6 + 1];
						headers[slot][p * 6 + 2] = headerBuffer[2];
						headers[slot + (n < 1 ? 2 : -2)][p * 6 + 2] = headers[slot][p * 6 + 2];
						headers[slot][p * 6 + 3] = headerBuffer[3];
						headers[slot + (n < 1 ? 2 : -2)][p * 6 + 3] = headers[slot][p * 6 + 3];
						// The mirrored first header byte is the third byte minus the original
						// first, e.g. 20 - 5 gives 15.
						headers[slot + (n < 1 ? 2 : -2)][p * 6 + 0] = (byte) (headers[slot + (n < 1 ? 2 : -2)][p * 6 + 2] - headers[slot][p * 6 + 0]);

						pointList[slot][p][0] = headerBuffer[4];
						pointList[slot][p][1] = headerBuffer[5];

						if (p == 0) {
							// The first frame is offset from the anchor; later frames are offset
							// from the frame before.
							headers[slot][p * 6 + 4] = (byte) (pointList[slot][p][0] - anchorX);
							headers[slot][p * 6 + 5] = (byte) (pointList[slot][p][1] - anchorY);
						} else {
							headers[slot][p * 6 + 4] = (byte) (pointList[slot][p][0] - pointList[slot][p - 1][0]);
							headers[slot][p * 6 + 5] = (byte) (pointList[slot][p][1] - pointList[slot][p - 1][1]);
						}
						// The mirror negates the horizontal offset and keeps the vertical one.
						headers[slot + (n < 1 ? 2 : -2)][p * 6 + 4] = (byte) (-headers[slot][p * 6 + 4]);
						headers[slot + (n < 1 ? 2 : -2)][p * 6 + 5] = headers[slot][p * 6 + 5];

						// Number of parts in this frame
						count = f.read();
						parts[slot][p] = new byte[count * 4];
						parts[slot + (n < 1 ? 2 : -2)][p] = new byte[count * 4];

						byte[] partBuffer = new byte[count * 4];
						f.readFully(partBuffer, 0, partBuffer.length);
						for (int q = 0; q < count; q++) {
							parts[slot][p][q * 4 + 0] = partBuffer[q * 4 + 0];
							parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 0] = parts[slot][p][q * 4 + 0];
							parts[slot][p][q * 4 + 1] = partBuffer[q * 4 + 1];
							parts[slot][p][q * 4 + 2] = partBuffer[q * 4 + 2];
							parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 2] = parts[slot][p][q * 4 + 2];
							parts[slot][p][q * 4 + 3] = partBuffer[q * 4 + 3];

							// The fourth part byte is a transform code from 0 to 7; the mirror
							// maps 0 and 4, 1 and 7, 2 and 6, 3 and 5 onto each other.
							switch (parts[slot][p][q * 4 + 3]) {
							case 0:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 4;
								// The mirrored x becomes minus the sum of the original x and the
								// part's size from the table. Codes 0, 2, 4 and 6 use table byte
								// 2, and codes 1, 3, 5 and 7 use table byte 3, e.g. x 3 with size
								// 10 gives -13.
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 1:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 7;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							case 2:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 6;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 3:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 5;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							case 4:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 0;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 5:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 3;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 3]);
								break;
							case 6:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 2;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
										* 4 + 0]
										* 4 + 2]);
								break;
							case 7:
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 3] = 1;
								parts[slot + (n < 1 ? 2 : -2)][p][q * 4 + 1] = (byte) -(parts[slot][p][q * 4 + 1] + table[parts[slot + (n < 1 ? 2 : -2)][p][q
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
		int count = 0;
		int frameCount = 0;
		int animCount = 0;

		this.image = image;

		try {
			count = f.read();
			// Same layout as the compact format, but read one byte at a time and without mirrored
			// copies.
			table = new byte[count * 4];

			for (int m = 0; m < count; m++) {
				table[m * 4 + 0] = (byte) f.read();
				table[m * 4 + 1] = (byte) f.read();
				table[m * 4 + 2] = (byte) f.read();
				table[m * 4 + 3] = (byte) f.read();
			}

			animCount = f.read();
			headers = new byte[animCount][];
			parts = new byte[animCount][][];
			for (int m = 0; m < animCount; m++) {
				frameCount = f.read();

				// Subtract the first frame which only gives preinfo
				frameCount--;

				headers[m] = new byte[6 * frameCount];
				parts[m] = new byte[frameCount][];

				byte anchorX = (byte) f.read();
				byte anchorY = (byte) f.read();

				byte[][][] pointList = new byte[animCount][frameCount][2];

				for (int n = 0; n < frameCount; n++) {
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
					count = f.read();
					parts[m][n] = new byte[count * 4];
					for (int p = 0; p < count; p++) {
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
