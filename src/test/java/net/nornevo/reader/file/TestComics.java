/*
 * Builds comic files in the test process. png gives a one-colour picture, and zip, rar and
 * sevenZip write archives whose entries pair names[i] with data[i]. The rar and sevenZip methods
 * assemble their bytes in memory with three helpers: le writes little-endian fields, block
 * prefixes a RAR block with part of its CRC32, and num writes a 7z number. write then stores the
 * result, creating parent folders as needed.
 */
package net.nornevo.reader.file;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Comic files made at run time: pictures, a zip, a stored RAR 4.x and a copy-method 7z. */
public final class TestComics {

	public static byte[] png(int color) {
		// Every pixel gets the same colour, so any pixel read back from the file gives that
		// colour.
		Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static File write(File f, byte[] data) throws IOException {
		// Missing folders are made first; an existing file is overwritten.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** names[i] holds data[i]. */
	public static File zip(File f, String[] names, byte[][] data) throws IOException {
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// Entries are written in array order, and that order is what a reader sees as first.
			for (int i = 0; i < names.length; i++) {
				z.putNextEntry(new ZipEntry(names[i]));
				z.write(data[i]);
				z.closeEntry();
			}
		}
		return f;
	}

	/** RAR 4.x: marker block, archive header, one stored file header (with CRCs) per entry, end block. */
	public static File rar(File f, String[] names, byte[][] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		block(out, new byte[] { 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0 });
		for (int i = 0; i < names.length; i++) {
			byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			h.write(0x74);
			le(h, 0x8000, 2);
			// The size counts the whole block: the 30 fixed bytes written to h before the name,
			// plus the 2-byte CRC that block prepends.
			le(h, 32 + name.length, 2);
			// Entries are stored without compression, so both length fields hold the same count.
			le(h, data[i].length, 4);
			le(h, data[i].length, 4);
			h.write(0);
			le(h, crc(data[i]), 4);
			le(h, 0x5A210000L, 4);
			h.write(20);
			h.write(0x30);
			le(h, name.length, 2);
			le(h, 0x20, 4);
			h.write(name);
			block(out, h.toByteArray());
			// The entry's bytes follow its header block as they are.
			out.write(data[i]);
		}
		block(out, new byte[] { 0x7B, 0x00, 0x40, 0x07, 0x00 });
		return write(f, out.toByteArray());
	}

	/** 7z: one folder with the copy coder per entry, sizes, CRCs and names in a plain header. */
	public static File sevenZip(File f, String[] names, byte[][] data) throws IOException {
		int n = names.length;
		// packed collects every entry's bytes in order; h collects the header that describes them.
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(new byte[] { 0x01, 0x04, 0x06, 0x00 });
		num(h, n);
		h.write(0x09);
		for (byte[] d : data) {
			num(h, d.length);
			packed.write(d);
		}
		h.write(new byte[] { 0x00, 0x07, 0x0B });
		num(h, n);
		h.write(0);
		for (int i = 0; i < n; i++) {
			h.write(new byte[] { 0x01, 0x01, 0x00 });
		}
		h.write(0x0C);
		for (byte[] d : data) {
			num(h, d.length);
		}
		h.write(new byte[] { 0x00, 0x08, 0x0A, 0x01 });
		for (byte[] d : data) {
			le(h, crc(d), 4);
		}
		h.write(new byte[] { 0x00, 0x00, 0x05 });
		num(h, n);
		ByteArrayOutputStream nm = new ByteArrayOutputStream();
		nm.write(0);
		// Each name is UTF-16LE with a terminating zero character, after one leading zero byte.
		// For NAMES this comes to 1 + 22 + 14 + 14 = 51 bytes, so num writes its size as one byte.
		for (String s : names) {
			nm.write((s + "\0").getBytes(StandardCharsets.UTF_16LE));
		}
		h.write(0x11);
		num(h, nm.size());
		h.write(nm.toByteArray());
		h.write(new byte[] { 0x00, 0x00 });
		byte[] header = h.toByteArray();
		ByteArrayOutputStream start = new ByteArrayOutputStream();
		// The packed bytes sit between this start field block and the header, so packed.size()
		// gives the header's offset past the start fields.
		le(start, packed.size(), 8);
		le(start, header.length, 8);
		le(start, crc(header), 4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4 });
		// The CRC over the 20 start bytes comes before them in the file.
		le(out, crc(start.toByteArray()), 4);
		out.write(start.toByteArray());
		out.write(packed.toByteArray());
		out.write(header);
		return write(f, out.toByteArray());
	}

	private static void block(ByteArrayOutputStream out, byte[] rest) throws IOException {
		// Only the low 16 bits of the CRC32 are kept.
		le(out, crc(rest) & 0xFFFF, 2);
		out.write(rest);
	}

	/**
	 * Values below 0x80 take one byte. Larger ones take 0xFF followed by 8 little-endian bytes;
	 * for example, 200 becomes FF C8 00 00 00 00 00 00 00.
	 */
	private static void num(ByteArrayOutputStream out, long v) {
		if (v < 0x80) {
			out.write((int) v);
		} else {
			out.write(0xFF);
			le(out, v, 8);
		}
	}

	private static void le(ByteArrayOutputStream out, long v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// The lowest byte comes first; for example, le(out, 0x1234, 2) writes 34 12.
			out.write((int) (v >>> (8 * i)) & 0xFF);
		}
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	private TestComics() {
	}
}
