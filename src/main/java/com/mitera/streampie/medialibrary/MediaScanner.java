package com.mitera.streampie.medialibrary;

import com.mitera.streampie.server.StreampieMain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;

/**
 * Scans & finds all the media files in a chosen folder. Updates the media file list.
 */
public class MediaScanner {




    public static final String[] AllFileTypes = new String[] {"mp3","avi","ogg", "mpg","mpeg","aac","wmv","wma","m4a","m4b","m4p","m4v","m4r","3gp","mp4","mkv", "wav" };
    ArrayList<String> mediaTypes = new ArrayList<>();                       // Types of media to scan or find

    /**
     * Keyed by folder name only, so same-named directories share one MediaFolder.
     */
    public HashMap<String, MediaFolder>   mediaLibrary = new HashMap<>();         // <Folder name,MediaFolder>

    private int folderID = 0;

    private StreampieMain mainFrame;
    private File rootFolder;
    public String currentFolder;


    public MediaScanner( StreampieMain mainFrame ) {
        this.mainFrame = mainFrame;
    }

    /**
     * Start scanning for media. Call this to start the whole search process
     */
    public void startScanning() {

        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setApproveButtonText("Select folder");
        fc.setDialogTitle("Select the folder(s) where you store your media");
        int r = fc.showOpenDialog(null);

        if (r != JFileChooser.APPROVE_OPTION) {
            return;
        }


        rootFolder = fc.getSelectedFile();


        // Scans on its own thread so this method returns while the tree is walked; each media file
        // can take up to a second.
        Thread startScanThread = new Thread( new Runnable() {
            @Override
            public void run() {
                startScanningAsync();
            }
        });
        startScanThread.start();

    }


    /**
     * A new scan replaces the previous results. updateScanningMedia(true) signals the end, false
     * signals progress.
     */
    private void startScanningAsync() {

        mediaLibrary.clear();


        searchIn(rootFolder);

        mainFrame.updateScanningMedia(true);

    }


    /**
     * Recursive search in to the root folder and sub folders
     * @param folder the folder to search in
     */
    private void searchIn(File folder  ) {

        // Add it to the media scan library.
        currentFolder = folder.getName();
        // The UI is told the folder name before its contents are listed.
        mainFrame.updateScanningMedia(false);

        // Look for all media in the current folder
        File[] files = folder.listFiles();
        // listFiles returns null when the directory cannot be read.
        if ( files == null || files.length < 1 )
            return;

        for ( File file : files ) {

            if ( file.isDirectory() ) {
                searchIn(file);
                // Files after a sub folder belong to this folder again
                currentFolder = folder.getName();
            } else {
                checkForMedia(file);
            }
        }

    }

    /**
     * Checks if the file is a media file. If not it does nothing. Otherwise it will extract all metadata from the file
     * @param file the file to check
     */
    private void checkForMedia(File file)   {
        // First see if the extension is on (in any case)
        for ( String mediaType : AllFileTypes ) {
            if ( file.getName().toLowerCase().endsWith(mediaType) ) {

                // The item ID is taken before the folder's ID, which is assigned when the folder's
                // first file is found, so folder and item IDs interleave.
                MediaItem mediaItem = new MediaItem( file,MediaLibrary.createMediaID() );

                try {
                    // Wait 1 second till media has loaded!

                    int timeout = 1000;

                    // Waits about 1000 × 1 ms for the duration. An item still loading is stored
                    // with duration 0, and the JavaFX callback can set it later.
                    while ( !mediaItem.doneLoadingMedia && timeout > 0 ) {
                        Thread.sleep(1);
                        timeout--;
                    }

                }  catch ( Exception ex ) {

                }

                // Highly inefficient but should work for now
                if (mediaLibrary.containsKey(currentFolder)) {
                    MediaFolder folder = mediaLibrary.get(currentFolder);
                    folder.mediaItems.add( mediaItem );
                } else {
                    MediaFolder folder = new MediaFolder( currentFolder, MediaLibrary.createMediaID());
                    mediaLibrary.put(currentFolder, folder);
                    mediaLibrary.get(currentFolder).mediaItems.add( mediaItem );
                }

                // Add each file only once, even if it matches several listed types
                break;
            }
        }

    }



}
