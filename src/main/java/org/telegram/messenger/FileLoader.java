package org.telegram.messenger;

import org.telegram.messenger.nearby.TgRuVideoPeers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names and local paths of media files, and their downloads, one instance per account. Each media
 * kind has its own directory under the app's files dir; a file asked for "cache" lives in the
 * cache directory. Downloads run by priority, a few at a time, in 512 KiB pieces of
 * upload.getFile into a ".temp" file beside the target, and end with fileLoaded (attach name,
 * file) or fileLoadFailed (attach name, 0).
 */
public class FileLoader {
    private static final int PART_SIZE = 512 * 1024;
    private static final int MAX_ACTIVE = 3;

    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_AUDIO = 1;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;
    public static final int MEDIA_DIR_CACHE = 4;

    /** Media kinds live in the categories of the media folder (TgMediaStorage), the cache beside it. */
    private static final String[] DIRECTORIES = {TgMediaStorage.DIRECTORY + "/Images", TgMediaStorage.DIRECTORY + "/Audio",
            TgMediaStorage.DIRECTORY + "/Video", TgMediaStorage.DIRECTORY + "/Documents", "cache"};
    private static final Map<String, String> EXTENSIONS = Map.ofEntries(
            Map.entry("image/jpeg", "jpg"), Map.entry("image/png", "png"), Map.entry("image/gif", "gif"),
            Map.entry("image/webp", "webp"), Map.entry("video/mp4", "mp4"), Map.entry("video/webm", "webm"),
            Map.entry("video/quicktime", "mov"), Map.entry("audio/ogg", "ogg"), Map.entry("audio/mpeg", "mp3"),
            Map.entry("audio/mp4", "m4a"), Map.entry("audio/x-wav", "wav"), Map.entry("application/pdf", "pdf"),
            Map.entry("application/zip", "zip"), Map.entry("application/x-tgsticker", "tgs"),
            Map.entry("application/vnd.android.package-archive", "apk"), Map.entry("text/plain", "txt"));

    private static final FileLoader[] instances = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    /** Waiting and running downloads by attach name. */
    private final HashMap<String, Load> loads = new HashMap<>();
    private int active;

    private static final class Load {
        final String name;
        final TLRPC.InputFileLocation location;
        final File target;
        final long size;
        int priority;
        boolean started;
        long offset;

        Load(String name, TLRPC.InputFileLocation location, File target, long size, int priority) {
            this.name = name;
            this.location = location;
            this.target = target;
            this.size = size;
            this.priority = priority;
        }
    }

    private FileLoader(int account) {
        currentAccount = account;
    }

    public static FileLoader getInstance(int account) {
        synchronized (instances) {
            if (instances[account] == null) instances[account] = new FileLoader(account);
            return instances[account];
        }
    }

    /**
     * Downloads a document to its path: the cache directory for cacheType 1, else its kind's
     * directory. A file already there with the document's size is reported loaded at once.
     */
    public void loadFile(TLRPC.Document document, Object parent, int priority, int cacheType) {
        if (document == null) return;
        TLRPC.TL_inputDocumentFileLocation location = new TLRPC.TL_inputDocumentFileLocation();
        location.id = document.id;
        location.access_hash = document.access_hash;
        location.file_reference = document.file_reference;
        location.thumb_size = "";
        File target = getPathToAttach(document, cacheType == 1);
        Runnable server = () -> load(getAttachFileName(document), location, target, document.size, priority);
        // A channel video of a tg-ru account is asked of peer sources first.
        if (!TgRuVideoPeers.loadFile(currentAccount, document, parent, target, server)) server.run();
    }

    /** Downloads the document or the photo size of an image location; ext is not needed for either. */
    public void loadFile(ImageLocation imageLocation, Object parent, String ext, int priority, int cacheType) {
        if (imageLocation == null) return;
        if (imageLocation.document != null) {
            loadFile(imageLocation.document, parent, priority, cacheType);
            return;
        }
        if (imageLocation.photoSize == null || imageLocation.photo == null) return;
        TLRPC.TL_inputPhotoFileLocation location = new TLRPC.TL_inputPhotoFileLocation();
        location.id = imageLocation.photo.id;
        location.access_hash = imageLocation.photo.access_hash;
        location.file_reference = imageLocation.photo.file_reference;
        location.thumb_size = imageLocation.photoSize.type;
        load(getAttachFileName(imageLocation.photoSize), location, getPathToAttach(imageLocation.photoSize, cacheType == 1), imageLocation.photoSize.size, priority);
    }

    /** Whether the file with this attach name is waiting or downloading. */
    public boolean isLoadingFile(String name) {
        synchronized (loads) {
            return loads.containsKey(name) || TgRuVideoPeers.isLoading(currentAccount, name);
        }
    }

