/*
 * Sets up process-wide state when the app process starts, so the rest of the app can read it from
 * static fields. onCreate opens an OrmLite DAO for each table, loads the signed-in user and the
 * allowed booking statuses, and builds shared date and time formatters in the user's or a stored
 * customer time zone. It also configures Gson, OkHttp, icon fonts and Amplify. Two ReactiveNetwork
 * subscriptions, one on link state and one on an HTTP reachability probe, together set
 * isConnected, networkAvailable and croutonState, show or hide the matching banner, and broadcast
 * to NetworkChangeReceiver. Twilio voice registration fetches an access token on a background
 * thread, then an FCM token, then registers, and stores the outcome in shared preferences.
 */
package au.jallemex.app.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.TypefaceUtil;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.DatabaseHelper;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.AppOnBoarding;
import au.jallemex.app.db.table.AssignBookingNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingJobRequestMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysSubworker;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.NetworkChangeReceiver;
import au.jallemex.customer.db.CustomerPlaceHistory;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.danielceinos.cooper.CooperInterceptor;
import com.facebook.appevents.AppEventsLogger;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.DefaultErrorHandler;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.WalledGardenInternetObservingStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;

/**
 * Most static fields below are filled during onCreate, so code that runs before it sees null
 * references and false flags. The only instance field is the OkHttp timeout.
 */
