/*
 * Stamps a back-camera photo with a circular face-shot inset and text, then saves it as a JPEG.
 * Callers set the face-shot file, the back-shot file and a PictureInformation through the setters
 * before calling process(). process loads both images through ImageUtils and crops the face into a
 * circle. It copies the background into a mutable bitmap, then draws a translucent bottom bar, the
 * face stamp, the car name, the customer, a divider line, the date with GPS, and the app name with
 * version. Layout fractions differ between landscape (width > height) and portrait. The result is
 * scaled so its longer side is 1980 px and written to the file named in PictureInformation.
 */
package apparatus.com.camera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import apparatus.com.camera.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MergeBitmap {
    /**
     * SimpleDateFormat is not thread-safe, so one MergeBitmap instance should not run process()
     * from several threads at once.
     */
    private SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    private final Context context;

    public MergeBitmap(Context context) {
        this.context = context;
    }

    private Resources getResources() {
        return context.getResources();
    }

    private String getString(int id) {
        return context.getString(id);
    }

    /**
     * The timestamp is epoch milliseconds; a null Long throws NullPointerException when unboxed
     * for new Date.
     */
    private String getCaptureDate(Long timestamp) {
        return date.format( new Date(timestamp) );
    }

    public PictureInformation getPictureInformation() {
        return pictureInformation;
    }

    public void setPictureInformation(PictureInformation pictureInformation) {
        this.pictureInformation = pictureInformation;
    }

    /**
     * Must be set before process(), which reads the names, capture time, coordinates and target
     * file name from it.
     */
    private PictureInformation pictureInformation;

    public File getBackShotFile() {
        return backShotFile;
    }

    public void setBackShotFile(File backShotFile) {
        this.backShotFile = backShotFile;
    }

    public File getFaceShotFile() {
        return faceShotFile;
    }

    public void setFaceShotFile(File faceShotFile) {
        this.faceShotFile = faceShotFile;
    }

    /**
     * Both must be set before process(), since each is decoded there.
     */
    private File backShotFile, faceShotFile;

    public File process() throws Exception {
        System.gc();
        Bitmap front, back;
        front = ImageUtils.INSTANCE.createRotatedAndResizedImageBitmap(faceShotFile);
        back = ImageUtils.INSTANCE.createRotatedAndResizedImageBitmap(backShotFile);

        // crop circle face
        Bitmap circle = getCircularBitmap(front);
        // getCircularBitmap draws into a newly created bitmap, so the uncropped face is released
        // here to free memory early.
        if (circle != front) front.recycle();
        front = circle;

        //Creates a new mutable bitmap holding the pixels of the background image
        Bitmap bitmap = back.copy(Bitmap.Config.ARGB_8888, true);
        //Releases the original background image if a separate copy was made
        if (back != bitmap) back.recycle();
        if (bitmap==null) return null;

        String car_name = pictureInformation.getCAR_NAME();
        String ci_customer = pictureInformation.getCI_CUSTOMER();


        Canvas canvas = new Canvas(bitmap);             //with background image bitmap as base plate
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //Defines the size of the available canvas as the size of the background image
        int width1 = bitmap.getWidth(); //Defines width
        int height1 = bitmap.getHeight(); //Defines height

        // These equal width1/height1, so in landscape the bar's left edge width1-width is 0 and it
        // spans the full width.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();


        paint.setAntiAlias(true);
        paint.setTextSize(45.0f);
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.FILL);
        // Example: height 1080 gives space 21 px, used as the right margin of the face stamp.
        int space = (int) (height * 0.02); // 2%
        paint.setShadowLayer(5f, 3f, 3f, Color.BLACK);
        if (width>height) {
            // set bar color
            paint.setColor(getResources().getColor(R.color.black_semi_transparent));
            // Setting alpha after setColor replaces the colour resource's alpha with 80 of 255.
            paint.setAlpha(80);
            int start = (int) (height*0.8);
            // create bar rect
            canvas.drawRect(width1-width, start, width1, height1, paint);

            if (front!=null) {
                paint.setAlpha(200);
                // The stamp takes one sixth of the background's width and height, so its shape
                // follows the background, not the face. Example at 1920x1080: 320x180 drawn at x
                // 1920-320-23 = 1577, y 885+2 = 887.
                Bitmap out = Bitmap.createScaledBitmap(front, width/6, height/6, true);
                canvas.drawBitmap(out, (width-out.getWidth()-(space+2)), (int) (height*0.82) +2, paint);
                out.recycle();
                System.gc();
            }

            // String.format without a Locale uses the default locale, so the decimal separator in
            // the coordinates can be a comma.
            String captureDate = getString(R.string.txt_datetime) + " " + getCaptureDate(pictureInformation.getCaptureDateTime()) + " , " + String.format("GPS:%.6f, %.6f", pictureInformation.getLatitude(), pictureInformation.getLongitude());

            // Text sizes are fractions of height: 1080 gives 43 px for names and 27 px for the
            // date line.
            int font_height = (int) (height*0.04); // 4%
            int font_height2 = (int) (height*0.025);
            int font_liner = (int) (height*0.001);
            int au = (int) (width*0.035);
            paint.setColor(Color.WHITE);
            paint.setAlpha(0xFF);
            paint.setTextAlign(Paint.Align.LEFT);

            paint.setTextSize(font_height);
            canvas.drawText(car_name, au, (int) (height*0.86), paint);

            paint.setTextSize(font_height);
            canvas.drawText(ci_customer, au, (int) (height*0.91), paint);

            // Text size does not affect drawLine; the line's thickness comes from the stroke width
            // of 2 set above.
            paint.setTextSize(font_liner);
            canvas.drawLine(au, (int) (height*0.94), width-width/4, (int) (height*0.94), paint);

            paint.setTextSize(font_height2);
            canvas.drawText(captureDate, au, (int) (height*0.98), paint);

            // Falls back to "--" when the package lookup fails, so the header is still drawn.
            String packageVersion = "--";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                packageVersion = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(font_height);
            // Alpha 0x88 makes the header white at about 53% opacity.
            paint.setColor(0x88FFFFFF);
            canvas.drawText( getString(R.string.app_head_name) + " " + packageVersion, (int) (width*0.02), (int) (height*0.05), paint);
        }
        else {
            // Example at 1080x1920: space is 38, so the stamp's x is 1080-180-58 = 842; the stamp
            // is width/5 = 216 wide and ends at 1058.
            int pos_stamp = width-width/6-(space+20);

            // set bar color
            paint.setColor(getResources().getColor(R.color.black_semi_transparent));
            paint.setAlpha(80);
            int start = (int) (height*0.8);
            // create bar rect
            canvas.drawRect(0, start, width, height, paint);

            if (front!=null) {
                // drawBitmap takes only the paint's alpha, so 0xC8 draws the stamp at 200 of 255
                // opacity.
                paint.setColor(0xC8FFFFFF);
                //Scales the face stamp
                Bitmap out = Bitmap.createScaledBitmap(front, width/5, height/5, true);
                canvas.drawBitmap(out, pos_stamp, (int) (height*0.81), paint);
                out.recycle();
                System.gc();
            }

            String captureDate = getString(R.string.txt_datetime) + " " + getCaptureDate(pictureInformation.getCaptureDateTime()) + " , " + String.format("GPS:%.6f, %.6f", pictureInformation.getLatitude(), pictureInformation.getLongitude());

            // Only portrait truncates the customer to 20 characters; a null customer throws here.
            if(ci_customer.length()>20)
                ci_customer = ci_customer.substring(0, 20);

            int font_height = (int) (height*0.04);
            int font_height2 = (int) (height*0.025);
            int font_height3 = (int) (height*0.03);
            int font_liner = (int) (height*0.001);
            // Portrait uses a 5% left margin against 3.5% in landscape.
            int au = (int) (width*0.05);
            paint.setAlpha(0xFF);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);

            paint.setTextSize(font_height);
            canvas.drawText(car_name, au, (int) (height*0.86), paint);

            paint.setTextSize(font_height);
            canvas.drawText(ci_customer, au, (int) (height*0.91), paint);

            paint.setTextSize(font_liner);
            canvas.drawLine(au, (int) (height*0.94), width-width/4, (int) (height*0.94), paint);

            paint.setTextSize(font_height2);
            canvas.drawText(captureDate, au, (int) (height*0.98), paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(font_height3);
            paint.setColor(Color.WHITE);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize((int) (height * 0.035));
            paint.setColor(Color.WHITE);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize((int) (height * 0.06));
            paint.setColor(Color.WHITE);

            paint.setTextAlign(Paint.Align.RIGHT);
            font_height = (int) (height * 0.05);
            paint.setTextSize(font_height);
            paint.setColor(Color.WHITE);

            // Unlike the landscape branch, a NameNotFoundException here propagates out of
            // process().
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            paint.setTextAlign(Paint.Align.LEFT);
            if (width > height) {
                paint.setTextSize((int) (height * 0.07));
            }
            else {
                paint.setTextSize(font_height);
            }
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize((int) (height*0.04)); // 4%
            paint.setColor(0x88FFFFFF);
            canvas.drawText( getString(R.string.app_head_name) + " " + version, (int) (width*0.02), font_height, paint);
            System.gc();
        }

        //Writes the merged image to the target file
        File file = new File(pictureInformation.getFileName());
        // getParentFile returns null for a bare file name, and mkdir creates only the last missing
        // directory.
        File dir  = file.getParentFile();
        if (!dir.exists()) dir.mkdir();
        if (!file.exists()) file.createNewFile();

        // FileOutputStream truncates an existing file, so an earlier picture at the same path is
        // overwritten.
        OutputStream os = new FileOutputStream(file);
        try {
            // scaleDown enlarges images smaller than 1980 px too. Example: 4000x3000 gives ratio
            // 0.495 and 1980x1485, saved at JPEG quality 100.
            scaleDown(bitmap, 1980f, false)
                    .compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        } finally {
            os.close();
        }
        System.gc();
        return file;
    }

    /**
     * Scales by the smaller of the two ratios so that the longer side equals maxImageSize and the
     * aspect ratio is kept.
     */
    private static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                    boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    /**
     * Returns a same-size ARGB bitmap in which pixels outside a centred circle stay transparent.
     * The radius is half the shorter side. Example: 600x800 gives centre (300,400) and radius 300.
     */
    private Bitmap getCircularBitmap(Bitmap front) {

        int width = front.getWidth();
        int height = front.getHeight();

        // lets create a new empty bitmap
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // in order to clip out a drawing, we'll create
        // a path, and "punch" it into the destination
        Path path = new Path();
        if (width>height)
            path.addCircle(width / 2, height / 2, Math.min(width, height / 2), Path.Direction.CCW);
        else
            path.addCircle(width / 2, height / 2, Math.min(width, width / 2), Path.Direction.CCW);

        // our canvas will draw directly into our output bitmap
        Canvas canvas = new Canvas(output);
        // set the path that we created
        canvas.clipPath(path);
        // finally, draw the bitmap based on all the settings above
        canvas.drawBitmap(front, 0, 0, null);

        return output;
    }
}
