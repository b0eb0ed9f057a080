/*
 * Joins two byte arrays, or cuts one either to a fixed length or to its last nonzero byte; null
 * input gives null.
 */
package app.util;

/**
  * 有关byte数组操作的工具<br/>
  * 
*/
public class ByteArrays{
	/**
	 * 连接byte数组<br/>
	 * 
	 * @param array1 需要连接的数组1
	 * @param array2 需要连接的数组2
	 * @return 连接好的数组
	 */
	public static byte[] concat(byte[] array1, byte[] array2){
		if(array1 == null || array2 == null)
			return null;
		byte[] result = new byte[array1.length + array2.length];
		System.arraycopy(array1, 0, result, 0, array1.length);
		System.arraycopy(array2, 0, result, array1.length, array2.length);
		return result;
	}
	
	/**
	 * 截断byte数组<br/>
	 * 
	 * @param orig byte数组
	 * @param length 截断后的长度,如果为-1则自动去掉尾部byte序列中的0以后的长度
	 * @return 截断后的数组
	 */
	public static byte[] truncate(byte[] orig, int length){
	  if(orig == null)
	    return null;
	  
	  byte[] res = null;
		// An array that is already short enough is returned as is, not copied. Any length of zero
		// or below, not just -1, takes the trailing-zero branch: {1,2,0,0} becomes {1,2}, while an
		// empty or all-zero array yields null.
		if(length > 0){
			if(orig.length <= length){
			  return orig;
			}
			else{
				res = new byte[length];
				System.arraycopy(orig, 0, res, 0, length);
			}
		}
		else{
			int len = effectiveLength(orig);
			if(len > 0){
			  res = new byte[len];
			  System.arraycopy(orig, 0, res, 0, len);
			}
		}
		return res;
	}
	private static int effectiveLength(byte[] array){
		for(int i = array.length - 1; i >= 0; i--){
			if(array[i] == 0)
				continue;
			return i + 1;
		}
		return -1;
	}
}
