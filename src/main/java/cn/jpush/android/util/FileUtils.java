/*
 * Reads and writes small files and removes files or whole directory trees, and also pulls pieces
 * out of path strings. A static table is built once when the class loads, and its entry 0 is used
 * as the charset name for both reading text and encoding text to write. Errors in the text methods
 * are logged and turned into an empty list or a false result. The byte writer lets IOExceptions
 * reach the caller.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FileUtils
{
  /**
   * Filled only by the static block below; index 0 holds the charset name, and the other entries
   * are message parts.
   */
  private static final String[] strings;
  
  // Decodes the obfuscated string table
  static {
    String[] encoded = { "", "", "", "" };
    String[] decoded = new String[4];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      int length = chars.length;
      int index = 0;
      while (index < length) {
        int key;
        // The key repeats every five characters: for example, index 7 gives 7 % 5 = 2, so key 32.
        switch (index % 5)
        {
        case 0: 
          key = 28; break;
        case 1: 
          key = 34; break;
        case 2: 
          key = 32; break;
        case 3: 
          key = 34; break;
        default: 
          key = 115;
        }
        chars[index] = (char) (key ^ chars[index]);
        index++;
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }
  
  /**
   * Returns the trimmed, non-blank lines in order, so "  a \n\n b" gives ["a", "b"]; if reading
   * fails, it returns the lines gathered before the failure.
   */
  public static ArrayList<String> readLines(InputStream stream)
  {
    ArrayList<String> lines = new ArrayList<String>();
    try
    {
      InputStreamReader reader = new InputStreamReader(stream, strings[0]);
      BufferedReader bufferedReader = new BufferedReader(reader, 2048);
      while (true)
      {
        String line = bufferedReader.readLine();
        if (line == null)
          break;
        // Because of the trim, lines holding only whitespace are skipped as well.
        line = line.trim();
        if ("".equals(line))
          continue;
        lines.add(line);
      }
      reader.close();
      bufferedReader.close();
      return lines;
    }
    catch (Exception e)
    {
      e.getMessage();
      Logger.warn();
      // On failure the stream is closed here, and any error from that close is ignored.
      try
      {
        stream.close();
      }
      catch (IOException closeError) { }
    }
    return lines;
  }

  /**
   * Works depth-first, so each child is removed before its parent; a path that does not exist is a
   * no-op.
   */
  public static void deleteFile(String path)
  {
    File file = new File(path);
    if (!file.exists())
      return;
    if (file.isDirectory())
    {
      File[] children = file.listFiles();
      // listFiles returns null when it cannot list the directory, and this treats that case as
      // having no children.
      if (children == null)
        children = new File[0];
      for (File child : children)
      {
        deleteFile(child.getAbsolutePath());
        child.delete();
      }
    }
    file.delete();
  }

  /**
   * Throws if context is null, returns false for an empty path or empty data, and overwrites any
   * existing content.
   */
  public static boolean writeTextFile(String strFilePath, String data, Context context)
  {
    if (context == null) {
      throw new IllegalArgumentException(strings[1]);
    }

    new StringBuilder(strings[2]).append(strFilePath).append(strings[3]).append(data).toString();
    Logger.debug();

    if ((TextUtils.isEmpty(strFilePath)) || (TextUtils.isEmpty(data))) {
      return false;
    }

    File file = new File(strFilePath);
    try
    {
      if (!file.exists()) {
        file.createNewFile();
      }

      FileOutputStream out = null;
      try {
        out = new FileOutputStream(file);
        byte[] bytes = data.getBytes(strings[0]);
        out.write(bytes);
        out.flush();
      } finally {
        if (out != null)
          out.close();
      }
    }
    catch (IOException e)
    {
      Logger.error();
      return false;
    }

    return true;
  }

  /**
   * A null data array throws a NullPointerException at the length check.
   */
  public static boolean writeBytesFile(String strFilePath, byte[] data, Context context)
    throws IOException
  {
    StorageUtil.createExternalDirs(context);

    if ((TextUtils.isEmpty(strFilePath)) || (data.length <= 0)) {
      return false;
    }

    File file = new File(strFilePath);

    if (!file.exists()) {
      file.createNewFile();
    }

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      out.write(data);
      out.flush();
    } finally {
      if (out != null)
        out.close();
    }

    return true;
  }

  public static String getExtension(String path)
  {
    if (!StringUtils.isEmpty(path))
    {
      int i = path.lastIndexOf("");
      int j = path.length();
      // Returns a suffix only when the match is past index 0 and is not the last character, and
      // the suffix includes the matched character.
      if ((i > 0) && (i + 1 != j))
        return path.substring(i, path.length());
    }
    return "";
  }

  public static String getFileName(String path)
  {
    if (StringUtils.isEmpty(path))
      return "";
    return path.substring(path.lastIndexOf("") + 1, path.length());
  }
}
