/*
 * Measures and deletes directory trees recursively, and formats byte counts and byte-per-second
 * rates as readable strings with 1024-based units. getFolderSize and deleteRecursively walk
 * directories depth first and report errors only as printed stack traces. formatSize and
 * formatSpeed use the same scaling steps and differ only in their unit suffixes.
 */
package cn.sy233;

import java.io.File;
import java.math.BigDecimal;

public class FileSizeUtils {

    /**
     * Adds the length of every regular file at any depth below file. If listFiles returns null,
     * because file is not a directory or cannot be read, the exception is caught and the sum
     * gathered so far is returned, which is 0 at the top level.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static void deleteRecursively(File fileOrDirectory, boolean deleteChildLess) {


        try {
            // Children are always processed with deleteChildLess set to true. The flag only
            // decides whether fileOrDirectory itself is removed, so false empties a directory but
            // keeps it.
            if (fileOrDirectory.isDirectory()) {
                File[] list = fileOrDirectory.listFiles();
                for (int i = 0; i < list.length; i++) {
                    deleteRecursively(list[i], true);
                }
            }
            if (deleteChildLess) {
                if (!fileOrDirectory.isDirectory()) {
                    fileOrDirectory.delete();
                } else {
                    // A directory is deleted only once it is empty, so a child that failed to
                    // delete keeps all its parent directories in place.
                    if (fileOrDirectory.listFiles().length == 0) {
                        fileOrDirectory.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Divides by 1024 step by step until a value below 1 appears, then shows the previous value
     * with one decimal, rounded half up. For example, 1536 gives 1.5 K and 3,221,225,472 gives 3.0
     * G. Below 1024 the raw double is printed, so 500 gives 500.0 B.
     */
    public static String formatSize(double size) {
        String mSize = "";
        double sizeB = size / 1024;
        if (sizeB < 1) {
            mSize = size + " B";
        } else {
            double sizeK = sizeB / 1024;
            if (sizeK < 1) {
                mSize = new BigDecimal(Double.toString(sizeB)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " K";
            } else {
                double sizeM = sizeK / 1024;
                if (sizeM < 1) {
                    mSize = new BigDecimal(Double.toString(sizeK)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " M";
                } else {
                    double sizeG = sizeM / 1024;
                    if (sizeG < 1) {
                        mSize = new BigDecimal(Double.toString(sizeM)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " G";
                    } else {
                        double sizeT = sizeG / 1024;
                        // Only the T branch builds the BigDecimal from the double itself instead
                        // of from its Double.toString form, so rounding works on the exact binary
                        // value.
                        BigDecimal bd = new BigDecimal(sizeT);
                        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                        mSize = bd.toPlainString() + " T";
                    }

                }

            }

        }

        return mSize;
    }

    /**
     * 网速计算器
     */
    public static String formatSpeed(double speed) {
        String mSize = "";
        double sizeB = speed / 1024;
        if (sizeB < 1) {
            mSize = speed + " B/s";
        } else {
            double sizeK = sizeB / 1024;
            if (sizeK < 1) {
                mSize = new BigDecimal(Double.toString(sizeB)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " K/s";
            } else {
                double sizeM = sizeK / 1024;
                if (sizeM < 1) {
                    mSize = new BigDecimal(Double.toString(sizeK)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " M/s";
                } else {
                    double sizeG = sizeM / 1024;
                    if (sizeG < 1) {
                        mSize = new BigDecimal(Double.toString(sizeM)).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " G/s";
                    } else {
                        double sizeT = sizeG / 1024;
                        BigDecimal bd = new BigDecimal(sizeT);
                        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                        mSize = bd.toPlainString() + " T/s";
                    }

                }

            }

        }

        return mSize;
    }


}
