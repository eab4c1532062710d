/*
 * Exposes one permission name string as a compile-time constant, grouped under a nested class.
 */
package com.pelvovik;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.inkstonehq.idcrtpevalone.permission.C2D_MESSAGE";
  }
}
