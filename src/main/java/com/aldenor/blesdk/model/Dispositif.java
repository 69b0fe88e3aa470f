package com.aldenor.blesdk.model;

/**
 * Un dispositif (borne) et l'id de la zone où il se trouve.
 */
public class Dispositif {
  private String id = null;

  private String zone = null;

  public String getId() {
    return id;
  }

  public String getZone() {
    return zone;
  }

}
