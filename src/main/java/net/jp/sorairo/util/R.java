package net.jp.sorairo.util;

public final class R {
  private R() {}
}
