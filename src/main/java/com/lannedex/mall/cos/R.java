package com.lannedex.mall.cos;

public final class R {
    private R() {
    }
}
