package com.welretec.myapp;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's record: per URL a CacheItem. Files live in the cache directory (found
 * through the application context NetworkUtils holds), and items keep their bare file names.
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write and read it as the app's private
 * file.
 */
public class AudioCacheMap
{
    /**
     * Told whether a file the map deleted itself (when merging) is gone.
     */
    public interface MapListener
    {
        void onDeleteResult(String fromUri, String path, boolean deleteResult);
    }

    /**
     * Shared empty map; AudioCacheService replaces it before writing items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    private final Map<String, CacheItem> items;
    MapListener mapListener;
    AudioCacheController.CacheStatusListener statusListener;

    /**
     * @param size initial capacity
     */
    public AudioCacheMap(int size, @Nullable MapListener mapListener)
    {
        items = new HashMap<>(size);
        this.mapListener = mapListener;
    }

    private CacheItem obtain(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Nullable
    public synchronized CacheItem getItem(String fromUri)
    {
        return items.get(fromUri);
    }

    @NonNull
    public synchronized CacheItem.CacheState getState(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return (item == null) ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized boolean isDownloaded(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.isFile;
    }

    /**
     * Sets the state, adding the item if needed; a change reaches statusListener.
     */
    public void setState(String fromUri, CacheItem.CacheState state)
    {
        CacheItem.CacheState old;
        synchronized (this)
        {
            CacheItem item = obtain(fromUri);
            old = item.state;
            item.state = state;
        }
        AudioCacheController.CacheStatusListener listener = statusListener;
        if ((old != state) && (listener != null))
        {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state)
    {
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    public synchronized void setProgress(String fromUri, int progress)
    {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded)
    {
        obtain(fromUri).isFile = downloaded;
    }

    /**
     * A path in the cache directory is kept as its bare file name.
     */
    public synchronized void setFilePath(String fromUri, String path)
    {
        File file = new File(path);
        obtain(fromUri).filePath = getCacheDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    /**
     * The full path of the item's file, or of a bare file name in the cache directory; "" for an
     * unknown URL.
     */
    @NonNull
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            return toPath(item.filePath);
        }
        return ((key != null) && ((key.indexOf('/') < 0) || new File(key).isAbsolute())) ? toPath(key) : "";
    }

    /**
     * Where FileDownloader writes the item's file until it is complete.
     */
    @NonNull
    public String getTempPath(String fromUri)
    {
        String path = getFilePath(fromUri);
        return (path.length() > 0) ? path + ".part" : "";
    }

    @NonNull
    public String getCacheDirectory()
    {
        File dir = NetworkUtils.getCacheDir();
        return (dir == null) ? "" : dir.getPath();
    }

    private String toPath(String name)
    {
        if ((name == null) || (name.length() == 0))
        {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getCacheDirectory(), name).getPath();
    }

    /**
     * A path in the cache directory, named after the URL's last segment, that no file and no
     * other item uses yet.
     */
    @NonNull
    public synchronized String createFilePath(String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = ((name == null) || (name.length() == 0)) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File dir = new File(getCacheDirectory());
        String candidate = name;
        for (int i = 1; new File(dir, candidate).exists() || new File(dir, candidate + ".part").exists()
                || isUsedByOther(fromUri, candidate); i++)
        {
            candidate = base + "-" + i + extension;
        }
        return new File(dir, candidate).getPath();
    }

    private boolean isUsedByOther(String fromUri, String name)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (name.equals(entry.getValue().filePath) && !fromUri.equals(entry.getKey()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's items; they win over this map's, except that a downloaded item is
     * not replaced by one that is not. A downloaded file that loses its item is deleted and the
     * result goes to mapListener.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> incoming;
        synchronized (other)
        {
            incoming = new HashMap<>(other.items);
        }
        Map<String, String> unused = new HashMap<>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if ((mine == null) || theirs.isFile || !mine.isFile)
                {
                    items.put(entry.getKey(), theirs);
                    if ((mine != null) && mine.isFile && !toPath(mine.filePath).equals(toPath(theirs.filePath)))
                    {
                        unused.put(entry.getKey(), toPath(mine.filePath));
                    }
                }
            }
        }
        for (final Map.Entry<String, String> entry : unused.entrySet())
        {
            new FileDeleter(new FileDeleter.FileDeleteCallback()
            {
                @Override
                public void onResult(boolean deleteResult)
                {
                    MapListener listener = mapListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(entry.getKey(), entry.getValue(), deleteResult);
                    }
                }
            }).execute(entry.getValue());
        }
    }

    /**
     * Writes the map to the app's private file fileName.
     */
    synchronized void save(Context context, String fileName) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.isFile);
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads a map from the app's private file fileName; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            if (in.readInt() != FORMAT_VERSION)
            {
                throw new IOException("Unknown cache file format: " + fileName);
            }
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.obtain(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.isFile = in.readBoolean();
                item.progress = in.readInt();
            }
            return map;
        }
        finally
        {
            in.close();
        }
    }
}
