package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's photo folder "Double A QR" on external storage (shared through the FileProvider, see
 * res/xml/provider_paths.xml): file names and paths in it, its temp folder, and telling the media
 * scanner about a saved photo.
 */
public class Custom_Camera_Util {

    private static final String DIRECTORY = "Double A QR";
    private static final String TEMP_DIRECTORY = "temp";

    private final Context context;

    public Custom_Camera_Util(Context context) {
        this.context = context;
    }

    /**
     * Creates the photo folder and its temp folder when missing.
     */
    public void CreatePhotoDirectory() {
        new File(GetTempImageDirectory()).mkdirs();
    }

    /**
     * Lets the gallery see the file.
     */
    public void broadcastFile(File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * A new name like "QR_20240131_154501.jpg"; ext includes its dot.
     */
    public String GetFileName(String ext) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "QR_" + timeStamp + ext;
    }

    /**
     * The full path of fileName in the photo folder.
     */
    public String GetDirectory(String fileName) {
        return new File(getPhotoDirectory(), fileName).getPath();
    }

    public String GetTempImageDirectory() {
        return new File(getPhotoDirectory(), TEMP_DIRECTORY).getPath();
    }

    private File getPhotoDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY);
    }
}
