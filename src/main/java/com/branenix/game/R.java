package com.branenix.game;

public final class R {
    public static final class drawable { public static final int ic_discord = 0x7f010000, ic_facebook = 0x7f010001, ic_website = 0x7f010002, launcher_bg = 0x7f010003; }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
    public static final class raw { public static final int live_bg = 0x7f030002, intro = 0x7f030000, launcher_music = 0x7f030001; }
}
