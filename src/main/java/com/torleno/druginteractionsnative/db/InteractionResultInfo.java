/*
 * Holds one drug-interaction result between two screening items: its severity and text fields,
 * plus a gm id, gm AF code and route for each side. All state is set and read through plain
 * accessors, and the class is Serializable so instances can be written out and restored. Its
 * natural ordering sorts results by severity number, then by title.
 */
package com.torleno.druginteractionsnative.db;

import java.io.Serializable;

public class InteractionResultInfo implements Serializable, Comparable {
    /**
     * The UID is fixed, so serialized instances stay readable only while it stays unchanged.
     */
    private static final long serialVersionUID = -7242608516561876682L;
    /**
     * Exposed through setId and getId rather than accessors named after the field.
     */
    long docId;
    int severity;
    String severityDescription;
    long screeningItem1Id;
    long screeningItem2Id;
    String title;
    String onsetDescription;
    String docQualityDescription;
    String effect;
    String details;

    /**
     * The fields ending in 1 describe the first side of the pair, and those ending in 2 the
     * second.
     */
    int gmId1;
    public int getGmId1() {
        return gmId1;
    }
    public void setGmId1(final int gmId1) {
        this.gmId1 = gmId1;
    }
    int gmAfCode1;
    public int getGmAfCode1() {
        return gmAfCode1;
    }
    public void setGmAfCode1(final int gmAfCode1) {
        this.gmAfCode1 = gmAfCode1;
    }
    int route1;
    public int getRoute1() {
        return route1;
    }
    public void setRoute1(final int route1) {
        this.route1 = route1;
    }
    int gmId2;
    public int getGmId2() {
        return gmId2;
    }
    public void setGmId2(final int gmId2) {
        this.gmId2 = gmId2;
    }
    int gmAfCode2;
    public int getGmAfCode2() {
        return gmAfCode2;
    }
    public void setGmAfCode2(final int gmAfCode2) {
        this.gmAfCode2 = gmAfCode2;
    }
    int route2;
    public int getRoute2() {
        return route2;
    }
    public void setRoute2(final int route2) {
        this.route2 = route2;
    }

    public void setId(long id) {
        docId = id;
    }
    public long getId() {
        return docId;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverityDescription(String severityDescription) {
        this.severityDescription = severityDescription;
    }

    public String getSeverityDescription() {
        return severityDescription;
    }

    public void setScreeningItem1Id(long screeningItem1Id) {
        this.screeningItem1Id = screeningItem1Id;
    }

    public long getScreeningItem1Id() {
        return screeningItem1Id;
    }

    public void setScreeningItem2Id(long screeningItem2Id) {
        this.screeningItem2Id = screeningItem2Id;
    }

    public long getScreeningItem2Id() {
        return screeningItem2Id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setOnsetDescription(String onsetDescription) {
        this.onsetDescription = onsetDescription;
    }

    public String getOnsetDescription() {
        return onsetDescription;
    }

    public void setDocQualityDescription(String docQualityDescription) {
        this.docQualityDescription = docQualityDescription;
    }

    public String getDocQualityDescription() {
        return docQualityDescription;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public String getEffect() {
        return effect;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    // Orders by severity, then by title.
    @Override
    public int compareTo(Object o) {
        // The raw Comparable parameter means any object can be passed; only instances of this
        // class are really compared.
        if (o instanceof InteractionResultInfo){
            InteractionResultInfo comparingInfo = (InteractionResultInfo)o;
            // Ascending by number: severity 1 against severity 3 gives a negative result, so 1
            // sorts before 3.
            int severityCompare = Integer.valueOf(severity).compareTo(comparingInfo.severity);
            if(severityCompare!=0){
                return severityCompare;
            }else{
                // Only reached on equal severity; both titles must be non-null here, since
                // String.compareTo is called on them.
                return title.compareTo(comparingInfo.title);
            }
        }
        // Any other object counts as equal, so it ties with every result in a sort.
        return 0;
    }

}
