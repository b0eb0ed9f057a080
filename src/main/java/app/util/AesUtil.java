/*
 * Runs AES in ECB mode with no cipher padding, so both methods shape the data through ByteArrays
 * themselves. encrypt pads the input to whole 16-byte blocks, and decrypt strips trailing zero
 * bytes. Any failure is printed, and the method returns an empty array.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
  public static byte[] decrypt(byte[] orig, byte[] key){
    // 去掉尾部的0
    orig = ByteArrays.truncate(orig, -1);
    SecretKeySpec skeySpec;
    Cipher cipher;
    byte[] dec = new byte[0];
    try{
      skeySpec = new SecretKeySpec(key, "AES");
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      dec = cipher.doFinal(orig);
      // Only trailing zero bytes are removed from the plaintext; an empty or all-zero result comes
      // back as null.
      return ByteArrays.truncate(dec, -1);
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return dec;
  }
  public static byte[] encrypt(byte[] orig, byte[] key){
    // 补齐到16字节的整数倍，每个补齐字节的值为补齐长度
    int blockLen = 16 - orig.length % 16;
    // Always adds 1 to 16 bytes: a 20-byte input gives 20 % 16 = 4, so 12 bytes of value 12 (32
    // total), while an exact 16 gets a whole extra block of sixteen 16s.
    for(int i = 0; i < blockLen; i++){
      orig = ByteArrays.concat(orig, new byte[]{(byte)blockLen});
    }
    SecretKeySpec skeySpec;
    Cipher cipher;
    byte[] enc = new byte[0];
    try{
      skeySpec = new SecretKeySpec(key, "AES");
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      enc = cipher.doFinal(orig);

      return enc;
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return enc;
  }
}