public class MainApplication extends MultiDexApplication
{
    /**
     * Passed together with TimeUnit.MINUTES, so 30 means a thirty-minute limit for each of
     * connect, write and read on the shared client.
     */
    final  int timeout = 30;
    /**
     * Assigned to this application as the first step of onCreate. getContext returns it, and
     * setDateFormat and setDefaultTimeZone read preferences through it, so those helpers need
     * onCreate to have run.
     */
    public static Context sContext;
    /**
     * Each DAO starts null and is set by createTableDao. If getDao throws for a table, its field
     * stays null for the life of the process, so callers cannot assume a non-null DAO.
     */
    public static Dao<User, Integer> userDao = null;
    public static Dao<Customer, Integer> customerDao = null;
    public static Dao<BookingStatusCount, Integer> bookingStatusCountDao = null;
    public static Dao<Booking, Integer> bookingDao = null;
    public static Dao<Estimate, Integer> estimateDao = null;
    public static Dao<Invoice, Integer> invoiceDao = null;
    public static Dao<BookingService, Integer> bookingServiceDao = null;
    public static Dao<ServiceAttribute, Integer> serviceattributeDao = null;
    public static Dao<ServiceAttributeValue, Integer> serviceattributevalueDao = null;
    /**
     * The generic id type follows each table's key, so this DAO and the other String-keyed ones
     * are looked up by String rather than Integer ids.
     */
    public static Dao<AllowedBookingStatus, String> allowedBookingStatusDao = null;
    public static Dao<BookingStatus, String> bookingStatusDao = null;
    public static Dao<AllPropertyType, String> allPropertyTypeDao = null;
    public static Dao<BookingMultipleDays, Integer> bookingMultipleDaysDao = null;
    public static Dao<AllNotification, Integer> allNotificationDao = null;
    public static Dao<ContractorServices, Integer> contractorServicesDao = null;
    public static Dao<ContractorAttribute , Integer>  contractorAttributeDao = null;
    public static Dao<ContractorAttributeListValue, Integer> contractorAttributeListValueDao = null;
    public static Dao<BookingAttendancee, Integer> bookingAttendanceeDao = null;
    public static Dao<Payments, Integer> paymentsDao = null;
    public static Dao<Refunds, Integer> refundsDao = null;
    public static Dao<Unavailable, Integer> unavailableDao = null;
    public static Dao<PaymentType, String> paymentTypeDao = null;
    public static Dao<Complaint, Integer> complaintsDao = null;
    public static Dao<ComplaintType, String> complaintTypeDao = null;
    public static Dao<RejectQuestions, String> rejectQuestionsDao = null;
    public static Dao<RejectedOptions, String> rejectedOptionsDao = null;
    public static Dao<RejectedAnswers, String> rejectedAnswersDao = null;
    public static Dao<RejectedVisitAnswers, String> rejectedVisitAnswersDao = null;
    public static Dao<ImageTag, Integer> ImageTagDao = null;
    public static Dao<Image, Integer> ImageDao = null;
    public static Dao<ImageOffline, Integer> ImageOfflineDao = null;
    public static Dao<ContractorDiscussion, Integer> contractorDiscussionDao = null;
    public static Dao<BookingDashboard, Integer> bookingDashboardDao = null;
    public static Dao<CustomerContact, Integer> customerContactDao = null;
    public static Dao<ServiceAvailabilityItem, Integer> serviceAvailabilityItemDao = null;
    public static Dao<RejectedQuestionsComments, Integer> rejectedQuestionsCommentsDao = null;
    public static Dao<RejectedVisitComments, Integer> rejectedVisitCommentsDao = null;
    public static Dao<CustomerPlaceHistory, Integer> customerPlaceHistoryDao = null;
    public static Dao<AppOnBoarding, Integer> appOnBoardingDao = null;
    public static Dao<BookingContractorPayment, Integer> bookingContractorPaymentDao = null;
    public static Dao<SmsJobStatus, Integer> smsJobStatusDao = null;
    public static Dao<UploadedImage, Integer> uploadedImageDao = null;
    public static Dao<AssignBookingNotification, Integer> assignBookingNotificationDao = null;
    public static Dao<ServiceRates, Integer> serviceRatesDao = null;
    public static Dao<ContractorServicesCategories, Integer> contractorServicesCategoriesDao = null;
    public static Dao<ServicesProducts, Integer> servicesProductsDao = null;
    public static Dao<BookingServiceProducts, Integer> bookingServiceProductsDao = null;
    public static Dao<ServicesTaxRate, Integer> servicesTaxRatesDao = null;
    public static Dao<Setting, Integer> settingDao = null;
    public static Dao<UpdateBookingQuestions, String> updateBookingQuestionsDao = null;
    public static Dao<UpdateBookingOptions, String> updateBookingOptionsDao = null;
    public static Dao<UpdateBookingAnswer, String> updateBookingAnswerDao = null;
    public static Dao<QuestionForms, String> questionFormsDao = null;
    public static Dao<AnswerAttachment, String> answerAttachmentDao = null;
    public static Dao<BookingAddress, String> bookingAddressDao = null;
    public static Dao<BusinessAddress, Integer> businessAddressDao = null;
    public static Dao<BookingSelectedProperties, String> bookingSelectedPropertiesDao = null;
    public static Dao<BookingDifferentTaxRate, String> bookingDifferentTaxRate = null;
    public static Dao<BookingTodayScheduledVisitJobStatus, Integer> bookingTodayScheduledVisitJobStatusDao = null;
    public static Dao<CustomerCustomField, Integer> customerCustomFieldsDao = null;
    public static Dao<CustomerCustomFieldValues, Integer> customerCustomFieldValuesDao = null;
    public static Dao<BookingServiceIdsWithClone, Integer> bookingServiceIdsWithCloneDao = null;
    public static Dao<ServiceTechnicians, Integer> serviceTechniciansDao = null;
    public static Dao<BookingMultipleDaysSubworker, Integer> bookingMultipleDaysSubworkerDao = null;
    public static Dao<BookingTimeSuggestions, Integer> bookingTimeSuggestions = null;
    public static Dao<BookingJobRequestMultipleDays, Integer> bookingJobRequestMultipleDays = null;
    /**
     * getGoogleMapsAPIKey reads preferences and string resources through this field whenever no
     * user is loaded or the user's key is blank. In those cases it must hold a live activity.
     */
    public static AppCompatActivity sLastActivity = null;
    /**
     * Becomes true on the first result from the internet probe. Until then, the link-state
     * callback shows no orange banner when the link is up but the probe has not yet confirmed
     * internet.
     */
    public static boolean detectorInitialized = false;
    /**
     * Set only by the internet-probe callback, so it reflects a real HTTP round trip rather than
     * link state. It also gates both Twilio registration methods.
     */
    public static boolean isConnected; // network
    /**
     * Set only by the link-state callback. The probe callback uses it to tell "link up but no
     * internet" (orange) from "no link" (red).
     */
    public static boolean networkAvailable; // network

    /**
     * Stays null if the builder throws in onCreate.
     */
    public static OkHttpClient client ;
    /**
     * Loaded once in onCreate. Both lookup methods scan it linearly and return null while it is
     * null.
     */
    public static List<AllowedBookingStatus> allowedBookingStatusArray;


    /**
     * Which connectivity banner is showing: none, orange when a network is attached but the probe
     * fails, or red when no network is attached.
     */
    public enum CroutonState
    {
        noBar,
        orangeBar,
        redBar,
    }

    /**
     * Null until the first connectivity or probe callback sets it. After that, each callback
     * overwrites it to match the banner it just showed or hid.
     */
    public static CroutonState croutonState;


