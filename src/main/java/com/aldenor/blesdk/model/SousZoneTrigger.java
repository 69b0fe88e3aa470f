/*
 * Holds one trigger made of two identifiers, a list of BeaconConfig entries and two optional
 * counts; all fields start null except the list, which starts empty. Each field has a chaining
 * method returning this, a getter and a setter, and the list also has an add method that appends
 * to the list currently held. equals, hashCode and toString cover all five fields and reach into
 * the list element by element, so the beacon entries decide equality and appear nested in the
 * printed form.
 */
package com.aldenor.blesdk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Un trigger permettant de définir une sous-zone.
 */
public class SousZoneTrigger {
  private String uuid = null;

  private String idZone = null;

  /**
   * An empty mutable ArrayList by default, so addConfigBeaconsItem needs no prior call to
   * configBeacons or setConfigBeacons.
   */
  private List<BeaconConfig> configBeacons = new ArrayList<BeaconConfig>();

  private Integer nbMinBeaconConsiderInRange = null;

  private Integer nbMinBeaconConsiderOutOfRange = null;

  public SousZoneTrigger uuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public SousZoneTrigger idZone(String idZone) {
    this.idZone = idZone;
    return this;
  }

  public String getIdZone() {
    return idZone;
  }

  public void setIdZone(String idZone) {
    this.idZone = idZone;
  }

  /**
   * Keeps the given reference rather than a copy; after configBeacons(null), the add method fails
   * with NullPointerException.
   */
  public SousZoneTrigger configBeacons(List<BeaconConfig> configBeacons) {
    this.configBeacons = configBeacons;
    return this;
  }

  /**
   * Works only while the held list is non-null and accepts additions, which holds for the default
   * list.
   */
  public SousZoneTrigger addConfigBeaconsItem(BeaconConfig configBeaconsItem) {
    this.configBeacons.add(configBeaconsItem);
    return this;
  }

  /**
   * Hands out the live list, so edits made through it change this trigger's equality and hash.
   */
  public List<BeaconConfig> getConfigBeacons() {
    return configBeacons;
  }

  public void setConfigBeacons(List<BeaconConfig> configBeacons) {
    this.configBeacons = configBeacons;
  }

  public SousZoneTrigger nbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
    this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
    return this;
  }

  public Integer getNbMinBeaconConsiderInRange() {
    return nbMinBeaconConsiderInRange;
  }

  public void setNbMinBeaconConsiderInRange(Integer nbMinBeaconConsiderInRange) {
    this.nbMinBeaconConsiderInRange = nbMinBeaconConsiderInRange;
  }

  public SousZoneTrigger nbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
    this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
    return this;
  }

  public Integer getNbMinBeaconConsiderOutOfRange() {
    return nbMinBeaconConsiderOutOfRange;
  }

  public void setNbMinBeaconConsiderOutOfRange(Integer nbMinBeaconConsiderOutOfRange) {
    this.nbMinBeaconConsiderOutOfRange = nbMinBeaconConsiderOutOfRange;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SousZoneTrigger sousZoneTrigger = (SousZoneTrigger) o;
    // Lists are equal only with equal entries in the same order, and the class check means a
    // subclass instance never matches.
    return Objects.equals(this.uuid, sousZoneTrigger.uuid) &&
        Objects.equals(this.idZone, sousZoneTrigger.idZone) &&
        Objects.equals(this.configBeacons, sousZoneTrigger.configBeacons) &&
        Objects.equals(this.nbMinBeaconConsiderInRange, sousZoneTrigger.nbMinBeaconConsiderInRange) &&
        Objects.equals(this.nbMinBeaconConsiderOutOfRange, sousZoneTrigger.nbMinBeaconConsiderOutOfRange);
  }

  @Override
  public int hashCode() {
    // Built from the same five fields equals compares, so equal triggers always hash alike.
    return Objects.hash(uuid, idZone, configBeacons, nbMinBeaconConsiderInRange, nbMinBeaconConsiderOutOfRange);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SousZoneTrigger {\n");
    
    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    idZone: ").append(toIndentedString(idZone)).append("\n");
    // The list prints as "[...]" with each BeaconConfig's lines pushed four spaces further right,
    // so its fields line up under this label.
    sb.append("    configBeacons: ").append(toIndentedString(configBeacons)).append("\n");
    sb.append("    nbMinBeaconConsiderInRange: ").append(toIndentedString(nbMinBeaconConsiderInRange)).append("\n");
    sb.append("    nbMinBeaconConsiderOutOfRange: ").append(toIndentedString(nbMinBeaconConsiderOutOfRange)).append("\n");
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
