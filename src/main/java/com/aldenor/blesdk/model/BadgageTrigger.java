/*
 * Plain holder linking a beacon uuid, a dispositif id and a beacon configuration. Each field
 * starts null and is only read and written through its getter and setter, with no checks.
 */
package com.aldenor.blesdk.model;

/**
 * Un trigger de type badgage : une balise devant un dispositif.
 */
public class BadgageTrigger {
  /**
   * Stays null until setUuid is called, so getUuid can return null.
   */
  private String uuid = null;

  private String idDispositif = null;

  private BeaconConfig configBeacon = null;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getIdDispositif() {
    return idDispositif;
  }

  public void setIdDispositif(String idDispositif) {
    this.idDispositif = idDispositif;
  }

  public BeaconConfig getConfigBeacon() {
    return configBeacon;
  }

  public void setConfigBeacon(BeaconConfig configBeacon) {
    this.configBeacon = configBeacon;
  }

}
