/*
 * Null-or-empty test; a whitespace-only string such as " " is not empty and returns false.
 */
package dh.invoice.camera.cUtil;

public class StringUtil {
	 /**  
     * 判断字符串是否为NULL或者空字符串 
     * 
     * @param str 
     *            要判断的字符串 
     * @return 
     *            如果为NULL或者空字符串，返回true；如果不是，返回false 
     */  
	public static boolean isEmpty(String str) {
		boolean tag = false;
		if(null == str||"".equals(str)) {
			tag = true;
		}
		return tag;
	}
}
