/*
 * Holds five optional beacon settings, each starting as null, with a chaining method and a plain
 * setter for every field so values can be set in one expression or one at a time. Equality,
 * hashing and the text form all cover the same five fields, so two instances built with identical
 * values compare equal and print identically.
 */
package com.aldenor.blesdk.model;

import java.util.Objects;

/**
 * Configuration d'une balise au sein d'un trigger.
 */
public class BeaconConfig {
  /**
   * Every field is a boxed type left null until set, so a caller must check for null before
   * unboxing an Integer into an int.
   */
  private String uuidBeacon = null;

  private Integer rssiIn = null;

  private Integer rssiInCount = null;

  private Integer rssiOut = null;

  private Integer rssiOutCount = null;

  /**
   * Returns this so calls chain: new BeaconConfig().uuidBeacon(u).rssiIn(a) sets two fields in one
   * expression and yields the same object.
   */
  public BeaconConfig uuidBeacon(String uuidBeacon) {
    this.uuidBeacon = uuidBeacon;
    return this;
  }

  public String getUuidBeacon() {
    return uuidBeacon;
  }

  public void setUuidBeacon(String uuidBeacon) {
    this.uuidBeacon = uuidBeacon;
  }

  public BeaconConfig rssiIn(Integer rssiIn) {
    this.rssiIn = rssiIn;
    return this;
  }

  public Integer getRssiIn() {
    return rssiIn;
  }

  public void setRssiIn(Integer rssiIn) {
    this.rssiIn = rssiIn;
  }

  public BeaconConfig rssiInCount(Integer rssiInCount) {
    this.rssiInCount = rssiInCount;
    return this;
  }

  public Integer getRssiInCount() {
    return rssiInCount;
  }

  public void setRssiInCount(Integer rssiInCount) {
    this.rssiInCount = rssiInCount;
  }

  public BeaconConfig rssiOut(Integer rssiOut) {
    this.rssiOut = rssiOut;
    return this;
  }

  public Integer getRssiOut() {
    return rssiOut;
  }

  public void setRssiOut(Integer rssiOut) {
    this.rssiOut = rssiOut;
  }

  public BeaconConfig rssiOutCount(Integer rssiOutCount) {
    this.rssiOutCount = rssiOutCount;
    return this;
  }

  public Integer getRssiOutCount() {
    return rssiOutCount;
  }

  public void setRssiOutCount(Integer rssiOutCount) {
    this.rssiOutCount = rssiOutCount;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Using getClass rather than instanceof means an instance of a subclass never equals a
    // BeaconConfig, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BeaconConfig beaconConfig = (BeaconConfig) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with nothing set compare
    // equal.
    return Objects.equals(this.uuidBeacon, beaconConfig.uuidBeacon) &&
        Objects.equals(this.rssiIn, beaconConfig.rssiIn) &&
        Objects.equals(this.rssiInCount, beaconConfig.rssiInCount) &&
        Objects.equals(this.rssiOut, beaconConfig.rssiOut) &&
        Objects.equals(this.rssiOutCount, beaconConfig.rssiOutCount);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects always share a hash code in hash
    // sets and maps.
    return Objects.hash(uuidBeacon, rssiIn, rssiInCount, rssiOut, rssiOutCount);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconConfig {\n");
    
    sb.append("    uuidBeacon: ").append(toIndentedString(uuidBeacon)).append("\n");
    sb.append("    rssiIn: ").append(toIndentedString(rssiIn)).append("\n");
    sb.append("    rssiInCount: ").append(toIndentedString(rssiInCount)).append("\n");
    sb.append("    rssiOut: ").append(toIndentedString(rssiOut)).append("\n");
    sb.append("    rssiOutCount: ").append(toIndentedString(rssiOutCount)).append("\n");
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
    // Example: an input printing as "a\nb" comes back as "a\n    b", so a nested object's lines
    // sit under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
