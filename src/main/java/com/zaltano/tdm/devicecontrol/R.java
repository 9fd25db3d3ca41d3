package com.zaltano.tdm.devicecontrol;

public final class R {
    private R() {}
}
