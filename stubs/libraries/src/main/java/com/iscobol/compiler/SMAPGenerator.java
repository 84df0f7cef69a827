// Stand-in for the outside COBOL compiler (com.iscobol.compiler): writes the JSR-45 source map (COBOL
// lines to Java lines) of a generated program into its class file.
package com.iscobol.compiler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Builds a JSR-45 SMAP (stratum COBOL, the default stratum) from the markers {@link CodeGenerator} puts in
 * {@code <path>.java}: {@code // #file <index> <path>}, {@code // #line <cobolLine> <fileIndex>} (the Java
 * lines from the marker up to the next marker are that COBOL line) and {@code // #end} (end of a mapped
 * run).
 *
 * <p>Output: the SMAP is added as the {@code SourceDebugExtension} attribute of {@code <path>.class}
 * (an existing one is replaced). When that class file does not exist the SMAP is written to
 * {@code <path>.smap} instead. An IOException is thrown when {@code <path>.java} cannot be read or the
 * class file cannot be rewritten.</p>
 */
public class SMAPGenerator {
	private static final String ATTRIBUTE = "SourceDebugExtension";

	private final String smap;

	/** @param javaPathWithoutExt path of the generated Java source without ".java" */
	public SMAPGenerator(String javaPathWithoutExt) throws IOException {
		File java = new File(javaPathWithoutExt + ".java");
		List<String> lines = Files.readAllLines(java.toPath(), StandardCharsets.UTF_8);
		smap = buildSmap(java.getName(), lines);
		File cls = new File(javaPathWithoutExt + ".class");
		if (cls.isFile()) {
			byte[] out = addAttribute(Files.readAllBytes(cls.toPath()), smap.getBytes(StandardCharsets.UTF_8));
			Files.write(cls.toPath(), out);
		} else {
			Files.write(new File(javaPathWithoutExt + ".smap").toPath(), smap.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The SMAP text that was written. */
	public String getSmap() {
		return smap;
	}

	static String buildSmap(String javaName, List<String> lines) {
		TreeMap<Integer, String> files = new TreeMap<>();
		StringBuilder lineSection = new StringBuilder();
		int cobolLine = -1, fileIdx = -1, start = -1, count = 0, lastFile = -1;
		for (int i = 0; i < lines.size(); i++) {
			String t = lines.get(i).trim();
			int javaLine = i + 1;
			if (t.startsWith("// #file ")) {
				String[] p = t.substring(9).split(" ", 2);
				if (p.length == 2)
					files.put(Integer.parseInt(p[0]), p[1].replace("\\u005c", "\\"));
				continue;
			}
			boolean marker = t.startsWith("// #line ") || t.equals("// #end");
			if (marker) {
				if (cobolLine > 0 && count > 0) {
					lineSection.append(cobolLine);
					if (fileIdx != lastFile) {
						lineSection.append('#').append(fileIdx);
						lastFile = fileIdx;
					}
					lineSection.append(':').append(start);
					if (count > 1)
						lineSection.append(',').append(count);
					lineSection.append('\n');
				}
				cobolLine = -1;
				count = 0;
				if (t.startsWith("// #line ")) {
					String[] p = t.substring(9).trim().split(" ");
					try {
						cobolLine = Integer.parseInt(p[0]);
						fileIdx = p.length > 1 ? Integer.parseInt(p[1]) : 0;
						start = javaLine + 1;
					} catch (NumberFormatException e) {
						cobolLine = -1;
					}
				}
				continue;
			}
			if (cobolLine > 0)
				count++;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SMAP\n").append(javaName).append("\nCOBOL\n*S COBOL\n*F\n");
		for (Integer k : files.keySet()) {
			String path = files.get(k);
			sb.append("+ ").append(k).append(' ').append(new File(path).getName()).append('\n').append(path)
					.append('\n');
		}
		sb.append("*L\n").append(lineSection).append("*E\n");
		return sb.toString();
	}

	/** Returns the class file with the SourceDebugExtension attribute set to sde. */
	static byte[] addAttribute(byte[] cls, byte[] sde) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(cls));
		ByteArrayOutputStream bos = new ByteArrayOutputStream(cls.length + sde.length + 64);
		DataOutputStream out = new DataOutputStream(bos);
		if (in.readInt() != 0xCAFEBABE)
			throw new IOException("not a class file");
		int minor = in.readUnsignedShort(), major = in.readUnsignedShort();
		int cpCount = in.readUnsignedShort();
		// copy the constant pool, looking for the attribute name
		ByteArrayOutputStream cp = new ByteArrayOutputStream();
		DataOutputStream cpo = new DataOutputStream(cp);
		int nameIndex = -1;
		for (int i = 1; i < cpCount; i++) {
			int tag = in.readUnsignedByte();
			cpo.writeByte(tag);
			switch (tag) {
			case 1: {
				String s = in.readUTF();
				cpo.writeUTF(s);
				if (s.equals(ATTRIBUTE))
					nameIndex = i;
				break;
			}
			case 3: case 4:
				cpo.writeInt(in.readInt());
				break;
			case 5: case 6:
				cpo.writeLong(in.readLong());
				i++;
				break;
			case 7: case 8: case 16: case 19: case 20:
				cpo.writeShort(in.readUnsignedShort());
				break;
			case 9: case 10: case 11: case 12: case 17: case 18:
				cpo.writeInt(in.readInt());
				break;
			case 15:
				cpo.writeByte(in.readUnsignedByte());
				cpo.writeShort(in.readUnsignedShort());
				break;
			default:
				throw new IOException("unknown constant pool tag " + tag);
			}
		}
		int newCount = cpCount;
		if (nameIndex < 0) {
			cpo.writeByte(1);
			cpo.writeUTF(ATTRIBUTE);
			nameIndex = cpCount;
			newCount++;
		}
		out.writeInt(0xCAFEBABE);
		out.writeShort(minor);
		out.writeShort(major);
		out.writeShort(newCount);
		out.write(cp.toByteArray());
		// access, this, super, interfaces
		out.writeShort(in.readUnsignedShort());
		out.writeShort(in.readUnsignedShort());
		out.writeShort(in.readUnsignedShort());
		int ifs = in.readUnsignedShort();
		out.writeShort(ifs);
		for (int i = 0; i < ifs; i++)
			out.writeShort(in.readUnsignedShort());
		// fields and methods: copied as they are
		for (int k = 0; k < 2; k++) {
			int n = in.readUnsignedShort();
			out.writeShort(n);
			for (int i = 0; i < n; i++) {
				out.writeShort(in.readUnsignedShort());
				out.writeShort(in.readUnsignedShort());
				out.writeShort(in.readUnsignedShort());
				copyAttributes(in, out);
			}
		}
		// class attributes: all but an old SourceDebugExtension, then the new one
		int n = in.readUnsignedShort();
		List<byte[]> keep = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			int name = in.readUnsignedShort();
			int len = in.readInt();
			byte[] info = new byte[len];
			in.readFully(info);
			if (name == nameIndex)
				continue;
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			DataOutputStream ao = new DataOutputStream(a);
			ao.writeShort(name);
			ao.writeInt(len);
			ao.write(info);
			keep.add(a.toByteArray());
		}
		out.writeShort(keep.size() + 1);
		for (byte[] a : keep)
			out.write(a);
		out.writeShort(nameIndex);
		out.writeInt(sde.length);
		out.write(sde);
		if (in.read() != -1)
			throw new IOException("unexpected data after the class attributes");
		out.flush();
		return bos.toByteArray();
	}

	private static void copyAttributes(DataInputStream in, DataOutputStream out) throws IOException {
		int n = in.readUnsignedShort();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			out.writeShort(in.readUnsignedShort());
			int len = in.readInt();
			out.writeInt(len);
			byte[] b = new byte[len];
			in.readFully(b);
			out.write(b);
		}
	}
}
