package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import com.meldelix.core.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes files under one of the app's folders. Paths are relative to the type's folder
 * (a leading "/" is allowed); missing parent folders are made on writing.
 */
public class FileAccess {
    private static final String TAG = "FileAccess";

    /** The app's files, cache, external files and external cache folders. */
    public enum FileType {
        INTERNAL, INTERNAL_CACHE, EXTERNAL, EXTERNAL_CACHE
    }

    private Context mContext;

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The file at path under the type's folder; "/" is the folder itself. Null when the folder
     * is unavailable (no context, or no external storage).
     */
    public File getFileObject(String path, FileType type) {
        File root = null;
        if (mContext != null) {
            switch (type) {
                case INTERNAL: root = mContext.getFilesDir(); break;
                case INTERNAL_CACHE: root = mContext.getCacheDir(); break;
                case EXTERNAL: root = mContext.getExternalFilesDir(null); break;
                case EXTERNAL_CACHE: root = mContext.getExternalCacheDir(); break;
            }
        }
        // The File(String) constructor drops doubled and trailing slashes.
        return root == null ? null : new File(root.getPath() + "/" + path);
    }

    /** The file's text (UTF-8), or null when it cannot be read. */
    public String readFileText(String path, FileType type) {
        File file = getFileObject(path, type);
        try {
            return file == null || !file.isFile() ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file, e);
            return null;
        }
    }

    public boolean saveToFile(String path, String text, FileType type) {
        try {
            saveToFile(path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), type);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + path, e);
            return false;
        }
    }

    /** Writes the stream to the file, replacing it, and closes the stream. */
    public void saveToFile(String path, InputStream in, FileType type) throws IOException {
        try (InputStream from = in; OutputStream out = new FileOutputStream(makeParent(path, type))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = from.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** The object at path, after its postInflation; null when it cannot be read. */
    public SerializableObject readObject(String path, FileType type) {
        File file = getFileObject(path, type);
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            SerializableObject object = (SerializableObject) in.readObject();
            object.postInflation();
            return object;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "Cannot read object " + path, e);
            return null;
        }
    }

    /** Writes the object after its preSerialize; false when it cannot be written. */
    public boolean writeObject(String path, SerializableObject object, FileType type) {
        try {
            object.preSerialize();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(makeParent(path, type)))) {
                out.writeObject(object);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write object " + path, e);
            return false;
        }
    }

    /** Renames from to to; an existing target is replaced only when overwrite is set. */
    public boolean moveFile(String from, String to, boolean overwrite, FileType type) {
        try {
            File source = getFileObject(from, type);
            File target = makeParent(to, type);
            if (target.exists() && (!overwrite || !delete(to, type, true))) {
                return false;
            }
            return source != null && source.renameTo(target);
        } catch (IOException e) {
            Log.e(TAG, "Cannot move " + from + " to " + to, e);
            return false;
        }
    }

    /** Deletes a file, or a folder (with what it holds when recursive is set). */
    public boolean delete(String path, FileType type, boolean recursive) {
        return delete(getFileObject(path, type), recursive);
    }

    private boolean delete(File file, boolean recursive) {
        if (file == null) {
            return false;
        }
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        return file.delete();
    }

    private File makeParent(String path, FileType type) throws IOException {
        File file = getFileObject(path, type);
        if (file == null) {
            throw new IOException("No " + type + " folder");
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot make " + parent);
        }
        return file;
    }
}
