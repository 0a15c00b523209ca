public final class Sound {
    public static void setSoundOn(boolean on) {
    }

    public static boolean isSoundOn() {
        return false;
    }

    public static void play(int soundId, int loops) {
    }

    public static void stopAll() {
    }

    public static void releaseSounds() {
    }
}