    private void load(String name, TLRPC.InputFileLocation location, File target, long size, int priority) {
        if (name.isEmpty()) return;
        if (target.isFile() && target.length() > 0 && (size <= 0 || target.length() == size)) {
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoaded, name, target);
            return;
        }
        synchronized (loads) {
            Load existing = loads.get(name);
            if (existing != null) {
                existing.priority = Math.max(existing.priority, priority);
                return;
            }
            loads.put(name, new Load(name, location, target, size, priority));
        }
        next();
    }

    /** Starts the waiting download of the highest priority while fewer than MAX_ACTIVE run. */
    private void next() {
        Load load = null;
        synchronized (loads) {
            if (active >= MAX_ACTIVE) return;
            for (Load candidate : loads.values()) {
                if (!candidate.started && (load == null || candidate.priority > load.priority)) load = candidate;
            }
            if (load == null) return;
            load.started = true;
            active++;
        }
        File temp = new File(load.target.getPath() + ".temp");
        temp.delete();
        requestPart(load, temp);
    }

    private void requestPart(Load load, File temp) {
        TLRPC.TL_upload_getFile request = new TLRPC.TL_upload_getFile();
        request.location = load.location;
        request.offset = load.offset;
        request.limit = PART_SIZE;
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            if (!(response instanceof TLRPC.TL_upload_file)) {
                finish(load, temp, false);
                return;
            }
            byte[] bytes = ((TLRPC.TL_upload_file) response).bytes;
            try (FileOutputStream out = new FileOutputStream(temp, true)) {
                out.write(bytes);
            } catch (IOException e) {
                FileLog.e(e);
                finish(load, temp, false);
                return;
            }
            load.offset += bytes.length;
            if (bytes.length < PART_SIZE || load.size > 0 && load.offset >= load.size) finish(load, temp, true);
            else requestPart(load, temp);
        });
    }

    private void finish(Load load, File temp, boolean loaded) {
        if (loaded) {
            load.target.delete();
            loaded = temp.renameTo(load.target);
        }
        if (!loaded) temp.delete();
        synchronized (loads) {
            loads.remove(load.name);
            active--;
        }
        if (loaded) NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoaded, load.name, load.target);
        else NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.fileLoadFailed, load.name, 0);
        next();
    }

    /** The directory of a media kind (one of the MEDIA_DIR_ constants), made if missing. */
    public static File getDirectory(int type) {
        File dir = new File(ApplicationLoader.getFilesDirFixed(), DIRECTORIES[type]);
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** The size whose longer side is the smallest at least {@code side}, else the largest one. */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        if (sizes == null) return null;
        TLRPC.PhotoSize closest = null, largest = null;
        for (TLRPC.PhotoSize size : sizes) {
            if (size == null) continue;
            int max = Math.max(size.w, size.h);
            if (largest == null || max > Math.max(largest.w, largest.h)) largest = size;
            if (max >= side && (closest == null || max < Math.max(closest.w, closest.h))) closest = size;
        }
        return closest != null ? closest : largest;
    }

    /** The filename attribute of a document, else its id with the extension of its mime type. */
    public static String getDocumentFileName(TLRPC.Document document) {
        if (document == null) return "";
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeFilename && attribute.file_name != null
                    && !attribute.file_name.isEmpty()) {
                return attribute.file_name;
            }
        }
        String extension = extensionForMime(document.mime_type);
        return document.id + (extension.isEmpty() ? "" : "." + extension);
    }

    /**
     * The name under which a file is kept: dc_id_id plus the document's extension for a document,
     * volume_id_local_id.jpg for a photo size or file location, and "" for anything else.
     */
    public static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.Document document) {
            String name = getDocumentFileName(document);
            int dot = name.lastIndexOf('.');
            String extension = dot < 0 || name.length() - dot > 10 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
            return document.dc_id + "_" + document.id + extension;
        }
        if (attach instanceof TLRPC.PhotoSize size) return size.location == null ? "" : getAttachFileName(size.location);
        if (attach instanceof TLRPC.FileLocation location) return location.volume_id + "_" + location.local_id + ".jpg";
        return "";
    }

    /**
     * The local file of an attachment: in the cache directory when {@code cache}, else by kind, or
     * the same file kept under a legacy media folder name.
     */
    public File getPathToAttach(TLObject attach, boolean cache) {
        int type = MEDIA_DIR_CACHE;
        if (!cache) {
            if (attach instanceof TLRPC.Document document) {
                String mime = document.mime_type == null ? "" : document.mime_type;
                type = mime.startsWith("audio/") ? MEDIA_DIR_AUDIO : mime.startsWith("video/") ? MEDIA_DIR_VIDEO
                        : mime.startsWith("image/") ? MEDIA_DIR_IMAGE : MEDIA_DIR_DOCUMENT;
            } else if (attach instanceof TLRPC.PhotoSize || attach instanceof TLRPC.FileLocation) {
                type = MEDIA_DIR_IMAGE;
            }
        }
        return TgMediaStorage.existingFile(new File(getDirectory(type), getAttachFileName(attach)));
    }

    public File getPathToAttach(TLObject attach) {
        return getPathToAttach(attach, false);
    }

    /**
     * The local file of a message's document, or of its photo at the screen's photo size. A message
     * without either gets the cache directory, which is never a file.
     */
    public File getPathToMessage(TLRPC.Message message) {
        TLRPC.MessageMedia media = message == null ? null : message.media;
        if (media != null && media.document != null) return getPathToAttach(media.document);
        if (media != null && media.photo != null) {
            TLRPC.PhotoSize size = getClosestPhotoSizeWithSize(media.photo.sizes, AndroidUtilities.getPhotoSize());
            if (size != null) return getPathToAttach(size);
        }
        return getDirectory(MEDIA_DIR_CACHE);
    }

    private static String extensionForMime(String mime) {
        if (mime == null) return "";
        String extension = EXTENSIONS.get(mime.toLowerCase(Locale.ROOT));
        return extension == null ? "" : extension;
    }
}
