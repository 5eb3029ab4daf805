/*
 * Holds everything the app keeps about one service line of a booking: catalogue details, the
 * quantity and price inputs, the discount, the totals and the chosen attributes, products and
 * image paths. Every field is set and read through its own getter and setter, and none of them
 * computes or checks anything, so totals and flags stay as the caller last set them. The object
 * crosses Android components as a Parcel. writeToParcel and the Parcel constructor share one field
 * order, CREATOR connects the two, and that order is the whole wire format. Two of the image lists
 * start out empty and every other object field starts out null.
 */
package au.jallemex.app.entities;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServicesTaxRate;

import java.util.ArrayList;
import java.util.List;

/**
 * A service the customer is adding to a new booking or quote, with the attribute values chosen for
 * it and the prices the server worked out. Parcelable so an unfinished quote can be kept in a
 * Bundle; its object fields (service, tax rate, attributes, products) travel as Serializable values.
 */
public class NewBookingServices implements Parcelable {

    /**
     * Identity of the service line. These ints go through writeInt/readInt, so an unset value is
     * parceled as 0 and comes back as 0.
     */
    private int serviceID;
    private String serviceName;
    private String serviceImage;
    private int categoryID;
    /**
     * Used as it stands: a plain int with no logic in this class, carried in the parcel right
     * after categoryID.
     */
    private int clone;
    private int selectedServiceRateID;
    private ContractorServices servicesObject;
    /**
     * Travels through writeValue/readValue rather than a typed call, so a null here survives the
     * round trip as null.
     */
    private ContractorServices.ChargeBY chargeBY;
    private boolean countable;
    private boolean is_free;
    private boolean allow_recurring;
    private String service_location;
    private double estimate_hours;
    private String price_equation;
    private String quantityTitle;
    private String quantityDescription;
    private String quantityImageCompressed;
    private String unitLabel;
    /**
     * Whole numbers only, because the setter takes an int. tempSize below is a double, so a
     * fractional quantity such as 2.5 can only be held there.
     */
    private int size;
    private String sizeUnit;
    private double price;
    private String priceUnit;
    private String price_variable_name;
    private double defaultPrice;
    private double minPrice;
    /**
     * Only a flag stored next to minPrice. Nothing in this class compares price with minPrice, so
     * any floor has to be applied by whoever sets price or total.
     */
    private boolean considerMinPrice;
    private double defaultExtraCharge;
    private double discount;
    private String discount_type;
    private int discount_id;
    private String discount_variable_name;
    /**
     * The three amounts are stored exactly as set. Changing price, size or discount does not
     * recompute them, so a caller that edits an input must also set these again.
     */
    private double price_before_discount;
    private double subTotal;
    private double total;
    private ServicesTaxRate taxRate;
    /**
     * The temp values are kept apart from price, size and the discount. Setting one never changes
     * its counterpart, and both sets are parceled.
     */
    private double tempPrice;
    private double tempSize;
    private double tempExtraCharge;
    private double tempServiceDiscount;
    private double tempTotalDiscount;
    /**
     * Each flag is changed only through its own setter. Nothing here flips it when the matching
     * value changes.
     */
    private boolean is_unit_price_changed;
    private boolean is_extra_charge_changed;
    private boolean is_discount_changed;
    private boolean is_discount_type_changed;
    /**
     * Starts as null, unlike the two lists below that start empty, so getImagesPath can return
     * null on a new object.
     */
    private List<String> imagesPath;
    private List<String> tempImagesPath = new ArrayList<>();
    private List<String> serverImagesPath = new ArrayList<>();
    private List<ContractorAttribute> serviceAttributeList;
    /**
     * Declared as a concrete ArrayList, unlike the other lists, and its getter and setter use that
     * type too.
     */
    private ArrayList<Integer> showInEstimateAttributeIds;
    private List<BookingServiceProducts> bookingServiceProducts;

    /**
     * Every field keeps its Java default (0, 0.0, false or null), except tempImagesPath and
     * serverImagesPath, which start as empty lists.
     */
    public NewBookingServices() {
    }

