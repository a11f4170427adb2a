/*
 * Copies a file into a named subfolder of the app's internal files directory so it can be served
 * to other apps. share creates the folder, keeps the source file name and returns the copy.
 */
package jp.velbetor.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileSharer {
    private Context context;

    public FileSharer(Context context) {
        this.context = context;
    }

    /**
     * Copies the whole source into destFile and replaces any existing content. Both channels are
     * closed in finally, even when the transfer throws.
     */
    private static void copyFile(File sourceFile, File destFile)
            throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(sourceFile).getChannel();
            outputChannel = new FileOutputStream(destFile).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if(inputChannel != null) { inputChannel.close(); }
            if(outputChannel != null) { outputChannel.close(); }
        }
    }


    /**
     * mkdirs does nothing when the folder already exists, and a file with the same name from an
     * earlier call is overwritten.
     */
    public File share(File sourceFile, String dirName) throws IOException {
        File destDir = new File(context.getFilesDir(), dirName);
        destDir.mkdirs();
        File destFile = new File(destDir, sourceFile.getName());
        copyFile(sourceFile, destFile);

        return destFile;
    }

}
