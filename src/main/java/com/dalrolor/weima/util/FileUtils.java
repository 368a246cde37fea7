/*
 * Static helpers for files on external storage and in the app's private files directory: building
 * picture paths, creating and deleting files and folders, opening streams, saving and loading
 * bitmaps, and reading whole files into byte arrays. initSDCardSavePath stores the path it builds
 * in the shared static savePath, which getSDCardSavePath returns, so that getter gives null until
 * initSDCardSavePath or setSDCardSavePath has run. createNewFile goes through isCreateNewFile,
 * which calls makesureParentExist and then delete before creating the file. Several helpers print
 * the stack trace and return null or false on failure, while getByte and readFileImage throw
 * IOException.
 */
package com.dalrolor.weima.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.dalrolor.weima.common.thisApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public enum Extension {
		png, jpeg;
	}

	private static final String PIC_PATH = "/weima/savepic";
	private static final String PIC_EXTENSION = ".jpg";
	public static final String PIC_UPLOAD_FILE_PATH = Environment
			.getExternalStorageDirectory() + "/weima/uploadfile/file.txt";

	public static final String TemporaryImagePath = "temimage";
	private static String savePath = null;

	/**
	 * Built when the class first loads, so thisApp.getAppContext() must already return a context
	 * by then; the name TemporaryImagePath plus ".png" is the same name SaveBitmapToData produces
	 * for base name "temimage" and Extension.png.
	 */
	public static final String photoUri = "/data/data/"
			+ thisApp.getAppContext().getApplicationInfo().packageName
					+ "/files/" + TemporaryImagePath + ".png";

	/**
	 * 获取到SDCard存放图片文件的父路径
	 */
	public static String getSDCardSaveParentPath() {
		return Environment.getExternalStorageDirectory() + PIC_PATH;
	}

	/**
	 * 初始图片文件存放到SDCard中的路径
	 */
	public static String initSDCardSavePath(String picName) {
		// The assignment also updates savePath; for example picName "01" gives the external
		// storage root followed by /weima/savepic/pic01.jpg.
		return savePath = Environment.getExternalStorageDirectory() + PIC_PATH
				+ "/pic" + picName + PIC_EXTENSION;
	}

	/**
	 * 获取到SDCard存放图片文件的路径
	 */
	public static String getSDCardSavePath() {
		return savePath;
	}
	
	public static void setSDCardSavePath(String path) {
		savePath = path;
	}

	/**
	 * 获取到SDCard中存放图片文件的File对象，可以通过该对象进行文件操作
	 */
	public static File getSDCardSaveFile(String path) {
		File mFile = new File(path);
		// A missing parent folder is created; if the folder exists, any old file at this path is
		// deleted, so the caller always gets a path with no leftover file.
		if (!mFile.getParentFile().exists()) {
			mFile.getParentFile().mkdirs();
		} else {
			mFile.delete();
			mFile.getParentFile().mkdirs();
		}
		return mFile;
	}
	
	/**
	 * @Title: createNewFile
	 * @Description: 创建新文件，若有旧文件则删除后重新建立文件
	 * @param file
	 *            新文件
	 */
	public static void createNewFile(File file) {
		try {
			if (file != null) {
				isCreateNewFile(file);// 创建新文件
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Title: isCreateNewFile
	 * @Description: 创建新文件，若有旧文件则删除后重新建立文件
	 * @param file
	 *            新文件
	 * @return true：建立新文件成功 false：建立新文件失败
	 * @throws IOException
	 */
	private static boolean isCreateNewFile(File file) throws IOException {
		if (file == null) {
			return false;
		}
		makesureParentExist(file);// 创建新文件的父级目录

		if (file.exists()) {// 如果已经有旧文件就删除掉
			delete(file);// 删除旧文件
		}

		// File.createNewFile returns false when the file still exists, for instance if the earlier
		// delete did not succeed.
		return file.createNewFile();// 创建新文件
	}

	/**
	 * @Title: delete
	 * @Description: 删除文件
	 * @param file
	 */
	public static void delete(File file) {
		if (file == null) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * @Title: makesureParentExist
	 * @Description: 创建文件的父级目录
	 * @param file
	 */
	public static void makesureParentExist(File file) {
		File parentFile = file.getParentFile();
		// getParentFile is null for a bare file name, and then no folder is created.
		if (parentFile != null && !parentFile.exists()) {// 父级目录不存在
			mkdirs(parentFile);// 创建父级目录
		}
	}

	/**
	 * @Title: mkdirs
	 * @Description: 建立目录
	 * @param file
	 *            目录
	 */
	public static void mkdirs(File file) {
		if (file == null) {
			return;
		}
		if (file.exists()) {
			return;
		}
		file.mkdirs();
	}

	/**
	 * 获得文件输出流
	 * 
	 * @param file
	 * @return 文件输出流，打开失败时为null
	 */
	public static FileOutputStream getFileOutputStream(File file) {

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return os;
	}

	/**
	 * 获得文件输出流
	 * 
	 * @param fileName
	 * @return 文件输出流，打开失败时为null
	 */
	public static FileOutputStream getFileOutputStream(String fileName) {

		return getFileOutputStream(new File(fileName));
	}

	/**
	 * 删除文件
	 * 
	 * @param folderPath
	 */
	public static void delFile(String folderPath, String file) {
		File mFile = new File(folderPath);
		File files[] = mFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// Only direct children are checked, and names match ignoring case, so "A.JPG" matches
			// "a.jpg".
			if (files[i].getName().equalsIgnoreCase(file))
				files[i].delete();
		}
	}

	public static void delFileByPath(String filePath) {
		File file = new File(filePath);
		if (file.exists())
			file.delete();
	}

	public static boolean clearDirByFile(File file) {
		// Deletes only plain files directly inside the folder and leaves subfolders; it returns
		// false at the first failed delete, and files already deleted stay deleted.
		File[] mFiles = file.listFiles();
		for (File mF : mFiles) {
			if (mF.isFile()) {
				if (!mF.delete())
					return false;
			}
		}
		return true;
	}

	public static boolean clearDirByPath(String path) {
		// A null path reports false, while a path that does not exist reports true because there
		// is nothing to clear.
		if (path == null)
			return false;
		else {
			File file = new File(path);
			if (file.exists()) {
				File[] mFiles = file.listFiles();
				for (File mF : mFiles) {
					if (mF.isFile()) {
						if (!mF.delete())
							return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * 删除一个路径中的所有子元素，包括所有内容和该路径
	 * 
	 * @param pathString
	 */
	public static void delFileAndElementByPath(String pathString) {
		// Files are cleared first because File.delete fails on a non-empty folder; a folder that
		// still holds subfolders is therefore left in place.
		clearDirByPath(pathString);
		delFileByPath(pathString);
	}

	public static boolean SaveBitmapToData(Context act, Bitmap bmpToSave,
			String FileNameWithoutExtension, Extension ext, int Quality) {
		try {
			// Quality is clamped to 1 through 100, so 150 becomes 100 and 0 becomes 1.
			if (Quality > 100)
				Quality = 100;
			else if (Quality < 1)
				Quality = 1;

			// For example "avatar" with Extension.png writes "avatar.png"; MODE_PRIVATE replaces
			// any existing file of that name.
			FileOutputStream fos = act.openFileOutput(FileNameWithoutExtension
					+ "." + ext.toString(), Context.MODE_PRIVATE);
			if (ext == Extension.png)
				bmpToSave.compress(Bitmap.CompressFormat.PNG, Quality, fos);
			else if (ext == Extension.jpeg)
				bmpToSave.compress(Bitmap.CompressFormat.JPEG, Quality, fos);
			fos.flush();
			fos.close();
			return true;
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.w("", e.getMessage());
			else
				e.printStackTrace();
		}
		return false;
	}

	public static Bitmap GetBitmapFromData(Activity act, String FileName) {
		FileInputStream fis = null;
		try {
			fis = act.openFileInput(FileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		BufferedInputStream bis = new BufferedInputStream(fis);
		// decodeStream returns null when the bytes are not a decodable image, and that null is
		// passed on to the caller.
		Bitmap bmpRet = BitmapFactory.decodeStream(bis);
		try {
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmpRet;
	}
	
	public static byte[] getByte(File file) throws IOException {
		byte[] bytes = null;
		if (file != null) {
			InputStream is = new FileInputStream(file);
			try {
				long length = file.length();
				// A byte array is indexed by int, so a longer file cannot fit.
				if (length > Integer.MAX_VALUE) // 当文件的长度超过了int的最大值
				{
					System.out.println("this file is max ");
					return null;
				}
				bytes = new byte[(int) length];
				int offset = 0;
				int numRead = 0;
				// read may return fewer bytes than requested, so the loop continues until the
				// array is full or the stream ends; a 10-byte file might arrive as 6 and then 4
				// bytes.
				while (offset < bytes.length
						&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
					offset += numRead;
				}
				// 如果得到的字节长度和file实际的长度不一致就可能出错了
				if (offset < bytes.length) {
					// The stream ended before length bytes were read, so the file was shorter than
					// File.length reported.
					System.out.println("file length is error");
					return null;
				}
			} finally {
				is.close();
			}
		}
		return bytes;
	}
	
	/*
	 * 读取相片到数组
	 */
	public static byte[] readFileImage(String filename) throws IOException {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				new FileInputStream(filename));
		try {
			// available() is taken as the file size; if one read returns fewer bytes than that,
			// the method throws instead of returning partial data.
			int len = bufferedInputStream.available();
			byte[] bytes = new byte[len];
			int r = bufferedInputStream.read(bytes);
			if (len != r) {
				bytes = null;
				throw new IOException("读取文件不正确");
			}
			return bytes;
		} finally {
			bufferedInputStream.close();
		}
	}
	
	public static InputStream makeInputBuffered(InputStream inputstream) {
		if (inputstream == null)
			return null;
		if (!(inputstream instanceof BufferedInputStream)) {
			// The buffer is 512 * 1024 = 524288 bytes, and a stream that is already buffered is
			// returned unchanged.
			inputstream = new BufferedInputStream(inputstream, 512 * 1024);
		}
		return inputstream;
	}

}
