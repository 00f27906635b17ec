/*
 * Saves bitmaps as JPEG files under the directory that StorageUtil resolves, and runs Android's
 * FaceDetector on bitmaps. detectFacesMax first converts its input to RGB_565, the format
 * FaceDetector requires, and then fills a FaceResult with the face count and the face array.
 */
package com.solvifen.alaya.video.lib.util;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil extends StorageUtil {

    /**
     * The file is named after the current time in milliseconds, so two saves in the same
     * millisecond write to the same path.
     */
    public static String saveBitmap(Bitmap bitmap) {
        return saveBitmapToFile(bitmap, getPath() + "/" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Compresses as JPEG at quality 100 and returns filepath on success, or null on IOException.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String filepath) {
        try {
            FileOutputStream fileos = new FileOutputStream(filepath);
            BufferedOutputStream bos = new BufferedOutputStream(fileos);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return filepath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static FaceResult detectFaces(Bitmap bitmap) {
        return detectFacesMax(bitmap, 1);
    }

    public static class FaceResult {
        public int faceCount;
        public FaceDetector.Face[] faces;
    }

    /**
     * Returns null for a null bitmap or when building the detector or running findFaces throws.
     * faces has maxFaces slots, and the first faceCount of them are filled. Only a copy made here
     * is recycled, so the caller's bitmap stays usable.
     */
    public static FaceResult detectFacesMax(Bitmap bitmap, int maxFaces) {
        if (null == bitmap) {
            return null;
        }

        Bitmap imageBmp = bitmap;
        if (imageBmp.getConfig() != Bitmap.Config.RGB_565) {
            imageBmp = bitmap.copy(Bitmap.Config.RGB_565, false);
        }

        FaceResult fr = new FaceResult();
        fr.faces = new FaceDetector.Face[maxFaces];
        try {
            FaceDetector faceDetector = new FaceDetector(imageBmp.getWidth(), imageBmp.getHeight(), maxFaces);
            fr.faceCount = faceDetector.findFaces(imageBmp, fr.faces);
        } catch (Exception ex) {
            return null;
        }
        if (imageBmp != bitmap) {
            imageBmp.recycle();
        }

        return fr;
    }
}