    /**
     * All three formatters are replaced together on every setDateFormat call and are bound to the
     * JVM default zone at that moment.
     */
    public static SimpleDateFormat sdfDateFormat ;
    public static SimpleDateFormat sdfTimeFormat ;
    public static SimpleDateFormat sdfDateTimeFormat ;
    /**
     * Read before getLoginUser and setDateFormat can call TimeZone.setDefault, so it keeps the
     * device's own zone even after the default is switched to the user's zone.
     */
    public static TimeZone deviceTimeZone = null;
    /**
     * Parses and writes dates as "yyyy-MM-dd HH:mm:ss", for example 2021-03-04 17:05:00.
     * serializeNulls makes null fields appear as JSON null instead of being omitted.
     */
    public static Gson gson;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the application uses it, so resources resolve in the
        // locale chosen by LocaleManager from the very start.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can bring back the system locale, so the app's chosen locale is
        // applied again after the superclass has handled the change.
        LocaleManager.setLocale(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before anything else because getContext is used further down, for example by
        // setDateFormat when no user is loaded.
        sContext = this;
        // DAOs are opened before the booking-status and user loads that follow, so those loads run
        // against initialised fields.
        createTableDao();
        allowedBookingStatusArray= AllowedBookingStatus.getAllowedBookingStatus();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Drops any Twilio call data left in preferences by a previous process, so each process
        // starts with an empty store.
        clearExtraDataInSharedPreference ();

        AppEventsLogger.activateApp(this);

        // Captured before getLoginUser runs, because that call can change the default zone.
        deviceTimeZone = TimeZone.getDefault();
        // Loads the stored user, and setDateFormat runs inside getLoginUser whether or not a user
        // is found. The explicit call on the next line still builds the formatters if the load
        // threw and skipped it.
        getLoginUser();
        setDateFormat ();
        JodaTimeAndroid.init(this);
        gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .serializeNulls()
                    .create();
        /*OkHttp*/
        try {
            // Any exception from the builder is printed and swallowed, which leaves client null.
            // CooperInterceptor is added as an application interceptor, so it sees every request
            // made through this client.
            client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MINUTES)
                    .writeTimeout(timeout, TimeUnit.MINUTES)
                    .readTimeout(timeout, TimeUnit.MINUTES)
                    .addInterceptor(new CooperInterceptor(this))
                    .build();
        } catch (Exception e) {
            // Startup continues after this failure.
            e.printStackTrace ();
        }

        //for icon font
        Iconify.with(new MaterialModule());

        // Replaces the SERIF typeface family with the Roboto Medium asset, so views that use serif
        // render in that font.
        TypefaceUtil.overrideFont(this, "SERIF", "fonts/Roboto-Medium.ttf");

        // amplify init

        try {
            // Both plugins have to be added before configure is called. If any step throws
            // AmplifyException, it is printed and startup goes on without Amplify.
            Amplify.addPlugin(new AWSCognitoAuthPlugin()); // Add these lines to add the AWSCognitoAuthPlugin and AWSS3StoragePlugin plugins
            Amplify.addPlugin(new AWSS3StoragePlugin());
            Amplify.configure(getApplicationContext());
        } catch (AmplifyException e) {
            e.printStackTrace();
        }

