/*
 * Stands in for the SmartCard-HSM card library: a BER-TLV object with tags of up to three bytes
 * and lengths of up to 65535 bytes. The value is kept as bytes, so the same class builds nested
 * structures by passing the encoded children.
 */
package de.cardcontact.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrimitiveTLV {

	private final int tag;
	private final byte[] value;

	public PrimitiveTLV(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/**
	 * A constructed object holding the given children in order.
	 */
	public PrimitiveTLV(int tag, PrimitiveTLV... children) {
		this.tag = tag;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (PrimitiveTLV child : children) {
			bos.writeBytes(child.getBytes());
		}
		this.value = bos.toByteArray();
	}

	public int getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}

	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int shift = 16; shift > 0; shift -= 8) {
			if ((tag >> shift) != 0) {
				bos.write(tag >> shift);
			}
		}
		bos.write(tag);
		if (value.length >= 0x100) {
			bos.write(0x82);
			bos.write(value.length >> 8);
		} else if (value.length >= 0x80) {
			bos.write(0x81);
		}
		bos.write(value.length);
		bos.writeBytes(value);
		return bos.toByteArray();
	}

	/**
	 * Decode the sequence of TLV objects that fills the buffer.
	 */
	public static List<PrimitiveTLV> decode(byte[] buffer) throws TLVEncodingException {
		List<PrimitiveTLV> list = new ArrayList<>();
		int offset = 0;
		try {
			while (offset < buffer.length) {
				int tag = buffer[offset++] & 0xFF;
				if ((tag & 0x1F) == 0x1F) {
					do {
						tag = (tag << 8) | (buffer[offset] & 0xFF);
					} while ((buffer[offset++] & 0x80) != 0);
				}
				int length = buffer[offset++] & 0xFF;
				if (length >= 0x80) {
					int bytes = length & 0x7F;
					if (bytes == 0 || bytes > 2) {
						throw new TLVEncodingException("Unsupported length field");
					}
					for (length = 0; bytes > 0; bytes--) {
						length = (length << 8) | (buffer[offset++] & 0xFF);
					}
				}
				if (offset + length > buffer.length) {
					throw new TLVEncodingException("Truncated TLV");
				}
				byte[] value = new byte[length];
				System.arraycopy(buffer, offset, value, 0, length);
				offset += length;
				list.add(new PrimitiveTLV(tag, value));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new TLVEncodingException("Truncated TLV");
		}
		return list;
	}

	/**
	 * Decode a sequence of objects with distinct tags into their values by tag.
	 */
	public static Map<Integer, byte[]> decodeFields(byte[] buffer) throws TLVEncodingException {
		Map<Integer, byte[]> fields = new HashMap<>();
		for (PrimitiveTLV field : decode(buffer)) {
			fields.put(field.getTag(), field.getValue());
		}
		return fields;
	}

	/**
	 * Decode a buffer that holds exactly one object with the given tag.
	 */
	public static PrimitiveTLV decode(byte[] buffer, int tag) throws TLVEncodingException {
		List<PrimitiveTLV> list = decode(buffer);
		if (list.size() != 1 || list.get(0).getTag() != tag) {
			throw new TLVEncodingException("Expected a single object with tag " + Integer.toHexString(tag));
		}
		return list.get(0);
	}
}
