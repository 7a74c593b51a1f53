/*
 * Appends timestamped lines to a text file on external storage. CreateText must run first because
 * it sets filenameTemp; before that the path is empty, so print's open fails and the error is only
 * printed.
 */
package net.nornevo.reader.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.nornevo.reader.cache.Utils;

public class CreateFiles {
	/**
	 * Set by CreateText to the external storage root.
	 */
	File rootDir = null;
	String filenameTemp = "";

	/**
	 * Sets filenameTemp to nornevo/a.txt under the external storage root and creates the folder
	 * and file if missing. Creation errors are only printed; unmounted storage throws.
	 */
	public void CreateText() throws IOException {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			rootDir = Environment.getExternalStorageDirectory();// 获取根目录
		} else {
			throw new IOException("external storage not mounted");
		}
		// 创建目录
		File folder = new File(rootDir + "/nornevo");
		if (!folder.exists()) {
			try {
				folder.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		filenameTemp = folder.getPath() + "/a.txt";
		File textFile = new File(filenameTemp);
		if (!textFile.exists()) {
			try {
				textFile.createNewFile();// 新建文件
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the file in append mode on each call and closes it in finally; each entry is
	 * "time[]text" followed by "\n" and newLine(), so entries are separated by a blank line.
	 */
	public void print(String str) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			SimpleDateFormat tempDate = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss");
			String currentTime = tempDate.format(new Date());
			fw = new FileWriter(filenameTemp, true);// 在原有的文件内容后插入内容
			bw = new BufferedWriter(fw);
			String myreadline = currentTime + "[]" + str;
			bw.write(myreadline + "\n");
			bw.newLine();
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.close(bw, fw);
		}
	}
}
