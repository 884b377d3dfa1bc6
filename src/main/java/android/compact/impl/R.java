package android.compact.impl;

public final class R {
}
