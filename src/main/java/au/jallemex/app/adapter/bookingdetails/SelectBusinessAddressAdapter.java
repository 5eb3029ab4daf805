/*
 * Lists business addresses for a new booking, one row per address. Tapping a row copies that
 * address into the shared Utils.newBooking draft, then opens AllCategoriesActivity with the
 * address count, then calls okAction. The copy is skipped when the draft is already marked as
 * using a property address. When exactly one address exists, binding clicks the row itself, so
 * that step moves forward without any user input.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.AllCategoriesActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.interfaces.DialogAction;

import java.util.List;

public class SelectBusinessAddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Source rows; each BusinessAddress supplies both the displayed text and the fields copied
     * into the booking draft.
     */
    private final List<BusinessAddress> allBusinessAddress;
    Context context;
    DialogAction okAction;

    /**
     * The first argument is used only as the Context that starts the next activity.
     */
    public SelectBusinessAddressAdapter(Context allBookingServiceSubCat, List<BusinessAddress> allBusinessAddress, DialogAction okAction) {
        this.context = allBookingServiceSubCat;
        this.allBusinessAddress = allBusinessAddress;
        this.okAction = okAction;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_business_address_item, parent, false);
        return new SelectAddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SelectAddressViewHolder selectAddressViewHolder = (SelectAddressViewHolder) holder;
        // The absolute position is captured in the click listener below, which picks the address
        // to copy.
        int absolutePosition = selectAddressViewHolder.getAbsoluteAdapterPosition();

        // With a null list the row text is left unset.
        if (allBusinessAddress != null) {
            selectAddressViewHolder.tv_business_address.setText(allBusinessAddress.get(absolutePosition).getFull_address());
        }

        selectAddressViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A draft already marked as using a property address keeps its address fields; the
                // flow still moves on to the category screen.
                if (!Utils.newBooking.isSelectPropertyAddress()) {
                    setAddress(allBusinessAddress.get(absolutePosition));
                }

                // The intent is built from MainApplication.sLastActivity but started from the
                // adapter's context.
                Intent intent = new Intent(MainApplication.sLastActivity, AllCategoriesActivity.class);
                if (allBusinessAddress != null) {
                    intent.putExtra("addressSize", allBusinessAddress.size());
                }

                context.startActivity(intent);
                // Runs after the activity start request, typically so the host can close its
                // picker.
                okAction.okLister();
            }
        });

        // A single address is selected automatically.
        if (allBusinessAddress != null) {
            // With a single address, the click runs on every bind of that row, each time copying
            // the address and starting the next screen.
            if (allBusinessAddress.size() == 1) {
                selectAddressViewHolder.container.performClick();
            }
        }
    }


    /**
     * Copies every address field into Utils.newBooking and also builds a one-line street string
     * from number, street, state and postcode, skipping null parts. Each included part except the
     * postcode is followed by a space. For example, number "12", street "Main St", state null and
     * postcode "3000" give "12 Main St 3000". Suburb and unit number go into their own fields but
     * not into this string.
     */
    public void setAddress(BusinessAddress address) {

        StringBuilder street_name = new StringBuilder();
        if (address.getStreet_number() != null) {
            street_name.append(address.getStreet_number());
            street_name.append(" ");
        }
        if (address.getStreet_address() != null) {
            street_name.append(address.getStreet_address());
            street_name.append(" ");
        }
        if (address.getState() != null) {
            street_name.append(address.getState());
            street_name.append(" ");
        }
        if (address.getPostcode() != null) {
            street_name.append(address.getPostcode());
        }

        Utils.newBooking.setAddressID(address.getId());
        Utils.newBooking.setBookingUnitNumber(address.getUnit_lot_number());
        Utils.newBooking.setBookingStreetNumber(address.getStreet_number());
        Utils.newBooking.setBookingStreetName(address.getStreet_address());
        Utils.newBooking.setBookingSubUrb(address.getSuburb());
        Utils.newBooking.setBookingPostCode(address.getPostcode());
        Utils.newBooking.setBookingState(address.getState());
        Utils.newBooking.setBookingStreet(street_name.toString());
        Utils.newBooking.setBookingCountryCode(address.getCountry_code());
        Utils.newBooking.setBookingLatitude(address.getLat());
        Utils.newBooking.setBookingLongitude(address.getLon());
        // Clears the property-address flag, so the draft now records a business address.
        Utils.newBooking.setSelectPropertyAddress(false);

    }

    @Override
    public int getItemCount() {
        // Reads the list size directly, with no null check like the one in onBindViewHolder.
        return allBusinessAddress.size();
    }


    /**
     * One tappable row holding the address text.
     */
    public class SelectAddressViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView tv_business_address;

        public SelectAddressViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            tv_business_address = itemView.findViewById(R.id.tv_business_address);

        }
    }


}
