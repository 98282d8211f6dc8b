/*
 * Throttles download progress reports and formats them for display. handleProgressUpdate decides
 * whether a new byte count is worth reporting. Only then does it store the counts and notify the
 * delegate, which can read the stored values back through calculateDownloadProgress and
 * calculateDownloadProgressString. Between reports, the stored counts stay at the last reported
 * values.
 */
package com.brisanor.android.lcmn.models;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadProgressCalculator {

    //region Delegate interface
    public interface DownloadProgressCalculatorDelegate {
        void downloadStateSignificantlyChanged();
    }
    //endregion

    //region Members
    public DownloadProgressCalculatorDelegate delegate;
    private int totalBytesExpectedToRead;
    private int totalBytesRead;
    private List<Integer> averageBytesRead;
    private long lastUpdateTime = 0;
    //endregion

    // region Constructor
    public DownloadProgressCalculator(){
        averageBytesRead = new ArrayList<>();
        lastUpdateTime = 0;
    }
    //endregion

    // region Helpers
    public void handleProgressUpdate(int totalBytesRead, int totalBytesExpectedToRead) {
        long timeInMillis = System.currentTimeMillis();

        // Unchanged, unfinished downloads are only reported once per second
        boolean significantChange = true;
        // An update counts as significant if the expected total changed, or if the read count has
        // reached or passed the total. Otherwise it counts only if more than 1000 ms have passed
        // since the last report. With a total of 500 and 200 bytes read 400 ms after a report, the
        // update is suppressed; with 500 bytes read it is reported at once.
        if (this.totalBytesExpectedToRead == totalBytesExpectedToRead) {
            if(totalBytesRead < totalBytesExpectedToRead) {
                significantChange = timeInMillis - lastUpdateTime > 1000;
            }
        }

        // The difference is taken from the last reported count, not the last call, so suppressed
        // updates add up: reports at 100 and then calls at 150 and 180 record 50 and then 80.
        int bytesRead = totalBytesRead - this.totalBytesRead;

        if(significantChange) {
            this.totalBytesRead = totalBytesRead;
            this.totalBytesExpectedToRead = totalBytesExpectedToRead;
            lastUpdateTime = timeInMillis;
            if(this.delegate != null) {
                this.delegate.downloadStateSignificantlyChanged();
            }
        } else {
            averageBytesRead.add(bytesRead);
        }
    }

    private String getSizeStringFromSize(long size, boolean droppingUnits) {
        if(size <= 0) {
            return "0";
        }
        String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the integer part of the base-1024 log. 1,572,864 gives 2.06, truncated to
        // 2, so it is shown as 1572864 / 1024^2 = "1.5 MB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

        String units_wrapper = droppingUnits ? "" : " " + units[digitGroups];
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + units_wrapper;
    }

    private String getAverageSpeedString() {
        return "";
    }

    public String calculateDownloadProgressString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getSizeStringFromSize(totalBytesRead, false));
        stringBuilder.append(" / ").append(getSizeStringFromSize(totalBytesExpectedToRead, false));
        stringBuilder.append(" ").append(getAverageSpeedString());
        return stringBuilder.toString();
    }

    public float calculateDownloadProgress() {
        // Before the first report, or with an unknown total, the fraction is 0 instead of a
        // division by zero.
        if(totalBytesExpectedToRead <= 0) {
            return 0;
        }
        return ((float)totalBytesRead) / ((float)totalBytesExpectedToRead);
    }
    //endregion
}
