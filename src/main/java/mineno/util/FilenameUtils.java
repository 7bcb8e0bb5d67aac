package mineno.util;

import java.io.File;

public class FilenameUtils
{
	/**
	 * Joins a folder and a path with one separator.
	 */
	public static String append(String dir, String path)
	{
		return dir.replaceAll("[/\\\\]+$", "") + File.separator + path.replaceAll("^[/\\\\]+", "");
	}

	/**
	 * The extension of the last name in the path, or empty when there is none.
	 */
	public static String getExtension(String path)
	{
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);

		int index = name.lastIndexOf('.');

		return 0 > index ? "" : name.substring(index + 1);
	}
}
