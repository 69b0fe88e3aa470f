/*
 * Groups three lists of triggers, each starting as an empty mutable list, with a chaining method,
 * an add method, a getter and a setter for every list. equals, hashCode and toString compare, hash
 * and print the three lists element by element, so two instances are equal only when each list
 * holds equal triggers in the same order.
 */
package com.aldenor.blesdk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Description des déclencheurs possibles.
 */
public class Triggers {
  /**
   * All three lists start empty so the add methods work at once; after a list is replaced through
   * a setter, adding depends on the supplied list being non-null and modifiable.
   */
  private List<BadgageTrigger> badgages = new ArrayList<BadgageTrigger>();

  private List<PortailTrigger> portails = new ArrayList<PortailTrigger>();

  private List<SousZoneTrigger> sousZones = new ArrayList<SousZoneTrigger>();

  /**
   * Stores the caller's list itself, so changes made later through the caller's reference show up
   * here too.
   */
  public Triggers badgages(List<BadgageTrigger> badgages) {
    this.badgages = badgages;
    return this;
  }

  public Triggers addBadgagesItem(BadgageTrigger badgagesItem) {
    this.badgages.add(badgagesItem);
    return this;
  }

  /**
   * Returns the live list, not a copy, so adding to it changes this object's equality and hash.
   */
  public List<BadgageTrigger> getBadgages() {
    return badgages;
  }

  public void setBadgages(List<BadgageTrigger> badgages) {
    this.badgages = badgages;
  }

  public Triggers portails(List<PortailTrigger> portails) {
    this.portails = portails;
    return this;
  }

  public Triggers addPortailsItem(PortailTrigger portailsItem) {
    this.portails.add(portailsItem);
    return this;
  }

  public List<PortailTrigger> getPortails() {
    return portails;
  }

  public void setPortails(List<PortailTrigger> portails) {
    this.portails = portails;
  }

  public Triggers sousZones(List<SousZoneTrigger> sousZones) {
    this.sousZones = sousZones;
    return this;
  }

  public Triggers addSousZonesItem(SousZoneTrigger sousZonesItem) {
    this.sousZones.add(sousZonesItem);
    return this;
  }

  public List<SousZoneTrigger> getSousZones() {
    return sousZones;
  }

  public void setSousZones(List<SousZoneTrigger> sousZones) {
    this.sousZones = sousZones;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Triggers triggers = (Triggers) o;
    return Objects.equals(this.badgages, triggers.badgages) &&
        Objects.equals(this.portails, triggers.portails) &&
        Objects.equals(this.sousZones, triggers.sousZones);
  }

  @Override
  public int hashCode() {
    // Hashes list contents, so mutating any list after storing a Triggers in a hash set changes
    // its hash and the set may no longer find it.
    return Objects.hash(badgages, portails, sousZones);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Triggers {\n");
    
    sb.append("    badgages: ").append(toIndentedString(badgages)).append("\n");
    // Indentation adds up per nesting level: a BeaconConfig line inside a PortailTrigger inside
    // this object ends up twelve spaces in, eight beyond its own four.
    sb.append("    portails: ").append(toIndentedString(portails)).append("\n");
    sb.append("    sousZones: ").append(toIndentedString(sousZones)).append("\n");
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
