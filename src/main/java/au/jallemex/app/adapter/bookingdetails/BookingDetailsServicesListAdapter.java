/*
 * Turns a list of BookingService records into list rows that show each service's name, visit dates
 * and times, size or time required, attributes, product extras and manual text. Tapping a row's
 * details area runs a chain of role, assignment, visit, edit-rule and status checks. When all
 * checks pass it opens EditServiceActivity for a result, first reloading contractor services on a
 * background thread if none are stored. The service description collapses to three lines, and its
 * expanded state is kept on each BookingService so that getView and setSpanClick rebuild the same
 * "View More" or "View Less" link.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SimpleSpanBuilder;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.entities.MySpannable;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingDetailsServicesListAdapter extends BaseAdapter {
	/**
	 * Request code passed to startActivityForResult on the held activity, so that activity can
	 * tell edit-service results apart from its other results.
	 */
	private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
	private Activity activity;
	/**
	 * Backing list, held by reference and read directly by every adapter method; setSpanClick also
	 * writes each element's expand flag, which getView reads back when a row is rebuilt.
	 */
	private ArrayList<BookingService> bookingService;
	/**
	 * Used only to reach a fragment manager for showing the access request dialog.
	 */
	private Fragment fragment;
	
	public BookingDetailsServicesListAdapter(Fragment fragment,Activity activity, ArrayList<BookingService> service) {
		this.activity = activity;
		this.bookingService = service;
		this.fragment = fragment;
	}

	public int getCount() {
		return bookingService.size();
	}


	public Object getItem(int position) {
		return bookingService.get(position);
	}

	public long getItemId(int position) {
		// Each BookingService's own id is the row id.
		return bookingService.get(position).getId();
	}
	
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		LayoutInflater inflater =LayoutInflater.from(activity);
		// A new row is inflated on every call, so the listener, the visit text and the attribute
		// rows appended to ll_attribute below always start from the layout's defaults rather than
		// from a recycled row.
		vi=inflater.inflate(R.layout.row_recycleview_booking_services, parent,false);

		// ll_edit is the progress area that showProgress and dismissProgress toggle; ll_details is
		// the tap target, and it is disabled while contractor services load.
		final ViewGroup ll_edit = vi.findViewById(R.id.ll_edit);
		final ViewGroup ll_details = vi.findViewById(R.id.ll_details);




		ll_details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and each failing one returns after its message:
				// subworker role first, then job request, assignment, visit acceptance, edit rules
				// and finally status.
				if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
					MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
					return;
				}

				// Bookings flagged as job requests skip every other check and get the snackbar in
				// the final else branch.
				if (!bookingService.get(position).getBooking().isJob_request()) {
					// The service must be assigned to the logged-in fieldworker for this booking;
					// the message names the workers' singular label from the login user.
					if (!ServiceTechnicians.checkIfServiceAssignedToLoggedFieldworker(bookingService.get(position).getBooking().getId(), bookingService.get(position).getId())) {
						MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), new SpannableString(MainApplication.sLastActivity.getString(R.string.edit_denied_service_other_contractor,MainApplication.getLoginUser().getWorkers_name_singular())).toString());
						return;
					}

					// All visits must be accepted before any service on the booking can be edited.
					if (!BookingMultipleDays.canEditBookingIfVisitsIsAccepted(bookingService.get(position).getBooking().getId())) {
						try {
							// The 4000 ms duration replaces LENGTH_LONG, and the snackbar text
							// view is allowed three lines so the longer message is not cut to the
							// default.
							Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), Snackbar.LENGTH_LONG)
									.setDuration(4000);
							TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
							tv.setMaxLines(3);
							snackbar.show();
						} catch (Exception e) {
							e.printStackTrace();
							FirebaseCrashlytics.getInstance().recordException(e);
						}

						return;
					}

					// When Utils.editRulesNew rejects the booking, the user can request access
					// through a dialog if online; offline they get a message instead.
					if (!Utils.editRulesNew(bookingService.get(position).getBooking())) {
						if (MainApplication.isConnected) {
							try {
								DialogAccessRequestConfirm df = new DialogAccessRequestConfirm();
								Bundle bundle = new Bundle();
								bundle.putInt("booking_id", bookingService.get(position).getBooking().getId());
								df.setArguments(bundle);
								// The dialog is shown only when the fragment still has a fragment
								// manager; otherwise the tap does nothing.
								if (fragment.getFragmentManager() != null) {
									df.show(fragment.getFragmentManager(), "AccessRequestConfirm");
								}
							} catch (Exception e) {
								e.printStackTrace();
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						} else {
							MsgWrapper.MsgInternetIsOfflineRequestAccess();
						}

					} else {
						// An awaiting-update status (compared case-insensitively with a string
						// resource) with no action dates for today blocks editing and offers the
						// status change dialog instead.
						if(bookingService.get(position).getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(bookingService.get(position).getBooking().getId()).isEmpty()){
							MsgWrapper.updateRequiredDialog(new UpdateAction() {
								@Override
								public void onUpdate(DialogInterface dialog) {
									dialog.dismiss();
									try {

										// The callback casts the last activity to
										// BookingDetailesActivityNew; if it is another type the
										// cast throws and the exception is recorded after
										// dismissing.
										if (MainApplication.sLastActivity != null)
											((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
									} catch (Exception e) {
										dialog.dismiss();
										e.printStackTrace();
										FirebaseCrashlytics.getInstance().recordException(e);
										return;
									}
								}
							});
						} else {
							// A stored count of zero contractor services means they must be
							// fetched before the service can be checked, so this path needs a
							// connection.
							if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) == 0) {
								if (MainApplication.isConnected) {
									//saveContractorServices
									showProgress(ll_edit, ll_details);
									// saveContractorServices runs off the main thread; the UI work
									// after it is posted back with runOnUiThread because starting
									// an activity and showing dialogs belong on the main thread.
									new Thread(new Runnable() {
										public void run() {


											HelloActivity.saveContractorServices();
											// dismissProgress is queued on the UI thread before
											// the edit runnable below, so the row is re-enabled
											// before the edit screen opens.
											dismissProgress(ll_edit, ll_details);
											if (MainApplication.sLastActivity != null) {
												MainApplication.sLastActivity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {

															// The lookup repeats after the reload; a null result
															// means the service is not in the contractor's list,
															// so editing is denied.
															ContractorServices ctServ = ContractorServices.getByID(bookingService.get(position).getServiceID());
															if (ctServ != null) {
																Intent i = new Intent(activity, EditServiceActivity.class);
																i.putExtra("bookingID", bookingService.get(position).getBooking().getId());
																i.putExtra("bookingServiceID", bookingService.get(position).getId());
																activity.startActivityForResult(i, EDIT_SERVICE_REQUEST_CODE);
															} else {
																MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
																return;
															}
														} catch (Exception e) {
															e.printStackTrace();
															FirebaseCrashlytics.getInstance().recordException(e);
															return;
														}
													}
												});
											}
										}
									}).start();
								} else {
									MsgWrapper.MsgInternetIsOfflineBookingService(); //need Internet connection to get services list
								}

							} else {
								try {

									// Same ownership check as in the background path, run at once
									// because contractor services are already stored.
									ContractorServices ctServ = ContractorServices.getByID(bookingService.get(position).getServiceID());
									if (ctServ != null) {
										Intent i = new Intent(activity, EditServiceActivity.class);
										i.putExtra("bookingID", bookingService.get(position).getBooking().getId());
										i.putExtra("bookingServiceID", bookingService.get(position).getId());
										activity.startActivityForResult(i, EDIT_SERVICE_REQUEST_CODE);
									} else {
										MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.edit_denied), MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
									FirebaseCrashlytics.getInstance().recordException(e);
									return;
								}
							}
						}
					}

				} else {
					MsgWrapper.showSnackBar(v,MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
					return;
				}
			}

		});
		
		TextView tv_service_name=vi.findViewById(R.id.tv_service_name);
		
		TextView  tv_size_label=vi.findViewById(R.id.tv_size_label);
		TextView  tv_size_value=vi.findViewById(R.id.tv_size_value);

		TextView  tv_product_extras_label=vi.findViewById(R.id.tv_product_extras_label);
		TextView  tv_product_extras_value=vi.findViewById(R.id.tv_product_extras_value);

		TextView  tv_servic_desc_label=vi.findViewById(R.id.tv_servic_desc_label);
		
		final TextView tv_service_desc=vi.findViewById(R.id.tv_service_desc);

		LinearLayout ll_attribute=vi.findViewById(R.id.ll_attribute);

		LinearLayout ll_size=vi.findViewById(R.id.ll_size);


		LinearLayout ll_service_visit_dates=vi.findViewById(R.id.ll_service_visit_dates);
		TextView tv_visit_date=vi.findViewById(R.id.tv_visit_date);
		TextView tv_visit_time=vi.findViewById(R.id.tv_visit_time);

		TextView tv_service_manual_label=vi.findViewById(R.id.tv_service_manual_label);
		final TextView tv_service_manual=vi.findViewById(R.id.tv_service_manual);
		
		try {
			// Dates and times go into two builders that get one line each per matching visit, so
			// each date lines up with its time range in the two side-by-side views.
			SimpleSpanBuilder ssbDate = new SimpleSpanBuilder();
			SimpleSpanBuilder ssbTime = new SimpleSpanBuilder();
			// Each link in the chain is checked so that a missing booking, visit list or status
			// leaves the visit views at their layout defaults.
			if (bookingService != null && bookingService.get(position) != null && bookingService.get(position).getBooking() != null &&
					bookingService.get(position).getBooking().getBookingMultipleDays() != null
					&& bookingService.get(position).getBooking().getStatus() != null) {
				// Rows whose booking status matches the to-schedule resource show no visit dates.
				if (!bookingService.get(position).getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
					// For each visit, the first clone entry whose service id and clone both match
					// this row adds one line, then break moves to the next visit. Example: with
					// three visits where this service appears in the first and third, two date
					// lines and two time lines are built.
					for (BookingMultipleDays bMD : bookingService.get(position).getBooking().getBookingMultipleDays()) {
						if (bMD.getBookingServiceIdsWithClones() != null && !bMD.getBookingServiceIdsWithClones().isEmpty()) {
							for (BookingServiceIdsWithClone b : bMD.getBookingServiceIdsWithClones()) {
								if(b != null) {
									if (b.getService_id() == bookingService.get(position).getServiceID() &&
											b.getClone() == bookingService.get(position).getClone()) {
										// The visit block becomes visible on a match even when the
										// visit has no start date and adds no line.
										ll_service_visit_dates.setVisibility(View.VISIBLE);
										if (bMD.getDateStart() != null) {
											final String visitDate = Utils.getDateFormat(false).format(bMD.getDateStart());
											ssbDate.append(visitDate);


											final String visitTime = Utils.getTimeFormat().format(bMD.getDateStart());
											final String visitTimeLast = "" + Utils.getTimeFormat().format(bMD.getDateEnd());
											// The time range is drawn in gray at 0.9 size, for
											// example "09:00 - 11:00" beside its date.
											ssbTime.append(visitTime + " - " +visitTimeLast, new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999)),new RelativeSizeSpan(0.9f));

											// A newline follows every entry, so both texts end
											// with a line break.
											ssbDate.append("\n");
											ssbTime.append("\n");
										}
										break;
									}
								}

								}
							}

						}
					tv_visit_date.setText(ssbDate.build());
					tv_visit_time.setText(ssbTime.build());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		 // Attribute values linked to this service, used further down to build the description and
		 // attribute rows.
		 List<ServiceAttributeValue> serviceAttributeValues=ServiceAttribute.getValuesByService(bookingService.get(position));

		// The unit comes from this service's "unit_price" attribute, looked up by booking service
		// id; when that is blank, it is taken from the quantity text instead.
		String price_qp_size_unit = ServiceAttributeValue.getServiceAttributeIDByName("unit_price",bookingService.get(position).getId());
		double qp_size = Utils.tokenizeNumber((bookingService.get(position).getQuantity()));

		if (price_qp_size_unit.trim().equalsIgnoreCase("")) {
			price_qp_size_unit = Utils.getUnitFromPriceQuantity(bookingService.get(position).getQuantity()).trim();
		}




		try {
			// Default size text is the formatted number plus its unit; the time branch replaces it
			// and the one-off branch hides it.
			tv_size_value.setText(Utils.precision.format(qp_size)+ " " +price_qp_size_unit);

			// Charge type picks the size block: one-off hides it all, time shows a duration, and
			// anything else shows it under the quantity label.
			if(bookingService.get(position).getChargeBY() == ContractorServices.ChargeBY.one_off) {
				tv_size_label.setVisibility(View.GONE);
				tv_size_value.setVisibility(View.GONE);
				ll_size.setVisibility(View.GONE);
				tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.service_rate));
			}else if(bookingService.get(position).getChargeBY() == ContractorServices.ChargeBY.time) {
				ll_size.setVisibility(View.VISIBLE);
				tv_size_label.setVisibility(View.VISIBLE);
				tv_size_value.setVisibility(View.VISIBLE);
				tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.time_required));
				try {
					// If the duration conversion throws, the number-plus-unit text set above stays
					// in place.
					tv_size_value.setText(Utils.getDurationByUnit(Utils.convertDecimalToTime(price_qp_size_unit, qp_size)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				ll_size.setVisibility(View.VISIBLE);
				tv_size_label.setVisibility(View.VISIBLE);
				tv_size_value.setVisibility(View.VISIBLE);
				tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.Quantity));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if(bookingService.get(position)!=null && bookingService.get(position).getService_name()!=null)
			tv_service_name.setText(bookingService.get(position).getService_name());
		
		//service_attributes_ids
		 
		if(serviceAttributeValues!=null && serviceAttributeValues.size()>0){
			
			// Hidden attributes and those without a variable name are skipped. Description fills
			// the description view, and every other kind inflates a name and value row that is
			// appended to ll_attribute only when it has something to show.
			for(ServiceAttributeValue item:serviceAttributeValues){
				final String variable_name,attribute_name;
				if(item.getService_attribute() !=null){
					variable_name = item.getService_attribute().getServiceAttributeVariableName();
					attribute_name = item.getService_attribute().getServiceAttrubuteName();

					if(variable_name!=null && !item.getService_attribute().is_hidden()){
						if(variable_name.equalsIgnoreCase("Description")){
							if(item.getValue() != null && !item.getValue().trim().equalsIgnoreCase("")){
                                // HTML is reduced to plain text and each pair of newlines becomes
                                // one; for example "A\n\nB" becomes "A\nB", while a run of three
                                // newlines becomes two.
                                tv_service_desc.setText(Utils.fromHtml(item.getValue()).toString().trim().replaceAll("\n\n", "\n"));
                                // The full text is kept in the tag because the visible text is
                                // later cut down; setSpanClick reads the tag when expanding.
                                tv_service_desc.setTag(tv_service_desc.getText().toString());
                                // A one-element array lets the posted Runnable read the link text
                                // from inside the anonymous class.
                                final String[] mLink = {""};


                                // Expanded rows show the whole description followed by a clickable
                                // " View Less".
                                if(bookingService.get(position).isExpand()) {
                                    tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                                    tv_service_desc.setEllipsize(null);
                                    mLink[0] = "View Less";

                                    tv_service_desc.setText(tv_service_desc.getText() + " " + mLink[0]);
                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                    setSpanClick(position,tv_service_desc, mLink[0]);

                                } else {
                                    // Collapsed rows are capped at three lines, and the cut is
                                    // posted because line counts exist only after the view has
                                    // been laid out.
                                    tv_service_desc.setMaxLines(3);
                                    mLink[0] = "View More";
                                    final TextView tvServiceDesc = tv_service_desc;
                                    tv_service_desc.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                if (tvServiceDesc.getLayout().getLineCount() > 3) {

                                                    // getLineEnd(2) is the offset just past the third
                                                    // line. The cut leaves room for "... " plus the
                                                    // link: with an offset of 120 and "View More" of 9
                                                    // characters, 107 characters are kept and 13 are
                                                    // added, giving 120 again so the text still fits in
                                                    // three lines.
                                                    int lastCharShown = tvServiceDesc.getLayout().getLineEnd(2) ;
                                                    String text = "";
                                                    // When three lines hold 13 characters or fewer, the
                                                    // text is kept whole; it has no link text to match,
                                                    // so setSpanClick attaches no span.
                                                    if(mLink[0].length()+4 >= lastCharShown) {
                                                        text = tvServiceDesc.getText().toString();
                                                    }else {
                                                        text =  tvServiceDesc.getText().subSequence(0, lastCharShown - (mLink[0].length()+4))+ "... " + mLink[0];
                                                    }


                                                    tvServiceDesc.setText(text);

                                                    tvServiceDesc.setMovementMethod(LinkMovementMethod.getInstance());
                                                    setSpanClick(position,tvServiceDesc, mLink[0]);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    });

                                }


								// Label and description are shown only for a non-blank
								// description; blank or null hides both.
								tv_servic_desc_label.setVisibility(View.VISIBLE);
								tv_service_desc.setVisibility(View.VISIBLE);

							}else{
								tv_servic_desc_label.setVisibility(View.GONE);
								tv_service_desc.setVisibility(View.GONE);
							}
						}else if((item.getService_attribute().getViewTypeContractor()== ContractorAttribute.ViewTypeContractor.checkbox)){
							LayoutInflater vi2 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// Inflated with no parent, which the InflateParams suppression on
							// getView covers; the row is then appended to ll_attribute.
							View v = vi2.inflate(R.layout.row_view_service_info_attribute_new, null);
							TextView txt_attribute_name=v.findViewById(R.id.txtViewattribute_name);
							TextView txt_attribute_value= getViewAttributeValue(v);
							
							if(item.getValue()!=null && item.getValue().equalsIgnoreCase("1")){
								txt_attribute_value.setText(R.string.yes);
							}else{
								txt_attribute_value.setText(R.string.no);
							}
							txt_attribute_name.setText(attribute_name);
							
							
							ll_attribute.addView(v);
						}
						else if((item.getService_attribute().getViewTypeContractor()== ContractorAttribute.ViewTypeContractor.set || item.getService_attribute().getViewTypeContractor()== ContractorAttribute.ViewTypeContractor.multiselect)){

							// Set and multiselect values are a JSON array of objects; each
							// non-empty "value" is joined with newlines. Example:
							// [{"value":"A"},{"value":"B"}] gives "A\nB". The separator depends on
							// index, so [{"value":"A"},{"value":""}] gives "A\n".
							StringBuilder txtValue = new StringBuilder().append("");
							try {
                                if (item.getValue() != null && !item.getValue().equalsIgnoreCase("")) {
                                    String value = item.getValue();
                                    JSONArray jsonArray = new JSONArray(value);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonValueObject = jsonArray.getJSONObject(i);
                                        try {
                                            String valueAttributeName = "";
                                            valueAttributeName = jsonValueObject.getString("value");
                                            if (valueAttributeName != null && !valueAttributeName.equalsIgnoreCase("")) {
                                                txtValue.append(valueAttributeName);
                                                if (i != jsonArray.length() - 1)
                                                    txtValue.append("\n");
                                            }
                                        } catch (Exception e) {
                                            // An entry without a "value" key is logged and
                                            // skipped; the rest of the array is still read.
                                            Log.i("BookingDetailsService", " No value for value");
                                        }
                                    }



                                }
                            } catch (JSONException e) {
                            	// Malformed JSON is recorded, and the empty text keeps the row out
                            	// of ll_attribute.
                            	FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            LayoutInflater vi2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View v = vi2.inflate(R.layout.row_view_service_info_attribute_new, null);


                            TextView txt_attribute_name = v.findViewById(R.id.txtViewattribute_name);
                            TextView txt_attribute_value = getViewAttributeValue(v);
                            txt_attribute_name.setText(attribute_name);
                            txt_attribute_value.setText(txtValue);
                            // Only a non-empty joined value earns a row.
                            if (!txtValue.toString().equalsIgnoreCase("")) {
                                ll_attribute.addView(v);
                            }
						}
						else if((item.getService_attribute().getViewTypeContractor()== ContractorAttribute.ViewTypeContractor.long_text)){
							LayoutInflater vi2 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View v = vi2.inflate(R.layout.row_view_service_info_attribute_new, null);

							TextView txt_attribute_name=v.findViewById(R.id.txtViewattribute_name);
							TextView txt_attribute_value= getViewAttributeValue(v);
							if(item.getValue()!=null){
								txt_attribute_value.setText(Utils.fromHtml(item.getValue()).toString().trim());
							}
							txt_attribute_name.setText(attribute_name);
							
							
							if(item.getValue()!=null && !Utils.fromHtml(item.getValue()).toString().trim().equalsIgnoreCase("")){
								ll_attribute.addView(v);
							}
						}
						else{
							// Any other attribute is shown only with a non-empty value, and never
							// for the extra charge, discount or discount type variables, whose
							// names come from string resources.
							if(item.getValue()!=null && !item.getValue().equals("") && !item.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name))&&
									!item.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name))&&
									!item.getService_attribute().getServiceAttributeVariableName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))){


								LayoutInflater vi2 = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View v = vi2.inflate(R.layout.row_view_service_info_attribute_new, null);


							TextView txt_attribute_name=v.findViewById(R.id.txtViewattribute_name);
							TextView txt_attribute_value= getViewAttributeValue(v);
							
								txt_attribute_value.setText(item.getValue());
							
							txt_attribute_name.setText(attribute_name);
							
							
							// Values of "0" and "0.00" are also left out, so zero amounts add no
							// row.
							if(item.getValue()!=null && !item.getValue().trim().equalsIgnoreCase("0") && !item.getValue().trim().equalsIgnoreCase("0.00") && !item.getValue().trim().equalsIgnoreCase("")){
								ll_attribute.addView(v);
							}
							
							}
							}
					}
					

				}

			}

		}
		
		
		try {
			BookingService item = bookingService.get(position);
			// A null or empty product list hides both extras views; otherwise product names are
			// joined with ", ".
			if(item.getBookingServiceProducts() == null || item.getBookingServiceProducts().isEmpty()) {
				tv_product_extras_label.setVisibility(View.GONE);
				tv_product_extras_value.setVisibility(View.GONE);
				}
			else {
				tv_product_extras_label.setVisibility(View.VISIBLE);
				tv_product_extras_value.setVisibility(View.VISIBLE);
				StringBuilder txt_products =new StringBuilder();

					for (BookingServiceProducts bsP : item.getBookingServiceProducts()) {
						String product = "";

						// A null or empty product adds an empty name. Example: products "Tape",
						// empty, "Glue" give "Tape, , Glue", while an empty first product is
						// followed by "Glue" with no comma, since the builder is still empty.
						if (bsP != null && bsP.getProduct() != null && !bsP.getProduct().isEmpty() && !bsP.getProduct().equalsIgnoreCase("")) {
							product = bsP.getProduct().trim();
						}

						if (txt_products.length() == 0) {
							txt_products.append(product);
						} else {
							txt_products.append(", ");
							txt_products.append(product);
						}
					}

                    tv_product_extras_value.setText(txt_products);

            }
		}catch (Exception e) {
			e.printStackTrace();
		}




		try {
			// The manual is shown as HTML-reduced text only when it is non-blank; otherwise the
			// view and its label are hidden.
			if(bookingService.get(position)!=null && bookingService.get(position).getServiceManual()!=null && !bookingService.get(position).getServiceManual().trim().equalsIgnoreCase("")) {
				tv_service_manual.setText(Utils.fromHtml(bookingService.get(position).getServiceManual()).toString().trim());
				tv_service_manual.setVisibility(View.VISIBLE);
				tv_service_manual_label.setVisibility(View.VISIBLE);
			}else {
				tv_service_manual.setVisibility(View.GONE);
			tv_service_manual_label.setVisibility(View.GONE);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		
		
    	return vi;
	}

	private TextView getViewAttributeValue(View v) {
		return (TextView)v.findViewById(R.id.txtViewattribute_value);
	}



	/**
	 * Rebuilds the view's text as plain characters and attaches a status-coloured clickable span
	 * over the first occurrence of the link text. The click flips the row's expand flag and
	 * rewrites the text, then calls this method again so the new link is clickable too.
	 */
	private void setSpanClick(final int position,final TextView tv_service_desc,String mLink) {
		String textString = tv_service_desc.getText().toString();

		SpannableStringBuilder word = new SpannableStringBuilder(tv_service_desc.getText().toString());
		if(textString.contains(mLink)) {
			// A null booking falls back to an empty status for the link colour.
			word.setSpan(new MySpannable(AllowedBookingStatus.getColorByStatus(bookingService.get(position).getBooking() != null ?bookingService.get(position).getBooking().getStatus() : "")) {


				@Override
				public void onClick(View widget) {


					// Expanding reads the full description from the tag, because the visible text
					// may already have been cut to three lines.
					if (!bookingService.get(position).isExpand()) {
						bookingService.get(position).setExpand(true);
						tv_service_desc.setMaxLines(Integer.MAX_VALUE);
						tv_service_desc.setEllipsize(null);
						String text = "";

						// The full description is kept in the view's tag by getView, and the
						// "View Less" added here is made clickable through setSpanClick.
						text = tv_service_desc.getTag() + " View Less";


						tv_service_desc.setText(text);

						tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
						setSpanClick(position, tv_service_desc, "View Less");
						tv_service_desc.invalidate();
					} else {
						// Collapsing clears the flag and redoes the three-line cut after layout,
						// with the same 13-character room for "... View More" used in getView.
						bookingService.get(position).setExpand(false);
						tv_service_desc.setMaxLines(3);
						tv_service_desc.post(new Runnable() {
							@Override
							public void run() {

								String mLink = "View More";
								if (tv_service_desc.getLayout().getLineCount() > 3) {
									int lastCharShown = tv_service_desc.getLayout().getLineEnd(2);
									String text = "";
									// Short third-line offsets keep the text unchanged, as in
									// getView.
									if((mLink.length()+4) >= lastCharShown) {
										text = tv_service_desc.getText().toString();
									}else {
										text =  tv_service_desc.getText().subSequence(0, lastCharShown - (mLink.length()+4))+"... " + mLink;
									}



									tv_service_desc.setText(text);

									tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
									setSpanClick(position, tv_service_desc, mLink);
									tv_service_desc.invalidate();
								}
							}
						});
					}



				}

			}, textString.indexOf(mLink), textString.indexOf(mLink) + mLink.length(), 0);
		}
		// The text is replaced even when no span was attached, so any earlier spans on the view
		// are dropped.
		tv_service_desc.setText(word);
	}

	/**
	 * Shows the progress area and disables the details area so that taps on it are not handled
	 * while contractor services load; the work is posted to the UI thread because the caller may
	 * be on any thread.
	 */
	private void showProgress(ViewGroup root,ViewGroup ll_details) {
		if(MainApplication.sLastActivity != null)
		MainApplication.sLastActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if(root !=null)
					root.setVisibility(View.VISIBLE);
					if(ll_details !=null)
					ll_details.setEnabled(false);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		});
	}

	/**
	 * Undoes showProgress on the UI thread: hides the progress area and re-enables the details
	 * area. It is called from the background thread once saveContractorServices returns.
	 */
	private void dismissProgress(ViewGroup root,ViewGroup ll_details) {
		if(MainApplication.sLastActivity != null)
		MainApplication.sLastActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if(root !=null)
						root.setVisibility(View.GONE);
					if(ll_details !=null)
						ll_details.setEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		});
	}
}
