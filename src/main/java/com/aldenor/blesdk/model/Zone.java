package com.aldenor.blesdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Une zone ; une sous-zone a l'id de sa zone parente dans idParent.
 */
public class Zone {
  private String id = null;

  private String idParent = null;

  private List<String> subzones = new ArrayList<String>();

  public String getId() {
    return id;
  }

  public String getIdParent() {
    return idParent;
  }

  public List<String> getSubzones() {
    return subzones;
  }

}
