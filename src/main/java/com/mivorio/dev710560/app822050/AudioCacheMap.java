package com.mivorio.dev710560.app822050;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev710560.app822050.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The track cache: a map from track URI to CacheItem. Setting a value of a URI that has no item
 * yet adds the item. Every change of an item's state goes to the listener. The map travels to
 * AudioCacheSaver and back from AudioCacheLoader in an intent extra (Parcelable, the listener
 * left out); the saved file holds the same items as JSON:
 * {"items":[{"uri":..., "state":"DOWNLOADED", "downloaded":true, "progress":100, "filePath":...}]}.
 * Downloaded files go to the folder Android/data/&lt;package&gt;/cache/audio of the shared storage.
 */
public class AudioCacheMap implements TrackInfoLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
        return folder.getPath();
    }

    @Override
    public synchronized void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = getItem(fromUri);
        items.put(fromUri, new CacheItem(item.state, item.downloaded, progress, item.filePath));
    }

    @Override
    public void setProgressWithStatus(String fromUri, int progress, CacheState status) {
        update(fromUri, progress, status);
    }

    @Override
    public void setStatus(String fromUri, CacheState status) {
        update(fromUri, null, status);
    }

    /** Sets the status, and the progress unless it is null, in one step under the lock. */
    private void update(String fromUri, Integer progress, CacheState status) {
        CacheState old;
        StatusListener statusListener;
        synchronized (this) {
            CacheItem item = getItem(fromUri);
            old = item.state;
            items.put(fromUri, new CacheItem(status, item.downloaded, progress != null ? progress : item.progress, item.filePath));
            statusListener = listener;
        }

        // The listener is told outside the lock, and only of a real change.
        if (old != status && statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String filePath) {
        CacheItem item = getItem(fromUri);
        items.put(fromUri, new CacheItem(item.state, item.downloaded, item.progress, filePath));
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = getItem(fromUri);
        items.put(fromUri, new CacheItem(item.state, downloaded, item.progress, item.filePath));
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /** The file that a running download writes to; FileDownloader uses the same name. */
    @Override
    public String getTempPath(String fromUri) {
        String filePath = getFilePath(fromUri);
        return filePath.length() > 0 ? filePath + ".part" : "";
    }

    /** A file in the cache folder named after the URI's hash, with the extension of its name. */
    @Override
    public String generateFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        String extension = "";

        if (name != null && name.lastIndexOf('.') > 0) {
            extension = name.substring(name.lastIndexOf('.'));
        }

        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
    }

    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("state", item.state.name());
            json.put("downloaded", item.downloaded);
            json.put("progress", item.progress);
            json.put("filePath", item.filePath);
            array.put(json);
        }

        return new JSONObject().put("items", array).toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONObject(text).getJSONArray("items");

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            map.items.put(json.getString("uri"), new CacheItem(CacheState.valueOf(json.getString("state")),
                    json.getBoolean("downloaded"), json.getInt("progress"), json.getString("filePath")));
        }

        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();

            for (int size = source.readInt(); size > 0; size--) {
                String uri = source.readString();
                map.items.put(uri, new CacheItem(CacheState.valueOf(source.readString()),
                        source.readInt() != 0, source.readInt(), source.readString()));
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
