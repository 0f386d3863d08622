/*
 * Holds one user's profile and settings, and converts it to and from an org.json JSONObject. The
 * doctor and emergency phone numbers share one JSON object string, with setDoctorPhone writing it
 * and getDoctorPhone and getEmergencyPhone reading it back with fallbacks. userToJSON and
 * userFromJSON mirror each other: dates travel as whole seconds, enums as their int values, and
 * the first and last names pass through EncryptHelper keyed by the user's key field. The key
 * therefore has to be set on the target before userFromJSON runs. isEqualToUser and copyUser each
 * work on a chosen subset of fields.
 */
package com.dorrirel.AsthmaMD.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dorrirel.AsthmaMD.utils.EncryptHelper;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable lets the whole profile, including its lists and nested enums, be passed or stored
 * through Java serialization.
 */
public class MDUser implements Serializable{

    /**
     * -1 is the default before a database id is assigned; it is compared in isEqualToUser and
     * copied by copyUser but not written by userToJSON.
     */
    public int dbId = -1;
    public boolean isMale = true;
    public float maxFev = 0;
    public int maxPef = 0;
    public int height;

    private String firstName = "";
    private String lastName = "";
    public Date dob = null;
    /**
     * Starts at the epoch rather than null, so userToJSON writes 0 for a user that has never been
     * updated.
     */
    public Date updatedAt = new Date(0);
    @NonNull
    public String email = "";
    @NonNull
    public String password = "";
    public String token;
    public String key;

    public boolean fev1Enabled = false;
    public boolean notesEnabled = false;
    public boolean oximetryEnabled = false;

    public UserEthnicity etnicity = UserEthnicity.ETHNICITY_WHITE;
    public HeightMeasurementUnits heightMeasurementUnits = HeightMeasurementUnits.HEIGHT_MEASUREMENT_UNITS_CM;
    public ZoneCalculationType zoneCalculationTypePef = ZoneCalculationType.ZONE_CALCULATION_FORMULA_A;
    public ZoneCalculationType zoneCalculationTypeFev1 = ZoneCalculationType.ZONE_CALCULATION_FORMULA_A;

    public List<MDMedication> medications = new ArrayList<>();
    public List<MDMedication> customMedications = new ArrayList<>();

    /**
     * -1 is the value a new user starts with.
     */
    public int actionPlanStage = -1;

    /**
     * Holds a JSON object text with "doctor" and "er" keys, written by setDoctorPhone; the default
     * "{}" makes getDoctorPhone return "" and getEmergencyPhone return "911".
     */
    public String doctorPhoneNumber = "{}"; //JSON
    public String userPhoneNumber = "";
    /**
     * JSON array text kept as a plain string; userToJSON and userFromJSON move it as a string
     * without parsing it.
     */
    private String contacts = "[]"; //JSON array

    public ArrayList<String> customTriggers = new ArrayList<>();
    public List<MDActionPlanItem> actionPlanItems;

    public String pspCode = "";

    public boolean isAndroid = true;

    public boolean isDefault;
    public boolean dirty;

    /**
     * Taken from the device's default locale when the object is constructed, and overwritten by
     * userFromJSON.
     */
    public String language = Locale.getDefault().getLanguage();

    private static final String DOCTOR_PARAM = "doctor";
    private static final String ER_PARAM = "er";

    public int parentId;
    public int childUid;
    public List<Integer> childUids;

    public int getDBId() {
        return dbId;
    }

    @NonNull
    public String getFirstName() {
        // A null name, for example from Java deserialization, is replaced by "" and stored, so
        // callers and isEqualToUser can call equals without a null check.
        if(firstName == null){
            firstName = "";
        }
        return firstName;
    }

    public void setFirstName(@NonNull String firstName) {
        this.firstName = firstName;
    }

    @NonNull
    public String getLastName() {
        if(lastName == null){
            lastName = "";
        }
        return lastName;
    }

