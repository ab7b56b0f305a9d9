/*
 * Sets a ProgressBar's maximum from the total size, so that larger totals get finer steps, and
 * then sets progress to the finished fraction of that maximum.
 */
package app.util;

import android.widget.ProgressBar;

/**
 * 进度条实用工具
 */
public class ProgressBarUtil {

	/**
     * 更新进度
     *
     * @param totalLength  总长度
     * @param finishLength 完成长度
     */
    public static void updateProgress(ProgressBar progressBar, long totalLength, long finishLength) {
    	int maxProgress = 100;
    	
    	if (totalLength > (long) Math.pow(1024, 4)) {
    		maxProgress = 100 * 1000;
    	} else if (totalLength > (long) Math.pow(1024, 3)) {
    		maxProgress = 100 * 100;
    	} else if (totalLength > (long) Math.pow(1024, 2)) {
    		maxProgress = 100 * 10;
    	}
        
    	progressBar.setMax(maxProgress);
    	// For example, a 2 GB total (over 1 GB) gives a max of 10000, and 512 MB finished sets
    	// 0.25 * 10000 = 2500.
    	progressBar.setProgress((int) ((1.0 * finishLength / totalLength) * maxProgress));
    }
}
