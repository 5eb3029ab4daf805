/*
 * Holds the decoded JSON of a profile payload: the top-level flags, a nested user record,
 * contractor business details, and lists of licences, agreements, owners, subworkers,
 * declarations, vehicles, insurance and social networks. Each field is bound to its JSON key by
 * @SerializedName. Some fields pass through adapters as they are read in: most flags through
 * NumberToBooleanAdapter, the coordinates through StringToDoubleAdapter, and the GST registration
 * time through TimestampToDate. The two nested records are inner classes reached through
 * getUserProfileObject and getContractorInfo. Methods only store and return fields, except a few
 * user getters that replace null with an empty string or zero. A key absent from the JSON leaves
 * its field at the Java default: null for objects, lists and wrappers, and false or zero for
 * primitives.
 */
package au.jallemex.app.api.respone.profile;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.api.adapters.StringToDoubleAdapter;
import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.db.table.CustomerCustomField;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ProfileResponse {


    private final String JOSN_AUTHREZED = "authrezed";
    private final String JOSN_USER = "user";
    private final String JOSN_IS_GENERAL_FIELDWORKER = "is_general_fieldworker";
    private final String JOSN_HAS_CUSTOM_FIELDS = "has_custom_fields";
    private final String JOSN_ALLOW_FIELDWORKER_EDIT_SERVICES = "allow_fieldworker_edit_services";

    private final String JOSN_CONTRACTORINFO = "contractorInfo";
    private final String JOSN_CONTRACTOROWNER = "contractorOwner";
    /**
     * The "subworkers" key fills the contractorEmployee field, so the JSON name and the Java name
     * differ. Follow this constant, not the field name, when tracing the wire format.
     */
    private final String JOSN_CONTRACTOREMPLOYEE = "subworkers";
    private final String JOSN_DECLARATIONOFCHEMICALS = "declarationOfChemicals";
    private final String JOSN_DECLARATIONOFEQUIPMENT = "declarationOfEquipment";
    private final String JOSN_DeclarationOfOtherApparatus = "declarationOfOtherApparatus";
    private final String JOSN_CONTRACTORVEHICLE = "contractorVehicle";
    private final String JOSN_CONTRACTORINSURANCE = "contractorInsurance";
    private final String JOSN_CONTRACTOR_LICENCE = "contractorLicence";
    private final String JOSN_CONTRACTOR_AGREEMENTS="contractorAgreements";
    private final String JOSN_CONTRACTOR_GCAL_STATUS="gcal_status";
    private final String JOSN_CONTRACTOR_SOCIAL_NETWORKS="social_networks";

    /**
     * Null when the payload has no social_networks key, while an empty JSON array gives an empty
     * list, so callers can tell the two cases apart.
     */
    @SerializedName(JOSN_CONTRACTOR_SOCIAL_NETWORKS)
    private List<SocialNetwork> social_networks;

    public List<SocialNetwork> getSocial_networks() {
        return social_networks;
    }

    public void setSocial_networks(List<SocialNetwork> social_networks) {
        this.social_networks = social_networks;
    }

    /**
     * A primitive boolean, so a missing gcal_status key leaves false rather than null. The value
     * is read through NumberToBooleanAdapter instead of Gson's own boolean parsing.
     */
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName(JOSN_CONTRACTOR_GCAL_STATUS)
    private boolean gcal_status;

    public boolean isGcal_status() {
        return gcal_status;
    }

    public void setGcal_status(boolean gcal_status) {
        this.gcal_status = gcal_status;
    }

    /**
     * Two separate collections share the CustomerCustomField row type. company_custom_fields and
     * custom_fields come from different keys and are never merged here.
     */
    @SerializedName("company_custom_fields")
    private Collection<CustomerCustomField> company_custom_fields;
    public Collection<CustomerCustomField> getCompany_custom_fields() {
        return company_custom_fields;
    }
    public void setCompany_custom_fields(Collection<CustomerCustomField> company_custom_fields) {
        this.company_custom_fields = company_custom_fields;
    }
    @SerializedName("custom_fields")
    private Collection<CustomerCustomField> custom_fields;
    public Collection<CustomerCustomField> getCustom_fields() {
        return custom_fields;
    }
    public void setCustom_fields(Collection<CustomerCustomField> custom_fields) {
        this.custom_fields = custom_fields;
    }

    @SerializedName(JOSN_CONTRACTOR_AGREEMENTS)
    private List<ContractorAgreements> contractorAgreements;

    public List<ContractorAgreements> getContractorAgreements() {
        return contractorAgreements;
    }

    public void setContractorAgreements(List<ContractorAgreements> contractorAgreements) {
        this.contractorAgreements = contractorAgreements;
    }

    /**
     * A Boolean wrapper, unlike gcal_status, so a missing key stays null. Callers that unbox the
     * getter into a boolean must check for null first, or they get a NullPointerException.
     */
    @SerializedName(JOSN_ALLOW_FIELDWORKER_EDIT_SERVICES)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean allow_fieldworker_edit_services;

    public Boolean getAllow_fieldworker_edit_services() {
        return allow_fieldworker_edit_services;
    }

    public void setAllow_fieldworker_edit_services(Boolean allow_fieldworker_edit_services) {
        this.allow_fieldworker_edit_services = allow_fieldworker_edit_services;
    }

    /**
     * The same wrapper rule covers is_general_fieldworker and has_custom_fields: each is null when
     * its key is absent and otherwise goes through NumberToBooleanAdapter.
     */
    @SerializedName(JOSN_IS_GENERAL_FIELDWORKER)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean isGeneralFieldworker;

    @SerializedName(JOSN_HAS_CUSTOM_FIELDS)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean hasCustomFields;

    @SerializedName(JOSN_CONTRACTOR_LICENCE)
    private List<ContractorLicenceResponse> contractorLicence;

    /**
     * Named like a boolean getter but returns the Boolean wrapper, so null is a possible result
     * when is_general_fieldworker was absent.
     */
    public Boolean isGeneralFieldworker() {
        return isGeneralFieldworker;
    }

    public void setIsGeneralFieldworker(Boolean isGeneralFieldworker) {
        this.isGeneralFieldworker = isGeneralFieldworker;
    }

    public Boolean getHasCustomFields() {
        return hasCustomFields;
    }

    public void setHasCustomFields(Boolean hasCustomFields) {
        this.hasCustomFields = hasCustomFields;
    }

    public List<ContractorLicenceResponse> getContractorLicence() {
        return contractorLicence;
    }

    public void setContractorLicence(List<ContractorLicenceResponse> contractorLicence) {
        this.contractorLicence = contractorLicence;
    }

    /**
     * Gson matches the key string exactly as the constant holds it, so decoding depends on that
     * spelling, not on the field name.
     */
    @SerializedName(JOSN_AUTHREZED)
    @JsonAdapter(NumberToBooleanAdapter.class)
    private Boolean authrezed;

    public Boolean getAuthrezed() {
        return authrezed;
    }

    public void setAuthrezed(Boolean authrezed) {
        this.authrezed = authrezed;
    }

    /**
     * The "user" object decodes into UserProfileObject. It is null when the key is absent, so
     * callers of getUserProfileObject must check before reading any user field.
     */
    @SerializedName(JOSN_USER)
    private UserProfileObject userProfileObject;

    public void setUserProfileObject(UserProfileObject userProfileObject) {
        this.userProfileObject = userProfileObject;
    }

    public UserProfileObject getUserProfileObject() {
        return userProfileObject;
    }
    /**
     * A non-static inner class, so each instance is tied to an enclosing ProfileResponse. Code
     * outside must create one as profileResponse.new UserProfileObject().
     */
    public class UserProfileObject {
        private final String JOSN_USERNAME = "username";
        private final String JOSN_UNIT_LOT_NUMBER = "unit_lot_number";
        private final String JOSN_STREET_NUMBER = "street_number";
        private final String JOSN_STREET_ADDRESS = "street_address";
        private final String JOSN_SUBURB = "suburb";
        private final String JOSN_STATE = "state";
        private final String JOSN_POSTCODE = "postcode";
        private final String JOSN_PO_BOX = "po_box";
        private final String JOSN_AVATAR = "avatar";
        private final String JOSN_EMAIL1 = "email1";
        private final String JOSN_EMAIL2 = "email2";
        private final String JOSN_EMAIL3 = "email3";
        /**
         * The phone and mobile keys carry an "updated" suffix that the field names drop, so phone1
         * is filled from "phone1updated" and not from a "phone1" key.
         */
        private final String JOSN_PHONE1 = "phone1updated";
        private final String JOSN_PHONE2 = "phone2updated";
        private final String JOSN_PHONE3 = "phone3updated";
        private final String JOSN_MOBILE1 = "mobile1updated";
        private final String JOSN_MOBILE2 = "mobile2updated";
        private final String JOSN_MOBILE3 = "mobile3updated";
        private final String JOSN_FAX = "fax";
        private final String JOSN_DISPLAY_NAME = "display_name";
        private final String JOSN_CONTRACTOR_RATE = "contractorRate";
        private final String JOSN_LAT = "lat";
        private final String JOSN_LON = "lon";
        private final String JOSN_PROFILE_COMPLETENESS = "profile_completeness";


        /**
         * An Integer wrapper: null when profile_completeness is absent, and getProfileCompleteness
         * passes that null through unchanged.
         */
        @SerializedName(JOSN_PROFILE_COMPLETENESS)
        private Integer profileCompleteness;

        public Integer getProfileCompleteness() {
            return profileCompleteness;
        }

        public void setProfileCompleteness(Integer profileCompleteness) {
            this.profileCompleteness = profileCompleteness;
        }

        @SerializedName(JOSN_USERNAME)
        private String username;

        @SerializedName(JOSN_UNIT_LOT_NUMBER)
        private String unit_lot_number;

        @SerializedName(JOSN_STREET_NUMBER)
        private String street_number;

        @SerializedName(JOSN_STREET_ADDRESS)
        private String street_address;

        @SerializedName(JOSN_SUBURB)
        private String suburb;

        @SerializedName(JOSN_STATE)
        private String state;

        @SerializedName(JOSN_POSTCODE)
        private String postcode;

        @SerializedName(JOSN_PO_BOX)
        private String po_box;

        @SerializedName(JOSN_AVATAR)
        private String avatar;

        @SerializedName(JOSN_EMAIL1)
        private String email1;

        @SerializedName(JOSN_EMAIL2)
        private String email2;

        @SerializedName(JOSN_EMAIL3)
        private String email3;

        @SerializedName(JOSN_PHONE1)
        private String phone1;

        @SerializedName(JOSN_PHONE2)
        private String phone2;

        @SerializedName(JOSN_PHONE3)
        private String phone3;

        @SerializedName(JOSN_MOBILE1)
        private String mobile1;

        @SerializedName(JOSN_MOBILE2)
        private String mobile2;

        @SerializedName(JOSN_MOBILE3)
        private String mobile3;

        @SerializedName(JOSN_FAX)
        private String fax;

        @SerializedName(JOSN_DISPLAY_NAME)
        private String display_name;

        /**
         * A Float wrapper read with no adapter, so Gson's own number parsing applies. See
         * getContractorRate for how null is handled.
         */
        @SerializedName(JOSN_CONTRACTOR_RATE)
        private Float contractorRate;

        /**
         * Both coordinates pass through StringToDoubleAdapter and are stored as Double wrappers,
         * which stay null when their keys are absent.
         */
        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName(JOSN_LAT)
        private Double lat;

        @JsonAdapter(StringToDoubleAdapter.class)
        @SerializedName(JOSN_LON)
        private Double lon;

        /**
         * Unboxes lat into a primitive, so call it only once lat has been set, because a null lat
         * makes this throw NullPointerException. The same holds for getLon.
         */
        public double getLat() {
            return lat;
        }

        /**
         * Autoboxes the argument, so once set through here lat cannot be null.
         */
        public void setLat(double lat) {
            this.lat = lat;
        }


        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        /**
         * Maps a missing rate to 0.0f so callers can do arithmetic without a null check. For
         * example, no contractorRate key gives 0.0 and a value of 12.5 gives 12.5, while the field
         * itself keeps the null.
         */
        public Float getContractorRate() {
            return contractorRate == null ? 0.0f : contractorRate;
        }

        public void setContractorRate(Float contractorRate) {
            this.contractorRate = contractorRate;
        }

        /**
         * Unlike the contact getters below, the name and address getters return the stored value
         * as is, so they may return null.
         */
        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUnit_lot_number() {
            return unit_lot_number;
        }

        public void setUnit_lot_number(String unit_lot_number) {
            this.unit_lot_number = unit_lot_number;
        }

        public String getStreet_number() {
            return street_number;
        }

        public void setStreet_number(String street_number) {
            this.street_number = street_number;
        }

        public String getStreet_address() {
            return street_address;
        }

        public void setStreet_address(String street_address) {
            this.street_address = street_address;
        }

        public String getSuburb() {
            return suburb;
        }

        public void setSuburb(String suburb) {
            this.suburb = suburb;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getPostcode() {
            return postcode;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        public String getPo_box() {
            return po_box;
        }

        public void setPo_box(String po_box) {
            this.po_box = po_box;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        /**
         * Returns "" for a null email so the result can be shown or compared without a null check.
         * A later setEmail1(null) also reads back as "". The same pattern covers email2, email3,
         * the phones, the mobiles and fax.
         */
        public String getEmail1() {
            return email1 == null ? "" : email1;
        }

        public void setEmail1(String email1) {
            this.email1 = email1;
        }

        public String getEmail2() {
            return email2 == null ? "" : email2;
        }

        public void setEmail2(String email2) {
            this.email2 = email2;
        }

        public String getEmail3() {
            return email3 == null ? "" : email3;
        }

        public void setEmail3(String email3) {
            this.email3 = email3;
        }

        public String getPhone1() {
            return phone1 == null ? "" : phone1;
        }

        public void setPhone1(String phone1) {
            this.phone1 = phone1;
        }

        public String getPhone2() {
            return phone2 == null ? "" : phone2;
        }

        public void setPhone2(String phone2) {
            this.phone2 = phone2;
        }

        public String getPhone3() {
            return phone3 == null ? "" : phone3;
        }

        public void setPhone3(String phone3) {
            this.phone3 = phone3;
        }

        public String getMobile1() {
            return mobile1 == null ? "" : mobile1;
        }

        public void setMobile1(String mobile1) {
            this.mobile1 = mobile1;
        }

        public String getMobile2() {
            return mobile2 == null ? "" : mobile2;
        }

        public void setMobile2(String mobile2) {
            this.mobile2 = mobile2;
        }

        public String getMobile3() {
            return mobile3 == null ? "" : mobile3;
        }

        public void setMobile3(String mobile3) {
            this.mobile3 = mobile3;
        }

        public String getFax() {
            return fax == null ? "" : fax;
        }

        public void setFax(String fax) {
            this.fax = fax;
        }

        /**
         * Has no null fallback, so callers that show display_name must handle null themselves.
         */
        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String display_name) {
            this.display_name = display_name;
        }
    }


    /**
     * Contractor business details from the "contractorInfo" key, null when that key is absent.
     */
    @SerializedName(JOSN_CONTRACTORINFO)
    private ContractorInfoObject contractorInfo;

    public ContractorInfoObject getContractorInfo() {
        return contractorInfo;
    }

    public void setContractorInfo(ContractorInfoObject contractorInfo) {
        this.contractorInfo = contractorInfo;
    }


    /**
     * Like UserProfileObject, a non-static inner class, so an instance can only be created through
     * an enclosing ProfileResponse.
     */
    public class ContractorInfoObject implements Serializable {
        private final String JSON_CONTRACTOR_INFO_ID = "contractor_info_id";
        // business_name
        private final String JSON_BUSINESS_NAME = "business_name";
        // acn
        private final String JSON_ACN = "acn";
        private final String JSON_ABN = "abn";
        private final String JSON_TFN = "tfn";
        private final String JSON_GST = "gst";
        /**
         * Gson matches only this key string. The constant and field names, which differ from it,
         * play no part in decoding.
         */
        private final String JSON_GST_DATA_REGISTERED = "gst_date_registered";
        private final String JSON_BANK_NAME = "bank_name";
        private final String JSON_ACCOUNT_NAME = "account_name";
        private final String JSON_BSB = "bsb";
        private final String JSON_ACCOUNT_NUMBER = "account_number";
        private final String JSON_STATUS = "status";
        private final String JSON_ADDITIONAL_INFO = "additional_info";
        private final String JSON_TRAVEL_RADIUS = "travel_radius";
        /**
         * A primitive double, so an absent travel_radius reads back as 0.0, the same as an
         * explicit zero, and callers cannot tell the two apart.
         */
        @SerializedName(JSON_TRAVEL_RADIUS)
        private double travel_radius;

        public double getTravel_radius() {
            return travel_radius;
        }

        public void setTravel_radius(double travel_radius) {
            this.travel_radius = travel_radius;
        }

        @SerializedName(JSON_ADDITIONAL_INFO)
        private String additional_info;


        public String getAdditional_info() {
            return additional_info;
        }

        public void setAdditional_info(String additional_info) {
            this.additional_info = additional_info;
        }

        @SerializedName(JSON_BANK_NAME)
        private String bank_name;

        public String getBank_name() {
            return bank_name;
        }

        public void setBank_name(String bank_name) {
            this.bank_name = bank_name;
        }

        /**
         * Reads acount_name, which is filled from the "account_name" key declared further down.
         * The getter must match the field's spelling, not the key's.
         */
        public String getAcount_name() {
            return acount_name;
        }

        public void setAcount_name(String acount_name) {
            this.acount_name = acount_name;
        }

        public String getBsb() {
            return bsb;
        }

        public void setBsb(String bsb) {
            this.bsb = bsb;
        }

        public String getAccount_number() {
            return account_number;
        }

        public void setAccount_number(String account_number) {
            this.account_number = account_number;
        }

        /**
         * These fields are declared after the getters that use them. That is legal Java, and Gson
         * binds by key, not by position.
         */
        @SerializedName(JSON_ACCOUNT_NAME)
        private String acount_name;

        @SerializedName(JSON_BSB)
        private String bsb;

        @SerializedName(JSON_ACCOUNT_NUMBER)
        private String account_number;

        @SerializedName(JSON_STATUS)
        private String status;


        /**
         * contractor_info_id fills a primitive int, so a missing id reads as 0.
         */
        @SerializedName(JSON_CONTRACTOR_INFO_ID)
        private int id;

        @SerializedName(JSON_BUSINESS_NAME)
        private String business_name;

        @SerializedName(JSON_ACN)
        private String acn;

        @SerializedName(JSON_ABN)
        private String abn;

        @SerializedName(JSON_TFN)
        private String tfn;

        /**
         * Like gcal_status, a primitive boolean read through NumberToBooleanAdapter, so absence
         * gives false.
         */
        @SerializedName(JSON_GST)
        @JsonAdapter(NumberToBooleanAdapter.class)
        private boolean gst;

        /**
         * Filled through TimestampToDate from gst_date_registered, and null when the key is absent
         * because Date is an object type.
         */
        @JsonAdapter(TimestampToDate.class)
        @SerializedName(JSON_GST_DATA_REGISTERED)
        private Date gst_data_regestered;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * These accessor names drop the underscore the field uses. Gson reads fields directly, not
         * through getters, so renaming these methods does not change decoding.
         */
        public String getBusinessName() {
            return business_name;
        }

        public void setBusinessName(String business_name) {
            this.business_name = business_name;
        }

        public String getAcn() {
            return acn;
        }

        public void setAcn(String acn) {
            this.acn = acn;
        }

        public String getAbn() {
            return abn;
        }

        public void setAbn(String abn) {
            this.abn = abn;
        }

        public String getTfn() {
            return tfn;
        }

        public void setTfn(String tfn) {
            this.tfn = tfn;
        }

        public boolean getGst() {
            return gst;
        }

        public void setGst(boolean gst) {
            this.gst = gst;
        }

        public Date getGst_data_regestered() {
            return gst_data_regestered;
        }

        public void setGst_data_regestered(Date gst_data_regestered) {
            this.gst_data_regestered = gst_data_regestered;
        }
    }

    /**
     * Declared as ArrayList rather than List, so a setter caller must pass an ArrayList, and Gson
     * builds an ArrayList for it. Null when the key is missing.
     */
    @SerializedName(JOSN_CONTRACTOROWNER)
    private ArrayList<ContractorOwnerResponse> contractorOwner;

    public ArrayList<ContractorOwnerResponse> getContractorOwner() {
        return contractorOwner;
    }

    public void setContractorOwner(ArrayList<ContractorOwnerResponse> contractorOwner) {
        this.contractorOwner = contractorOwner;
    }

    /**
     * Holds the entries of the "subworkers" array, or null when that key is absent.
     */
    @SerializedName(JOSN_CONTRACTOREMPLOYEE)
    private ArrayList<ContractorEmployeeResponse> contractorEmployee;

    public ArrayList<ContractorEmployeeResponse> getContractorEmployee() {
        return contractorEmployee;
    }

    public void setContractorEmployee(ArrayList<ContractorEmployeeResponse> contractorEmployee) {
        this.contractorEmployee = contractorEmployee;
    }

    @SerializedName(JOSN_DECLARATIONOFCHEMICALS)
    private ArrayList<DeclarationOfChemicalsResponse> declarationOfChemicals;

    public ArrayList<DeclarationOfChemicalsResponse> getDeclarationOfChemicals() {
        return declarationOfChemicals;
    }

    public void setDeclarationOfChemicals(ArrayList<DeclarationOfChemicalsResponse> declarationOfChemicals) {
        this.declarationOfChemicals = declarationOfChemicals;
    }

    @SerializedName(JOSN_DECLARATIONOFEQUIPMENT)
    private ArrayList<DeclarationOfEquipmentResponse> declarationOfEquipment;

    public ArrayList<DeclarationOfEquipmentResponse> getDeclarationOfEquipment() {
        return declarationOfEquipment;
    }

    public void setDeclarationOfEquipment(ArrayList<DeclarationOfEquipmentResponse> declarationOfEquipment) {
        this.declarationOfEquipment = declarationOfEquipment;
    }

    @SerializedName(JOSN_DeclarationOfOtherApparatus)
    private ArrayList<DeclarationOfOtherApparatusResponse> declarationOfOtherApparatus;

    public ArrayList<DeclarationOfOtherApparatusResponse> getDeclarationOfOtherApparatus() {
        return declarationOfOtherApparatus;
    }

    public void setDeclarationOfOtherApparatus(ArrayList<DeclarationOfOtherApparatusResponse> declarationOfOtherApparatus) {
        this.declarationOfOtherApparatus = declarationOfOtherApparatus;
    }

    @SerializedName(JOSN_CONTRACTORVEHICLE)
    private ArrayList<ContractorVehicleResponse> contractorVehicle;

    public ArrayList<ContractorVehicleResponse> getContractorVehicle() {
        return contractorVehicle;
    }

    public void setContractorVehicle(ArrayList<ContractorVehicleResponse> contractorVehicle) {
        this.contractorVehicle = contractorVehicle;
    }

    /**
     * Unlike the ArrayList-typed contractor lists above, insurance is typed as List, so any List
     * implementation can be set.
     */
    @SerializedName(JOSN_CONTRACTORINSURANCE)
    private List<ContractorInsuranceResponse> contractorInsurance;

    public List<ContractorInsuranceResponse> getContractorInsurance() {
        return contractorInsurance;
    }

    public void setContractorInsurance(List<ContractorInsuranceResponse> contractorInsurance) {
        this.contractorInsurance = contractorInsurance;
    }
}
