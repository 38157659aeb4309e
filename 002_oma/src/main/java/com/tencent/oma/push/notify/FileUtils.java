/*
 * Saves and loads a single Java-serialised object per file. Failures are logged and come back as
 * null or false rather than as exceptions.
 */
package com.tencent.oma.push.notify;

import android.content.Context;

import com.tencent.oma.log.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

    /**
     * A writable folder of the app.
     */
    public static String getRootPath(Context context) {
        // PushJobsTest finds the flow log under this folder at .flog/flog0.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * @return the object serialised in the file, null when it can't be read
     */
    public static Object readObjectFromFile(String path) {
        File file = new File(path);
        // A missing file returns null without logging; only a failed read is logged.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.e("can't read object from " + path, e);
            return null;
        }
    }

    /**
     * @return false when the object can't be written
     */
    public static boolean writeObjectToFile(Object object, String path) {
        // FileOutputStream replaces any existing file but creates no parent folder, so a missing
        // folder makes this return false.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            Log.e("can't write object to " + path, e);
            return false;
        }
    }
}
