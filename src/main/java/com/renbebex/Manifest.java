/*
 * Declares the custom permission name as a constant string.
 */
package com.renbebex;

public final class Manifest {
  public static final class permission {
    public final static String tencentApp = "permission.tencentApp";
  }
}
