package com.selvivo.app.plugins.cafebazaar;

public final class R {
  private R() {}
}
