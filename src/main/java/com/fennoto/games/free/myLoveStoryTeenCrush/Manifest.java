package com.fennoto.games.free.myLoveStoryTeenCrush;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Built from the application id in BuildConfig, not from this Java package.
         */
        public static final String C2D_MESSAGE = "com.fennoto.games.free.loveStoryDetective.permission.C2D_MESSAGE";
    }
}
