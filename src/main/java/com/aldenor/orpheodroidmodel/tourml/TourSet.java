/*
 * Maps a TourSet element to the list of its TourMLRef children, which are read inline with no
 * wrapper element; the list is null when the set has none.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * TourML TourSet: &lt;TourSet&gt;&lt;TourMLRef uri="http://..."/&gt;...&lt;/TourSet&gt;
 */
@Root(name = "TourSet", strict = false)
public class TourSet {

    @ElementList(entry = "TourMLRef", inline = true, required = false)
    private List<TourMLRef> listTour;

    public List<TourMLRef> getListTour() {
        return listTour;
    }
}
