package android.compact.utils;

public final class R {
}
