/*
 * Drives the StreampieMain window as a user would. Its private components are read by reflection,
 * and all actions run on the Swing event thread. Each test opens a fresh frame, and @AfterEach
 * disposes it. Results that arrive later (connecting, folder scans, modal dialogs) are polled with
 * TestSupport.waitFor. The tests set up library.dat themselves, either with saveLibrary or by
 * deleting it, before the window loads it.
 */
package com.mitera.streampie.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mitera.streampie.medialibrary.MediaLibrary;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window, driven as a person would: its buttons, the folder chooser and the confirm dialog.
 */
class StreampieMainTest {

    private StreampieMain frame;

    @BeforeAll
    static void setUp() throws Exception {
        // The rendezvous server must be running for the start button to connect.
        TestSupport.makeMediaAndStartServer();
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void startLoadsTheSavedLibraryAndStartsSharing() throws Exception {
        // A saved mediaIndex of 40 with one file.
        TestSupport.saveLibrary(40, "a.mp3");
        open();
        assertEquals("1 media files in library", text("lblCurrentDirectory"));
        // The next media id handed out must continue from the saved index, 40.
        assertEquals(40, MediaLibrary.createMediaID());

        // Connecting happens after the window is shown, so the test polls until the start button
        // turns into "Refresh".
        TestSupport.waitFor(() -> text("btnStartServer").equals("Refresh"));
        assertEquals("Connected with sharecode:", text("lblConnectionStatus"));
        String key = text("lblConnectionKey");
        assertEquals(key, Files.readString(new File(Core.getAppStorageLocation() + "prefs.dat").toPath()));

        BufferedImageLuminanceSource qrCode = new BufferedImageLuminanceSource(ImageIO.read(new File(Core.getAppStorageLocation() + "QRCode.png")));
        assertEquals("Streampie://" + key, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(qrCode))).getText());
    }

    @Test
    void startWithAnEmptyLibraryAsksForMedia() throws Exception {
        TestSupport.libraryFile.delete();
        open();
        // The assertion right after this relies on the click handler setting the label within this
        // same event-thread call.
        SwingUtilities.invokeAndWait(((AbstractButton) field("btnStartServer"))::doClick);
        assertEquals("Add media first", text("lblConnectionStatus"));
    }

    @Test
    void addMediaScansTheFolderTreeGroupedByFolderAndMergesByPath() throws Exception {
        TestSupport.libraryFile.delete();
        open();
        // The same folder is scanned twice. The count staying at 3 shows that items are merged by
        // path, and notes.txt is never counted.
        for (int scan = 0; scan < 2; scan++) {
            // Clearing the label stops the wait below from matching the text left by the previous
            // scan.
            SwingUtilities.invokeAndWait(() -> ((JLabel) field("lblCurrentDirectory")).setText(""));
            // invokeLater is used because the chooser is modal and would block an invokeAndWait
            // until it closes. dialog() polls until the chooser shows up.
            SwingUtilities.invokeLater(((AbstractButton) field("btnSelectFolder"))::doClick);
            JFileChooser chooser = (JFileChooser) find(dialog(), JFileChooser.class, "");
            SwingUtilities.invokeAndWait(() -> {
                // Selecting the folder and approving it acts like pressing Open.
                chooser.setSelectedFile(TestSupport.media);
                chooser.approveSelection();
            });
            TestSupport.waitFor(() -> text("lblCurrentDirectory").endsWith("media files in library"));
            assertEquals("3 media files in library", text("lblCurrentDirectory"));
        }

        // <folder/item, time>
        Map<String, Integer> saved = new TreeMap<>();
        // library.dat is flattened to "folder/item" → time. The expected map shows items grouped
        // under their own folder name, for example sub/c.mp4.
        JSONArray folders = new JSONObject(Files.readString(TestSupport.libraryFile.toPath())).getJSONArray("mediaList");
        for (int i = 0; i < folders.length(); i++) {
            JSONArray items = folders.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                saved.put(folders.getJSONObject(i).getString("name") + "/" + items.getJSONObject(j).getString("name"), items.getJSONObject(j).getInt("time"));
            }
        }
        assertEquals(Map.of("test-media/a.mp3", 7, "test-media/b.wav", 4, "sub/c.mp4", 5), saved);
    }

    @Test
    void clearAsksFirstAndSavesAnEmptyLibrary() throws Exception {
        TestSupport.saveLibrary(1, "a.mp3");
        open();
        // "No" must leave the library as it is, and then "Yes" must empty it.
        for (String answer : new String[]{"No", "Yes"}) {
            Component delete = (Component) field("btnDelete");
            // A raw single click at (5,5) is sent to the delete control. It goes through
            // invokeLater because the confirm dialog is modal.
            SwingUtilities.invokeLater(() -> delete.dispatchEvent(new MouseEvent(delete, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
            // Picks the dialog button whose text is the answer.
            AbstractButton button = (AbstractButton) find(dialog(), AbstractButton.class, answer);
            SwingUtilities.invokeAndWait(button::doClick);
            SwingUtilities.invokeAndWait(() -> { });    // the click's handler goes on once the dialog is closed
            assertEquals(answer.equals("No") ? "1 media files in library" : "0 media files in library", text("lblCurrentDirectory"));
        }
        JSONObject saved = new JSONObject(Files.readString(TestSupport.libraryFile.toPath()));
        // After "Yes", library.dat must be saved with an empty mediaList.
        assertEquals(0, saved.getJSONArray("mediaList").length());
    }

    /**
     * The frame is created and shown on the event thread, and that is when it loads the saved
     * library.
     */
    private void open() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new StreampieMain();
            frame.setVisible(true);
        });
    }

    /**
     * Reads a private field of the frame. Checked exceptions are wrapped as unchecked ones so
     * callers can use this inside Runnable and BooleanSupplier lambdas.
     */
    private Object field(String name) {
        try {
            Field field = StreampieMain.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(frame);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private String text(String name) {
        Object component = field(name);
        // The field must be a JLabel or a button, because any other component makes the cast fail.
        return component instanceof JLabel ? ((JLabel) component).getText() : ((AbstractButton) component).getText();
    }

    private static JDialog dialog() throws Exception {
        // The one-element array lets the lambda hand the dialog back. If several dialogs are
        // showing, the last one listed wins.
        JDialog[] dialog = new JDialog[1];
        TestSupport.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog[0] = (JDialog) window;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    /** The first component of the type whose text is the given one ("" for any) */
    private static Component find(Container container, Class<?> type, String text) {
        for (Component component : container.getComponents()) {
            // A non-empty text may only be used for button types, because the component is cast to
            // AbstractButton to read its text.
            if (type.isInstance(component) && (text.isEmpty() || text.equals(((AbstractButton) component).getText()))) {
                return component;
            }
            // Searches depth first into nested containers. The method returns null when nothing
            // matches.
            Component found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
