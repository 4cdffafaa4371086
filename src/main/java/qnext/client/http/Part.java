/*
 * Holds one uploaded file from a multipart/form-data request: field name, client file name,
 * Content-Type (null if the part had none) and the raw bytes, returned uncopied.
 */
package qnext.client.http;

/**
 * A file sent in a multipart/form-data request.
 */
public class Part
{
	private String name;
	private String fileName;
	private String contentType;
	private byte[] data;

	public Part(String name, String fileName, String contentType, byte[] data)
	{
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	public String getName()
	{ return name; }

	public String getFileName()
	{ return fileName; }

	public String getContentType()
	{ return contentType; }

	public byte[] getData()
	{ return data; }
}
