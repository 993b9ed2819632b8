/*
 * Turns a picked image Uri into a local file path. It tries the Uri's own path, then the media
 * store's DATA column, and finally copies the content into a temp file.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Utils {
    public static String getPath(Activity activity, Uri uri) {
        // Stays null when the query gives no cursor or no rows.
        String path=null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
               int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
               path =  cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    private static String writeTmpFile(Activity activity, InputStream inputStream) {
        try{
            String fileName=ContactPhotoActivity.tempManager.getFileName("image", "", ".jpg");
            File f=new File(fileName);
            try (FileOutputStream output = new FileOutputStream(f)) {
                // Copies in 16 KB chunks until read returns -1; try-with-resources closes the
                // output file.
                byte[] buffer = new byte[16384];
                int size;
                while ( (size=inputStream.read(buffer,0,buffer.length)) !=-1) {
                    output.write(buffer,0,size);
                }
            }
            return fileName;
        }catch (Exception e){
            return null;
        }
    }

    public static String loadUri(Uri data, Activity activity) {
        String fileName = data.getPath();

        if (fileName == null) {
            fileName =getPath(activity,data);
        }

        // A path is kept only if that file exists; otherwise the content is copied through the
        // ContentResolver.
        if (fileName==null || !new File(fileName).exists()) {
            ContentResolver cr = activity.getContentResolver();
            try{
                InputStream inputStream = cr.openInputStream(data);
                fileName =writeTmpFile(activity,inputStream);
                inputStream.close();

                if (fileName==null || !new File(fileName).exists()) {
                    fileName="";
                }
            } catch (Exception e) {
                // Every failed path ends in an empty string, so callers never get null.
                fileName="";
            }
        }

        return fileName;
    }
}
