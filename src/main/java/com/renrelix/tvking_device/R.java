package com.renrelix.tvking_device;

public final class R {
    private R() {}
}