        // Observe Network connectivity.
        ReactiveNetwork
            .observeNetworkConnectivity (sContext)
            .subscribeOn(Schedulers.io ())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Connectivity>() {
                @Override
                public void accept(Connectivity connectivity) throws Exception {
                    // On CONNECTED, the outcome depends on what the probe last said. If the probe
                    // already reported internet, the banner is cleared. If the probe reported no
                    // internet, the orange banner shows. If the probe has not reported yet,
                    // nothing changes until it does. For example, Wi-Fi joins a captive portal
                    // after the probe returned false, so the result is orange.
                    final NetworkInfo.State state = connectivity.state();
                    Log.i("MainApplication", "observeNetworkConnectivity  " + state);
                    if (state == NetworkInfo.State.CONNECTED) { // network available
                        networkAvailable = true;
                        if ( isConnected ) // pop if true
                        {
                            croutonState  = CroutonState.noBar;
                            MsgWrapper.hideCrouton ();
                            // NetworkChangeReceiver is told the link is back while the probe says
                            // internet works.
                            MainApplication.this.sendBroadcast(new Intent(MainApplication.this.getApplicationContext(), NetworkChangeReceiver.class));
                        } else if (detectorInitialized){ // run 1st time & push if false
                            croutonState  =CroutonState.orangeBar;
                            // A link exists, but the last probe failed, so the banner says there
                            // is no internet rather than no network.
                            MsgWrapper.showNoInternetCrouton ();
                            MainApplication.this.sendBroadcast(new Intent(MainApplication.this.getApplicationContext(), NetworkChangeReceiver.class));
                        }
                    } else {
                        // Every state other than CONNECTED, including CONNECTING, counts as no
                        // network. The red banner shows and no broadcast is sent from this branch.
                        networkAvailable = false;
                        croutonState  =CroutonState.redBar;
                        MsgWrapper.showNoNetworkCrouton ();
                    }
                }
            });

         // Takes the probe's port from its URL. HttpUrl.parse returns null for an unparseable URL,
         // so INTERNET_PROBE must be a valid http or https URL. When the URL has no explicit port,
         // the scheme default is used (80 or 443).
         int port = okhttp3.HttpUrl.parse(RequestWrapper.INTERNET_PROBE).port();
         int initialIntervalInMs = 0;
         // The probe fires immediately (interval 0 for the first run), then every 4000 ms. Each
         // attempt gives up after 4000 ms.
         int intervalInMs = 4000;
         // The full URL string is passed as the host, matching what the walled-garden strategy
         // requests.
         String host = RequestWrapper.INTERNET_PROBE;
         int timeoutInMs = 4000;
         // The walled-garden strategy reports internet only when the response status equals this
         // value. Any other status, such as a captive portal's 200 or 302, counts as offline.
         int httpResponse = 204;

        final DefaultErrorHandler defaultErrorHandler = new DefaultErrorHandler();
        final WalledGardenInternetObservingStrategy walledGardenInternetObservingStrategy
                = new WalledGardenInternetObservingStrategy();

        final InternetObservingSettings settings
                = InternetObservingSettings.builder()
                .initialInterval(initialIntervalInMs)
                .interval(intervalInMs)
                .host(host)
                .port(port)
                .timeout(timeoutInMs)
                .httpResponse(httpResponse)
                .errorHandler(defaultErrorHandler)
                .strategy(walledGardenInternetObservingStrategy)
                .build();

        // The probe runs on the io scheduler, and results arrive on the main thread, so the flags
        // and banners change on one thread together with the link-state callback.
        ReactiveNetwork.observeInternetConnectivity(settings)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isInternetConnected) throws Exception {
                    Log.i("MainApplication", "observeInternetConnectivity  " + isInternetConnected);
                    // Set on every result. The first one switches on the orange-banner branch in
                    // the link-state callback.
                    detectorInitialized = true; // if started
                    if (isInternetConnected) {
                        // Broadcast on every successful probe, not only on a change from offline
                        // to online, so the receiver is notified every four seconds while online.
                        MainApplication.this.sendBroadcast(new Intent(MainApplication.this.getApplicationContext(), NetworkChangeReceiver.class));
                        isConnected = true; // actual
                        croutonState  = CroutonState.noBar;
                        MsgWrapper.hideCrouton ();
                    } else {
                        isConnected = false; // actual
                         // The probe failed, so the banner depends on the last link state. If a
                         // link is up, the orange banner shows and the receiver is told. If no
                         // link is up, the red banner shows and no broadcast is sent.
                         if (networkAvailable) // user has network
                        {
                            MainApplication.this.sendBroadcast(new Intent(MainApplication.this.getApplicationContext(), NetworkChangeReceiver.class));
                            croutonState  = CroutonState.orangeBar;
                            MsgWrapper.showNoInternetCrouton ();
                        } else { // no network
                            croutonState  =CroutonState.redBar;
                            MsgWrapper.showNoNetworkCrouton ();
                        }
                    }
                }
            });
    }

    /**
     * Chooses the formatter patterns and the default zone from the loaded user, or from the
     * customer settings when no user is loaded, then binds the formatters to the resulting
     * default. A user with date format "dd/MM/yyyy" and time format "HH:mm" gets date-time pattern
     * "dd/MM/yyyy HH:mm". If either format is blank or null, all three fall back to the built-in
     * US patterns.
     */
    public static void setDateFormat () {
        Log.i("loginUser","setDateFormat "  );
        if ( loginUser != null ) {
            Log.i("loginUser",loginUser + " setDateFormat"  );

            // A blank or null user zone leaves the default zone as it is, which may be the device
            // zone or a zone set by an earlier call.
            if (loginUser.getUser_time_zone() != null && !loginUser.getUser_time_zone().equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser(loginUser.getUser_time_zone());
            }

            // The user's patterns are used only when both are present, so the date, time and
            // date-time formatters always share one source.
            if ( loginUser.getDate_format()!= null && !loginUser.getDate_format().equalsIgnoreCase("") && loginUser.getTime_format()!= null && !loginUser.getTime_format().equalsIgnoreCase("") ) {
                    sdfDateFormat  = new SimpleDateFormat (loginUser.getDate_format(), Locale.US);
                    sdfTimeFormat  = new SimpleDateFormat (loginUser.getTime_format(), Locale.US);
                    // The combined pattern is the date pattern, one space, then the time pattern,
                    // matching how the defaults below are built.
                    sdfDateTimeFormat = new SimpleDateFormat(loginUser.getDate_format()+ " "+loginUser.getTime_format(), Locale.US);

                    Log.i("loginUser",loginUser.getTime_format() + " setDateFormat" );
            } else {
               sdfDateFormat  = new SimpleDateFormat ("EEE, MMM d, yyyy", Locale.US);
               sdfTimeFormat  = new SimpleDateFormat ("hh:mm a", Locale.US);
               sdfDateTimeFormat = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", Locale.US);
            }

        } else {
             sdfDateFormat = new SimpleDateFormat ("EEE, MMM d, yyyy", Locale.US);
             sdfTimeFormat = new SimpleDateFormat ("hh:mm a", Locale.US);
             sdfDateTimeFormat = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", Locale.US);

            // Use the customer's stored timezone if one exists
            String customer_timezone = getContext().getSharedPreferences("CUSTOMER_SETTING", 0).getString("time_zone", "");

            if (!customer_timezone.equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser(customer_timezone);
            }
        }

        // The zone is taken at this moment. A later TimeZone.setDefault, such as
        // setDatabaseTimeZone, does not affect these formatters until setDateFormat runs again.
        sdfDateFormat.setTimeZone(TimeZone.getDefault());
        sdfTimeFormat.setTimeZone(TimeZone.getDefault()); // set to desired time zone
        sdfDateTimeFormat.setTimeZone(TimeZone.getDefault());
    }
    // this function will create all the table Dao
    private void createTableDao()
    {
        // getHelper returns the shared DatabaseHelper. Each DAO below is requested in its own try
        // block, so a failure on one table is logged and leaves only that field null, while the
        // remaining tables are still opened.
        DatabaseHelper db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            userDao = db.getDao(User.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO userDao", e);
        }

        try {
            customerDao = db.getDao(Customer.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerDao", e);
        }

        try {
            bookingStatusCountDao = db.getDao(BookingStatusCount.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingStatusCountDao", e);
        }

        try {
            bookingDao = db.getDao(Booking.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDao", e);
        }

        try {
            estimateDao = db.getDao(Estimate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO estimateDao", e);
        }

        try {
            invoiceDao = db.getDao(Invoice.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO invoiceDao", e);
        }

        try {
            bookingServiceDao = db.getDao(BookingService.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceDao", e);
        }

        try {
            serviceattributeDao = db.getDao(ServiceAttribute.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceattributeDao", e);
        }

        try {
            serviceattributevalueDao = db.getDao(ServiceAttributeValue.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceattributevalueDao", e);
        }

        try {
            allowedBookingStatusDao = db.getDao(AllowedBookingStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allowedBookingStatusDao", e);
        }

        try {
            bookingStatusDao = db.getDao(BookingStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingStatusDao", e);
        }

        try {
            allPropertyTypeDao = db.getDao(AllPropertyType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allPropertyTypeDao", e);
        }

        try {
            bookingMultipleDaysDao = db.getDao(BookingMultipleDays.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingMultipleDaysDao", e);
        }

        try {
            allNotificationDao = db.getDao(AllNotification.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allNotificationDao", e);
        }
        try {
            contractorServicesDao = db.getDao(ContractorServices.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorServicesDao", e);
        }

        try {
           contractorAttributeDao  = db.getDao(ContractorAttribute.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorAttributeDao", e);
        }

        try {
            contractorAttributeListValueDao = db.getDao(ContractorAttributeListValue.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorAttributeListValueDao", e);
        }

        try {
            bookingAttendanceeDao = db.getDao(BookingAttendancee.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingAttendanceeDao", e);
        }

        try {
            paymentsDao = db.getDao(Payments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO paymentsDao", e);
        }

        try {
            refundsDao = db.getDao(Refunds.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO refundsDao", e);
        }

        try {
            unavailableDao = db.getDao(Unavailable.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO unavailableDao", e);
        }

        try {
            paymentTypeDao = db.getDao(PaymentType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO paymentTypeDao", e);
        }

        try {
            complaintsDao = db.getDao(Complaint.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO complaintsDao", e);
        }

        try {
            complaintTypeDao = db.getDao(ComplaintType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO complaintTypeDao", e);
        }

        // Each block stands alone, so the order in which DAOs are created does not matter.
        try {
            rejectedOptionsDao = db.getDao(RejectedOptions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedOptionsDao", e);
        }

        try {
            rejectQuestionsDao = db.getDao(RejectQuestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectQuestionsDao", e);
        }

        try {
            rejectedAnswersDao = db.getDao(RejectedAnswers.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedAnswersDao", e);
        }

        try {
            rejectedVisitAnswersDao = db.getDao(RejectedVisitAnswers.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedVisitAnswersDao", e);
        }
        // image tag
        try {
            ImageDao = db.getDao(Image.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageDao", e);
        }
        try {
            ImageTagDao = db.getDao(ImageTag.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageTagDao", e);
        }

        try {
            ImageOfflineDao = db.getDao(ImageOffline.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageOfflineDao", e);
        }
        try {
            contractorDiscussionDao = db.getDao(ContractorDiscussion.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorDiscussionDao", e);
        }

        try {
            bookingDashboardDao = db.getDao(BookingDashboard.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDashboardDao", e);
        }

        try {
            customerContactDao = db.getDao(CustomerContact.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerContactDao", e);
        }
        try {
            serviceAvailabilityItemDao = db.getDao(ServiceAvailabilityItem.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceAvailabilityItemDao", e);
        }
        try {
            rejectedQuestionsCommentsDao = db.getDao(RejectedQuestionsComments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedQuestionsCommentsDao", e);
        }
        try {
            rejectedVisitCommentsDao = db.getDao(RejectedVisitComments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedVisitCommentsDao", e);
        }
        try {
            // CustomerPlaceHistory belongs to the customer package but is opened through the same
            // DatabaseHelper as every other table.
            customerPlaceHistoryDao = db.getDao(CustomerPlaceHistory.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerPlaceHistoryDao", e);
        }
        try {
            appOnBoardingDao = db.getDao(AppOnBoarding.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO appOnBoardingDao", e);
        }
        try {
            bookingContractorPaymentDao = db.getDao(BookingContractorPayment.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingContractorPaymentDao", e);
        }
        try {
            smsJobStatusDao = db.getDao(SmsJobStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO smsJobStatusDao", e);
        }
        try {
            uploadedImageDao = db.getDao(UploadedImage.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO uploadedImageDao", e);
        }
        try {
            assignBookingNotificationDao = db.getDao(AssignBookingNotification.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO assignBookingNotificationDao", e);
        }
        try {
            // ServiceRates comes from the API response package but is still mapped as a table
            // through the same helper.
            serviceRatesDao = db.getDao(ServiceRates.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceRatesDao", e);
        }
        try {
            contractorServicesCategoriesDao = db.getDao(ContractorServicesCategories.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorServicesCategoriesDao", e);
        }
        try {
            servicesProductsDao = db.getDao(ServicesProducts.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO servicesProductsDao", e);
        }
        try {
            servicesTaxRatesDao = db.getDao(ServicesTaxRate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO servicesTaxRatesDao", e);
        }

        try {
            bookingServiceProductsDao = db.getDao(BookingServiceProducts.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceProductsDao", e);
        }
        try {
            settingDao = db.getDao(Setting.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO settingDao", e);
        }

        try {
            updateBookingQuestionsDao = db.getDao(UpdateBookingQuestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingQuestionsDao", e);
        }

        try {
            updateBookingOptionsDao = db.getDao(UpdateBookingOptions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingOptionsDao", e);
        }

        try {
            updateBookingAnswerDao = db.getDao(UpdateBookingAnswer.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingOptionsDao", e);
        }

        try {
            questionFormsDao = db.getDao(QuestionForms.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO questionFormsDao", e);
        }

        try {
            answerAttachmentDao = db.getDao(AnswerAttachment.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO answerAttachmentDao", e);
        }

        try {
           bookingAddressDao = db.getDao(BookingAddress.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingAddressDao", e);
        }

        try {
            businessAddressDao = db.getDao(BusinessAddress.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO businessAddressDao", e);
        }

        try {
            bookingSelectedPropertiesDao = db.getDao(BookingSelectedProperties.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingSelectedPropertiesDao", e);
        }
        try {
            // This field and the two bookingTimeSuggestions and bookingJobRequestMultipleDays
            // fields lack the Dao suffix, but they hold DAOs like the others.
            bookingDifferentTaxRate = db.getDao(BookingDifferentTaxRate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDifferentTaxRate", e);
        }
        try {
            bookingTodayScheduledVisitJobStatusDao = db.getDao(BookingTodayScheduledVisitJobStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingTodayScheduledVisitJobStatusDao", e);
        }

        try {
            customerCustomFieldsDao = db.getDao(CustomerCustomField.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerCustomFieldsDao", e);
        }

        try {
            customerCustomFieldValuesDao = db.getDao(CustomerCustomFieldValues.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerCustomFieldValuesDao", e);
        }

        try {
            bookingServiceIdsWithCloneDao = db.getDao(BookingServiceIdsWithClone.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceIdsWithCloneDao", e);
        }
        try {
            serviceTechniciansDao = db.getDao(ServiceTechnicians.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ServiceTechniciansDao", e);
        }
        try {
            bookingMultipleDaysSubworkerDao = db.getDao(BookingMultipleDaysSubworker.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingMultipleDaysSubworkerDao", e);
        }
        try {
            bookingTimeSuggestions = db.getDao(BookingTimeSuggestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingTimeSuggestions", e);
        }
        try {
            bookingJobRequestMultipleDays = db.getDao(BookingJobRequestMultipleDays.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingJobRequestMultipleDays", e);
        }
    }


    /**
     * Case-insensitive linear scan that returns the first status whose name matches. For example,
     * "completed" matches a status named "Completed". A null or empty name, or a list that has not
     * been loaded, returns null, as does a name with no match.
     */
    public static AllowedBookingStatus getAllowedBookingStatusByName(String name) {
        if ( name != null && name.length() != 0  && allowedBookingStatusArray != null )
        {
            for (AllowedBookingStatus allowedBookingStatus : allowedBookingStatusArray )
            {
                if ( name != null && name.equalsIgnoreCase(allowedBookingStatus.getName()) )
                {
                    return allowedBookingStatus;
                }
            }
        }
        return null;
    }

    /**
     * Both name and type are compared case-insensitively, and the first status matching both is
     * returned. type must be non-null whenever name is non-empty and the list is loaded, because
     * it is dereferenced for every entry scanned.
     */
    public static AllowedBookingStatus getAllowedBookingStatusByNameAndType(String name,String  type) {
        if ( name != null && name.length() != 0 )
        {
            if ( allowedBookingStatusArray != null )
            {
                for (AllowedBookingStatus allowedBookingStatus : allowedBookingStatusArray )
                {
                    if ( name.equalsIgnoreCase(allowedBookingStatus.getName()) && type.equalsIgnoreCase(allowedBookingStatus.getType()) )
                    {
                        return allowedBookingStatus;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext()
    {
        return sContext;
    }


    /**
     * Changes the JVM-wide default zone, which affects every later date operation that uses the
     * default. TimeZone.getTimeZone returns GMT for an unrecognised ID, so a bad stored value
     * silently sets GMT.
     */
    public static void setDefaultTimeZoneFromUser (String timeZone) {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        TimeZone.setDefault(tz);
    }

    /**
     * "GMT+00" resolves to a zero-offset zone. setDefaultTimeZone applies the user's or customer's
     * zone again afterwards. Formatters already built keep the zone they were given.
     */
    public static void setDatabaseTimeZone () {
        TimeZone tz = TimeZone.getTimeZone("GMT+00");
        TimeZone.setDefault(tz);
    }

    /**
     * Uses the same zone choice as setDateFormat but does not rebuild the formatters. When no zone
     * is stored, the default stays whatever it currently is, for example the zero-offset zone left
     * by setDatabaseTimeZone.
     */
    public static void setDefaultTimeZone () {
        if ( MainApplication.loginUser != null ) {
            if (MainApplication.loginUser.getUser_time_zone() != null && !MainApplication.loginUser.getUser_time_zone().equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser (MainApplication.loginUser.getUser_time_zone());
            }
        } else {
            String customer_timezone = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0).getString("time_zone", "");
            if (customer_timezone != null && !customer_timezone.equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser (customer_timezone);
            }
        }
    }

    /** Login user data*/
    public static User loginUser;

    /**
     * Loads the user lazily and rebuilds the formatters after each load. When the database has no
     * user, loginUser stays null, so every call repeats the load and the formatter rebuild.
     * Exceptions are printed and null is returned.
     */
    public static User getLoginUser() {
        try {
            if (loginUser == null) {
                loginUser = User.getUserDataBase ();
                setDateFormat ();
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }

        return loginUser;
    }

    /**
     * Only replaces the reference. The zone and formatters are not updated until setDateFormat or
     * setDefaultTimeZone runs.
     */
    public static void setLoginUser(User loginUser) {
        MainApplication.loginUser = loginUser;
    }

    /**
     * Picks the first non-empty key in this order: the signed-in user's key, the key in the
     * customer settings preferences, then the bundled string resource. For a customer session with
     * no stored key, the lookup falls through to geo_api_key.
     */
    public static String getGoogleMapsAPIKey() {
        String googleMapAPI = "";
        if (getLoginUser() != null) {
            googleMapAPI = getLoginUser().getGoogle_maps_api_key_for_mobile();
            Log.i("MainApplication", "googleMapAPI Fieldworker " + googleMapAPI);
        } else {
            googleMapAPI = sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0).getString("google_maps_api_key_for_mobile", "");
            Log.i("MainApplication", "googleMapAPI customer guest or account or booking num " + googleMapAPI);
        }
        if (googleMapAPI == null || googleMapAPI.equalsIgnoreCase("")) {
            Log.i("MainApplication", "googleMapAPI default from string recourse " + googleMapAPI);
            googleMapAPI = sLastActivity.getString(R.string.geo_api_key);
        }
        return googleMapAPI;
    }


    /**
     * Static holders for the current Twilio call and pending invite. Nothing in this class assigns
     * them, so they stay null until other code sets them.
     */
    public static Call mTwilioConnection = null;
    public static CallInvite mActiveCallInvite = null;
    private static final String TWILLIO_EXTRA_DATA_PREFERENCES_NAME = "TwilioCallPreferences";


    /**
     * Empties the whole Twilio preferences file. apply writes to disk asynchronously, and the
     * in-memory store is already empty when apply returns.
     */
    private void clearExtraDataInSharedPreference () {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(TWILLIO_EXTRA_DATA_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= prefs.edit();
        editor.clear();
        editor.apply();
    }



    /**
     * Does nothing unless the last probe reported internet. The token request runs on a new thread
     * so the blocking network call stays off the caller's thread. Exceptions thrown inside that
     * thread are not caught by the surrounding try, which only covers starting it.
     */
    public static void retrieveTwilioAccessTokenAndRegisterForReceivingCalls() {

      try {
          if (isConnected) {
                  new Thread(new Runnable() {
                      public void run() {
                          // Returns early without a signed-in user or with a blank access token,
                          // since the Twilio token request needs that token.
                          if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null || MainApplication.getLoginUser().getAccess_token().equalsIgnoreCase(""))
                              return;
                          String twilioAccessToken = RequestWrapper.getTwilioAccessToken(MainApplication.getLoginUser().getAccess_token(), -1, "contractor", 0);
                          // The user is checked again after the blocking request, because
                          // loginUser can change while the request runs. A null token also ends
                          // the attempt.
                          if (twilioAccessToken == null || MainApplication.getLoginUser() == null)
                              return;
                          // The token is saved on the user and persisted before registration, so
                          // it is kept even if registration then fails.
                          MainApplication.getLoginUser().setTwilio_access_token(twilioAccessToken);
                          User.saveTwilioAccessToken(MainApplication.getLoginUser());
                          registerForCallInvites(twilioAccessToken, MainApplication.getContext());
                      }
                  }).start();
         }
      } catch (Exception e) {
          e.printStackTrace ();
      }
    }



    /**
     * Returns silently when the last probe reported no internet, when the token is null or blank,
     * or when the token contains the server's "no twilio account" text. Otherwise the FCM token is
     * fetched asynchronously, and Voice.register is called from its completion callback.
     */
    public static void registerForCallInvites( final String accessToken,final  Context context) {

      try {
          if ( isConnected ) {
              // Rejects a response whose text contains this message, so a server message is never
              // treated as a Twilio token.
              if ( accessToken != null && !accessToken.trim().equalsIgnoreCase("") && !accessToken.contains("there is no twilio account for this company") )
              {
                  Log.i("TwilioRegister","registerForCallInvites");

                  FirebaseMessaging.getInstance().getToken()
                          .addOnCompleteListener(new OnCompleteListener<String>() {
                              @Override
                              public void onComplete(Task<String> task) {
                                  // A failed FCM token fetch is logged and registration is
                                  // skipped. The stored registration flag is left as it was.
                                  if (!task.isSuccessful()) {
                                      Log.w("MainApplication", "Fetching FCM registration token failed", task.getException());
                                      return;
                                  }

                                  // Get the token
                                  final String token = task.getResult ();
                                  Log.i("MainApplication", "Registering with FCM");
                                  Voice.register(accessToken, Voice.RegistrationChannel.FCM, token /*fcmToken*/, registrationListener(context));

                              }
                          });
              }
          }
      } catch (Exception e) {
          e.printStackTrace ();
      }
    }


    /**
     * Stores whether registration succeeded as a boolean preference, true in onRegistered and
     * false in onError, so the last outcome is what the preference holds.
     */
    private static RegistrationListener registrationListener(final Context context) {
        return new RegistrationListener () {
            @Override
            public void onRegistered(final String accessToken, final String fcmToken) {
                Log.d("MainApplication", "Successfully registered FCM " + fcmToken);
                SharedPreferenceConstant.setRegisteredReceivingIncomingCall(context,true);
            }

            @Override
            public void onError(final RegistrationException registrationException, final String accessToken, final String fcmToken) {
                SharedPreferenceConstant.setRegisteredReceivingIncomingCall(context,false);
                // Locale.US keeps the error code in ASCII digits, giving text such as
                // "Registration Error: <code>, <message>".
                String message = String.format(Locale.US, "Registration Error: %d, %s", registrationException.getErrorCode(), registrationException.getMessage());
                Log.e("MainApplication", message);
                registrationException.printStackTrace();
            }
        };
    }

}
