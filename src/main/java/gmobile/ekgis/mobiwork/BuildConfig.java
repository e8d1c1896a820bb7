package gmobile.ekgis.mobiwork;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
