package driver.sdklibrary.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * 文件存储工具类
 */

public class StorageUtils {
    /**
     * 判断外部存储是否可用
     *
     * @return boolean
     */
    public static boolean isExternalStorageAvailable() {
        // SD卡已挂载或者不可被移除时视为可用
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
    }

    /**
     * 创建文件夹和文件，如果文件存在，则不创建
     *
     * @param folderPath 文件夹路径
     * @param fileName 文件名
     * @return String 文件绝对路径
     */
    public static String createFileIfAbsent(String folderPath, String fileName) {
        // A null or empty folder path is rejected; a null fileName is not checked here.
        if (TextUtils.isEmpty(folderPath)) {
            throw new RuntimeException("路径为空");
        }

        File folder = new File(folderPath);

        if (!folder.exists()) {
            try {
                // mkdirs reports failure by returning false rather than throwing, so a failed
                // creation passes through and surfaces at createNewFile.
                folder.mkdirs();
            }catch (Exception e){
                throw new RuntimeException("创建文件夹不成功");
            }
        }

        File file = new File(folder, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException("创建文件不成功");
            }
        }
        // If the file already exists it is left untouched, not truncated.
        return file.getAbsolutePath();
    }

    /**
     * 获取缓存目录路径
     *
     * @param context 上下文
     * @return String 路径
     */
    public static String getCacheDirPath(Context context) {
        // Non-removable storage counts as available even when it is not mounted, and
        // getExternalCacheDir may then be null, so the internal cache is used instead.
        File externalCacheDir = context.getExternalCacheDir();
        if (isExternalStorageAvailable() && externalCacheDir != null) {
            return externalCacheDir.getPath();
        } else {
            return context.getCacheDir().getPath();
        }
    }

    /**
     * 获取File对象目录路径
     *
     * @param context 上下文
     * @param dirPath 外部文件目录类型
     * @return String 路径
     */
    public static String getFilesDirPath(Context context, String dirPath) {
        // As above, an external files directory that is not there falls back to internal storage.
        File externalFilesDir = context.getExternalFilesDir(dirPath);
        if (isExternalStorageAvailable() && externalFilesDir != null) {
            // When falling back, dirPath is ignored and the internal files root is returned.
            return externalFilesDir.getPath();
        } else {
            return context.getFilesDir().getPath();
        }
    }
}
