package com.solvito.newer.tiku;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solvito.tiku.info.AccountInfo;

public class ExamApplication extends Application {
    public static ImageLoader imageLoader;
    // The port of the video SDK's local DRM server, handed to the player.
    public static int drmServerPort;
    // The signed-in account; sign-in lies outside this part of the app.
    private static AccountInfo accountInfo = new AccountInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }

    public static AccountInfo getAccountInfo() {
        return accountInfo;
    }
}
