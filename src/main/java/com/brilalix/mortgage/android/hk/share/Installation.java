/*
 * Gives each install a persistent random identifier. The first call writes a UUID string to a file
 * named INSTALLATION in the app's files directory. Every later call, in this or a later process,
 * reads that same file back and caches it in memory.
 */
package com.brilalix.mortgage.android.hk.share;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
    private static String cachedId;

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeRandomUuid(File installation) throws IOException {
        String uuid = UUID.randomUUID().toString();
        FileOutputStream out = new FileOutputStream(installation);
        out.write(uuid.getBytes());
        out.close();
    }

    /**
     * Synchronized so two threads in one process cannot both find the file missing and write
     * different UUIDs; any I/O failure surfaces as an unchecked RuntimeException.
     */
    public synchronized static String id(Context context) {
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) writeRandomUuid(installation);
                cachedId = readFile(installation);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return cachedId;
    }
}
