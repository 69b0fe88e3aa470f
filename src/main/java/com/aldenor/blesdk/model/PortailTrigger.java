/*
 * Holds one trigger made of identifiers, a list of BeaconConfig entries and several optional
 * counts plus a flag; every field is nullable and starts null except the list, which starts empty.
 * Each field has a chaining method returning this, a getter and a setter, and the list also has an
 * add method that appends to whichever list is currently held. equals, hashCode and toString each
 * cover all eight fields, and the list is compared, hashed and printed element by element through
 * BeaconConfig's own methods, so nested beacon entries take part in equality and appear indented
 * in the text form.
 */
package com.aldenor.blesdk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Un trigger de type portail.
 */
public class PortailTrigger {
  private String uuid = null;

  private String idZone = null;

  private String uuidNextPortail = null;

  /**
   * Starts as an empty mutable ArrayList so addConfigBeaconsItem works on a fresh instance with no
   * prior setup.
   */
  private List<BeaconConfig> configBeacons = new ArrayList<BeaconConfig>();

  private Integer nbMinBeaconConsiderInRange = null;

  private Integer nbMinBeaconConsiderOutOfRange = null;

  private Integer nbSamplesRssiAverage = null;

  /**
   * A boxed Boolean has three states, null, true or false; unboxing it while still null throws
   * NullPointerException.
   */
  private Boolean sortie = null;

  public PortailTrigger uuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public PortailTrigger idZone(String idZone) {
    this.idZone = idZone;
    return this;
  }

  public String getIdZone() {
    return idZone;
  }

  public void setIdZone(String idZone) {
    this.idZone = idZone;
  }

  public PortailTrigger uuidNextPortail(String uuidNextPortail) {
    this.uuidNextPortail = uuidNextPortail;
    return this;
  }

  public String getUuidNextPortail() {
    return uuidNextPortail;
  }

  public void setUuidNextPortail(String uuidNextPortail) {
    this.uuidNextPortail = uuidNextPortail;
  }

  /**
   * Stores the caller's list reference as given, so later changes through either reference are
   * seen by both; passing null makes a later addConfigBeaconsItem throw NullPointerException.
   */
  public PortailTrigger configBeacons(List<BeaconConfig> configBeacons) {
    this.configBeacons = configBeacons;
    return this;
  }

  /**
   * Appends to the list currently held, which must accept additions: if an unmodifiable list was
   * passed in, this call throws UnsupportedOperationException.
   */
  public PortailTrigger addConfigBeaconsItem(BeaconConfig configBeaconsItem) {
    this.configBeacons.add(configBeaconsItem);
    return this;
  }

  /**
   * Returns the held list itself, so adding to the result changes this trigger, including its
   * equals and hashCode.
   */
  public List<BeaconConfig> getConfigBeacons() {
    return configBeacons;
  }

  public void setConfigBeacons(List<BeaconConfig> configBeacons) {
    this.configBeacons = configBeacons;
  }

  public PortailTrigger nbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
    this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    return this;
  }

  public Integer getNbMinBeaconConsiderInRange() {
    return nbMinBeaconConsiderInRange;
  }

  public void setNbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
    this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
  }

  public PortailTrigger nbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
    this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    return this;
  }

  public Integer getNbMinBeaconConsiderOutOfRange() {
    return nbMinBeaconConsiderOutOfRange;
  }

  public void setNbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
    this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
  }

  public PortailTrigger nbSamplesRssiAverage(Integer nbSamplesRssiAverage) {
    this.nbSamplesRssiAverage = nbSamplesRssiAverage;
    return this;
  }

  public Integer getNbSamplesRssiAverage() {
    return nbSamplesRssiAverage;
  }

  public void setNbSamplesRssiAverage(Integer nbSamplesRssiAverage) {
    this.nbSamplesRssiAverage = nbSamplesRssiAverage;
  }

  public PortailTrigger sortie(Boolean sortie) {
    this.sortie = sortie;
    return this;
  }

  public Boolean getSortie() {
    return sortie;
  }

  public void setSortie(Boolean sortie) {
    this.sortie = sortie;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PortailTrigger portailTrigger = (PortailTrigger) o;
    // List equality depends on order: beacon entries [a, b] and [b, a] make two otherwise
    // identical triggers unequal.
    return Objects.equals(this.uuid, portailTrigger.uuid) &&
        Objects.equals(this.idZone, portailTrigger.idZone) &&
        Objects.equals(this.uuidNextPortail, portailTrigger.uuidNextPortail) &&
        Objects.equals(this.configBeacons, portailTrigger.configBeacons) &&
        Objects.equals(this.nbMinBeaconConsiderInRange, portailTrigger.nbMinBeaconConsiderInRange) &&
        Objects.equals(this.nbMinBeaconConsiderOutOfRange, portailTrigger.nbMinBeaconConsiderOutOfRange) &&
        Objects.equals(this.nbSamplesRssiAverage, portailTrigger.nbSamplesRssiAverage) &&
        Objects.equals(this.sortie, portailTrigger.sortie);
  }

  @Override
  public int hashCode() {
    // Because the list's contents feed the hash, changing the list after the trigger is stored in
    // a hash set changes its hash and the set may no longer find it.
    return Objects.hash(uuid, idZone, uuidNextPortail, configBeacons, nbMinBeaconConsiderInRange, nbMinBeaconConsiderOutOfRange, nbSamplesRssiAverage, sortie);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PortailTrigger {\n");
    
    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    idZone: ").append(toIndentedString(idZone)).append("\n");
    sb.append("    uuidNextPortail: ").append(toIndentedString(uuidNextPortail)).append("\n");
    // Each BeaconConfig prints several lines; toIndentedString shifts every line after the first
    // four spaces right, so a beacon's "    uuidBeacon:" line ends up eight spaces in.
    sb.append("    configBeacons: ").append(toIndentedString(configBeacons)).append("\n");
    sb.append("    nbMinBeaconConsiderInRange: ").append(toIndentedString(nbMinBeaconConsiderInRange)).append("\n");
    sb.append("    nbMinBeaconConsiderOutOfRange: ").append(toIndentedString(nbMinBeaconConsiderOutOfRange)).append("\n");
    sb.append("    nbSamplesRssiAverage: ").append(toIndentedString(nbSamplesRssiAverage)).append("\n");
    sb.append("    sortie: ").append(toIndentedString(sortie)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
