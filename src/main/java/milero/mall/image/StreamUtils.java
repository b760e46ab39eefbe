package milero.mall.image;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * InputStream操作帮助类
 */
public class StreamUtils {
	/**
	 * 将输入流中的内容写入输出流中
	 */
	public static void copy(InputStream from, OutputStream to) {
		try {
			byte[] buf = new byte[1024];
			int len;
			// Copies until end of stream. An error ends the copy and is rethrown unchecked.
			while ((len = from.read(buf, 0, buf.length)) != -1) {
				to.write(buf, 0, len);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
