/*
 * Prepares images for saving in two stages. compressScaledImage calls decodeSampledBitmap, which
 * reads only the image bounds, fits a target size inside the maximum box, decodes at a reduced
 * sample factor from calculateInSampleSize and then scales exactly to the target. compressToFile
 * then lowers the JPEG quality until the data fits a kilobyte limit, writes it, and recycles the
 * bitmap. getExifRotation and rotateBitmap handle EXIF orientation separately, and nothing in this
 * pipeline calls them.
 */
package driver.sdklibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图像工具类
 */

public class BitmapUtils {
    private static String TAG = "BitmapUtils";

    /**
     * 读取图片EXIF信息中的旋转角度
     *
     * @param imagePath 图片路径
     * @return 旋转角度
     */
    public static int getExifRotation(String imagePath) {
        // The value stays 0 when the file can't be read or its orientation is normal, mirrored or
        // anything other than the three rotations below.
        int degree = 0;
        ExifInterface exif = null;

        // A read failure is ignored, exif stays null, and the method returns 0.
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException ex) {
        }

        if (exif != null) {
            // A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }

        return degree;
    }

    /**
     * 旋转图片
     *
     * @param b       原图
     * @param degrees 旋转角度
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(Bitmap b, int degrees) {
        // For 0 the same instance comes back. Any other angle creates a new bitmap and leaves the
        // original unrecycled, and for 90 or 270 the width and height are swapped.
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
        }
        return b;
    }

    /**
     * 按最大宽高缩放解码图片
     *
     * @param imagePath 图片路径
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @return 缩放后的图片，解码失败时为null
     */
    public static Bitmap decodeSampledBitmap(String imagePath, int maxWidth, int maxHeight) {
        final BitmapFactory.Options option = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the fit
        // can be computed before the real decode.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, option);
        float width = option.outWidth, height = option.outHeight;
        float srcRatio = width / height;
        float dstRatio = (float) maxWidth / (float) maxHeight;
        // Only an image larger than the box is fitted, keeping its aspect ratio, so a smaller
        // image is never upscaled. For example, 4000x3000 into 1000x1000 has srcRatio 1.33, which
        // is above dstRatio 1, so height becomes 1000/1.33 = 750 and width becomes 1000.
        if (width > maxWidth || height > maxHeight) {
            // A smaller ratio means the image is relatively taller than the box, so height is
            // capped at maxHeight and width follows from the ratio.
            if (srcRatio < dstRatio) {
                width = srcRatio * maxHeight;
                height = maxHeight;
            } else if (srcRatio > dstRatio) {
                height = maxWidth / srcRatio;
                width = maxWidth;
            } else {
                width = maxWidth;
                height = maxHeight;
            }
        }

        // The sample factor is computed against the fitted target, not the box. The 4000x3000 to
        // 1000x750 case gives round(4) on both sides, so the decode comes out near the target
        // size.
        option.inSampleSize = calculateInSampleSize(option, width, height);
        // Decode bitmap with inSampleSize set
        option.inJustDecodeBounds = false;
        Bitmap newBitMap = null;
        try {
            // An OutOfMemoryError during the full decode is caught and printed, and newBitMap
            // stays null.
            newBitMap = BitmapFactory.decodeFile(imagePath, option);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        Bitmap scaledBitMap = null;

        // Null covers both an unreadable file and a failed decode, and callers treat it as
        // failure.
        if (newBitMap == null) {
            return scaledBitMap;
        }

        // The casts truncate the fitted size, so a height of 333.33 becomes 333.
        scaledBitMap = Bitmap.createScaledBitmap(newBitMap, (int) width, (int) height, true);
        // createScaledBitmap can return the source itself when the size already matches, and
        // recycling it then would destroy the result.
        if (scaledBitMap != newBitMap) {
            newBitMap.recycle();
        }

        return scaledBitMap;
    }

    /**
     * 计算BitmapFactory的inSampleSize参数值
     *
     * @param src       只解码了尺寸的选项
     * @param maxWidth  目标宽度
     * @param maxHeight 目标高度
     * @return inSampleSize
     */
    private static int calculateInSampleSize(final BitmapFactory.Options src,
                                             final float maxWidth, final float maxHeight) {
        // The smaller of the two rounded ratios is used, so neither side is reduced more than its
        // own ratio allows. For example, a 3000x1000 source with a 1000x500 target gives
        // min(round(2), round(3)) = 2. Rounding means a ratio of 2.4 becomes 2 and 2.6 becomes 3.
        final float srcHeight = src.outHeight;
        final float srcWidth = src.outWidth;
        int inSampleSize = 1;
        if (srcHeight > maxHeight || srcWidth > maxWidth) {
            final int heightRatio = Math.round(srcHeight / maxHeight);
            final int widthRatio = Math.round(srcWidth / maxWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        return inSampleSize;
    }
    /**
     * bitmap图片进行压缩 到一定大小 再存入jpg格式
     *
     * @param bitmap        待压缩图片，压缩后会被回收
     * @param imagePathSave 保存路径
     * @param maxKb         最大大小（KB）
     * @return 保存路径，写入失败时为null
     */
    public static String compressToFile(Bitmap bitmap, String imagePathSave,
                                        final long maxKb) {
        String savedFilePath = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality starts at 100 and drops by 10 while the size in whole kilobytes exceeds maxKb.
        // The integer division means 1500 bytes counts as 1 KB.
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] array = baos.toByteArray();
        int currentSize = array.length;
        final int kb = 1024;
        // For example, with maxKb 200 and a first encode of 350 KB, the loop retries at 90, 80 and
        // so on until the result is within 200 KB. It stops at quality 0 even if the limit is
        // still exceeded.
        while (currentSize / kb > maxKb) {
            baos.reset();
            options -= 10;
            options = Math.max(0, options);
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            array = baos.toByteArray();
            currentSize = array.length;
            if (options == 0) {
                break;
            }
        }
        // The input bitmap is recycled before the write, whatever the write's outcome, so callers
        // must not use it after this call.
        bitmap.recycle();
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        // A failed open or write leaves savedFilePath null, and that null is the only failure
        // signal callers get.
        try {
            fos = new FileOutputStream(imagePathSave);
            bos = new BufferedOutputStream(fos);
            bos.write(array);
            bos.flush();
            savedFilePath = imagePathSave;
        } catch (final FileNotFoundException ex) {

        } catch (final IOException ex) {

        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return savedFilePath;
    }
    /**
     * 将还没压缩的原图片 进行压缩  到按照长宽缩放和kb大小压缩
     * @param imagePathInput  原始图片路径
     * @param maxWidth  目标图片宽
     * @param maxHeight  目标图片高
     * @param savePath  保存路径
     * @param maxKb  最大大小（KB）
     */
    public static String compressScaledImage(final String imagePathInput,
                                             int maxWidth, int maxHeight, final String savePath,
                                             long maxKb) {
        // If decoding fails nothing is written and null is returned, as for a failed write.
        Bitmap scaledBitmap = BitmapUtils.decodeSampledBitmap(imagePathInput,
                maxWidth, maxHeight);
        if (scaledBitmap == null) {
            return null;
        }
        // Ownership of the scaled bitmap passes to compressToFile, which recycles it.
        return BitmapUtils.compressToFile(scaledBitmap, savePath, maxKb);
    }
}
