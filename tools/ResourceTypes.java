import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step, run by the pom after aapt: gives the packaged resources the type numbers of R.java.
 * aapt always makes attr type 1, while R.java starts with drawable at 1, so res/values/public.xml
 * pins every resource one type higher; this moves attr to the last type and every other type one
 * down, in resources.arsc (type names, type chunks) and in the references of the compiled XML files.
 * The values in resources.arsc are plain strings and booleans, so they need no change.
 * Usage: java tools/ResourceTypes.java PACKAGE.ap_
 */
public class ResourceTypes {
	private static int typeCount;

	public static void main(String[] args) throws Exception {
		File apk = new File(args[0]);
		File out = new File(args[0] + ".tmp");
		try (ZipFile zip = new ZipFile(apk); ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out.toPath()))) {
			byte[] arsc = zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes();
			fixTable(ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN));
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				byte[] data = entry.getName().equals("resources.arsc") ? arsc : zip.getInputStream(entry).readAllBytes();
				if (entry.getName().endsWith(".xml"))
					fixXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
				ZipEntry copy = new ZipEntry(entry.getName());
				copy.setMethod(entry.getMethod());
				if (entry.getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					copy.setSize(data.length);
					copy.setCompressedSize(data.length);
					copy.setCrc(crc.getValue());
				}
				zos.putNextEntry(copy);
				zos.write(data);
				zos.closeEntry();
			}
		}
		Files.move(out.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static int newType(int type) {
		return type == 1 ? typeCount : type - 1;
	}

	/** Renumbers the types of the one package chunk, and puts attr's chunks last in it. */
	private static void fixTable(ByteBuffer b) {
		int pkg = b.getShort(2) & 0xffff;
		pkg += b.getInt(pkg + 4); // past the global string pool
		int pkgSize = b.getInt(pkg + 4);
		int typeStrings = pkg + b.getInt(pkg + 268);
		typeCount = b.getInt(typeStrings + 8);
		// The string offsets follow the pool's header: rotating them renames type i+1 to name i+1.
		int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
		int attrName = b.getInt(offsets);
		for (int i = 0; i < typeCount - 1; i++)
			b.putInt(offsets + 4 * i, b.getInt(offsets + 4 * (i + 1)));
		b.putInt(offsets + 4 * (typeCount - 1), attrName);
		b.putInt(typeStrings + 16, b.getInt(typeStrings + 16) & ~1); // no longer sorted

		ByteArrayOutputStream others = new ByteArrayOutputStream();
		ByteArrayOutputStream attrs = new ByteArrayOutputStream();
		int start = pkg + (b.getShort(pkg + 2) & 0xffff);
		start += b.getInt(start + 4); // type strings
		start += b.getInt(start + 4); // key strings
		for (int pos = start; pos < pkg + pkgSize; pos += b.getInt(pos + 4)) {
			int type = b.getShort(pos) == 0x0201 || b.getShort(pos) == 0x0202 ? b.get(pos + 8) & 0xff : 0;
			if (type != 0)
				b.put(pos + 8, (byte) newType(type));
			(type == 1 ? attrs : others).write(b.array(), pos, b.getInt(pos + 4));
		}
		others.writeBytes(attrs.toByteArray());
		System.arraycopy(others.toByteArray(), 0, b.array(), start, others.size());
	}

	/** Renumbers the type of every reference to this package in the attributes of a compiled XML. */
	private static void fixXml(ByteBuffer b) {
		for (int pos = b.getShort(2) & 0xffff; pos < b.limit(); pos += b.getInt(pos + 4)) {
			if (b.getShort(pos) != 0x0102) // start element
				continue;
			int ext = pos + (b.getShort(pos + 2) & 0xffff);
			int attrSize = b.getShort(ext + 10) & 0xffff;
			int count = b.getShort(ext + 12) & 0xffff;
			for (int i = 0, at = ext + (b.getShort(ext + 8) & 0xffff); i < count; i++, at += attrSize) {
				int dataType = b.get(at + 15);
				int data = b.getInt(at + 16);
				if ((dataType == 1 || dataType == 2) && data >>> 24 == 0x7f)
					b.putInt(at + 16, (data & 0xff00ffff) | newType((data >> 16) & 0xff) << 16);
			}
		}
	}
}
