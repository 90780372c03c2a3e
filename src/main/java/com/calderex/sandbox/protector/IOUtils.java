/*
 * Stream and file helpers: copying, recursive deletion, extracting or hashing one named zip entry,
 * and MD5 hex digests of files, assets or zip entries. Every MD5 method goes through getMD5, which
 * hashes a stream and formats the digest with bytesToHexString. Most helpers catch exceptions, log
 * them, and report failure as false or null instead of throwing.
 */
package com.calderex.sandbox.protector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

    private static final String TAG = IOUtils.class.getSimpleName();

    /**
     * Lowercase hex, two characters per byte, high nibble first, so the output is twice the input
     * length; a null array gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder ret = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            // Shifting a negative byte sign-extends it, so the mask keeps only the high nibble;
            // for (byte) 0xA3 this gives 10, i.e. 'a', and the low nibble below gives 3.
            int b = 0x0F & (bytes[i] >> 4);

            char c = "0123456789abcdef".charAt(b);

            ret.append(c);

            b = 0x0F & bytes[i];

            c = "0123456789abcdef".charAt(b);

            ret.append(c);
        }
        return ret.toString();
    }

    /**
     * A null argument is ignored and any Throwable from close is swallowed, so callers can use
     * this in finally blocks.
     */
    public static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Throwable e) {
                //ignore
            }
        }
    }

    /**
     * Closes only the output stream; the input stays open for the caller. Returns true only if the
     * copy reached end of stream without an exception.
     */
    public static boolean copyFile(InputStream from, OutputStream to) {
        boolean ret = false;
        try {
            byte bt[] = new byte[1024];
            int c;
            while ((c = from.read(bt)) >= 0) {
                to.write(bt, 0, c);
            }
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "e " + e);
        } finally {
            close(to);
        }
        return ret;
    }

    /**
     * Depth-first: children are deleted before the directory itself, and the first failure stops
     * the walk and returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Copies the first non-directory entry whose name equals name exactly into destFile. Returns
     * true only if such an entry was found and copied; otherwise destFile is left as the empty
     * file created below.
     */
    public static boolean extractFileFromZipFile(String filePath, String name, String destFile) {
        boolean ret = false;
        ZipInputStream zipInputStream = null;
        byte buffer[] = new byte[1024];
        int length;
        OutputStream outputStream = null;
        File file = new File(destFile);
        // Removing any old file first means createNewFile starts from empty; the result of delete
        // is not checked.
        file.delete();
        try {
            file.createNewFile();
            zipInputStream = new ZipInputStream(new FileInputStream(filePath));
            ZipEntry zipEntry;
            while (true) {
                zipEntry = zipInputStream.getNextEntry();
                if (null == zipEntry) {
                    break;
                }
                if (!zipEntry.isDirectory()) {
                    if (zipEntry.getName().equals(name)) {
                        outputStream = new FileOutputStream(file);
                        // ZipInputStream.read stops at the end of the current entry, so only this
                        // entry's bytes are written.
                        while ((length = zipInputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                            outputStream.flush();
                        }
                        zipInputStream.closeEntry();
                        ret = true;
                        // Stops at the first match, so later entries with the same name are
                        // ignored.
                        break;
                    }
                }
                zipInputStream.closeEntry();
            }
        } catch (Exception e) {
            Log.e(TAG, "e1 " + e);
        } finally {
            close(outputStream);
            close(zipInputStream);
        }
        return ret;
    }

    /**
     * Returns null for an empty path, a path that is not an existing regular file, or a read
     * failure.
     */
    public static String getFileContentMD5(String filePath) {
        String ret = null;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    ret = getMD5(inputStream);
                } catch (Exception e) {
                    Log.e(TAG, "e " + e);
                } finally {
                    close(inputStream);
                }
            }
        }
        return ret;
    }

    /**
     * Hashes the whole stream in 1024-byte chunks. Closing the buffered wrapper also closes the
     * stream that was passed in.
     */
    public static String getMD5(InputStream is) {
        byte[] digestByte = null;
        BufferedInputStream bis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // Any exception before this leaves digestByte null, so the method returns null rather
            // than a partial hash.
            digestByte = digest.digest();
        } catch (Exception e) {
            //ignore
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        String ret = null;
        if (null != digestByte) {
            ret = bytesToHexString(digestByte);
        }
        return ret;
    }

    /**
     * apkPath is opened through the asset manager, so it is a path inside the app's assets.
     */
    public static String getMD5FromAsset(Context c, String apkPath) {
        String ret = null;
        if (!TextUtils.isEmpty(apkPath)) {
            InputStream inputStream = null;
            try {
                inputStream = c.getAssets().open(apkPath);
                ret = getMD5(inputStream);
            } catch (Exception e) {
                Log.e(TAG, "e " + e);
            } finally {
                close(inputStream);
            }
        }
        return ret;
    }

    /**
     * Returns the MD5 of the first non-directory entry named name, or null if there is none or
     * reading fails.
     */
    public static String getMD5FromZipFile(String filePath, String name) {
        String ret = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(filePath));
            while (true) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (null == zipEntry) {
                    break;
                }
                if (!zipEntry.isDirectory()) {
                    if (zipEntry.getName().equals(name)) {
                        ret = getMD5(zipInputStream);
                        zipInputStream.closeEntry();
                        break;
                    }
                }
                zipInputStream.closeEntry();
            }
        } catch (Exception e) {
            Log.e(TAG, "e " + e);
        } finally {
            close(zipInputStream);
        }
        return ret;
    }

    /**
     * Copies an asset to path, replacing any existing file there, and closes both streams whatever
     * happens.
     */
    public static boolean saveFileFromAssets(Context c, String path, String assets) {
        boolean ret = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = c.getAssets().open(assets);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "e " + e);
        } finally {
            close(is);
            close(fos);
        }
        return ret;
    }

}
