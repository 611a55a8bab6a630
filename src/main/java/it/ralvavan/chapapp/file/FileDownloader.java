package it.ralvavan.chapapp.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class FileDownloader {

    public static void downloadFileToCache(final String targetUrl, Context context, final FileDownloaderListener listener) {

        // Download runs off the main thread; onPostExecute reports the outcome on the main thread.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File rootDir = Environment.getExternalStorageDirectory();

                // Files go under DCIM/chap on external storage; mkdir's result is ignored, so a
                // missing directory surfaces as FileNotFoundException.
                File rootFile = new File(rootDir.getAbsolutePath() + "/DCIM/chap");
                rootFile.mkdir();

                try {
                    URL url = new URL(targetUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // A random UUID name keeps downloads from overwriting each other; the
                    // extension is always .mp4.
                    File targetFile = new File(rootFile, UUID.randomUUID().toString() + ".mp4");
                    try (FileOutputStream outputStream = new FileOutputStream(targetFile);
                         InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0; // used to store a temporary size of the buffer

                        // now, read through the input buffer and write the contents to the file
                        while ((bufferLength = in.read(buffer)) > 0) {
                            // add the data in the buffer to the file in the file output stream (the file on the sd card)
                            outputStream.write(buffer, 0, bufferLength);
                        }
                    }
                    return targetFile;
                } catch (MalformedURLException e) {
                    // The task then returns null, and onPostExecute reports the error.
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // A null result means an error.
                if (file != null) {
                    listener.onDownloadComplete(file);
                } else {
                    listener.onDownloadError();
                }
            }
        }.execute();
    }

    public interface FileDownloaderListener {
        void onDownloadComplete(File file);

        void onDownloadError();
    }

}
