package com.lannedex.mall.ffmpeg;

public final class R {
    private R() {
    }
}
