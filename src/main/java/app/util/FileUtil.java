/*
 * Static file helpers that create a directory, delete a plain file, or copy one file to another
 * through NIO channels. Each reports success as a boolean instead of throwing.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {
  public static boolean createDirectory(String path, boolean bfullpath) {
    File newdir = new File(path);
    // An existing path counts as success even if it is a file; with bfullpath, missing parent
    // directories are created too.
    if (newdir.exists() != true)
      return bfullpath ? newdir.mkdirs() : newdir.mkdir();
    return true;
  }

  public static boolean deleteFile(String path) {
    File sf = new File(path);
    if (sf.isFile() && sf.exists()) {
      return sf.delete();
    }
    return false;
  }

  /**
   * 复制文件方法 支持大文件 速度快
   * 
   * @param sourcePath 源文件路径
   * @param destPath 目标文件路径
   * @return 是否复制成功
   */
  public static boolean copyFile(String sourcePath, String destPath) {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    FileChannel inChannel = null;
    FileChannel outChannel = null; 
    try {
      File sourceFile = new File(sourcePath);
      File destFile = new File(destPath);
      
      fis = new FileInputStream(sourceFile);
      fos = new FileOutputStream(destFile);
      inChannel = fis.getChannel();
      outChannel = fos.getChannel();
      // transferTo may move fewer bytes than asked, so the loop resumes from pos until the whole
      // source size has been sent.
      for (long pos = 0; pos < inChannel.size(); )
        pos += inChannel.transferTo(pos, inChannel.size() - pos, outChannel);
    } catch (IOException e1) {
      return false;
    } finally {
      // A failed close makes the method return false, overriding a successful copy.
      try {
        if (fis != null) fis.close();
        if (inChannel != null) inChannel.close();
        if (fos != null) fos.close();
        if (outChannel != null) outChannel.close();
      } catch (IOException e2) {
        return false;
      }
    }
    return true;
  }
}
