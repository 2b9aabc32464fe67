package cds.app.mav;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 * 
 */
public class MultipartUploader {
	/**
	 * Each part starts with "--" plus this value, so it must not occur inside any part. It is
	 * built from the clock, e.g. "===12345===".
	 */
	private final String boundary;
	private HttpURLConnection connection;
	private OutputStream outputStream;
	private PrintWriter writer;
	private String charset;

	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * 
	 * @param requestURL
	 *            URL the request is sent to
	 * @param charset
	 *            charset used for the text parts
	 * @throws IOException
	 */
	public MultipartUploader(String requestURL, String charset)
			throws IOException {
		this.charset = charset;

		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);// indicates POST method
		connection.setDoInput(true);
		
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		connection.setRequestProperty("User-Agent", "MAV Android");
		
		// getOutputStream() connects, so all request properties must be set before this line.
		// Setting them afterwards throws IllegalStateException.
		outputStream = connection.getOutputStream();
		// autoFlush only acts on println/printf/format, not append, so every method here flushes
		// by hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
				true);
	}

	
	/**
	 * Writes the closing boundary and closes the request body.
	 */
	public void finish() {
		// Closing the writer also closes the request body, so no part can be added after this.
		// Read the response through getConnection().
		writer.append("\r\n").flush();
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();
		
	}

	/**
	 * Adds a upload file section to the request and writes File content
	 * to the output stream
	 * 
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param uploadFile
	 *            a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile)
			throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--" + boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName
						+ "\"; filename=\"" + fileName + "\"").append("\r\n");
		writer.append(
				"Content-Type: "
						+ URLConnection.guessContentTypeFromName(fileName))
				.append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		// Headers must reach outputStream before the raw file bytes, which bypass the writer.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}

		// The CRLF after the file bytes separates the content from the next boundary line.
		writer.append("\r\n");
		writer.flush();
	}

	/**
	 * Adds a form field to the request
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 */
	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
				.append("\r\n");
		writer.append("Content-Type: text/plain; charset=" + charset).append(
				"\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();
	}
	
	public HttpURLConnection getConnection(){
		return connection;
	}
	
	
}
