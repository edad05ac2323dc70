/*
 * Static file helpers for the app's private storage and the recording flow. They resolve or create
 * subdirectories of the app files directory, name new recordings from the current time, check,
 * delete and rename files, copy an HTTP response body to disk and rewrite ID3 metadata. Failures
 * come back as false, or as an empty string for directories, instead of being thrown, so callers
 * test the return value.
 */
package com.dalretro.database;

import android.content.Context;
import android.util.Log;

import com.dalretro.R;
import com.dalretro.util.DateUtils;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import okhttp3.ResponseBody;

public class FileUtils {

    /**
     * An exception while building or probing the File gives false, the same answer as a missing
     * path.
     */
    public static boolean exists(String filePath) {

        File file = null;
        boolean exists = false;
        try {
            file = new File(filePath);
            exists = file.exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return exists;
    }

    public static String getOrCreateDirectory(Context context, String dirName) {
        // dirName is appended with no separator, so it must start with "/" to name a subdirectory
        // rather than a sibling such as "filestemp".
        String path = context.getFilesDir().getAbsolutePath() + dirName;
        String fullPath = "";
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            fullPath = dir.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An empty string means the directory could not be resolved; AudioRecorder treats that as
        // storage unavailable.
        return fullPath;
    }

    // Deletes the entries directly inside the directory; the directory itself stays
    public static boolean deleteRecursively(String path) {
        File fileOrDirectory = new File(path);
        boolean deleted = true;
        try {
            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list()) {
                    // The &= keeps deleting the remaining entries after a failure, so with three
                    // entries where the second fails, the third is still deleted and the result is
                    // false; a non-directory path returns true untouched.
                    deleted &= new File(fileOrDirectory, child).delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return deleted;
    }

    public static boolean deleteFile(String path) {
        boolean deleted = false;
        try {
            File f = new File(path);
            // Returns false both for a missing path and for a directory, because only plain files
            // are deleted.
            if (f.exists()) {
                if(f.isFile()) {
                    deleted = f.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return deleted;
    }

    public static boolean renameFile(String filePath, String newPath){
        boolean renamed = false;
        try {
            File f = new File(filePath);
            renamed = f.renameTo(new File(newPath));
        } catch (Exception ex) {
        }
        return renamed;
    }

    public static boolean writeMetadata(String filePath, MusicMetadata metadata) {
        try {
            File file = new File(filePath);
            MyID3 mp3file = new MyID3();
            // The tag set already in the file is read first and passed to update together with the
            // new metadata.
            MusicMetadataSet id3tag = mp3file.read(file);

            new MyID3().update(file, id3tag, metadata);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks. The inner finally closes both streams on success and failure,
     * the file even when closing the input fails; an IOException from close is caught by the
     * outer try and returns false.
     */
    public static boolean downloadTo(ResponseBody body, String destinationFilePath) {
        try {
            File destinationFile = new File(destinationFilePath);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[4096];
                // contentLength is -1 when the length is unknown; it feeds only the progress log,
                // so the copy works either way.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(destinationFile);

                while (true) {
                    // A read may return fewer than 4096 bytes, and only that count is written, so
                    // a 10000-byte body read in full chunks is written as 4096, 4096 and 1808
                    // bytes.
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                    Log.d("com.dalretro", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static String getNewTempFilePath() {
        Date d = DateUtils.now();
        return buildFileName(d);
    }

    public static String buildFileName(Date d) {
        String filePath = DateUtils.formatFileStamp(d);
        // Gives a bare file name without a directory, the formatted timestamp plus ".mp4",
        // matching the MPEG-4 files AudioRecorder writes.
        filePath += ".mp4";
        return filePath;
    }

    /**
     * Both directories sit under the app files directory, and their names come from string
     * resources.
     */
    public static String getTempDirectory(Context context) {
        return getOrCreateDirectory(context, context.getString(R.string.local_temp_files_path));
    }

    public static String getRecordDirectory(Context context) {
        return getOrCreateDirectory(context, context.getString(R.string.local_record_files_path));
    }
}
