/*
 * Reads and writes raw bytes and PNG-encoded bitmaps, either in the app's private internal storage
 * through the Activity's openFileInput/openFileOutput, or under the external storage root joined
 * with a folder path the caller gives. Overloads without offset and length pass the whole array to
 * the ranged overload. The ranged bitmap savers decode the bytes into a Bitmap, hand it to the
 * Bitmap overload, then recycle it. Save methods report failure by returning false and load
 * methods by returning null, logging the exceptions they catch instead of rethrowing them.
 */
package com.Galterex.Framework.File;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.Galterex.Framework.Utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager
{
	/**
	 * Tag for this class's log lines; it is public and non-final, so other code can reassign it.
	 */
	public static String DEBUG_TAG = "\u2589FileManager";

	// internal storage
	
	public static boolean saveByteArrayToInternalStorage(Activity context, String filename, byte[] data)
	{
		// A null data array throws NullPointerException here at data.length, before any file is
		// opened.
		return saveByteArrayToInternalStorage(context, filename, data, 0, data.length);
	}

	/**
	 * Writes data[offset, offset + length) to the named private file, returning true only once
	 * write and close complete; for example offset 4 and length 10 writes bytes 4 through 13.
	 */
	public static boolean saveByteArrayToInternalStorage(Activity context, String filename, byte[] data, int offset, int length)
	{
		FileOutputStream fos;
		boolean result;
		try
		{
			// MODE_PRIVATE: an existing file is replaced rather than appended to, and
			// only this app can read it.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(data, offset, length);
			fos.close();
			Utility.DebugLog(DEBUG_TAG, String.format("saveInternalStorageData [%s] OK.", filename));
			result = true;
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay ahead of the IOException one, because FileNotFoundException is
			// a subclass and the reversed order would not compile.
			Utility.DebugLog(DEBUG_TAG, String.format("saveInternalStorageData [%s] failed. File not found.", filename));
			result = false;
		}
		catch (IOException e)
		{
			Utility.DebugLog(DEBUG_TAG, String.format("saveInternalStorageData [%s] failed. IO exception:", filename, e.toString()));
			result = false;
		}
		return result;
	}

	/**
	 * Reads a whole private file into a new array and returns null if the file is missing or an
	 * IOException is caught.
	 */
	public static byte[] loadByteArrayFromInternalStorage(Activity context, String filename)
	{
		byte[] data = null;
		FileInputStream fis;
		try
		{
			fis = context.openFileInput(filename);
			// The buffer size is whatever available() reports at open time; if that is 0 the loop
			// never runs and an empty array, not null, is returned.
			data = new byte[fis.available()];
			// read until the buffer is full or the stream ends
			int offset = 0;
			int count;
			// read may return fewer bytes than asked, so offset advances by each count; a
			// 1000-byte buffer filled by reads of 600 and then 400 exits with offset 1000.
			while (offset < data.length && (count = fis.read(data, offset, data.length - offset)) != -1)
			{
				offset += count;
			}
			fis.close();
			Utility.DebugLog(DEBUG_TAG, String.format("loadByteArrayFromInternalStorage [%s] OK", filename));
			return data;
		}
		catch (FileNotFoundException e)
		{
			Utility.DebugLog(DEBUG_TAG, String.format("loadByteArrayFromInternalStorage [%s] failed. File not found.", filename));
		}
		catch (IOException e)
		{
			Utility.DebugLog(DEBUG_TAG, String.format("loadByteArrayFromInternalStorage [%s] failed. IO exception:", filename, e.toString()));
		}
		return null;
	}

	/**
	 * The whole array is decoded as one image; a null array throws at data.length.
	 */
	public static boolean saveBitmapToInternalStorage(Activity context, String filename, byte[] data)
	{
		return saveBitmapToInternalStorage(context, filename, data, 0, data.length);
	}

	/**
	 * Decodes the byte range with BitmapFactory and saves it as PNG through the Bitmap overload,
	 * so any format BitmapFactory can read is stored as PNG; any exception in the try block gives
	 * false.
	 */
	public static boolean saveBitmapToInternalStorage(Activity context, String filename, byte[] data, int offset, int length)
	{
		boolean result;
		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "saveBitmapToInternalStorage failed, filename can not be null.");
			result = false;
		}
		else
		{
			try
			{
				Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
				result = saveBitmapToInternalStorage(context, filename, bmp);
				// The bitmap was created in this method, so it is freed here once the PNG has been
				// written.
				bmp.recycle();
			}
			catch (Exception e)
			{
				Utility.DebugLog(DEBUG_TAG, String.format("saveBitmapToInternalStorage [%s] failed. Exception:", filename, e.toString()));
				result = false;
			}
		}
		return result;
	}

	/**
	 * Compresses the bitmap as PNG into the private file; PNG is lossless, so the quality value
	 * 100 does not change the output. Because Exception is caught, a null bitmap also gives false.
	 */
	public static boolean saveBitmapToInternalStorage(Activity context, String filename, Bitmap bitmap)
	{
		FileOutputStream fos;
		boolean result;
		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "saveBitmapToInternalStorage failed, filename can not be null.");
			result = false;
		}
		else
		{
			try
			{
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				Utility.DebugLog(DEBUG_TAG, String.format("saveBitmapToInternalStorage [%s] OK.", filename));
				result = true;
			}
			catch (Exception e)
			{
				Utility.DebugLog(DEBUG_TAG, String.format("saveBitmapToInternalStorage [%s] failed. Exception:", filename, e.toString()));
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns null for a null filename, a missing file, an IOException, or content decodeStream
	 * cannot decode; only the last case is logged as a plain failure.
	 */
	public static Bitmap loadBitmapFormInternalStorage(Activity context, String filename)
	{
		Bitmap bitmap;
		FileInputStream fis;
		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "檔案名稱不可為空值");
			bitmap = null;
		}
		else
		{
			try
			{
				fis = context.openFileInput(filename);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				if (bitmap != null)
					Utility.DebugLog(DEBUG_TAG, String.format("loadBitmapFormInternalStorage [%s] success", filename));
				else
					Utility.DebugLog(DEBUG_TAG, String.format("loadBitmapFormInternalStorage [%s] failed.", filename));
				return bitmap;
			}
			catch (FileNotFoundException e)
			{
				Utility.DebugLog(DEBUG_TAG, String.format("loadBitmapFormInternalStorage [%s] failed. File not found.", filename));
			}
			catch (IOException e)
			{
				Utility.DebugLog(DEBUG_TAG, String.format("loadBitmapFormInternalStorage [%s] failed. IO exception:%s", filename, e.toString()));
			}
			// Reached only from the two catch blocks, since the try block returns directly.
			Utility.DebugLog(DEBUG_TAG, "loadBitmapFormInternalStorage isNull !!!! ");
			bitmap = null;
		}
		return bitmap;
	}

	// external storage

	public static boolean saveByteArrayToExternalStorage(String filePath, String filename, byte[] data)
	{
		// Writes the whole array; a null array throws at data.length.
		return saveByteArrayToExternalStorage(filePath, filename, data, 0, data.length);
	}

	/**
	 * The directory is the external storage root plus filePath joined by plain concatenation, so
	 * filePath needs a leading separator: a root of /mnt/sdcard and "/app" gives /mnt/sdcard/app.
	 * Missing parent directories are created, and an existing file is truncated by
	 * FileOutputStream.
	 */
	public static boolean saveByteArrayToExternalStorage(String filePath, String filename, byte[] data, int offset, int length)
	{
		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "file name is can not be null.");
		}
		else
		{
			String baseFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
			File cacheDir = new File(baseFolderPath);
			cacheDir.mkdirs();
			File cacheFile = new File(cacheDir, filename);
			try
			{
				// createNewFile returns false without error when the file already exists; the
				// stream below opens it either way.
				cacheFile.createNewFile();

				FileOutputStream fos = new FileOutputStream(cacheFile);
				fos.write(data, offset, length);
				fos.flush();
				fos.close();
				return true;
			}
			catch (Exception e)
			{
				Log.e(DEBUG_TAG, "Error when saving image to cache. ", e);
			}
		}
		return false;
	}

	/**
	 * The folder and filename are concatenated with no separator added, so folderPath needs a
	 * trailing one: "/app/" and "a.bin" give root + "/app/a.bin". A null folderPath reads straight
	 * from the root.
	 */
	public static byte[] loadByteArrayFromExternalStorage(String folderPath, String filename)
	{

		byte[] data = null;

		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "file name is can not be null.");
			return data;
		}
		else
		{
			String baseFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (folderPath != null)
			{
				baseFolderPath = baseFolderPath + folderPath;
			}

			String fullPath = baseFolderPath + filename;

			File file = new File(fullPath);
			if (file.exists())
			{

				try
				{

					data = new byte[(int) file.length()];
					// A zero-length file gives null instead of an empty array.
					if (file.length() > 0)
					{

						FileInputStream fis = new FileInputStream(file);
						fis.read(data);
						fis.close();
					}
					else
					{
						Utility.DebugLog(DEBUG_TAG, "file length is equals 0.");
						data = null;
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					data = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					data = null;
				}
			}
			else
			{
				Utility.DebugLog(DEBUG_TAG, "file:" + filename + " is not exist.");
			}
		}

		return data;
	}

	public static boolean saveBitmapToExternalStorage(String filePath, String filename, byte[] data)
	{
		return saveBitmapToExternalStorage(filePath, filename, data, 0, data.length);
	}

	/**
	 * Creates the directory and an empty file first, then decodes the range and passes the bitmap
	 * to the Bitmap overload, which builds the same path and calls createNewFile again before
	 * writing the PNG.
	 */
	public static boolean saveBitmapToExternalStorage(String filePath, String filename, byte[] data, int offset, int length)
	{

		boolean result = false;

		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "file name is can not be null.");
		}
		else
		{
			String baseFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
			File cacheDir = new File(baseFolderPath);
			cacheDir.mkdirs();
			File cacheFile = new File(cacheDir, filename);
			try
			{
				cacheFile.createNewFile();

				Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
				result = saveBitmapToExternalStorage(filePath, filename, bmp);
				bmp.recycle();
			}
			catch (Exception e)
			{
				Log.e(DEBUG_TAG, "Error when saving image to cache. ", e);
			}
		}
		return result;
	}

	/**
	 * Uses the same path rule as the byte saver, with filename as a child of root plus filePath;
	 * any exception, including one from a null bitmap, is logged and gives false.
	 */
	public static boolean saveBitmapToExternalStorage(String filePath, String filename, Bitmap bitmap)
	{

		boolean result = false;

		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "file name is can not be null.");
		}
		else
		{
			String baseFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + filePath;
			File cacheDir = new File(baseFolderPath);
			cacheDir.mkdirs();
			File cacheFile = new File(cacheDir, filename);
			try
			{
				cacheFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(cacheFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				Utility.DebugLog(DEBUG_TAG, "saveBitmapToExternalStorage OK");
				result = true;
			}
			catch (Exception e)
			{
				Log.e(DEBUG_TAG, "Error when saving image to cache. ", e);
			}
		}
		return result;
	}

	/**
	 * Uses the same concatenation rule as loadByteArrayFromExternalStorage and returns null for a
	 * null name, a missing or empty file, an IOException, or content that cannot be decoded.
	 */
	public static Bitmap loadBitmapFormExternalStorage(String folderPath, String filename)
	{

		Bitmap bitmap = null;

		if (filename == null)
		{
			Utility.DebugLog(DEBUG_TAG, "file name is can not be null.");
			return bitmap;
		}
		else
		{
			String baseFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (folderPath != null)
			{
				baseFolderPath = baseFolderPath + folderPath;
			}

			String fullPath = baseFolderPath + filename;

			File file = new File(fullPath);
			if (file.exists())
			{

				try
				{

					if (file.length() > 0)
					{
						FileInputStream fis = new FileInputStream(file);
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
					}
					else
					{
						Utility.DebugLog(DEBUG_TAG, "file length is equals 0.");
						bitmap = null;
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					bitmap = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					bitmap = null;
				}
			}
			else
			{
				Utility.DebugLog(DEBUG_TAG, "file:" + filename + " is not exist.");
			}
		}
		return bitmap;
	}

	/**
	 * Tests existence by opening the private file for reading. If close then throws, isExist is
	 * already true, so the method still returns true.
	 */
	public static boolean isInternalStorageFileExist(Activity context, String filename)
	{
		boolean isExist = false;

		FileInputStream fis;
		try
		{
			fis = context.openFileInput(filename);
			isExist = true;
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			Utility.DebugLog(DEBUG_TAG, "filename:" + filename + " is not exist.");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return isExist;
	}

}
