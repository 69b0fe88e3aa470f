/*
 * Looks up values in a parsed tour model: properties by name, assets and their first source by
 * usage, and the stops that connections lead to from a given stop. Apart from the lazily created
 * singleton it keeps no state, so each lookup is a linear scan over the model's lists. Each
 * returns the first match in list order, or null when an input or an intermediate list is absent;
 * for next stops that case gives an empty list. Property and app-resource usage names match
 * ignoring case, while stop asset-ref usages and asset ids match exactly.
 */
package com.aldenor.orpheodroidcontroller.managers.tourml;

import com.aldenor.orpheodroidmodel.tourml.AppResource;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TourMLManager {

    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static TourMLManager instance;

    /**
     * Get Singleton
     */
    public static TourMLManager getInstance(){
        if(instance == null){
            instance = new TourMLManager();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private TourMLManager(){                    }

    /**
     * Get a property in specific type property
     */
    public String getProperty(Stop stop, String propertyName){
        // Each level of the chain is checked, so a stop without a property set or list yields null
        // instead of failing.
        if(stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null){
            for(Property p : stop.getPropertySet().getList()){
                // Names compare ignoring case, so "Title" matches "title"; the first matching
                // property in list order wins.
                if(p.getName().equalsIgnoreCase(propertyName)){
                    return p.getProperty();
                }
            }
        }
        return null;
    }

    /**
     * Get a property in specific type property
     */
    public String getProperty(Stop stop, Collection<String> propertyNames){
        if(stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null){
            for(Property p : stop.getPropertySet().getList()){
                // Properties form the outer loop, so the stop's property order decides, not the
                // order of the names: with names [a, b] and properties [b, a], the value of b is
                // returned.
                for(String propertyName : propertyNames)
                if(p.getName().equalsIgnoreCase(propertyName)){
                    return p.getProperty();
                }
            }
        }
        return null;
    }

    /**
     * Get a property in specific type property
     */
    public String getProperty(Tour tour, String propertyName){
        // Same lookup as for a stop, but through the tour's metadata, with every level of that
        // chain null-checked.
        if(tour != null && tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null && tour.getTourMetaData().getPropertySet().getList() != null){
            for(Property p : tour.getTourMetaData().getPropertySet().getList()){
                if(p.getName().equalsIgnoreCase(propertyName)){
                    return p.getProperty();
                }
            }
        }
        return null;
    }

    /**
     * Get a property in specific type property
     */
    public String getProperty(Tour tour, Collection<String> propertyNames){
        if(tour != null && tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null && tour.getTourMetaData().getPropertySet().getList() != null){
            for(Property p : tour.getTourMetaData().getPropertySet().getList()){
                // As in the stop variant, the first property in the tour's list that matches any
                // of the names wins.
                for(String propertyName : propertyNames)
                if(p.getName().equalsIgnoreCase(propertyName)){
                    return p.getProperty();
                }
            }
        }
        return null;
    }

    /**
     * Get an asset for the type of usage
     * @param usage (example : "image" (case sensitive))
     */
    public Asset getAsset(Tour tour, Stop stop, String usage){
        if(stop != null && stop.getAssetRefList() != null) {
            // Walks the stop's asset refs in order and returns the asset of the first ref whose
            // usage equals the argument exactly and whose id exists in the tour's asset list.
            for (AssetRef ref : stop.getAssetRefList()) {
                if (ref.getUsage().equals(usage)) {
                    for (Asset a : tour.getAssetList()) {
                        // A ref whose usage matches but whose id has no asset in the tour is
                        // passed over, and the search goes on with the next ref.
                        if (ref.getId().equals(a.getId())) {
                            return a;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get an asset for the type of usage
     */
    public Asset getAsset(Tour tour, Stop stop, List<String> usages){
        if(stop != null && stop.getAssetRefList() != null) {
            for (AssetRef ref : stop.getAssetRefList()) {
                // Refs stay the outer loop, so the stop's ref order decides between usages, not
                // the order of the usages list.
                for(String usage : usages) {
                    if (ref.getUsage().equals(usage)) {
                        for (Asset a : tour.getAssetList()) {
                            if (ref.getId().equals(a.getId())) {
                                return a;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get a source for the type of usage
     * @param usage (example : "image" (case sensitive))
     */
    public Source getSource(Tour tour, Stop stop, String usage){
        if(stop != null && stop.getAssetRefList() != null) {
            for (AssetRef ref : stop.getAssetRefList()) {
                if (ref.getUsage().equals(usage)) {
                    for (Asset a : tour.getAssetList()) {
                        if (ref.getId().equals(a.getId())) {
                            // Only the first source of the matched asset is returned; any other
                            // sources are ignored.
                            return a.getSourceList().get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get a source for the type of usage
     * @param usage (usage exemple : "tourThumbnail")
     */
    public Source getSource(Tour tour,  String usage){
        // Assets form the outer loop, so the first asset in the tour's list whose id matches an
        // app resource with this usage (ignoring case) is chosen.
        if(tour.getTourMetaData() != null) {
            for (Asset a : tour.getAssetList()) {
                if(tour.getTourMetaData().getAppResourceList() != null) {
                    for (AppResource res : tour.getTourMetaData().getAppResourceList()) {
                        if (res.getUsage().equalsIgnoreCase(usage) && a.getId().equals(res.getId())) {
                            return a.getSourceList().get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get next stops
     */
    public List<Stop> getNextStops(Tour tour, Stop stop){
        // Starts empty, so callers get an empty list rather than null when the tour or its
        // connections are missing.
        List<Stop> nextStops = new ArrayList<>();
        if (tour != null && tour.getConnectionList() != null) {
            for (Connection c : tour.getConnectionList()) {
                // Connection sources compare with the stop id ignoring case, but destinations must
                // equal a stop id exactly; each matching connection adds its destination, so two
                // connections to the same stop add it twice.
                if (c.getSrcId().equalsIgnoreCase(stop.getId())) {
                    for (Stop s : tour.getStopList()) {
                        if (s.getId().equals(c.getDestId())) {
                            nextStops.add(s);
                        }
                    }
                }
            }
        }
        return nextStops;
    }

}
