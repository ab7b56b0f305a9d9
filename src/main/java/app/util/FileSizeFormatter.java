/*
 * Converts a byte count into a two-decimal string in the largest binary unit (powers of 1024) that
 * the count strictly exceeds, and falls back to whole bytes.
 */
package app.util;

import android.content.Context;

/**
 * 文件大小格式化工具
 */
public class FileSizeFormatter {
	
	public static String formatFileSize(Context context, long length) {
        // The comparisons are strict, so exactly 1024 bytes prints "1024 B", while 1536 gives
        // 1536/1024 = "1.50 KB". The %.2f format uses the default locale's decimal separator.
        if (length > (long) Math.pow(1024, 4)) {
            return String.format("%.2f TB", 1.f * length / (long) Math.pow(1024, 4));
        } else if (length > (long) Math.pow(1024, 3)) {
            return String.format("%.2f GB", 1.f * length / (long) Math.pow(1024, 3));
        } else if (length > (long) Math.pow(1024, 2)) {
            return String.format("%.2f MB", 1.f * length / (long) Math.pow(1024, 2));
        } else if (length > 1024) {
            return String.format("%.2f KB", 1.f * length / 1024);
        } else {
            return String.format("%d B", length);
        }
    }
}
