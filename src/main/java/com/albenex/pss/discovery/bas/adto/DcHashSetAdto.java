/*
 * Holds a mutable list of DcHashAdto entries that starts empty, not null.
 */
package com.albenex.pss.discovery.bas.adto;

import java.util.ArrayList;
import java.util.List;

public class DcHashSetAdto {
  public List<DcHashAdto> hashes = new ArrayList<>();
}
