/*
 * Helpers that read a whole stream into a byte array and close resources while ignoring any
 * failure to close.
 */
package mineno.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{
	public static byte[] getBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = new byte[8192];

		// read returns -1 at end of stream, which ends the loop; a read of 0 bytes simply loops
		// again.
		for (int n; 0 <= (n = in.read(buffer));)
		{
			out.write(buffer, 0, n);
		}

		return out.toByteArray();
	}

	public static void tryClose(Closeable... closeables)
	{
		for (Closeable closeable : closeables)
		{
			try
			{
				if (null != closeable)
				{
					closeable.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}
}
