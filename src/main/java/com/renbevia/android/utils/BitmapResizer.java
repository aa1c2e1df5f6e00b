/*
 * Builds and resizes Android bitmaps. The avatar methods decode a drawable as the base image, then
 * paint an icon over its top-left corner on a new canvas of the base's size. The resize methods
 * decode a file and scale it either by a ratio or to a width of 150. The remaining helpers write
 * JPEG thumbnails, pick the first decodable image in a folder, and read a file in chunks. Every
 * method is static, and chunk reads report their length through a shared static counter.
 */
package com.renbevia.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.renbevia.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapResizer {

    /**
     * Decodes a grey person drawable as the base, choosing grey_person_f when isGeo is false and
     * grey_person otherwise. It then paints no_access_icon unscaled at the origin over the base.
     * The result has the base's width, height and config, so any part of the icon beyond those
     * bounds is clipped.
     */
    public static Bitmap CreateBlockedAvatar(Context context, boolean isGeo) {
        Bitmap bmp1;
        Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_access_icon);

        if(isGeo == false) {
            bmp1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.grey_person_f);
        } else {
            bmp1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.grey_person);
        }

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Builds the same overlay as CreateBlockedAvatar, with apple_tv_device as the base image.
     */
    public static Bitmap CreateBlockedAvatarAppleTV(Context context) {
        Bitmap bmp1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.apple_tv_device);
        Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_access_icon);

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Builds the same overlay as CreateBlockedAvatar, with chromecast_device as the base image.
     */
    public static Bitmap CreateBlockedAvatarChromeCast(Context context) {
        Bitmap bmp1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.chromecast_device);
        Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_access_icon);

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Draws the given image onto a new bitmap of its size and config, so the input bitmap is only
     * read. Then access_icon is drawn over its top-left corner.
     */
    public static Bitmap CreateMarkedForSelectionImage(Context context, Bitmap image) {
        Bitmap bmp2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.access_icon);
        Bitmap bmOverlay = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        // The mark is a fixed 40 by 40 pixels with no filtering, so it does not follow the image's
        // size or the screen density.
        bmp2 = Bitmap.createScaledBitmap(bmp2, 40, 40, false);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(image, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Decodes the file and scales both sides by scaleRatio, truncating to int: 800 by 600 at 0.5
     * gives 400 by 300. Any exception is printed, and whatever bmpRead holds at that point is
     * returned. That is null if decoding failed, and the unscaled bitmap if only scaling failed,
     * for example when a side truncates to 0.
     */
    public static Bitmap ResizeFile(File file, float scaleRatio) {

        Bitmap bmpRead = null;

        try {

            bmpRead = BitmapFactory.decodeFile(file.getAbsolutePath());

            float scaledWidth =  bmpRead.getWidth() * scaleRatio;
            float scaledHeight =  bmpRead.getHeight() * scaleRatio;
            bmpRead = Bitmap.createScaledBitmap(bmpRead, (int)scaledWidth, (int)scaledHeight, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bmpRead;
    }

    /**
     * The bmpReuse argument is overwritten by the decode result before it is used, so its incoming
     * pixels are never kept. The output is 150 pixels wide, with the height taken from the aspect
     * ratio: 600 by 400 becomes 150 by 100. Failures are printed, and the bitmap held at that
     * point is returned.
     */
    public static Bitmap ResizeFileForThumb(Bitmap bmpReuse, File file) {

        try {

            bmpReuse = BitmapFactory.decodeFile(file.getAbsolutePath());

            // Fixed width of 150, height keeps the aspect ratio
            float scaledWidth =  150.0f;
            float scaledHeight =  ((float) bmpReuse.getHeight()/bmpReuse.getWidth()) * 150;
            bmpReuse = Bitmap.createScaledBitmap(bmpReuse, (int)scaledWidth, (int)scaledHeight, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bmpReuse;
    }

    /**
     * Writes the bitmap to the given path as a JPEG at quality 60, creating or overwriting the
     * file. Errors are printed and are not reported to the caller.
     */
    public static void SaveBitmapThumb(Bitmap data, String filename) {

        try {

            File newfile = new File(filename);

            FileOutputStream out = new FileOutputStream(newfile);

            data.compress(Bitmap.CompressFormat.JPEG, 60, out);

            //flush and close
            out.flush();
            out.close();

        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the folder's entries in listFiles order and returns the first viewable, decodable
     * file, scaled to 150 times density pixels wide with its aspect ratio kept. It returns null if
     * no file qualifies.
     */
    public static Bitmap GetFirstThumbInFolder ( String folder, float density ) {
        File f = new File(folder);
        Bitmap toRet = null;
        // listFiles returns null when the folder is missing or unreadable: no thumb then.
        File [] files = f.listFiles();

        for (int cnt = 0; files != null && cnt < files.length; cnt++) {
            if ( files[cnt].isDirectory() == true || Utils.IsViewableFile(files[cnt].getAbsolutePath()) == false ) {
                continue;
            }
            Bitmap pic = BitmapFactory.decodeFile(files[cnt].getAbsolutePath());
            if ( pic == null ) {
                continue;
            }
            int dstWidth = (int)(150.0f*density);
            // Example: density 2.0 and a 400 by 300 picture give 300 by 225.
            int dstHeight = (int)(((float) pic.getHeight()/pic.getWidth()) * 150.0f * density);

            // Skips images whose scaled side truncates to 0, such as a very wide picture, because
            // createScaledBitmap rejects zero sizes.
            if ( dstWidth > 0 && dstHeight > 0 ) {
                toRet = Bitmap.createScaledBitmap(pic, dstWidth, dstHeight, false);
                break;
            }
        }

        return toRet;
    }

    /**
     * Holds the count from the latest GetFileOnChunks read. It is shared by every caller, so it
     * must be read right after the call that set it.
     */
    public static int BytesRead = 0;
    /**
     * Returns a new buffer of chunkSize bytes filled from offset, of which only the first
     * BytesRead bytes are valid. With offset past the end it returns null and sets BytesRead to 0.
     * With offset exactly at the end, read returns -1, so BytesRead becomes -1. Example: a
     * 100-byte file read at offset 96 with chunkSize 8 gives BytesRead 4.
     */
    public static byte [] GetFileOnChunks ( File file, int offset, int chunkSize ) {
        byte [] fileDataBuff = new byte[chunkSize];

        if ( file.length() < offset ) {
            BytesRead = 0;
            fileDataBuff = null;
        } else {

            try {
                FileInputStream fis = new FileInputStream(file);
                fis.skip(offset);
                BytesRead = fis.read(fileDataBuff, 0, chunkSize);
                fis.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileDataBuff;
    }

}
