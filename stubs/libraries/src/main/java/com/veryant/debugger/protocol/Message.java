// Stand-in for the outside debugger protocol (com.veryant.debugger.protocol): base of every message.
// One frame on the wire is an int length followed by the Java-serialized message.
package com.veryant.debugger.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public abstract class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Largest frame accepted; protects the reader from a corrupt length. */
	public static final int MAX_FRAME_LENGTH = 64 * 1024 * 1024;

	/** Only protocol classes and plain JDK value/collection classes may be read. */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"maxdepth=64;maxrefs=1000000;com.veryant.debugger.protocol.*;java.lang.*;java.util.*;java.math.*;!*");

	private final int id;

	protected Message(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Blocks until one whole frame has been read. End of stream or a closed socket gives an
	 * IOException (EOFException or SocketException).
	 */
	public static Message readMessage(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > MAX_FRAME_LENGTH) {
			throw new StreamCorruptedException("bad frame length " + length);
		}
		byte[] buf = new byte[length];
		in.readFully(buf);
		try (ObjectInputStream ois = new FrameInputStream(new ByteArrayInputStream(buf))) {
			Object o = ois.readObject();
			if (!(o instanceof Message)) {
				throw new StreamCorruptedException("not a message: " + (o == null ? "null" : o.getClass().getName()));
			}
			return (Message) o;
		} catch (ClassNotFoundException ex) {
			throw new InvalidClassException(ex.getMessage());
		}
	}

	/** Writes one complete frame and flushes it. Frames from several threads never interleave. */
	public void writeMessage(DataOutputStream out) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(this);
		}
		byte[] buf = bos.toByteArray();
		synchronized (out) {
			out.writeInt(buf.length);
			out.write(buf);
			out.flush();
		}
	}

	/** Resolves classes through this library's loader first (it may live in its own bundle). */
	private static final class FrameInputStream extends ObjectInputStream {
		FrameInputStream(InputStream in) throws IOException {
			super(in);
			setObjectInputFilter(FILTER);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, Message.class.getClassLoader());
			} catch (ClassNotFoundException ex) {
				return super.resolveClass(desc);
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + "]";
	}
}