    public void setLastName(@NonNull String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns true only when every listed field matches; medications, triggers, phone numbers,
     * pspCode and language play no part in the result. For dob, token, email and password the
     * paired checks first require both sides to be null or both non-null. maxPef and maxFev only
     * count when their zone type is ZONE_CALCULATION_MAX. The zone types are themselves compared
     * earlier, so both users use the same type there.
     */
    public boolean isEqualToUser(MDUser anotherUser) {
        return getFirstName().equals(anotherUser.getFirstName()) &&
                getLastName().equals(anotherUser.getLastName()) &&
                isMale == anotherUser.isMale &&
                height == anotherUser.height &&
                ((dob != null) || (anotherUser.dob == null)) &&
                ((anotherUser.dob != null) || (dob == null)) &&
                ((dob == null) || (dob.compareTo(anotherUser.dob) == 0)) &&
                (etnicity == anotherUser.etnicity) &&
                ((token != null) || (anotherUser.token == null)) &&
                ((token == null) || (anotherUser.token != null)) &&
                ((email != null) || (anotherUser.email == null)) &&
                ((email == null) || (anotherUser.email != null)) &&
                ((password != null) || (anotherUser.password == null)) &&
                ((password == null) || (anotherUser.password != null)) &&
                (((email == null) || (password == null) || (token == null) ||
                        (anotherUser.email == null) || (anotherUser.password == null) || (anotherUser.token == null))
                        ||
                        ((email.equals(anotherUser.email)) && (password.equals(anotherUser.password)) &&
                                (token.equals(anotherUser.token)) && (key.equals(anotherUser.key))
                        ))
                &&
                (dbId ==  anotherUser.dbId) &&
                (fev1Enabled == anotherUser.fev1Enabled) &&
                (notesEnabled == anotherUser.notesEnabled) &&
                (oximetryEnabled == anotherUser.oximetryEnabled) &&
                (heightMeasurementUnits == anotherUser.heightMeasurementUnits) &&
                getContacts().equals(anotherUser.getContacts()) &&
                (zoneCalculationTypeFev1 == anotherUser.zoneCalculationTypeFev1) &&
                (zoneCalculationTypePef == anotherUser.zoneCalculationTypePef) &&
                ((zoneCalculationTypePef != ZoneCalculationType.ZONE_CALCULATION_MAX) || maxPef == anotherUser.maxPef) &&
                ((zoneCalculationTypeFev1 != ZoneCalculationType.ZONE_CALCULATION_MAX) || maxFev == anotherUser.maxFev);


    }

    /**
     * An empty or null emergency number becomes "911" and a null doctor number becomes "", so the
     * stored object always carries both keys. For example ("555", null) stores
     * {"doctor":"555","er":"911"}. If building the JSON fails, the field is reset to "{}".
     */
    public void setDoctorPhone(String doctorPhone, String erPhone) {
        if (erPhone == null || erPhone.length() == 0) {
            erPhone  = "911";
        }
        if (doctorPhone == null) {
            doctorPhone = "";
        }
        JSONObject erJSON = new JSONObject();
        try {
            erJSON.put(DOCTOR_PARAM, doctorPhone);
            erJSON.put(ER_PARAM, erPhone);
            doctorPhoneNumber = erJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            doctorPhoneNumber = "{}";
        }
    }

    /**
     * Parses the stored JSON on each call; a missing "doctor" key or unparsable text makes
     * getString throw, and "" is returned.
     */
    public String getDoctorPhone() {
        try {
            JSONObject erJSON = new JSONObject(doctorPhoneNumber);
            return erJSON.getString(DOCTOR_PARAM);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Falls back to "911" in three cases: the stored text cannot be parsed, the "er" key is
     * missing, or the stored value is empty.
     */
    public String getEmergencyPhone() {
        try {
            JSONObject erJSON = new JSONObject(doctorPhoneNumber);
            String erPhone = erJSON.getString(ER_PARAM);
            if (erPhone == null || erPhone.length() == 0){
                erPhone = "911";
            }
            return erPhone;
        } catch (JSONException e) {
            e.printStackTrace();
            return "911";
        }
    }

    /**
     * Builds a new MDUser and assigns the listed fields one by one. Fields not assigned here, such
     * as pspCode, childUid, childUids, isDefault and dirty, keep the defaults of a fresh instance.
     */
    public MDUser copyUser () {
        MDUser aCopy = new MDUser();
        aCopy.setFirstName(getFirstName());
        aCopy.setLastName(getLastName());
        aCopy.isMale = isMale;
        aCopy.height = height;
        aCopy.dob = dob;
        aCopy.maxFev = maxFev;
        aCopy.maxPef = maxPef;
        // The lists are assigned by reference, so the copy and the original share the same list
        // objects; a change made through one is seen by the other.
        aCopy.customTriggers = customTriggers;
        aCopy.updatedAt = updatedAt;
        aCopy.userPhoneNumber = userPhoneNumber;
        aCopy.doctorPhoneNumber = doctorPhoneNumber;
        aCopy.contacts = contacts;
        aCopy.etnicity = etnicity;
        aCopy.email = email;
        aCopy.password = password;
        aCopy.token = token;
        aCopy.key = key;
        aCopy.dbId = dbId;
        aCopy.fev1Enabled = fev1Enabled;
        aCopy.notesEnabled = notesEnabled;
        aCopy.oximetryEnabled = oximetryEnabled;
        aCopy.heightMeasurementUnits= heightMeasurementUnits;
        aCopy.zoneCalculationTypePef= zoneCalculationTypePef;
        aCopy.zoneCalculationTypeFev1= zoneCalculationTypeFev1;
        aCopy.medications = medications;
        aCopy.customMedications = customMedications;
        aCopy.actionPlanItems = actionPlanItems;
        aCopy.actionPlanStage = actionPlanStage;
        aCopy.parentId = parentId;
        aCopy.isAndroid = isAndroid;
        aCopy.language = language;
        return aCopy;
    }

    public enum HeightMeasurementUnits {
        @SerializedName("0")
        HEIGHT_MEASUREMENT_UNITS_LOCALIZED(0),
        @SerializedName("1")
        HEIGHT_MEASUREMENT_UNITS_CM(1),
        @SerializedName("2")
        HEIGHT_MEASUREMENT_UNITS_INCH(2),
        @SerializedName("3")
        HEIGHT_MEASUREMENT_UNITS_FT_INCH(3);

        private final int value;

        HeightMeasurementUnits(int value) {
            this.value = value;
        }

        /**
         * Any number outside 0 to 3 falls back to centimetres, which is also the field's default
         * in MDUser.
         */
        public static HeightMeasurementUnits fromInteger(int value) {
            switch(value) {
                case 0:
                    return HEIGHT_MEASUREMENT_UNITS_LOCALIZED;
                case 1:
                    return HEIGHT_MEASUREMENT_UNITS_CM;
                case 2:
                    return HEIGHT_MEASUREMENT_UNITS_INCH;
                case 3:
                    return HEIGHT_MEASUREMENT_UNITS_FT_INCH;
            }
            return HEIGHT_MEASUREMENT_UNITS_CM;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ZoneCalculationType {
        @SerializedName("0")
        ZONE_CALCULATION_MAX(0),
        @SerializedName("1")
        ZONE_CALCULATION_FORMULA_A(1),
        @SerializedName("2")
        ZONE_CALCULATION_FORMULA_B(2);

        private final int value;

        ZoneCalculationType(int value) {
            this.value = value;
        }

        /**
         * An unknown number maps to ZONE_CALCULATION_MAX, not to FORMULA_A, which is the default
         * of the MDUser fields; a stored 7 therefore reads back as MAX.
         */
        public static ZoneCalculationType fromInteger(int value) {
            switch(value) {
                case 0:
                    return ZONE_CALCULATION_MAX;
                case 1:
                    return ZONE_CALCULATION_FORMULA_A;
                case 2:
                    return ZONE_CALCULATION_FORMULA_B;
            }
            return ZONE_CALCULATION_MAX;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UserEthnicity {
        /**
         * Ethnicity white
         */
        @SerializedName("1")
        ETHNICITY_WHITE(1),
        /**
         * Ethnicity black
         */
        @SerializedName("2")
        ETHNICITY_BLACK(2),
        /**
         * Ethnicity asian
         */
        @SerializedName("3")
        ETHNICITY_ASIAN(3),
        /**
         * Ethnicity african
         *
         */
        @SerializedName("4")
        ETHNICITY_AFRICAN(4),
        /**
         * Ethnicity arab
         */
        @SerializedName("5")
        ETHNICITY_ARAB(5),
        /**
         * Ethnicity south asian
         */
        @SerializedName("6")
        ETHNICITY_ASIAN_SOUTH_ASIAN(6),
        /**
         * Ethnicity far east asian
         */
        @SerializedName("7")
        ETHNICITY_ASIAN_FAR_EAST_ASIAN(7),
        /**
         * Ethnicity european
         */
        @SerializedName("8")
        ETHNICITY_EUROPEAN(8),
        /**
         * Ethnicity hispanic
         */
        @SerializedName("9")
        ETHNICITY_HISPANIC(9),
        /**
         * Ethnicity other or not listed
         */
        @SerializedName("10")
        ETHNICITY_OTHER_OR_NOT_LISTED(10);

        private final int value;

        UserEthnicity(int value) {
            this.value = value;
        }

        /**
         * The numbering starts at 1, so 0 and any value above 10 fall to the default branch and
         * read back as ETHNICITY_WHITE.
         */
        public static UserEthnicity fromInteger(int value) {
            switch(value) {
                case 1:
                    return ETHNICITY_WHITE;
                case 2:
                    return ETHNICITY_BLACK;
                case 3:
                    return ETHNICITY_ASIAN;
                case 4:
                    return ETHNICITY_AFRICAN;
                case 5:
                    return ETHNICITY_ARAB;
                case 6:
                    return ETHNICITY_ASIAN_SOUTH_ASIAN;
                case 7:
                    return ETHNICITY_ASIAN_FAR_EAST_ASIAN;
                case 8:
                    return ETHNICITY_EUROPEAN;
                case 9:
                    return ETHNICITY_HISPANIC;
                case 10:
                    return ETHNICITY_OTHER_OR_NOT_LISTED;
                default:
                    return ETHNICITY_WHITE;
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Each constant is looked up through Lang under a fixed English key; the default branch
         * returns "" and is reached by no current constant.
         */
        public String getString() {
            switch(this) {
                case ETHNICITY_WHITE:
                    return Lang.localizedStringForKey("White");
                case ETHNICITY_BLACK:
                    return Lang.localizedStringForKey("Black");
                case ETHNICITY_ASIAN:
                    return Lang.localizedStringForKey( "Asian - Other");
                case ETHNICITY_AFRICAN:
                    return Lang.localizedStringForKey("African");
                case ETHNICITY_ARAB:
                    return Lang.localizedStringForKey("Arab");
                case ETHNICITY_ASIAN_SOUTH_ASIAN:
                    return Lang.localizedStringForKey( "Asian - South Asian");
                case ETHNICITY_ASIAN_FAR_EAST_ASIAN:
                    return Lang.localizedStringForKey("Asian - Far East Asian");
                case ETHNICITY_EUROPEAN:
                    return Lang.localizedStringForKey("European");
                case ETHNICITY_HISPANIC:
                    return Lang.localizedStringForKey("Hispanic");
                case ETHNICITY_OTHER_OR_NOT_LISTED:
                    return Lang.localizedStringForKey("Other or not listed");
                default:
                    return  "";
            }
        }
    }

        /**
         * Stores the value as given with no null check; getContacts turns a stored null into "".
         */
        public void setContacts(@NonNull String contacts) {
        this.contacts = contacts;
    }

    @NonNull
    public String getContacts() {
        // A null becomes "", not the initial "[]", so the text returned after a null is not a JSON
        // array.
        if(contacts == null){
            contacts = "";
        }
        return contacts;
    }

    @NonNull
    public static JSONObject userToJSON(@NonNull MDUser user) throws Exception{
        JSONObject obj = new JSONObject();
        long dob = 0;
        if(user.dob != null){
            dob = user.dob.getTime()/1000;
        }
        long upd = 0;
        if(user.updatedAt != null){
            upd = user.updatedAt.getTime()/1000;
        }
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        String userPhone = "";
        if (user.userPhoneNumber != null) {
            userPhone = user.userPhoneNumber;
        }
        String doctorPhone = "{}";
        if (user.doctorPhoneNumber != null) {
            doctorPhone = user.doctorPhoneNumber;
        }
        String contacts = user.getContacts();
        ArrayList<String> triggers = user.customTriggers;
        if(triggers == null){
            triggers = new ArrayList<>();
        }
        // Triggers are copied into a JSONArray one string at a time so the output holds a real
        // array rather than the list's toString text.
        JSONArray jsonTriggers = new JSONArray();
        for (String trigger : triggers){
            jsonTriggers.put(trigger);
        }

        JSONArray medicationsJson = new JSONArray();
        for (MDMedication med : user.medications) {
            medicationsJson.put(MDMedication.jsonFromMedication(med));
        }

        JSONArray customMedicationsJson = new JSONArray();
        for (MDMedication med : user.customMedications) {
            customMedicationsJson.put(MDMedication.jsonFromMedication(med));
        }

        obj.put("height", user.height);
        // Only the names are passed through EncryptHelper with the user's key; phone numbers,
        // contacts and the other fields are written as they are.
        obj.put("firstname", EncryptHelper.encode(user.key, firstName));
        obj.put("lastname", EncryptHelper.encode(user.key, lastName));
        obj.put("dob", dob);
        obj.put("maxFev", user.maxFev );
        obj.put("maxPef", user.maxPef);
        obj.put("updatedAt", upd);
        obj.put("isMale", user.isMale);
        obj.put("customTriggers", jsonTriggers);
        obj.put("fev1Enabled", user.fev1Enabled);
        obj.put("notesEnabled", user.notesEnabled);
        obj.put("oximetryEnabled", user.oximetryEnabled);
        // Enums are written as their int values, which the fromInteger methods turn back into
        // constants on read.
        obj.put("ethnicity", user.etnicity.getValue());
        obj.put("heightMeasurementsUnits", user.heightMeasurementUnits.getValue());
        obj.put("zoneCalculationTypePef", user.zoneCalculationTypePef.getValue());
        obj.put("zoneCalculationTypeFev", user.zoneCalculationTypeFev1.getValue());
        obj.put("medications", medicationsJson);
        obj.put("userPhoneNumber", userPhone);
        obj.put("doctorPhoneNumber", doctorPhone);
        // contacts and doctorPhoneNumber go out as strings that contain JSON, not as nested JSON
        // values.
        obj.put("contacts", contacts);
        obj.put("customMedications", customMedicationsJson);
        obj.put("psp", user.pspCode);
        obj.put("isAndroid", user.isAndroid);
        obj.put("language", user.language);
        return obj;
    }

    /**
     * Fills an existing user in place, with no return value. It relies on user.key already being
     * set, because the names are decoded with it.
     */
    public static void userFromJSON(@NonNull MDUser user, @NonNull JSONObject userJson) throws Exception{
        // These getX calls throw JSONException when a key is missing or has the wrong type, and
        // the exception leaves the method before any field below is assigned.
        int height = userJson.getInt("height");
        String fName = userJson.getString("firstname");
        String userPhone = userJson.getString("userPhoneNumber");
        String doctorPhone = userJson.getString("doctorPhoneNumber");
        String contacts = userJson.getString("contacts");
        String lastname = userJson.getString("lastname");
        long date = userJson.getLong("dob");
        double mfev =userJson.getDouble("maxFev");
        int mpev =userJson.getInt("maxPef");
        int ethnicity = userJson.getInt("ethnicity");
        long upd =userJson.getLong("updatedAt");
        boolean isMale =userJson.getBoolean("isMale");
        boolean fev1Enabled =userJson.getBoolean("fev1Enabled");
        boolean notesEnabled =userJson.getBoolean("notesEnabled");
        boolean oximetryEnabled =userJson.getBoolean("oximetryEnabled");
        String pspCode = userJson.getString("psp");
        boolean isAndroid = userJson.getBoolean("isAndroid");
        String language = userJson.getString("language");

        /* customTriggers */
        ArrayList<String> customTriggers = new ArrayList<>();
        // optJSONArray returns null for a missing key, so triggers are optional in the input,
        // unlike the scalar fields above.
        JSONArray customTriggersJson = userJson.optJSONArray("customTriggers");
        if(customTriggersJson != null){
            for(int i = 0; i < customTriggersJson.length(); i++){
                String aTrigger = customTriggersJson.getString(i);
                customTriggers.add(aTrigger);
            }
            // The trigger list is replaced only when the key is present; otherwise the user's
            // existing triggers stay untouched.
            user.customTriggers = customTriggers;
        }

        // These three reads come after the trigger loop, so a missing key here throws after
        // customTriggers has already been replaced.
        int heightMeasurementsUnits = userJson.getInt("heightMeasurementsUnits");
        int zoneCalculationTypePef = userJson.getInt("zoneCalculationTypePef");
        int zoneCalculationTypeFev1 = userJson.getInt("zoneCalculationTypeFev");
        ArrayList<MDMedication> medications = new ArrayList<>();
        JSONArray medicationsJson = userJson.optJSONArray("medications");
        if(medicationsJson != null){
            for(int i = 0; i < medicationsJson.length(); i++){
                // Each array element is read as a string and handed to medicationFromJSON; a
                // missing "medications" key leaves the list empty rather than keeping the old one.
                MDMedication med = MDMedication.medicationFromJSON(medicationsJson.getString(i));
                medications.add(med);
            }
        }
        ArrayList<MDMedication> customMedications = new ArrayList<>();
        JSONArray medicationsJsonCustom = userJson.optJSONArray("customMedications");
        if(medicationsJsonCustom != null){
            for(int i = 0; i < medicationsJsonCustom.length(); i++){
                MDMedication med = MDMedication.medicationFromJSON(medicationsJsonCustom.getString(i));
                customMedications.add(med);
            }
        }
        user.customMedications = customMedications;
        user.height = height;
        // Reverses the EncryptHelper.encode done in userToJSON; the same key has to be on the user
        // for the names to come back as they were written.
        user.setFirstName(EncryptHelper.decode(user.key, fName));
        user.setLastName(EncryptHelper.decode(user.key, lastname));
        // Seconds are multiplied back to milliseconds. A stored 0 gives new Date(0), not null, so
        // a dob that was null before serialization reads back as the epoch.
        user.dob = new Date(date*1000);
        // The double read from JSON is narrowed to float to match the field type.
        user.maxFev = (float)mfev;
        user.maxPef = mpev;
        user.updatedAt = new Date(upd*1000);
        user.isMale = isMale;
        user.fev1Enabled = fev1Enabled;
        user.notesEnabled = notesEnabled;
        user.oximetryEnabled = oximetryEnabled;
        // Unknown numbers fall back through each fromInteger: white for ethnicity, centimetres for
        // height units, and ZONE_CALCULATION_MAX for both zone types.
        user.etnicity = UserEthnicity.fromInteger(ethnicity);
        user.heightMeasurementUnits = HeightMeasurementUnits.fromInteger(heightMeasurementsUnits);
        user.zoneCalculationTypePef = ZoneCalculationType.fromInteger(zoneCalculationTypePef);
        user.zoneCalculationTypeFev1 = ZoneCalculationType.fromInteger(zoneCalculationTypeFev1);
        user.medications = medications;
        user.userPhoneNumber = userPhone;
        user.doctorPhoneNumber = doctorPhone;
        user.contacts = contacts;
        user.pspCode = pspCode;
        user.isAndroid = isAndroid;
        user.language = language;
    }
}
