/*
 * Mutable record of one beacon's settings and descriptive data, filled field by field through
 * setters. Nothing is computed or validated here. Every field starts null, so a caller can tell an
 * unset value from zero or false.
 */
package com.aldenor.blesdk.model;

import java.util.List;

/**
 * Une balise ; uuid est l'adresse MAC que le scan BLE rapporte (ex. "AA:BB:CC:DD:EE:FF").
 */
public class Beacon {
  /**
   * Boxed Boolean with three states: true, false, or null when never set. Unboxing it to a boolean
   * while null throws NullPointerException.
   */
  private Boolean configuredWithMac = null;

  private String description = null;

  private Integer major = null;

  private Integer minor = null;

  private String modele = null;

  /**
   * setPhotos stores the caller's list itself, not a copy, and getPhotos hands out that same list,
   * so a change made through either side shows on both.
   */
  private List<String> photos = null;

  private String position = null;

  private Integer refreshRate = null;

  private Integer txPowerLevel = null;

  private String uuid = null;

  public Boolean getConfiguredWithMac() {
    return configuredWithMac;
  }

  public void setConfiguredWithMac(Boolean configuredWithMac) {
    this.configuredWithMac = configuredWithMac;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getMajor() {
    return major;
  }

  public void setMajor(Integer major) {
    this.major = major;
  }

  public Integer getMinor() {
    return minor;
  }

  public void setMinor(Integer minor) {
    this.minor = minor;
  }

  public String getModele() {
    return modele;
  }

  public void setModele(String modele) {
    this.modele = modele;
  }

  public List<String> getPhotos() {
    return photos;
  }

  public void setPhotos(List<String> photos) {
    this.photos = photos;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public Integer getRefreshRate() {
    return refreshRate;
  }

  public void setRefreshRate(Integer refreshRate) {
    this.refreshRate = refreshRate;
  }

  public Integer getTxPowerLevel() {
    return txPowerLevel;
  }

  public void setTxPowerLevel(Integer txPowerLevel) {
    this.txPowerLevel = txPowerLevel;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

}
