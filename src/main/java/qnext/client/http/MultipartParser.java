/*
 * Splits a multipart/form-data body on the boundary from the request's Content-Type, taking each
 * part's headers up to the blank line and its content up to the CRLF before the next delimiter.
 * Parts with a filename attribute are stored on the request as Part objects, other named parts as
 * query strings. All work happens in the constructor, which does nothing without a boundary or
 * data; parsing stops at the closing delimiter or at the first incomplete part.
 */
package qnext.client.http;

import java.io.UnsupportedEncodingException;

/**
 * Parses a multipart/form-data body into the parameters of the request: a
 * field becomes a string query, a file becomes a Part.
 */
public final class MultipartParser
{
	private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };

	private HTTPConnect connection;
	private String encoding;

	public MultipartParser(HTTPConnect connection, byte[] data, String encoding)
	{
		this.connection = connection;
		this.encoding = encoding;
		String boundary = headerValue(connection.request.getContentType(), "boundary");
		if (boundary != null && data != null)
		{ parse(data, toBytes("--" + boundary)); }
	}

	private void parse(byte[] data, byte[] delimiter)
	{
		// Bytes before the first delimiter, the preamble, are skipped.
		int start = indexOf(data, delimiter, 0);
		while (start >= 0)
		{
			int headerStart = start + delimiter.length;
			// "--" after the delimiter closes the body
			if (headerStart + 1 < data.length && data[headerStart] == '-' && data[headerStart + 1] == '-')
			{ return; }
			int headerEnd = indexOf(data, HEADER_END, headerStart);
			if (headerEnd < 0)
			{ return; }
			int next = indexOf(data, delimiter, headerEnd + HEADER_END.length);
			if (next < 0)
			{ return; }
			// the content ends with the CRLF before the next delimiter
			int contentEnd = next - 2;
			// A delimiter right after the headers would give a negative length; clamping makes
			// that part's content empty.
			if (contentEnd < headerEnd + HEADER_END.length)
			{ contentEnd = headerEnd + HEADER_END.length; }
			byte[] content = new byte[contentEnd - (headerEnd + HEADER_END.length)];
			System.arraycopy(data, headerEnd + HEADER_END.length, content, 0, content.length);
			// Headers are decoded with the platform charset, while the content stays raw bytes.
			addPart(new String(data, headerStart, headerEnd - headerStart), content);
			start = next;
		}
	}

	private void addPart(String headers, byte[] content)
	{
		String disposition = null;
		String contentType = null;
		String[] lines = headers.split("\r\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			int colon = line.indexOf(':');
			if (colon < 0)
			{ continue; }
			String key = line.substring(0, colon).trim();
			if (key.equalsIgnoreCase("content-disposition"))
			{ disposition = line.substring(colon + 1); }
			else if (key.equalsIgnoreCase("content-type"))
			{ contentType = line.substring(colon + 1).trim(); }
		}
		String name = headerValue(disposition, "name");
		if (name == null)
		{ return; }
		// A filename attribute, even an empty quoted one, marks a file part.
		String fileName = headerValue(disposition, "filename");
		if (fileName != null)
		{ connection.request.putPart(name, new Part(name, fileName, contentType, content)); }
		else
		{ connection.request.putQuery(name, toString(content)); }
	}

	private String toString(byte[] content)
	{
		try { return new String(content, encoding != null ? encoding : "utf-8"); }
		catch (UnsupportedEncodingException ex) { return new String(content); }
	}

	private static byte[] toBytes(String text)
	{
		// Delimiter bytes are built with ISO-8859-1, so each boundary character becomes exactly
		// one byte.
		try { return text.getBytes("iso-8859-1"); }
		catch (UnsupportedEncodingException ex) { return text.getBytes(); }
	}

	/**
	 * The value of a "key=value" attribute of a header, without quotes.
	 */
	private static String headerValue(String header, String key)
	{
		if (header == null)
		{ return null; }
		String[] items = header.split(";");
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i].trim();
			int eq = item.indexOf('=');
			if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(key))
			{
				String value = item.substring(eq + 1).trim();
				// Quotes are stripped only when the value both starts and ends with one; a ';'
				// inside quotes is still cut by the split above.
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
				{ value = value.substring(1, value.length() - 1); }
				return value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		// Plain byte-by-byte search; the bound keeps a match from running past the end of data and
		// gives -1 when the pattern is longer than what is left.
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
			{ j++; }
			if (j == pattern.length)
			{ return i; }
		}
		return -1;
	}
}