    /**
     * The generic List casts below cannot be checked at run time because of erasure. A list
     * holding the wrong element type would only fail later, when one of its elements is used.
     */
    @SuppressWarnings("unchecked")
    protected NewBookingServices(Parcel in) {
        // Passed to every readValue so that values of the app's own classes can be resolved while
        // the parcel is read back.
        ClassLoader loader = getClass().getClassLoader();
        // A Parcel is a flat buffer with no field names. Each read here must match writeToParcel
        // in position and type. If serviceName were read before serviceID, the int would be taken
        // from string data and every later field would be misaligned.
        serviceID = in.readInt();
        serviceName = in.readString();
        serviceImage = in.readString();
        categoryID = in.readInt();
        clone = in.readInt();
        selectedServiceRateID = in.readInt();
        // Read as a typed value, so a null written at this position comes back as null instead of
        // breaking the order.
        servicesObject = (ContractorServices) in.readValue(loader);
        chargeBY = (ContractorServices.ChargeBY) in.readValue(loader);
        // Booleans travel as single bytes. writeToParcel writes 1 or 0, and any non-zero byte
        // reads back as true.
        countable = in.readByte() != 0;
        is_free = in.readByte() != 0;
        allow_recurring = in.readByte() != 0;
        service_location = in.readString();
        estimate_hours = in.readDouble();
        price_equation = in.readString();
        quantityTitle = in.readString();
        quantityDescription = in.readString();
        quantityImageCompressed = in.readString();
        unitLabel = in.readString();
        // Pairs with writeInt(size). Changing size to a double would mean changing both sides
        // together.
        size = in.readInt();
        sizeUnit = in.readString();
        price = in.readDouble();
        priceUnit = in.readString();
        price_variable_name = in.readString();
        defaultPrice = in.readDouble();
        minPrice = in.readDouble();
        considerMinPrice = in.readByte() != 0;
        defaultExtraCharge = in.readDouble();
        discount = in.readDouble();
        discount_type = in.readString();
        discount_id = in.readInt();
        discount_variable_name = in.readString();
        price_before_discount = in.readDouble();
        subTotal = in.readDouble();
        total = in.readDouble();
        // taxRate sits between total and tempPrice in both methods, so moving it on one side only
        // would shift every field after it.
        taxRate = (ServicesTaxRate) in.readValue(loader);
        tempPrice = in.readDouble();
        tempSize = in.readDouble();
        tempExtraCharge = in.readDouble();
        tempServiceDiscount = in.readDouble();
        tempTotalDiscount = in.readDouble();
        is_unit_price_changed = in.readByte() != 0;
        is_extra_charge_changed = in.readByte() != 0;
        is_discount_changed = in.readByte() != 0;
        is_discount_type_changed = in.readByte() != 0;
        // Each list goes through writeValue/readValue. A list left null on the writing side
        // arrives as null, not as an empty list.
        imagesPath = (List<String>) in.readValue(loader);
        tempImagesPath = (List<String>) in.readValue(loader);
        serverImagesPath = (List<String>) in.readValue(loader);
        serviceAttributeList = (List<ContractorAttribute>) in.readValue(loader);
        showInEstimateAttributeIds = (ArrayList<Integer>) in.readValue(loader);
        bookingServiceProducts = (List<BookingServiceProducts>) in.readValue(loader);
    }

