package com.zalsano.bmw.utils;

import android.content.Context;

import java.io.File;

/**
 * Downloaded PDFs, kept in the app's files folder as id.pdf.
 */
public class FilesUtils {
    public static boolean isPdfFileExists(Context context, int id) {
        return pdfFile(context, id).exists();
    }

    public static void deletePdfFile(Context context, int id) {
        pdfFile(context, id).delete();
    }

    private static File pdfFile(Context context, int id) {
        return new File(context.getFilesDir(), id + ".pdf");
    }
}
