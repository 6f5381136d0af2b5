/*
 * Stand-in for the maker's SDK, which can't be had: files by HTTP GET from the server URL (stubs/server/),
 * cached in the files dir, parsed with org.json on Schedulers.io(); subjects emit after each update.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cynovik.sdk.core.model.AppNotification;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class LfyMaster {
    private static final String TAG = "LfyMaster";
    private static LfyMaster sInstance;

    private final Context mContext;
    private final String mServerUrl;
    private final LfyCatalogManager mCatalogManager;
    private final LfyMarkerManager mMarkerManager;
    private final LfyAnnouncementManager mAnnouncementManager;
    private final LfyDownloadManager mDownloadManager;

    private LfyMaster(Context context, String serverUrl) {
        mContext = context;
        mServerUrl = serverUrl;
        mCatalogManager = new LfyCatalogManager();
        mMarkerManager = new LfyMarkerManager();
        mAnnouncementManager = new LfyAnnouncementManager();
        mDownloadManager = new LfyDownloadManager();
        for (Manager<?> manager : Arrays.asList(mCatalogManager, mMarkerManager, mAnnouncementManager)) {
            manager.reload();
        }
    }

    public static void init(Context context, String serverUrl) {
        sInstance = new LfyMaster(context.getApplicationContext(), serverUrl);
    }

    public static LfyMaster getInstance() {
        return sInstance;
    }

    public LfyCatalogManager getCatalogManager() {
        return mCatalogManager;
    }

    public LfyMarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public LfyAnnouncementManager getAnnouncementManager() {
        return mAnnouncementManager;
    }

    public LfyDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    public Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /** Null for no objects. */
    public static <T> List<T> listOf(JSONArray array, Function<JSONObject, T> create) {
        if (array == null || array.length() == 0) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(create.apply(array.optJSONObject(i)));
        }
        return list;
    }

    private File file(String name) {
        return new File(mContext.getFilesDir(), "lfy/" + name);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    private void fetch(String path) throws IOException {
        fetch(path, file(path));
    }

    private void fetch(String path, File target) throws IOException {
        try (InputStream in = new URL(mServerUrl + path).openStream()) {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Initialized once its cached data parse. */
    abstract class Manager<M> {
        private final Subject<M> mUpdates = PublishSubject.<M>create().toSerialized();
        private volatile boolean mInitialized;

        abstract void download() throws IOException, JSONException;

        abstract void parse() throws IOException, JSONException;

        void reload() {
            try {
                parse();
                mInitialized = true;
            } catch (IOException | JSONException e) {
                Log.w(TAG, "no usable data: " + e);
            }
        }

        public boolean isInitialized() {
            return mInitialized;
        }

        public Observable<M> observeUpdates() {
            return mUpdates;
        }

        /** Emits also when the download failed. */
        @SuppressWarnings("unchecked")
        public void checkUpdate() {
            Schedulers.io().scheduleDirect(() -> {
                try {
                    download();
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "update failed: " + e);
                }
                reload();
                mUpdates.onNext((M) this);
            });
        }
    }

    public class LfyCatalogManager extends Manager<LfyCatalogManager> {
        private volatile List<LfyCatalogItem> mItems;
        private volatile List<MenuItem> mMenus;

        @Override
        void download() throws IOException {
            fetch("catalog.json");
        }

        @Override
        void parse() throws IOException, JSONException {
            JSONObject catalog = new JSONObject(read("catalog.json"));
            mItems = listOf(catalog.optJSONArray("items"), LfyCatalogItem::new);
            mMenus = listOf(catalog.optJSONArray("menus"), MenuItem::new);
        }

        public List<LfyCatalogItem> getCatalogItems() {
            return mItems;
        }

        public List<MenuItem> getMenus() {
            return mMenus;
        }

        public LfyCatalogItem findGuideById(String id) {
            return find(mItems, id);
        }

        private LfyCatalogItem find(List<LfyCatalogItem> items, String id) {
            for (LfyCatalogItem item : items != null ? items : Collections.<LfyCatalogItem>emptyList()) {
                LfyCatalogItem found = item.getId().equals(id) ? item : find(item.getItems(), id);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /** The guide that the server's file for the code names. */
        public Single<LfyCatalogItem> redeemCode(String code) {
            return Single.fromCallable(() -> {
                String path = "redeem/" + URLEncoder.encode(code, "UTF-8");
                fetch(path);
                String guideId = read(path).trim();
                LfyCatalogItem guide = findGuideById(guideId);
                if (guide == null) {
                    throw new FileNotFoundException("no guide " + guideId);
                }
                return guide;
            }).subscribeOn(Schedulers.io());
        }
    }

    public class LfyMarkerManager extends Manager<LfyMarkerManager> {
        private volatile List<MapMarker> mMarkers = Collections.emptyList();

        @Override
        void download() throws IOException {
            fetch("markers.json");
        }

        @Override
        void parse() throws IOException, JSONException {
            List<MapMarker> markers = listOf(new JSONObject(read("markers.json")).optJSONArray("markers"), json -> new MapMarker(json, mServerUrl));
            mMarkers = markers != null ? markers : Collections.emptyList();
        }

        public List<MapMarker> getMarkers() {
            return mMarkers;
        }
    }

    public class LfyAnnouncementManager extends Manager<LfyAnnouncementManager> {
        private final SharedPreferences mPrefs = mContext.getSharedPreferences("lfy_announcements", Context.MODE_PRIVATE);
        private volatile List<AppNotification> mNotifications = Collections.emptyList();

        @Override
        void download() throws IOException, JSONException {
            fetch("announcements.json");
            JSONObject blogs = new JSONObject(read("announcements.json")).getJSONObject("blogs");
            for (Iterator<String> blogIds = blogs.keys(); blogIds.hasNext(); ) {
                String blogId = blogIds.next();
                fetch(blogs.getString(blogId), getAnnouncementFile(Integer.parseInt(blogId)));
            }
        }

        @Override
        void parse() throws IOException, JSONException {
            Set<String> read = mPrefs.getStringSet("read", Collections.emptySet());
            List<AppNotification> notifications = listOf(new JSONObject(read("announcements.json")).optJSONArray("notifications"),
                    json -> new AppNotification(json, read.contains(json.optString("id"))));
            mNotifications = notifications != null ? notifications : Collections.emptyList();
        }

        public List<AppNotification> getNotifications() {
            return mNotifications;
        }

        public void notificationRead() {
            Set<String> ids = new HashSet<>();
            for (AppNotification notification : mNotifications) {
                notification.setRead();
                ids.add(notification.getId());
            }
            mPrefs.edit().putStringSet("read", ids).apply();
        }

        public boolean isInitialized(int blogId) {
            return getAnnouncementFile(blogId).exists();
        }

        public File getAnnouncementFile(int blogId) {
            return file("blog_" + blogId + ".html");
        }
    }

    public class LfyDownloadManager {
        private final Subject<List<File>> mCacheStatus = PublishSubject.<List<File>>create().toSerialized();

        public Observable<List<File>> observeCacheStatus() {
            return mCacheStatus;
        }

        public boolean hasCachedAnyGuide() {
            return !cachedGuides().isEmpty();
        }

        public Single<File> downloadGuide(LfyCatalogItem guide) {
            return Single.fromCallable(() -> {
                File page = file("guides/" + guide.getId() + ".html");
                if (!page.exists()) {
                    fetch(guide.getPage(), page);
                    mCacheStatus.onNext(cachedGuides());
                }
                return page;
            }).subscribeOn(Schedulers.io());
        }

        public void deleteAllGuides() {
            Schedulers.io().scheduleDirect(() -> {
                for (File page : cachedGuides()) {
                    page.delete();
                }
                mCacheStatus.onNext(cachedGuides());
            });
        }

        private List<File> cachedGuides() {
            File[] pages = file("guides").listFiles();
            return pages != null ? Arrays.asList(pages) : Collections.emptyList();
        }
    }
}