    /**
     * Android finds this field by its name when it rebuilds the object from a parcel, so it has to
     * stay public, static and named CREATOR.
     */
    public static final Creator<NewBookingServices> CREATOR = new Creator<NewBookingServices>() {
        @Override
        public NewBookingServices createFromParcel(Parcel in) {
            return new NewBookingServices(in);
        }

        @Override
        public NewBookingServices[] newArray(int size) {
            // Returns an array of nulls. Android fills it through createFromParcel.
            return new NewBookingServices[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the format that the Parcel constructor reads. A new field
        // must be added at the same position in both methods. flags is not used.
        dest.writeInt(serviceID);
        dest.writeString(serviceName);
        dest.writeString(serviceImage);
        dest.writeInt(categoryID);
        dest.writeInt(clone);
        dest.writeInt(selectedServiceRateID);
        // writeValue writes a type tag before the value, which lets object fields and nulls be
        // read back, while writeString/writeInt carry primitives and strings only.
        dest.writeValue(servicesObject);
        dest.writeValue(chargeBY);
        // Each boolean becomes one byte, 1 for true and 0 for false, and the constructor reads it
        // back with readByte.
        dest.writeByte((byte) (countable ? 1 : 0));
        dest.writeByte((byte) (is_free ? 1 : 0));
        dest.writeByte((byte) (allow_recurring ? 1 : 0));
        dest.writeString(service_location);
        dest.writeDouble(estimate_hours);
        dest.writeString(price_equation);
        dest.writeString(quantityTitle);
        dest.writeString(quantityDescription);
        dest.writeString(quantityImageCompressed);
        dest.writeString(unitLabel);
        dest.writeInt(size);
        dest.writeString(sizeUnit);
        dest.writeDouble(price);
        dest.writeString(priceUnit);
        dest.writeString(price_variable_name);
        dest.writeDouble(defaultPrice);
        dest.writeDouble(minPrice);
        dest.writeByte((byte) (considerMinPrice ? 1 : 0));
        dest.writeDouble(defaultExtraCharge);
        dest.writeDouble(discount);
        dest.writeString(discount_type);
        dest.writeInt(discount_id);
        dest.writeString(discount_variable_name);
        dest.writeDouble(price_before_discount);
        dest.writeDouble(subTotal);
        dest.writeDouble(total);
        dest.writeValue(taxRate);
        dest.writeDouble(tempPrice);
        dest.writeDouble(tempSize);
        dest.writeDouble(tempExtraCharge);
        dest.writeDouble(tempServiceDiscount);
        dest.writeDouble(tempTotalDiscount);
        dest.writeByte((byte) (is_unit_price_changed ? 1 : 0));
        dest.writeByte((byte) (is_extra_charge_changed ? 1 : 0));
        dest.writeByte((byte) (is_discount_changed ? 1 : 0));
        dest.writeByte((byte) (is_discount_type_changed ? 1 : 0));
        // Same order as the reads: imagesPath, tempImagesPath, serverImagesPath,
        // serviceAttributeList, showInEstimateAttributeIds, bookingServiceProducts.
        dest.writeValue(imagesPath);
        dest.writeValue(tempImagesPath);
        dest.writeValue(serverImagesPath);
        dest.writeValue(serviceAttributeList);
        dest.writeValue(showInEstimateAttributeIds);
        dest.writeValue(bookingServiceProducts);
    }

    public int getServiceID() {
        return serviceID;
    }

    public void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceImage() {
        return serviceImage;
    }

    public void setServiceImage(String serviceImage) {
        this.serviceImage = serviceImage;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public int getSelectedServiceRateID() {
        return selectedServiceRateID;
    }

    public void setSelectedServiceRateID(int selectedServiceRateID) {
        this.selectedServiceRateID = selectedServiceRateID;
    }

    public ContractorServices getServicesObject() {
        return servicesObject;
    }

    public void setServicesObject(ContractorServices servicesObject) {
        this.servicesObject = servicesObject;
    }

    public ContractorServices.ChargeBY getChargeBY() {
        return chargeBY;
    }

    public void setChargeBY(ContractorServices.ChargeBY chargeBY) {
        this.chargeBY = chargeBY;
    }

    public boolean isCountable() {
        return countable;
    }

    public void setCountable(boolean countable) {
        this.countable = countable;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public boolean isAllow_recurring() {
        return allow_recurring;
    }

    public void setAllow_recurring(boolean allow_recurring) {
        this.allow_recurring = allow_recurring;
    }

    public String getService_location() {
        return service_location;
    }

    public void setService_location(String service_location) {
        this.service_location = service_location;
    }

    public double getEstimate_hours() {
        return estimate_hours;
    }

    public void setEstimate_hours(double estimate_hours) {
        this.estimate_hours = estimate_hours;
    }

    public String getPrice_equation() {
        return price_equation;
    }

    public void setPrice_equation(String price_equation) {
        this.price_equation = price_equation;
    }

    public String getQuantityTitle() {
        return quantityTitle;
    }

    public void setQuantityTitle(String quantityTitle) {
        this.quantityTitle = quantityTitle;
    }

    public String getQuantityDescription() {
        return quantityDescription;
    }

    public void setQuantityDescription(String quantityDescription) {
        this.quantityDescription = quantityDescription;
    }

    public String getQuantityImageCompressed() {
        return quantityImageCompressed;
    }

    public void setQuantityImageCompressed(String quantityImageCompressed) {
        this.quantityImageCompressed = quantityImageCompressed;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public int getSize() {
        return size;
    }

    /**
     * No rounding happens here. The caller has to turn a fractional quantity into an int before
     * calling this.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }

    public String getPrice_variable_name() {
        return price_variable_name;
    }

    public void setPrice_variable_name(String price_variable_name) {
        this.price_variable_name = price_variable_name;
    }

    public double getDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(double defaultPrice) {
        this.defaultPrice = defaultPrice;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public boolean isConsiderMinPrice() {
        return considerMinPrice;
    }

    public void setConsiderMinPrice(boolean considerMinPrice) {
        this.considerMinPrice = considerMinPrice;
    }

    public double getDefaultExtraCharge() {
        return defaultExtraCharge;
    }

    public void setDefaultExtraCharge(double defaultExtraCharge) {
        this.defaultExtraCharge = defaultExtraCharge;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(String discount_type) {
        this.discount_type = discount_type;
    }

    public int getDiscount_id() {
        return discount_id;
    }

    public void setDiscount_id(int discount_id) {
        this.discount_id = discount_id;
    }

    public String getDiscount_variable_name() {
        return discount_variable_name;
    }

    public void setDiscount_variable_name(String discount_variable_name) {
        this.discount_variable_name = discount_variable_name;
    }

    public double getPrice_before_discount() {
        return price_before_discount;
    }

    public void setPrice_before_discount(double price_before_discount) {
        this.price_before_discount = price_before_discount;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    /**
     * Returns the last value given to setTotal. No subtotal, tax or discount is applied on read.
     */
    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public ServicesTaxRate getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(ServicesTaxRate taxRate) {
        this.taxRate = taxRate;
    }

    public double getTempPrice() {
        return tempPrice;
    }

    public void setTempPrice(double tempPrice) {
        this.tempPrice = tempPrice;
    }

    public double getTempSize() {
        return tempSize;
    }

    public void setTempSize(double tempSize) {
        this.tempSize = tempSize;
    }

    public double getTempExtraCharge() {
        return tempExtraCharge;
    }

    public void setTempExtraCharge(double tempExtraCharge) {
        this.tempExtraCharge = tempExtraCharge;
    }

    public double getTempServiceDiscount() {
        return tempServiceDiscount;
    }

    public void setTempServiceDiscount(double tempServiceDiscount) {
        this.tempServiceDiscount = tempServiceDiscount;
    }

    public double getTempTotalDiscount() {
        return tempTotalDiscount;
    }

    public void setTempTotalDiscount(double tempTotalDiscount) {
        this.tempTotalDiscount = tempTotalDiscount;
    }

    public boolean isIs_unit_price_changed() {
        return is_unit_price_changed;
    }

    public void setIs_unit_price_changed(boolean is_unit_price_changed) {
        this.is_unit_price_changed = is_unit_price_changed;
    }

    public boolean isIs_extra_charge_changed() {
        return is_extra_charge_changed;
    }

    public void setIs_extra_charge_changed(boolean is_extra_charge_changed) {
        this.is_extra_charge_changed = is_extra_charge_changed;
    }

    public boolean isIs_discount_changed() {
        return is_discount_changed;
    }

    public void setIs_discount_changed(boolean is_discount_changed) {
        this.is_discount_changed = is_discount_changed;
    }

    public boolean isIs_discount_type_changed() {
        return is_discount_type_changed;
    }

    public void setIs_discount_type_changed(boolean is_discount_type_changed) {
        this.is_discount_type_changed = is_discount_type_changed;
    }

    /**
     * Returns the field itself, not a copy, so adding to the returned list changes this object. It
     * may be null, as no constructor sets it.
     */
    public List<String> getImagesPath() {
        return imagesPath;
    }

    public void setImagesPath(List<String> imagesPath) {
        this.imagesPath = imagesPath;
    }

    public List<String> getTempImagesPath() {
        return tempImagesPath;
    }

    /**
     * Accepts null, which replaces the empty default list, and a null is then parceled as null.
     */
    public void setTempImagesPath(List<String> tempImagesPath) {
        this.tempImagesPath = tempImagesPath;
    }

    public List<String> getServerImagesPath() {
        return serverImagesPath;
    }

    public void setServerImagesPath(List<String> serverImagesPath) {
        this.serverImagesPath = serverImagesPath;
    }

    /**
     * The list itself is returned, so edits made by a caller are seen by everyone else holding
     * this object.
     */
    public List<ContractorAttribute> getServiceAttributeList() {
        return serviceAttributeList;
    }

    public void setServiceAttributeList(List<ContractorAttribute> serviceAttributeList) {
        this.serviceAttributeList = serviceAttributeList;
    }

    public ArrayList<Integer> getShowInEstimateAttributeIds() {
        return showInEstimateAttributeIds;
    }

    public void setShowInEstimateAttributeIds(ArrayList<Integer> showInEstimateAttributeIds) {
        this.showInEstimateAttributeIds = showInEstimateAttributeIds;
    }

    public List<BookingServiceProducts> getBookingServiceProducts() {
        return bookingServiceProducts;
    }

    public void setBookingServiceProducts(List<BookingServiceProducts> bookingServiceProducts) {
        this.bookingServiceProducts = bookingServiceProducts;
    }
}
