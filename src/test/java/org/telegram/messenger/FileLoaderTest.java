/*
 * Checks how FileLoader names and places media files. Document names come from the filename
 * attribute, or else from the id plus an extension taken from the mime type. Attach names carry
 * the datacenter prefix. The closest photo size is picked for a requested side, and download paths
 * resolve under the app's files dir, including a legacy folder once a file exists there. The
 * helpers always set dc_id to 2, which is why every expected attach name starts with "2_".
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

    /**
     * Builds a document on datacenter 2; a filename attribute is added only for a non-null name,
     * so passing null exercises the id-based fallback.
     */
    private static TLRPC.Document document(long id, String mime, String fileName) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.dc_id = 2;
        document.mime_type = mime;
        if (fileName != null) {
            TLRPC.TL_documentAttributeFilename attribute = new TLRPC.TL_documentAttributeFilename();
            attribute.file_name = fileName;
            document.attributes.add(attribute);
        }
        return document;
    }

    private static TLRPC.PhotoSize size(int w, int h) {
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.w = w;
        size.h = h;
        return size;
    }

    @Test
    public void documentNameComesFromFilenameAttributeElseIdAndMimeExtension() {
        // The attribute's name is returned with its case unchanged.
        assertEquals("report.PDF", FileLoader.getDocumentFileName(document(7, "application/pdf", "report.PDF")));
        // Without an attribute the name is the id, 7, plus the extension for application/pdf.
        assertEquals("7.pdf", FileLoader.getDocumentFileName(document(7, "application/pdf", null)));
        // A mime type with no known extension leaves the bare id.
        assertEquals("7", FileLoader.getDocumentFileName(document(7, "application/x-unknown", null)));
        // The attach name is dc_id, underscore, id, then a lowercase pdf extension, so it does not
        // keep the attribute's "PDF" case.
        assertEquals("2_7.pdf", FileLoader.getAttachFileName(document(7, "application/pdf", "report.PDF")));
    }

    @Test
    public void closestPhotoSizeIsSmallestAtLeastAskedElseLargest() {
        TLRPC.PhotoSize small = size(90, 60), medium = size(320, 480), large = size(1280, 853);
        // The sizes are listed out of size order, so the pick cannot come from list position.
        ArrayList<TLRPC.PhotoSize> sizes = new ArrayList<>(List.of(large, small, medium));
        // With 400 asked, the small 90x60 falls short, and medium (480 on its long side) is
        // returned rather than the bigger 1280x853.
        assertSame(medium, FileLoader.getClosestPhotoSizeWithSize(sizes, 400));
        // No size reaches 2000, so the largest, 1280x853, is returned.
        assertSame(large, FileLoader.getClosestPhotoSizeWithSize(sizes, 2000));
    }

    @Test
    public void pathsLieInTheMediaFolderOfTheirKindOrUnderItsLegacyName() throws Exception {
        // The expected paths are built from this application's files dir, so the static context is
        // set before the loader is fetched.
        ApplicationLoader.applicationContext = RuntimeEnvironment.getApplication();
        File files = ApplicationLoader.applicationContext.getFilesDir();
        FileLoader loader = FileLoader.getInstance(0);
        TLRPC.Document voice = document(9, "audio/ogg", null);
        // An ogg document with no filename lands in the Audio folder, named 2_9.ogg.
        assertEquals(new File(files, "tg/Audio/2_9.ogg"), loader.getPathToAttach(voice));
        // With the second argument true, the same name is placed in the cache folder instead.
        assertEquals(new File(files, "cache/2_9.ogg"), loader.getPathToAttach(voice, true));
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.media = new TLRPC.TL_messageMediaDocument();
        message.media.document = document(9, "video/mp4", null);
        // The path for a message follows its document's video mime type into the Video folder.
        assertEquals(new File(files, "tg/Video/2_9.mp4"), loader.getPathToMessage(message));
        // A file saved before the folder was renamed is found where it lies.
        File legacy = new File(files, "Owpngram/Owpngram Video/2_9.mp4");
        // The legacy file must really exist: without it, the Video-folder path above is returned.
        legacy.getParentFile().mkdirs();
        legacy.createNewFile();
        assertEquals(legacy, loader.getPathToMessage(message));
    }
}
