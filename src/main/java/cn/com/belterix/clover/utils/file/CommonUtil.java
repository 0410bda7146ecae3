/*
 * Helpers for external storage. getSdcard returns the absolute path of the external storage root,
 * and String2File copies a string into a text file under that root in chunks of 1024 chars.
 */
package cn.com.belterix.clover.utils.file;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class CommonUtil {

	/**
	 * 获取sdcard路径
	 */
	public String getSdcard() {
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		return sdcard;
	}
	
	public void String2File(String str, File file) {
		// Output goes to this fixed name under the storage root, and an existing file is
		// overwritten because FileWriter is not opened in append mode.
		File file1 = new File(getSdcard(), "a1a1a1.txt");
		try {

			BufferedReader br = new BufferedReader(new StringReader(str));
			BufferedWriter bw = new BufferedWriter(new FileWriter(file1));

			char buff[] = new char[1024];
			int len = 0;
			while ((len = br.read(buff)) != -1) {
				bw.write(buff, 0, len);
			}
			bw.flush();
			br.close();
			bw.close();

		} catch (IOException e) {
			// Errors are only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}
	
	
}
