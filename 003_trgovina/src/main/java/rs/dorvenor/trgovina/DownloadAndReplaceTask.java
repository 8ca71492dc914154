/*
 * Downloads a ZIP archive from a URL and streams each file entry straight into a destination
 * folder, overwriting files that already exist. The work happens in run so the task can be handed
 * to a thread or executor, while the constructor only stores the URL and target path. Entries are
 * read in order from a single ZipInputStream, and any IOException ends the whole run with one
 * warning log, leaving files extracted so far in place.
 */
package rs.dorvenor.trgovina;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadAndReplaceTask implements Runnable {
    Logger LOGGER = Logger.getLogger("global");
    private String zipUrl;
    private String destinationFolderPath;
    
    public DownloadAndReplaceTask(String zipUrl, String destinationFolderPath) {
        this.zipUrl = zipUrl;
        this.destinationFolderPath = destinationFolderPath;
    }

   @Override
    public void run() {
        try {
            URL url = new URL(zipUrl);
            InputStream inputStream = url.openStream();
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);

            ZipEntry entry;
            // getNextEntry positions the stream at the next entry's data, so the inner read loop
            // sees only that entry's bytes and stops at -1 at its end.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    LOGGER.info("Start  and replaced file: " );
                    String entryName = entry.getName();
                    // skip entries that would land outside the destination folder
                    if (Paths.get(entryName).normalize().startsWith("..")) {
                        LOGGER.warning("Skipped entry outside destination folder: " + entryName);
                        zipInputStream.closeEntry();
                        continue;
                    }
                    // Entry names resolve against the destination folder, so an entry named
                    // data/items.txt lands at the destination path joined with data and items.txt.
                    String entryPath = Paths.get(destinationFolderPath, entryName).toString();
                    File entryFile = new File(entryPath);
                    // Creating the parent folders first lets nested entries be written even when
                    // the archive has no separate directory entries.
                    entryFile.getParentFile().mkdirs();
                    // FileOutputStream truncates an existing file, which is how an entry replaces
                    // the earlier contents.
                    FileOutputStream fileOutputStream = new FileOutputStream(entryFile);

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // Copies in 1 KB chunks, writing only the bytesRead count each time so a short
                    // final read adds no stale buffer bytes.
                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }

                    fileOutputStream.close();
                     LOGGER.info("Extracted and replaced file: " +  entryName );
                }

                zipInputStream.closeEntry();
            }

            // Closing the ZipInputStream also closes the wrapped input stream it reads from.
            zipInputStream.close();
            inputStream.close();

            LOGGER.info("ZIP file downloaded, contents extracted, and folder replaced successfully.");
        } catch (IOException e) {
            LOGGER.warning("Error occurred during download, extraction, and folder replacement: " + e.getMessage());
        }
    }
}
