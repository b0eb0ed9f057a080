/*
 * Fetches content over HTTP in three ways: downloadFile streams a URL's body into a file,
 * fetchTextLimited reads a body into a TextHolder only when its declared length fits a megabyte
 * limit, and fetchText runs an Apache HttpClient GET whose body readResponse turns into a string.
 * The methods share no state, and each opens its own connection. They report success as a boolean
 * rather than throwing. Text results and error messages reach callers through the mutable
 * TextUtils2.TextHolder.
 */
package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader
{

	/**
	 * Returns true only after the whole body has been copied into path; any exception, including a
	 * connect or read timeout after 10 seconds, yields false.
	 */
	public static boolean downloadFile(String nUrl, String path)
	{
		RandomAccessFile randomAccessFile = null;
		InputStream inputStream = null;
		// Always zero here, so the Range header asks for the whole resource from its first byte
		// and the file is written from its start.
		int downloadedSize = 0;
		try
		{
			URL url = new URL(nUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(10000);
			httpConnection.connect();
			int responseCode = httpConnection.getResponseCode();
			// Integer division keeps only the status class: 200 and 206 give 2 and proceed, while
			// 304 gives 3 and 404 gives 4, so false is returned before any file is opened.
			if (responseCode / 100 != 2)
			{
				return false;
			}
			byte[] buffer = new byte[1024];
			inputStream = httpConnection.getInputStream();
			// Mode rw creates the file if absent; seek and setLength with zero then drop any old
			// content, so a shorter download leaves no stale tail.
			randomAccessFile = new RandomAccessFile(path, "rw");
			randomAccessFile.seek(downloadedSize);
			randomAccessFile.setLength(downloadedSize);
			while (true)
			{
				int nRead = inputStream.read(buffer);
				if (nRead == -1)
				{
					break;
				}
				randomAccessFile.write(buffer, 0, nRead);
			}
		} catch (Exception ex)
		{
			return false;
		} finally
		{
			// Each resource is closed on its own and swallows its own close error, so one failing
			// close does not skip the other.
			if (randomAccessFile != null)
			{
				try
				{
					randomAccessFile.close();
				} catch (Exception ignore)
				{
				}
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (Exception ignore)
				{
				}
			}
		}
		return true;
	}

	/**
	 * Fetch text from a webpage.
	 * 
	 * Fails unless the declared content length is at least one byte and less
	 * than maxMb megabytes. Returns true in case of success.
	 */
	public static boolean fetchTextLimited(String nUrl, TextUtils2.TextHolder textRef, float maxMb)
	{
		InputStream inputStream = null;
		int downloadedSize = 0;
		try
		{
			URL url = new URL(nUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
			httpConnection.connect();
			int responseCode = httpConnection.getResponseCode();
			if (responseCode / 100 != 2)
			{
				// The status code replaces whatever the holder held, so callers can tell an HTTP
				// refusal from an exception message.
				textRef.text = "ResponseCode:" + Integer.toString(responseCode);
				return false;
			}
			// getContentLength gives -1 when the server declares no length, which the lower bound
			// rejects.
			int contentLen = httpConnection.getContentLength();
			// Megabytes use 1024 * 1024, so maxMb 1.5 gives 1572864 and a declared length of
			// 1572864 or more fails without reading the body.
			int byteLimit = (int) (maxMb * 1024 * 1024);
			if (contentLen < 1 || contentLen >= byteLimit)
			{
				return false;
			}
			inputStream = httpConnection.getInputStream();
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (true)
			{
				int nRead = inputStream.read(buffer);
				if (nRead == -1)
				{
					break;
				}
				bytes.write(buffer, 0, nRead);
			}
			// Appends rather than replaces, so text already in the holder stays in front; bytes
			// are decoded with the platform default charset.
			textRef.text += bytes.toString();
		} catch (Exception ex)
		{
			textRef.text = ex.getMessage();
			return false;
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (Exception ignore)
				{
				}
			}
		}
		return true;
	}

	/** Fetches a webpage given an url. */
	public static boolean fetchText(String url, TextUtils2.TextHolder txt)
	{
		try
		{
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			txt.text = readResponse(response);
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Joins the body's lines with their line breaks removed, so lines a and b come back as ab. A
	 * null response gives an empty string, and a read error returns the lines gathered before it.
	 */
	public static String readResponse(HttpResponse res)
	{
		InputStream is = null;
		String return_text = "";
		if (res == null)
		{
			return "";
		}
		try
		{
			is = res.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				return_text += line;
			}
		} catch (Exception e)
		{
			return return_text;
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (Exception ignore)
				{
				}
			}
		}
		return return_text;
	}

}
