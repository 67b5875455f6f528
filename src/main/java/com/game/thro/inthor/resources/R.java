package com.game.thro.inthor.resources;

public final class R {
    private R() {}

    public static final class string {
        public static final int UAL=0x7f0f0000;
        private string() {}
    }
}
