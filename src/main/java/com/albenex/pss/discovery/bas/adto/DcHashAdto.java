/*
 * Plain holder pairing a DataType with a hash string and a size, all in public mutable fields.
 */
package com.albenex.pss.discovery.bas.adto;

import com.albenex.pss.discovery.bas.DataType;

public class DcHashAdto {
  public DataType type;
  public String hash;
  public long size;

  protected DcHashAdto() {
  }

  public DcHashAdto(DataType type, String hash, long size) {
    this.type = type;
    this.hash = hash;
    this.size = size;
  }
}
