/*
 * Cache record stored in a length-prefixed binary layout: int tag length, UTF-8 tag bytes, int
 * last-modified length, its bytes, one compression flag byte, int data length, then data. Db calls
 * reset before ReadDataFromStream, and the read stops silently at the first missing or invalid
 * field, so the fields after it keep their reset defaults. The url is never serialized; it only
 * selects which file holds the record.
 */
package com.cmcm.multiaccount.upgrade.model;

import com.cmcm.multiaccount.upgrade.compression.CompressMgr;
import com.cmcm.multiaccount.upgrade.util.DecodeHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AppCacheModel extends IDBModel {
	private String url = ""; // 缓存url
	private String tag = ""; // 缓存的tag信息
	private String lastModified = ""; // 缓存的修改时间
	private boolean isNeedUnCompress = false; // 是否需要解压缩
	private byte[] data = null; // 缓存数据

	public AppCacheModel() {
		mModelType = ModelType.Model_AppCache;
	}

	@Override
	public void ReadDataFromStream(DataInputStream stream) throws IOException {
		// leftSize is taken once from available(), and each later check compares it with the
		// running total of bytes the layout needs. Example: tagSize 5 needs at least 9 bytes to
		// read the tag and 13 to read the next length.
		int leftSize = stream.available();
		if (leftSize > 0 && leftSize >= 4) {
			int tagSize = stream.readInt();
			if (tagSize >= 0 && leftSize >= 4 + tagSize) {
				
				// read tag data
				if (tagSize > 0) {
					byte[] tagBytes = new byte[tagSize];
					stream.read(tagBytes);
					DecodeHelper helper = new DecodeHelper(tagBytes);
					tag = helper.decodeStr(tagSize);
				}

				// read modify time
				if (leftSize >= 4 + tagSize + 4) {
					int lastModifiedSize = stream.readInt();
					if (lastModifiedSize >= 0 && leftSize >= 4 + tagSize + 4 + lastModifiedSize) {
						if (lastModifiedSize > 0) {
							byte[] lastModifiedBytes = new byte[lastModifiedSize];
							stream.read(lastModifiedBytes);
							DecodeHelper helper = new DecodeHelper(
									lastModifiedBytes);
							lastModified = helper.decodeStr(lastModifiedSize);
						}

						// read isNeedUnCompress(if use compress)
						if (leftSize >= 4 + tagSize + 4 + lastModifiedSize + 1) {
							// Any non-zero flag byte counts as compressed.
							byte isNeedUnbyte = stream.readByte();
							if (isNeedUnbyte == 0x00) {
								isNeedUnCompress = false;
							} else {
								isNeedUnCompress = true;
							}
							
							// read data
							if (leftSize >= 4 + tagSize + 4 + lastModifiedSize
									+ 1 + 4) {
								int dataSize = stream.readInt();
								// A data length of zero or less leaves data null. Compressed data
								// is decompressed here, so the in-memory array holds uncompressed
								// bytes.
								if (dataSize > 0 && leftSize >= 4 + tagSize + 4 + lastModifiedSize + 1 + 4 + dataSize) {
									data = new byte[dataSize];
									stream.read(data);
									if (isNeedUnCompress) {
										data = CompressMgr.UnCompressStream(
												data, 0, data.length);
									}
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Writes the same layout ReadDataFromStream reads. Data goes out exactly as held with the flag
	 * as stored, and null data is written as length 0, which reads back as null.
	 */
	@Override
	public void WriteDataToStream(DataOutputStream outputStream)
			throws IOException {
		byte[] tagBytes = tag.getBytes("UTF-8");
		// tag
		outputStream.writeInt(tagBytes.length);
		outputStream.write(tagBytes);

		// modify time
		byte[] lastModifiedBytes = lastModified.getBytes("UTF-8");
		outputStream.writeInt(lastModifiedBytes.length);
		outputStream.write(lastModifiedBytes);

		// is need unzip
		if (isNeedUnCompress) {
			outputStream.writeByte(0x01);
		} else {
			outputStream.writeByte(0x00);
		}

		// data
		if (data == null) {
			outputStream.writeInt(0);
		} else {
			outputStream.writeInt(data.length);
			outputStream.write(data);
		}
	}

	/**
	 * Clears every serialized field but leaves url, since url identifies the record being loaded.
	 */
	@Override
	public void reset() {
		tag = "";
		lastModified = "";
		isNeedUnCompress = false;
		data = null;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Null is ignored here and in the other string setters, so the string fields never hold null;
	 * setData does accept null.
	 */
	public void setUrl(String url) {
		if (url != null) {
			this.url = url;
		}
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		if (tag != null) {
			this.tag = tag;
		}
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		if (lastModified != null) {
			this.lastModified = lastModified;
		}
	}

	public void setIsNeedUnCompress(boolean isNeedUnCompress) {
		this.isNeedUnCompress = isNeedUnCompress;
	}

	public boolean getIsNeedUnCompress() {
		return this.isNeedUnCompress;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
