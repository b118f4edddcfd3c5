/*
 * Holds one part of a multipart request body: a field name and a stream of content. In file mode
 * it also holds a file name and a content type. The byte-array constructor wraps the bytes in a
 * stream. Only the file-name constructor sets the default content type, which setContentType can
 * later replace.
 */
package evvirel.commons.net.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A parameter of a multipart HTTP request body
 */
public class MultipartParam {
	
	private String name;
	private InputStream value;
	private String fileName;
	private String contentType;
	
	public MultipartParam(String name, byte[] value) {
		this(name, new ByteArrayInputStream(value));
	}
	
	public MultipartParam(String name, InputStream value) {
		// Name and value are required; a null for either throws NullPointerException.
		if(name == null || value == null)
			throw new NullPointerException();
		this.name = name;
		this.value = value;
	}
	
	public MultipartParam(String name, InputStream value, String fileName) {
		if(name == null || value == null || fileName == null)
			throw new NullPointerException();
		this.name = name;
		this.value = value;
		this.fileName = fileName;
		contentType = "application/octet-stream";
	}

	public String getName() {
		return name;
	}
	
	public InputStream getValue() {
		return value;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public MultipartParam setContentType(String contentType) {
		if(contentType == null)
			throw new NullPointerException();
		this.contentType = contentType;
		return this;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Only the three-argument constructor sets a file name, so only that constructor creates a
	 * part in file mode.
	 */
	public boolean isFileMode() {
		return fileName != null;
	}
	
}
