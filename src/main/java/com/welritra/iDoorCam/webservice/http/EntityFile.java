/*
 * Mutable holder for one file part: the stream to send, its MIME type and two name fields. It has
 * no checks, so any field stays null until it is set.
 */
package com.welritra.iDoorCam.webservice.http;

import java.io.InputStream;

/*
 * A file part of a multipart request.
 */
public class EntityFile {

	/**
	 * The stream is only stored; nothing here reads or closes it.
	 */
	private InputStream file;
	private String mimeType;
	private String name;
	private String type;

	public InputStream getFile() {
		return file;
	}

	public void setFile(InputStream file) {
		this.file = file;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
