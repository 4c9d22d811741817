/*
 * Manages the named data files of one kind in a per-type directory. It keeps a working copy named
 * "current" and a small text file, current_name, that records which named file is selected.
 * Subclasses supply the directory, file extension, bundled asset, IO object and model.
 * getCurrentDataReader migrates any legacy directory, seeds the selected file from assets and
 * builds the working copy from it. Writers change only the working copy until fixCurrentData
 * copies it back onto the selected name, and setCurrentDataName switches the selection and reloads
 * the working copy from the chosen file.
 */
package com.obtevia.enigma.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DataManager implements Serializable {
    private static final String LOG_TAG = DataManager.class.getSimpleName();
    /**
     * Name used when nothing is selected. It is left out of dataList and seeded from assets on the
     * first read.
     */
    public static final String DEFAULT_DATA = "default";
    /**
     * Name of the working copy that readers and writers actually use.
     */
    protected static final String CURRENT_DATA = "current";
    /**
     * Must be set, through the constructor or setContext, before any asset or files-directory
     * access; subclasses also use it to build dataDirPath.
     */
    protected Context context;

    public DataManager() {
        this(null);
    }
    public DataManager(Context context) {
        this.context = context;
    }
    protected abstract String getType();
    protected abstract String dataDirPath();
    protected abstract String getAssetData();
    protected abstract String getFileExt();

    public void setContext(Context context) {
        this.context = context;
    }
    public abstract DataFile newDataFile(String name);
    public abstract InOutDataIO newDataIO();
    public abstract InOutData newData();

    /**
     * Subclasses may return a legacy directory here; null means there is nothing to migrate.
     */
    protected String oldDataDirPath() {
        return null;
    }

    /**
     * Parses the working copy into val through a fresh IO object. The reader is closed even if
     * parsing throws.
     */
    public void readCurrentData(InOutData val) throws IOException {
        Reader reader = null;
        try {
            reader = this.getCurrentDataReader();
            this.newDataIO().read(val, reader);
        } finally {
            if(reader != null) reader.close();
        }
    }
    /**
     * Writes val only to the working copy; the selected named file stays unchanged until
     * fixCurrentData.
     */
    public void writeCurrentData(InOutData val) throws IOException {
        Writer writer = null;
        try {
            writer = this.getCurrentDataWriter();
            this.newDataIO().write(val, writer);
        } finally {
            if(writer != null) writer.close();
        }
    }

    public Reader getCurrentDataReader() {
        File file;
        String name;

        try {
            // One-time migration: if the new directory is missing but the legacy one exists,
            // oldCopyData copies in each legacy file and deletes the original, and the legacy
            // directory is then removed. Any failure here is ignored and the lookup continues.
            File dataDir = new File(dataDirPath());
            if (!dataDir.exists()) {
                File oldDataDir = oldDataDir();
                if (oldDataDir != null && oldDataDir.exists()) {
                    dataDir.mkdirs();
                    File[] fs = oldDataDir.listFiles();
                    if (fs.length != 0) {
                        for (int i = 0; i < fs.length; i++) {
                            File f = fs[i];
                            Logger.v(LOG_TAG, "file = " + f.getName());
                            this.oldCopyData(f.getName());
                        }
                    }
                    oldDataDir.delete();
                }
            }
        }
        catch (Exception e) {
        }

        // 現在のデータの名前を取得
        name = getCurrentDataName();
        if(name == null) {name = DEFAULT_DATA;}

        try {
        // データが存在してなければ初期値からコピー
        file = dataFile(name);
        // A missing selected file is seeded from the single bundled asset, whatever name is
        // selected.
        if(!file.exists()) {
            copyDataFromAssets(file);
        }
        // もしカレントデータが存在しなかったら現在のデータから作る
        file = dataFile(CURRENT_DATA);
        // The working copy is built from the selected file only when it is absent, so edits saved
        // into it survive restarts.
        if(!file.exists()) {
            copyData(CURRENT_DATA, name);
            file = dataFile(CURRENT_DATA);
        }

        FileInputStream in = new FileInputStream(file);
        return new BufferedReader(new InputStreamReader(in));
        }
        catch (Exception e) {
            // Any failure here returns null instead of throwing, so callers can receive a null
            // reader.
            return null;
        }
    }
    public Writer getCurrentDataWriter() {
        // 現在のデータの名前を取得
        String name = getCurrentDataName();
        try {
            // Truncates and rewrites the working copy; returns null on failure.
            FileOutputStream out = new FileOutputStream(dataFile(CURRENT_DATA));
            return new BufferedWriter(new OutputStreamWriter(out));
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getCurrentDataName() {
        try {
            // The selected name is the first line of current_name. A missing file, an empty file
            // or any read error falls back to DEFAULT_DATA.
            if(!currentNameFile().exists()) {return DEFAULT_DATA;}
            FileInputStream in = new FileInputStream(currentNameFile());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            String s = r.readLine();
            r.close();
            if(s != null) {return s;}
            else {return DEFAULT_DATA;}
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "error in getCurrentDataName", e);
            return DEFAULT_DATA;
        }
    }
    public void setCurrentDataName(String name) throws IOException {
        try {
            // Records the new name first, then overwrites the working copy from that named file.
            // If the copy fails, the recorded name has already changed and the IOException is
            // rethrown.
            FileOutputStream out = new FileOutputStream(currentNameFile());
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out));
            w.write(name);
            w.close();
            copyData(CURRENT_DATA, name);
        }
        catch (IOException e) {
            Logger.e(LOG_TAG, "error in setCurrentDataName", e);
            throw e;
        }
    }

    /**
     * Searches dataList in order, so DEFAULT_DATA and CURRENT_DATA are never reported as existing.
     */
    public boolean isExistWithName(String name) {
        List<DataFile> dataList = this.dataList();
        Iterator<DataFile> it = dataList.iterator();
        while(it.hasNext()) {
            DataFile df = it.next();
            if (df.getName().equals(name)) return true;
        }
        return false;
    }

    public DataFile getCurrentDataFile() {
        return this.newDataFile(getCurrentDataName());
    }

    /**
     * Saves the working copy onto the selected named file.
     */
    public void fixCurrentData() throws Exception {
        this.copyData(getCurrentDataName(), CURRENT_DATA);
    }
    /**
     * Saves the working copy onto the given name without changing the selection.
     */
    public void fixCurrentData(String name) throws Exception {
        this.copyData(name, CURRENT_DATA);
    }

    /**
     * Argument order is destination first, then source. The source is opened first, so a missing
     * source throws and leaves the destination as it was.
     */
    public void copyData(String dst, String src) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        this.getFileExt(); this.getFileExt();
        try {
            in = new FileInputStream(dataFile(src));
            out = new FileOutputStream(dataFile(dst));
            this.copyStream(out, in);
        } finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
    }

    public void deleteData(String name) {
        this.getFileExt();
        File dst = dataFile(name);
        if(dst.exists()) {
            dst.delete();
        }
        // Deleting the selected file resets the selection to DEFAULT_DATA, which also reloads the
        // working copy from that file.
        if(name.equals(this.getCurrentDataName())) {
            try {
                this.setCurrentDataName(DEFAULT_DATA);
            } catch(IOException e) {}
        }
    }

    public List<DataFile> dataList() {
        File dir = dataDir();
        Logger.v(LOG_TAG, "directory = " + dir.getAbsoluteFile().getName());
        List<DataFile> dataList;
        File[] files = dir.listFiles();

        dataList = new ArrayList<DataFile>();

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            Logger.v(LOG_TAG, "file = " + f.getName());
            // Keeps files with this type's extension and drops the working copy and the default. A
            // name that does not match the pattern becomes an empty string.
            if (f.getName().endsWith("." + this.getFileExt()) &&
                    !this.filenameToName(f.getName()).equals(CURRENT_DATA) &&
                    !this.filenameToName(f.getName()).equals(DEFAULT_DATA)) {
                dataList.add(this.newDataFile(this.filenameToName(f.getName())));
            }
        }


        return dataList;
    }

    /**
     * Lists the asset entries under prefixDir with the text after the last dot removed; a listing
     * error gives an empty array.
     */
    public String[] assetList(String prefixDir) {
        AssetManager as = context.getResources().getAssets();
        String[] list = new String[0];
        try {
            list = as.list(prefixDir);
            for (int i=0;i < list.length; i++) {
                int index = list[i].lastIndexOf(".");
                if(index != -1) {
                    list[i] = list[i].substring(0, index);
                }
            }
        }
        catch (IOException e) {}
        return list;
    }

    /**
     * Lists the files with this type's extension under prefixDir in the app files directory, with
     * the extension removed.
     */
    public String[] extractList(String prefixDir) {
        File[] files = new File(context.getFilesDir() + "/" + prefixDir + "/").listFiles();
        List<String> list = new ArrayList<String>();
        for(int i=0; i<files.length; i++) {
            File f = files[i];
            Logger.v(LOG_TAG, "file = " + f.getName());
            if (f.getName().endsWith("." + this.getFileExt())) {
                String n = f.getName();
                int index = n.lastIndexOf(".");
                if(index != -1) {
                    n = n.substring(0, index);
                    list.add(n);
                }
            }
        }
        // Orders the names by the integer before their first dot. Names with no dot, or with a
        // non-numeric prefix, count as 0, so "10.a" sorts after "2.b".
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int lValue = 0;
                int lIdx = lhs.indexOf(".");
                if (lIdx != -1) {
                    try {
                        lValue = Integer.parseInt(lhs.substring(0, lIdx));
                    } catch (NumberFormatException e) {
                    }
                }
                int rValue = 0;
                int rIdx = rhs.indexOf(".");
                if (rIdx != -1) {
                    try {
                        rValue = Integer.parseInt(rhs.substring(0, rIdx));
                    } catch (NumberFormatException e) {
                    }
                }
                return lValue - rValue;
            }
        });
        return list.toArray(new String[list.size()]);
    }

    protected File currentNameFile() {
        File file = new File(dataDirPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(currentNameFilePath());
    }

    /**
     * The selection file sits beside the data files as dataDirPath/current_name.
     */
    protected String currentNameFilePath() {
        return dataDirPath() + "/" + "current_name";
    }

    /**
     * Seeds dst from the single bundled asset named by getAssetData.
     */
    private void copyDataFromAssets(File dst) throws IOException{
        InputStream in = null;
        OutputStream out = null;

        AssetManager as = this.context.getResources().getAssets();
        try {
            in = as.open(this.getAssetData());
            out = new FileOutputStream(dst);
            this.copyStream(out, in);
        } finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
    }
    /**
     * Replaces the default file with the asset prefixDir/dataName.ext; other named files and the
     * working copy are left as they are.
     */
    public void copyDataFromAssets(String prefixDir, String dataName) throws IOException{
        InputStream in = null;
        OutputStream out = null;

        AssetManager as = this.context.getResources().getAssets();
        try {
            File dst = dataFile(DEFAULT_DATA);
            in = as.open(prefixDir + "/" + dataName + "." + getFileExt());
            out = new FileOutputStream(dst);
            this.copyStream(out, in);
        } finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
    }
    /**
     * Works like the asset seeding but reads getAssetData from prefixDir inside the app files
     * directory.
     */
    private void copyDataFromExtract(String prefixDir, File dst) throws IOException{
        InputStream in = null;
        OutputStream out = null;
        try {
            String extractPrefixDirPath = context.getFilesDir() +"/" + prefixDir;
            in = new FileInputStream(extractPrefixDirPath + "/" + this.getAssetData());
            out = new FileOutputStream(dst);
            this.copyStream(out, in);
        } finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
    }
    /**
     * Replaces the default file with prefixDir/dataName.ext taken from the app files directory.
     */
    public void copyDataFromExtract(String prefixDir, String dataName) throws IOException{
        InputStream in = null;
        OutputStream out = null;
        try {
            String extractPrefixDirPath = context.getFilesDir() +"/" + prefixDir;
            File dst = dataFile(DEFAULT_DATA);
            in = new FileInputStream(extractPrefixDirPath + "/" + dataName + "." + getFileExt());
            out = new FileOutputStream(dst);
            this.copyStream(out, in);
        } finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
    }

    /**
     * Copies one legacy file by name into the current directory and then deletes the legacy file.
     * The destination is opened first, so it is created or truncated even when the source cannot
     * be opened.
     */
    public void oldCopyData(String dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            out = new FileOutputStream(this.dataDirPath() + "/" + dst);
            in = new FileInputStream(this.oldDataDirPath() + "/" + dst);
            this.copyStream(out, in);
        } finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
        File srcFile = this.oldDataFile(dst);
        if (srcFile.exists()) {
            srcFile.delete();
        }
    }

    /**
     * Copies in 4096-byte chunks until the end of the stream. Neither stream is closed here;
     * callers close them.
     */
    private void copyStream(OutputStream out, InputStream in) throws IOException{
        int readBytes;
        byte[] buf = new byte[4096];
        do {
            readBytes = in.read(buf);
            if(-1 == readBytes) break;
            out.write(buf, 0, readBytes);
        } while(true);
    }
    /**
     * Returns group 1 of filenameRegext, or an empty string when the filename does not match.
     */
    private String filenameToName(String filename) {
        String retval = "";
        Pattern p = this.filenameRegext(); p.matcher(filename);
        Matcher m = p.matcher(filename);
        if(m.find()) {retval = m.group(1);}
        return retval;
    }

    private File dataDir() {
        File dir = new File(dataDirPath());
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    private File oldDataDir() {
        if(this.oldDataDirPath() == null) return null;
        return new File(this.oldDataDirPath());
    }

    /**
     * Builds dataDirPath/name.ext, so "current" with extension "ebd" gives .../current.ebd.
     */
    private String dataFilePath(String name) {
        Logger.v(LOG_TAG, "data file path = " + dataDirPath() + "/" + name + "." + getFileExt());
        return dataDirPath() + "/" + name + "." + getFileExt();
    }
    /**
     * Creates the data directory if needed so that a later FileOutputStream can open the file; the
     * file itself is not created.
     */
    private File dataFile(String name) {
        File dir = new File(dataDirPath());
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dataFilePath(name));
    }

    private File oldDataFile(String name) {
        return new File(this.oldDataDirPath() + "/" + name);
    }

    private Pattern filenameRegext() {
        // Captures the part before .ext and allows an optional trailing dot and digits: "run1.ebd"
        // and "run1.ebd.2" both give "run1".
        return Pattern.compile("^(.{1,})\\.(" + getFileExt() + "){1}\\.{0,1}([0-9]*)$");
    }

    /**
     * Does nothing here; subclasses that need the application override it.
     */
    public void setApplication(BaseApplication application) {
    }
}
