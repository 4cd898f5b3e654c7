package com.galvatra.capacitorpluginpurchase;

public final class R {
  private R() {}
}
