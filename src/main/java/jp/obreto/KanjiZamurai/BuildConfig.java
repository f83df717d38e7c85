package jp.obreto.KanjiZamurai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
