/*
 * A singleton that forwards to the SDK's announcement manager: checkUpdate requests a refresh, and
 * isBlogAvailable reports whether announcement 0, the one BlogActivity shows, is initialized.
 */
package com.cynovik.guide.manager;

import com.cynovik.sdk.core.LfyMaster;

/** The app's blog (blog 0 of the SDK's announcements). */
public class BlogManager {
    private static final int BLOG_ID = 0;
    private static final BlogManager INSTANCE = new BlogManager();

    public static BlogManager getInstance() {
        return INSTANCE;
    }

    public void checkUpdate() {
        LfyMaster.getInstance().getAnnouncementManager().checkUpdate();
    }

    public boolean isBlogAvailable() {
        return LfyMaster.getInstance().getAnnouncementManager().isInitialized(BLOG_ID);
    }
}
