/*
 * Mutable holder with no logic: each getter returns its field as stored and each setter replaces
 * it, with no validation or copying. The wizard fills it step by step, so anything not yet set is
 * null for objects and 0 or false for primitives, and readers must allow for that. Contact data
 * repeats in three groups. Addresses come as a customer set and a fuller booking set. Answers,
 * services and property values sit in lists held by reference, so the holder and whoever built a
 * list share it.
 */
package au.jallemex.app.entities;

import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.UpdateBookingAnswer;

import java.util.ArrayList;
import java.util.List;

/**
 * The booking or estimate being built by the new booking wizard: item type, time slot, customer
 * contacts (primary, s = secondary, ss = third), customer and booking addresses, instructions,
 * chosen services, property values and form answers. The overview step sends it to the server.
 */
public class NewBooking {

    /**
     * Constants are lowercase, so name() yields exactly "physical" or "virtual" and valueOf needs
     * those spellings.
     */
    public enum WorkType {
        physical,
        virtual
    }

    /**
     * Kept as the string given; nothing here limits which values it may hold.
     */
    private String isBookingInvoiceEstimate;
    private String user_role;
    /**
     * Null until a work type is chosen; no default constant is applied.
     */
    private WorkType work_type;
    /**
     * Timezone is stored beside the two times; nothing in this class converts between them.
     */
    private String timezone;
    /**
     * Primitive, so an unset start or end reads as 0; nothing checks that the end comes after the
     * start.
     */
    private long startTime;
    private long endTime;
    private String firstName;
    private String lastName;
    /**
     * Free-form string; only the primary group has contact type and business name.
     */
    private String contactType;
    private String businessName;
    /**
     * Three independent mobile slots, matched by the phone and email slots; an unused slot stays
     * null.
     */
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String phone1;
    private String phone2;
    private String phone3;
    private String email1;
    private String email2;
    private String email3;
    /**
     * Secondary contact: the primary group's fields without contact type and business name, eleven
     * in all.
     */
    private String sFirstName;
    private String sLastName;
    private String sMobile1;
    private String sMobile2;
    private String sMobile3;
    private String sPhone1;
    private String sPhone2;
    private String sPhone3;
    private String sEmail1;
    private String sEmail2;
    private String sEmail3;
    /**
     * Third contact, laid out exactly like the s group.
     */
    private String ssFirstName;
    private String ssLastName;
    private String ssMobile1;
    private String ssMobile2;
    private String ssMobile3;
    private String ssPhone1;
    private String ssPhone2;
    private String ssPhone3;
    private String ssEmail1;
    private String ssEmail2;
    private String ssEmail3;
    /**
     * Customer address held as strings, so values such as post codes keep their text exactly as
     * entered.
     */
    private String unitNumber;
    private String streetNumber;
    private String streetName;
    private String subUrb;
    private String postCode;
    /**
     * Integer rather than int, so it can be null; unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer addressID;
    /**
     * False until set; this class does not tie it to either address set.
     */
    private boolean selectPropertyAddress;
    /**
     * Booking address, separate from the customer address and not filled from it by this class.
     */
    private String bookingUnitNumber;
    private String bookingStreetNumber;
    private String bookingStreetName;
    /**
     * bookingStreet and bookingStreetName are separate fields; setting one leaves the other
     * unchanged.
     */
    private String bookingStreet;
    private String bookingSubUrb;
    private String bookingPostCode;
    private String bookingState;
    private String bookingCountryCode;
    /**
     * Boxed Double, so coordinates can be absent, and latitude and longitude can each be null on
     * its own.
     */
    private Double bookingLatitude;
    private Double bookingLongitude;
    private String bookingPropertyTypeId;
    /**
     * Held by reference; the class neither copies nor checks the list.
     */
    private List<BookingAddress> bookingAddresses;
    private String instructions_note;
    /**
     * Primitive, so an unset value reads as false.
     */
    private boolean is_free_parking;
    /**
     * Two lists of the same element type kept apart; nothing here merges customerProperities with
     * newCustomerProperty.
     */
    private ArrayList<CustomerProperities> customerProperities;
    private ArrayList<CustomerProperities> newCustomerProperty;
    /**
     * Chosen services, null until the wizard sets a list.
     */
    private ArrayList<NewBookingServices> newBookingServices;
    /**
     * Form answers and their attachments are separate lists; nothing here links an attachment to
     * an answer.
     */
    private ArrayList<UpdateBookingAnswer> updateBookingAnswerList;
    private List<AnswerAttachment> answerAttachments;

    public String getIsBookingInvoiceEstimate() {
        return isBookingInvoiceEstimate;
    }

    public void setIsBookingInvoiceEstimate(String isBookingInvoiceEstimate) {
        this.isBookingInvoiceEstimate = isBookingInvoiceEstimate;
    }

    /**
     * Role string as stored; nothing here maps it to a fixed set.
     */
    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    /**
     * Null until set; compare with == against WorkType.physical or WorkType.virtual after a null
     * check.
     */
    public WorkType getWork_type() {
        return work_type;
    }

