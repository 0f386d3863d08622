/*
 * Groups fixed symptom descriptions into green, yellow and red arrays; the strings are plain
 * English and are not localized here.
 */
package com.dorrirel.AsthmaMD.model;

public final class MDSymptoms {
    public final static String GREEN_SYMPTOMS[] = {"No cough, wheeze, chest tightness, or shortness of breath during the day or night", "Can do usual activities"};
    public static final String YELLOW_SYMPTOMS[] = {"Cough", "Wheeze", "Chest tightness", "Shortness of breath", "Waking at night due to asthma", "Can do some, but not all, usual activities"};
    public static final String RED_SYMPTOMS[] = {"Very short of breath", "Quick-relief medicines have not helped", "Cannot do usual activities", "Symptoms are same or get worse after 24 hours in Yellow Zone"};
}
