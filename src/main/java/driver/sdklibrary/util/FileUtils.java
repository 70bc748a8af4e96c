/*
 * Clears and measures the app's storage. The clear methods empty the internal cache and files
 * directories and, only while external storage is mounted, the external cache and the parent of
 * the external DCIM files directory; the root folders themselves are kept. getTotalCacheSize sums
 * those same four locations with the recursive getFolderSize and turns the byte count into a
 * string through formatFileSize.
 */
package driver.sdklibrary.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

/**
 * 文件存储工具类
 */

public class FileUtils {
    /**清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     */
    public static void clearCache(Context context){
        // Passing false keeps the cache directory itself, so only its contents are removed.
        FileUtils.deleteRecursively(context.getCacheDir().getAbsolutePath(),false);
    }
    /**清除本应用内部文件(/data/data/com.xxx.xxx/files)
     */
    public static void clearFiles(Context context){
        FileUtils.deleteRecursively(context.getFilesDir().getAbsolutePath(),false);
    }
    /**清除本应用外部缓存(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     */
    public static void clearExternalCache(Context context){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileUtils.deleteRecursively(context.getExternalCacheDir().getAbsolutePath(),false);
        }
    }
    /**清除本应用外部文件(/mnt/sdcard/android/data/com.xxx.xxx/files)
     */
    public static void clearExternalFiles(Context context){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            // The parent of the DCIM files directory is the app's external files root, so
            // everything under it is cleared, not just DCIM.
            FileUtils.deleteRecursively(context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath(),false);
        }
    }
    /**清除本应用所有缓存
     */
    public static void clearAll(Context context){
        FileUtils.clearCache(context);
        FileUtils.clearFiles(context);
        FileUtils.clearExternalCache(context);
        FileUtils.clearExternalFiles(context);
    }
    /**递归计算文件夹大小
     * @param folder 文件夹
     * @return 字节数
     */
    public static long getFolderSize(File folder) {
        long folderSize = 0;
        // Precondition: folder must be a readable directory. listFiles gives null otherwise, and
        // the loop would then throw.
        File[] fileList = folder.listFiles();
        for (int i = 0; i < fileList.length; i++){
            if (fileList[i].isDirectory()) {
                folderSize += getFolderSize(fileList[i]);
            } else {
                folderSize += fileList[i].length();
            }
        }
        return folderSize;
    }
    /**递归删除所有文件
     * @param filePath 路径
     * @param deleteThisPath 是否删除该路径本身
     */
    public static void deleteRecursively(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                // Children are removed first, each with deleteThisPath true, so a directory can
                // already be empty by the time its own deletion is tried.
                if (file.isDirectory()) {// 处理目录
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursively(files[i].getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {//如果是文件，删除
                        file.delete();
                    } else {//目录
                        // A directory is removed only if it ended up empty, so a child that failed
                        // to delete keeps its parents in place.
                        if (file.listFiles().length == 0) {//目录下没有文件或者目录，删除
                            file.delete();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**格式化单位
     * @param size 字节数
     * @return 带单位的大小
     */
    public static String formatFileSize(double size){
        // Each unit is 1024 of the one before, and the first unit whose value stays below 1024 is
        // used. For example, 1536 bytes gives 1.50KB, and 500 gives 500.0B.
        double kiloByte = size/1024.0;
        if(kiloByte < 1){
            return size+"B";
        }
        double megaByte = kiloByte/1024.0;
        if(megaByte < 1){
            // Going through Double.toString rounds the printed decimal, so 1.005 becomes 1.01
            // rather than following its binary value down to 1.00.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"KB";
        }
        double gigaByte = megaByte/1024.0;
        if(gigaByte < 1){
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"MB";
        }
        double teraByte = gigaByte/1024.0;
        if(teraByte < 1){
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"GB";
        }
        BigDecimal result4 = new BigDecimal(teraByte);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"TB";
    }
    /**获取缓存大小
     * @return 带单位的大小
     */
    public static String getTotalCacheSize(Context context){
        // Internal cache and files always count, while the external locations count only while
        // mounted, matching what clearAll clears.
        long cacheSize = getFolderSize(context.getCacheDir()) + getFolderSize(context.getFilesDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
            cacheSize += getFolderSize(context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getParentFile());
        }
        return formatFileSize(cacheSize);
    }
}