    public void setWork_type(WorkType work_type) {
        this.work_type = work_type;
    }

    /**
     * Timezone string as stored; null until set.
     */
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Returns 0 when no start time was set.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    /**
     * Returns null for a mobile never set; the same holds for every string getter here.
     */
    public String getMobile1() {
        return mobile1;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getMobile3() {
        return mobile3;
    }

    public void setMobile3(String mobile3) {
        this.mobile3 = mobile3;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    /**
     * Accessors of the s group are spelled getsX and setsX with a lowercase s, while the ss group
     * uses getSsX and setSsX.
     */
    public String getsFirstName() {
        return sFirstName;
    }

    public void setsFirstName(String sFirstName) {
        this.sFirstName = sFirstName;
    }

    public String getsLastName() {
        return sLastName;
    }

    public void setsLastName(String sLastName) {
        this.sLastName = sLastName;
    }

    public String getsMobile1() {
        return sMobile1;
    }

    public void setsMobile1(String sMobile1) {
        this.sMobile1 = sMobile1;
    }

    public String getsMobile2() {
        return sMobile2;
    }

    public void setsMobile2(String sMobile2) {
        this.sMobile2 = sMobile2;
    }

    public String getsMobile3() {
        return sMobile3;
    }

    public void setsMobile3(String sMobile3) {
        this.sMobile3 = sMobile3;
    }

    public String getsPhone1() {
        return sPhone1;
    }

    public void setsPhone1(String sPhone1) {
        this.sPhone1 = sPhone1;
    }

    public String getsPhone2() {
        return sPhone2;
    }

    public void setsPhone2(String sPhone2) {
        this.sPhone2 = sPhone2;
    }

    public String getsPhone3() {
        return sPhone3;
    }

    public void setsPhone3(String sPhone3) {
        this.sPhone3 = sPhone3;
    }

    public String getsEmail1() {
        return sEmail1;
    }

    public void setsEmail1(String sEmail1) {
        this.sEmail1 = sEmail1;
    }

    public String getsEmail2() {
        return sEmail2;
    }

    public void setsEmail2(String sEmail2) {
        this.sEmail2 = sEmail2;
    }

    public String getsEmail3() {
        return sEmail3;
    }

    public void setsEmail3(String sEmail3) {
        this.sEmail3 = sEmail3;
    }

    public String getSsFirstName() {
        return ssFirstName;
    }

    public void setSsFirstName(String ssFirstName) {
        this.ssFirstName = ssFirstName;
    }

    public String getSsLastName() {
        return ssLastName;
    }

    public void setSsLastName(String ssLastName) {
        this.ssLastName = ssLastName;
    }

    public String getSsMobile1() {
        return ssMobile1;
    }

    public void setSsMobile1(String ssMobile1) {
        this.ssMobile1 = ssMobile1;
    }

    public String getSsMobile2() {
        return ssMobile2;
    }

    public void setSsMobile2(String ssMobile2) {
        this.ssMobile2 = ssMobile2;
    }

    public String getSsMobile3() {
        return ssMobile3;
    }

    public void setSsMobile3(String ssMobile3) {
        this.ssMobile3 = ssMobile3;
    }

    public String getSsPhone1() {
        return ssPhone1;
    }

    public void setSsPhone1(String ssPhone1) {
        this.ssPhone1 = ssPhone1;
    }

    public String getSsPhone2() {
        return ssPhone2;
    }

    public void setSsPhone2(String ssPhone2) {
        this.ssPhone2 = ssPhone2;
    }

    public String getSsPhone3() {
        return ssPhone3;
    }

    public void setSsPhone3(String ssPhone3) {
        this.ssPhone3 = ssPhone3;
    }

    public String getSsEmail1() {
        return ssEmail1;
    }

    public void setSsEmail1(String ssEmail1) {
        this.ssEmail1 = ssEmail1;
    }

    public String getSsEmail2() {
        return ssEmail2;
    }

    public void setSsEmail2(String ssEmail2) {
        this.ssEmail2 = ssEmail2;
    }

    public String getSsEmail3() {
        return ssEmail3;
    }

    public void setSsEmail3(String ssEmail3) {
        this.ssEmail3 = ssEmail3;
    }

    /**
     * Customer address accessors; they never read or write the booking address fields.
     */
    public String getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getSubUrb() {
        return subUrb;
    }

    public void setSubUrb(String subUrb) {
        this.subUrb = subUrb;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    /**
     * May return null; assign it to an int only after a null check.
     */
    public Integer getAddressID() {
        return addressID;
    }

    public void setAddressID(Integer addressID) {
        this.addressID = addressID;
    }

    public boolean isSelectPropertyAddress() {
        return selectPropertyAddress;
    }

    public void setSelectPropertyAddress(boolean selectPropertyAddress) {
        this.selectPropertyAddress = selectPropertyAddress;
    }

    /**
     * Booking address accessors begin here; each touches only its own field.
     */
    public String getBookingUnitNumber() {
        return bookingUnitNumber;
    }

    public void setBookingUnitNumber(String bookingUnitNumber) {
        this.bookingUnitNumber = bookingUnitNumber;
    }

    public String getBookingStreetNumber() {
        return bookingStreetNumber;
    }

    public void setBookingStreetNumber(String bookingStreetNumber) {
        this.bookingStreetNumber = bookingStreetNumber;
    }

    public String getBookingStreetName() {
        return bookingStreetName;
    }

    public void setBookingStreetName(String bookingStreetName) {
        this.bookingStreetName = bookingStreetName;
    }

    public String getBookingStreet() {
        return bookingStreet;
    }

    public void setBookingStreet(String bookingStreet) {
        this.bookingStreet = bookingStreet;
    }

    public String getBookingSubUrb() {
        return bookingSubUrb;
    }

    public void setBookingSubUrb(String bookingSubUrb) {
        this.bookingSubUrb = bookingSubUrb;
    }

    public String getBookingPostCode() {
        return bookingPostCode;
    }

    public void setBookingPostCode(String bookingPostCode) {
        this.bookingPostCode = bookingPostCode;
    }

    public String getBookingState() {
        return bookingState;
    }

    public void setBookingState(String bookingState) {
        this.bookingState = bookingState;
    }

    /**
     * Country code string as given, with no format check.
     */
    public String getBookingCountryCode() {
        return bookingCountryCode;
    }

    public void setBookingCountryCode(String bookingCountryCode) {
        this.bookingCountryCode = bookingCountryCode;
    }

    /**
     * May return null, as getBookingLongitude can.
     */
    public Double getBookingLatitude() {
        return bookingLatitude;
    }

    public void setBookingLatitude(Double bookingLatitude) {
        this.bookingLatitude = bookingLatitude;
    }

    public Double getBookingLongitude() {
        return bookingLongitude;
    }

    public void setBookingLongitude(Double bookingLongitude) {
        this.bookingLongitude = bookingLongitude;
    }

    /**
     * Returns the property type id as the stored string, with no parsing.
     */
    public String getBookingPropertyTypeId() {
        return bookingPropertyTypeId;
    }

    public void setBookingPropertyTypeId(String bookingPropertyTypeId) {
        this.bookingPropertyTypeId = bookingPropertyTypeId;
    }

    /**
     * Returns the stored list itself, so changes made through it change this booking.
     */
    public List<BookingAddress> getBookingAddresses() {
        return bookingAddresses;
    }

    /**
     * Replaces the list reference; the previous list is not cleared.
     */
    public void setBookingAddresses(List<BookingAddress> bookingAddresses) {
        this.bookingAddresses = bookingAddresses;
    }

    /**
     * Instructions text as stored; null until set, not an empty string.
     */
    public String getInstructions_note() {
        return instructions_note;
    }

    public void setInstructions_note(String instructions_note) {
        this.instructions_note = instructions_note;
    }

    /**
     * The getter is named is_free_parking(), not isIs_free_parking(), so code finding it by name
     * must use this spelling.
     */
    public boolean is_free_parking() {
        return is_free_parking;
    }

    public void setIs_free_parking(boolean is_free_parking) {
        this.is_free_parking = is_free_parking;
    }

    /**
     * Returns the stored list or null; no empty list is created on demand.
     */
    public ArrayList<CustomerProperities> getCustomerProperities() {
        return customerProperities;
    }

    /**
     * Stores the caller's list, so the caller's later edits show up here.
     */
    public void setCustomerProperities(ArrayList<CustomerProperities> customerProperities) {
        this.customerProperities = customerProperities;
    }

    /**
     * Kept apart from getCustomerProperities; reading one never reflects the other.
     */
    public ArrayList<CustomerProperities> getNewCustomerProperty() {
        return newCustomerProperty;
    }

    public void setNewCustomerProperty(ArrayList<CustomerProperities> newCustomerProperty) {
        this.newCustomerProperty = newCustomerProperty;
    }

    public ArrayList<NewBookingServices> getNewBookingServices() {
        return newBookingServices;
    }

    /**
     * Replaces the whole services list; passing null clears it.
     */
    public void setNewBookingServices(ArrayList<NewBookingServices> newBookingServices) {
        this.newBookingServices = newBookingServices;
    }

    public ArrayList<UpdateBookingAnswer> getUpdateBookingAnswerList() {
        return updateBookingAnswerList;
    }

    /**
     * Replaces the answer list as a whole; there is no method that adds a single answer.
     */
    public void setUpdateBookingAnswerList(ArrayList<UpdateBookingAnswer> updateBookingAnswerList) {
        this.updateBookingAnswerList = updateBookingAnswerList;
    }

    /**
     * Returns the stored attachment list itself, or null.
     */
    public List<AnswerAttachment> getAnswerAttachments() {
        return answerAttachments;
    }

    /**
     * Accepts any List, unlike the ArrayList-typed setters above.
     */
    public void setAnswerAttachments(List<AnswerAttachment> answerAttachments) {
        this.answerAttachments = answerAttachments;
    }
}
