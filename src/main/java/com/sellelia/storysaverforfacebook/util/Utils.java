package com.sellelia.storysaverforfacebook.util;

import android.content.Context;
import android.widget.Toast;

import java.text.DecimalFormat;

public class Utils {

    // The folder under Downloads where videos are saved; it ends with "/" since file names are
    // appended to it directly.
    public static final String RootDirectoryMain = "StorySaver/";

    public static void setToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A byte count as a readable size, for example 1572864 gives "1.5 MB".
     */
    public static String getFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + units[unit];
    }
}
