/*
 * Model files: zip files in the app's "model" folder. Each holds the model's key/value data in
 * model.xml (a java.util.Properties XML document) and may hold template files in a "template"
 * folder. The model files shipped in the assets' "model" folder are copied there on first use.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.res.AssetManager;

import com.obtevia.enigma.entity.modelList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	private static final String LOG_TAG = "ZipUtil";
	private static final String MODEL_FOLDER = "model";
	private static final String MODEL_DATA = "model.xml";

	/**
	 * The model files the app holds, in file name order. A file whose data cannot be read or
	 * names no model is left out.
	 */
	public static ArrayList<modelList> fileList(Context context) {
		File dir = new File(context.getFilesDir(), MODEL_FOLDER);
		copyAssets(context, dir);
		ArrayList<modelList> list = new ArrayList<modelList>();
		File[] files = dir.listFiles();
		if (files == null) return list;
		Arrays.sort(files);
		for (File file : files) {
			Map<String, String> data = getModelData(file.getPath());
			if (data == null || data.get("enigma_model") == null) {
				Logger.e(LOG_TAG, "no model data in " + file.getName());
				continue;
			}
			list.add(new modelList(data.get("enigma_model"), data.get("model_name"),
					data.get("maker_name"), data.get("enigma_type"), file.getPath()));
		}
		return list;
	}

	/**
	 * The key/value data of a model file, or null when the file cannot be read.
	 */
	public static Map<String, String> getModelData(String filename) {
		try (ZipFile zip = new ZipFile(filename)) {
			ZipEntry entry = zip.getEntry(MODEL_DATA);
			if (entry == null) return null;
			Properties properties = new Properties();
			try (InputStream in = zip.getInputStream(entry)) {
				properties.loadFromXML(in);
			}
			Map<String, String> data = new HashMap<String, String>();
			for (String key : properties.stringPropertyNames()) {
				data.put(key, properties.getProperty(key));
			}
			return data;
		} catch (IOException e) {
			Logger.e(LOG_TAG, "cannot read model file " + filename, e);
			return null;
		}
	}

	/**
	 * Replaces the files of the app's folder with the files of the same folder in the model file
	 * whose names start with prefix, so only the chosen model's files remain.
	 */
	public static void dataExtract(Context context, String filename, String folder, String prefix) {
		File dir = new File(context.getFilesDir(), folder);
		File[] old = dir.listFiles();
		if (old != null) {
			for (File file : old) file.delete();
		}
		dir.mkdirs();
		try (ZipFile zip = new ZipFile(filename)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (!name.startsWith(folder + "/" + prefix)) continue;
				name = name.substring(folder.length() + 1);
				// entries in subfolders are not templates
				if (name.isEmpty() || name.contains("/")) continue;
				try (InputStream in = zip.getInputStream(entry)) {
					copy(in, new File(dir, name));
				}
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG, "cannot extract " + folder + " from " + filename, e);
		}
	}

	private static void copyAssets(Context context, File dir) {
		dir.mkdirs();
		AssetManager as = context.getAssets();
		try {
			for (String name : as.list(MODEL_FOLDER)) {
				File dst = new File(dir, name);
				if (dst.exists()) continue;
				try (InputStream in = as.open(MODEL_FOLDER + "/" + name)) {
					copy(in, dst);
				}
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG, "cannot copy the shipped model files", e);
		}
	}

	private static void copy(InputStream in, File dst) throws IOException {
		try (OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
	}
}
