/*
 * Stand-in for the app's backend server, which is not part of the project: the data it holds and
 * one handler per endpoint that au.jallemex.app.api.RequestWrapper calls. Callers hold the lock on
 * this object.
 */
package au.jallemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the data file's JSON in memory and answers each API path from it. Handlers change the
 * parsed objects in place, so every later call on this object sees the change, and nothing here
 * writes the file back. Access tokens, reset codes, synced booking ids and uploaded files live
 * only in the maps below. Every new row of any kind takes its id from the one counter, nextId.
 */
class Backend {

    /**
     * Every time stored or compared here is text in this shape, so the text order of two such
     * times is also their time order; jobStatuses relies on that when it sorts.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** "@day+2 09:30" in the data file: that time, two days from the day the server starts. */
    private static final Pattern DAY_OFFSET = Pattern.compile("@day([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?");
    /** The bookings list (BookingActivity) pages by 20. */
    private static final int LIST_PAGE_SIZE = 20;
    /**
     * Sent as a plain 401 body for the Twilio token path, and inside a JSON answer with authrezed
     * false for the other paths that need a sign-in.
     */
    private static final String NOT_AUTHORISED = "You are not signed in. Please sign in again.";

    /**
     * The whole parsed file. The fields below are objects and arrays inside it, not copies, so a
     * change through any of them is a change to this tree.
     */
    private final JsonObject data;
    private final JsonObject company;
    private final JsonArray accounts;
    private final JsonArray customers;
    private final JsonArray bookings;
    private final JsonObject tables;
    private final ZoneId zone;
    /**
     * The page size for api/bookings/page, from the file's page_size or 20; the filtered list uses
     * LIST_PAGE_SIZE instead.
     */
    private final int pageSize;
    /**
     * Used only to draw the six-digit password reset codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Maps each token to its account. login adds one per sign-in and leaves older ones valid, so
     * an account can hold several; changePassword drops all of an account's tokens at once.
     */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /**
     * Maps each pending reset code to its account. sendCode removes an account's earlier code
     * before adding a new one, and changePassword removes the code it used.
     */
    private final Map<String, JsonObject> resetCodes = new HashMap<>();
    /**
     * The booking ids each account has reported as stored, read by api/bookings/updated. It is
     * keyed by identity because Gson's JsonObject hashes by content, and an account's content
     * changes as records are added to it, which would lose its entry in a HashMap.
     */
    private final Map<JsonObject, Set<Integer>> synced = new IdentityHashMap<>();
    /**
     * Uploaded bytes by store path, as upload names them. They are served back under files/, and
     * every handler that takes paths checks them here.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * One counter for the new ids of bookings, visits, images, people, links and the rest, so no
     * two new rows share an id. It starts at the file's next_id or 10000 and only grows.
     */
    private int nextId;

    /**
     * Fails with IOException on an unreadable file. The file needs a non-empty accounts array and
     * a bookings array here, and company, customers and tables for the handlers.
     */
    Backend(Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        company = data.getAsJsonObject("company");
        accounts = data.getAsJsonArray("accounts");
        customers = data.getAsJsonArray("customers");
        bookings = data.getAsJsonArray("bookings");
        tables = data.getAsJsonObject("tables");
        pageSize = data.has("page_size") ? data.get("page_size").getAsInt() : 20;
        // The first account must have a user object. A missing user_time_zone reads as empty text
        // and so picks the system zone.
        String zoneName = string(accounts.get(0).getAsJsonObject().getAsJsonObject("user"), "user_time_zone");
        zone = zoneName.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zoneName);
        nextId = data.has("next_id") ? data.get("next_id").getAsInt() : 10000;
        // Resolves every @day string in the whole tree against today in that zone, before anything
        // reads dates.
        resolveDays(data, LocalDate.now(zone));
        for (JsonElement booking : bookings) {
            JsonObject base = baseVisit(booking.getAsJsonObject());
            // A booking without its own booking_start takes booking_start and booking_end from its
            // base visit's dateStart and dateEnd. A booking that has booking_start keeps its
            // values, and one with no base visit gets neither.
            if (base != null && !booking.getAsJsonObject().has("booking_start")) {
                booking.getAsJsonObject().add("booking_start", base.get("dateStart"));
                booking.getAsJsonObject().add("booking_end", base.get("dateEnd"));
            }
        }
    }

    /**
     * Routes one call by path. It returns a JsonObject, a bare String or a StandInServer.Answer,
     * or null for any path none of the switches knows. Sign-in, reset, connectivity, directions
     * and file paths are answered before the account check. Every later path needs c.account, and
     * the profile paths are handed the account's profile object.
     */
    Object dispatch(StandInServer.Call c) {
        switch (c.path) {
            case "generate_204":
                // An empty body with status 204, the answer a connectivity probe expects.
                return new StandInServer.Answer(204, "text/plain", new byte[0]);
            case "maps/api/directions/json":
                return Directions.answer(c);
            case "api/login":
                return login(c);
            case "api/password/send-code":
                return sendCode(c);
            case "api/password/check-code":
                return checkCode(c);
            case "api/password/change":
                return changePassword(c);
        }
        // substring(6) strips "files/", so files/company7/img10042.jpg looks up
        // company7/img10042.jpg in the store, and an unknown path gives null. Files are served
        // without a sign-in because this comes before the account check.
        if (c.path.startsWith("files/")) {
            byte[] file = files.get(c.path.substring(6));
            return file == null ? null : new StandInServer.Answer(200, "application/octet-stream", file);
        }
        // No account was resolved for the call, so it is not signed in.
        if (c.account == null) {
            // The token path gets a plain-text 401; the others get a JSON answer with authrezed
            // false and is_success false.
            if (c.path.equals("api/twilio/access-token")) {
                return new StandInServer.Answer(401, "text/plain", NOT_AUTHORISED.getBytes(StandardCharsets.UTF_8));
            }
            JsonObject answer = message(false, "error", NOT_AUTHORISED);
            answer.addProperty("is_success", false);
            return answer;
        }
        // startsWith also takes in google-calendar/Sync_successful, which profile answers.
        if (c.path.startsWith("api/profile/") || c.path.startsWith("google-calendar") || c.path.equals("api/country/states")) {
            return profile(c, c.account.getAsJsonObject("profile"));
        }
        switch (c.path) {
            case "api/sync/table":
                return syncTable(c);
            case "api/image-tags":
                // result deep-copies the table, so the answer does not share the held one.
                return result(tables.get("image-tags"));
            case "api/user/date-time-settings": {
                JsonObject answer = message(true, "success", "");
                answer.addProperty("user_time_zone", string(user(c.account), "user_time_zone"));
                return answer;
            }
            case "api/user/timezone":
                return changeTimeZone(c);
            case "api/twilio/access-token":
                // Answers with bare text, not JSON: the company's twilio_account, a dot and a
                // random UUID. When the company has no twilio_account, or it is JSON null, the
                // answer is a message instead.
                return company.has("twilio_account") && !company.get("twilio_account").isJsonNull()
                        ? company.get("twilio_account").getAsString() + "." + UUID.randomUUID()
                        : "there is no twilio account for this company";
            case "api/fcm/register":
            case "api/fcm/register-office-user":
                // Both paths store registration_id and os, with a created time, in the account's
                // registrations list.
                return record(c.account, "registrations", c, "registration_id", "os");
            case "api/customer/sms":
                return sms(c);
            case "api/email/send": {
                // The mail is only recorded on the account's emails list, with its fields as sent;
                // msg then replaces record's "Saved".
                JsonObject answer = record(c.account, "emails", c, "id", "type", "to", "cc", "subject", "body", "pdf_attachment", "attachment_full_path");
                answer.addProperty("msg", "Sent Successfully");
                return answer;
            }
            case "api/booking/customer-signature":
                return signature(c);
            case "api/company/cancellation-policy": {
                JsonObject answer = new JsonObject();
                // Copied as held; when the company has no cancelation_policy, the field is JSON
                // null.
                answer.add("cancelation_policy", company.get("cancelation_policy"));
                return answer;
            }
            case "api/bookings/page":
                // The sync list pages by the file's page size and the filtered list by
                // LIST_PAGE_SIZE; both take the page number from the form.
                return bookingsPage(workerBookings(c.account), c.getInt("page"), pageSize);
            case "api/bookings/by-type":
                return bookingsPage(bookingsOfType(c.account, c.get("type")), c.getInt("page"), LIST_PAGE_SIZE);
            case "api/bookings/updated":
                return updatedBookings(c);
            case "api/bookings/synced": {
                // booking_ids is a JSON array as text, such as [12,15]. The ids join the account's
                // set, which only grows, and api/bookings/updated leaves them out from then on.
                Set<Integer> ids = synced.computeIfAbsent(c.account, k -> new HashSet<>());
                for (JsonElement id : JsonParser.parseString(c.get("booking_ids")).getAsJsonArray()) {
                    ids.add(id.getAsInt());
                }
                return message(true, "success", "Synced");
            }
            case "api/tracking/location":
                return record(c.account, "locations", c, "lat", "lon");
            case "api/activity-log":
                return record(c.account, "activity_log", c, "action_name", "booking_id", "visit_id", "lat", "lon", "distance");
            case "api/booking/visits/accept-decline":
                return acceptDecline(c);
            case "api/visit/job-status":
                return jobStatus(c);
            case "api/visit/notify-customer":
                return notifyCustomer(c);
            case "api/visit/edit":
                return editVisit(c);
            case "api/visit/job-statuses":
                return jobStatuses(c);
            case "api/booking/address/save":
                return saveAddress(c);
            case "api/booking/status":
                return bookingStatus(c);
            case "api/booking/save-offline":
                return saveOffline(c);
            case "api/attendance/check-in":
            case "api/attendance/check-out":
                return attendance(c);
            case "api/unavailable/add":
            case "api/unavailable/update":
            case "api/unavailable/delete":
                return unavailable(c);
            case "api/files/upload":
                return upload(c);
            case "api/booking/photos/add":
                return addPhotos(c);
            case "api/service/price": {
                // The service's own unit price counts until the worker changes the one sent.
                JsonObject service = service(c.getInt("service_id"));
                // Example: with is_unit_price_changed 0 and a service unit_price of 40, 40 is used
                // whatever the form sends, while a service with no unit_price uses the sent one.
                // Empty attributes text is read as an empty list.
                return service == null ? message(true, "error", "Service not found")
                        : result(price(service, c.getInt("rate_id"), c.get("quantity"),
                        c.getFlag("is_unit_price_changed") || string(service, "unit_price").isEmpty() ? c.get("unit_price") : string(service, "unit_price"),
                        c.getFlag("consider_min_price"), JsonParser.parseString(c.get("attributes").isEmpty() ? "[]" : c.get("attributes")).getAsJsonArray()));
            }
            case "api/booking/add":
                return addBooking(c);
            case "api/booking/answer-images/add":
                return addAnswerImages(c);
            case "api/booking/images": {
                JsonObject booking = ownBooking(c);
                // A booking that is not the worker's gives an error; otherwise result copies the
                // list.
                return booking == null ? message(true, "error", "Booking not found") : result(list(booking, "images"));
            }
            case "api/booking/images/delete":
                return deleteImage(c);
            case "api/booking/time-suggestions":
                return timeSuggestions(c);
            case "api/booking/discount":
                return discount(c);
            case "api/booking/contractor-payment": {
                JsonObject booking = ownBooking(c);
                JsonObject share = new JsonObject();
                // A booking that is not the worker's gives a zero share, no payments and type
                // error, still as a signed-in answer.
                share.addProperty("contractor_share", booking == null ? 0 : intOf(booking, "contractor_share"));
                share.add("contractor_payments", booking == null ? new JsonArray() : list(booking, "contractor_payments").deepCopy());
                JsonObject answer = message(true, booking == null ? "error" : "success", "");
                answer.add("contractorShare", share);
                return answer;
            }
            case "api/booking/assign-invoice":
                return assignInvoice(c);
            case "api/customer/properties": {
                JsonObject booking = ownBooking(c);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", booking != null);
                // The properties come from the booking's view, so they are those of the customer
                // joined by customer_id.
                answer.add("customerProperities", booking == null ? new JsonArray() : list(bookingView(booking).getAsJsonObject("customer"), "properties"));
                return answer;
            }
            case "api/customer/addresses":
                return customerAddresses(c.getInt("customer_id"));
            case "api/customer/property/save":
                return saveCustomerProperty(c);
            case "api/discussion/list": {
                JsonArray discussion = discussion(c.account, c.get("type"), c.getInt("id"));
                // null means the discussion is not the worker's; the answer then holds an empty
                // list.
                JsonObject answer = result(discussion == null ? new JsonArray() : discussion);
                answer.add("conversation_users", new JsonArray());
                // result has already copied the messages, so the answer shows their read values as
                // they were. Only the held messages are marked read here, and conversation then
                // stops counting them as unread.
                if (discussion != null) {
                    for (JsonElement message : discussion) {
                        message.getAsJsonObject().addProperty("read", 1);
                    }
                }
                return answer;
            }
            case "api/discussion/add":
            case "api/contractor-discussion/add":
                return addDiscussion(c);
            case "api/messages/conversations":
                return conversations(c.account);
            default:
                // Any other path gives null.
                return null;
        }
    }

    // ---- accounts

    JsonObject findAccount(String email) {
        // Returns the first account whose email equals the given one, ignoring case, or null when
        // none does. Only the given email is trimmed, so a stored email with surrounding spaces
        // never matches.
        for (JsonElement account : accounts) {
            if (string(account.getAsJsonObject(), "email").equalsIgnoreCase(email.trim())) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject findAccountByToken(String token) {
        // A null or unknown token gives null. A token from login stays valid until changePassword
        // clears the account's tokens.
        return token == null ? null : tokens.get(token);
    }

    String codeFor(String email) {
        // Returns the pending code of the account with this email, compared ignoring case and
        // without trimming, or null when it has none.
        for (Map.Entry<String, JsonObject> entry : resetCodes.entrySet()) {
            if (string(entry.getValue(), "email").equalsIgnoreCase(email)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static JsonObject user(JsonObject account) {
        return account.getAsJsonObject("user");
    }

    private int userId(JsonObject account) {
        // Throws when the user has no user_id. Every ownership check on visits goes through here.
        return user(account).get("user_id").getAsInt();
    }

    /** The user as the app stores it: the company's settings and flags with the user's own fields over them. */
    private JsonObject userView(JsonObject account, String token) {
        // Starting from a copy of the settings lets user fields of the same name win: a setting
        // and a user field both named include_tax give the user's value. company_id, company_name
        // and access_token are written last, so they win over both.
        JsonObject view = company.getAsJsonObject("settings").deepCopy();
        for (Map.Entry<String, JsonElement> field : user(account).entrySet()) {
            view.add(field.getKey(), field.getValue().deepCopy());
        }
        view.addProperty("company_id", company.get("id").getAsInt());
        view.addProperty("company_name", company.get("name").getAsString());
        view.addProperty("access_token", token);
        return view;
    }

    private Object login(StandInServer.Call c) {
        // The email is trimmed and the password compared exactly. An empty value in either gives
        // the first error before any lookup.
        String email = c.get("email").trim();
        String password = c.get("password");
        if (email.isEmpty() || password.isEmpty()) {
            return message(true, "error", "Please enter your e-mail and password.");
        }
        JsonObject account = findAccount(email);
        // An unknown email and a wrong password get the same message.
        if (account == null || !account.get("password").getAsString().equals(password)) {
            return message(true, "error", "The e-mail or password is incorrect.");
        }
        // A UUID without its four dashes: 32 hex characters. Each sign-in makes a new one, and
        // earlier ones stay in tokens.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        JsonObject answer = message(true, "success", "Signed in");
        answer.add("user", userView(account, token));
        return answer;
    }

    private Object sendCode(StandInServer.Call c) {
        JsonObject account = findAccount(c.get("email"));
        if (account == null) {
            return message(true, "error", "There is no account with this e-mail.");
        }
        // The account's earlier code is dropped first, so each account keeps one pending code.
        // values().remove removes a single entry, which is enough while that holds.
        resetCodes.values().remove(account);
        // Six digits with leading zeros: nextInt gives 0 to 999999, so 4217 becomes 004217. It is
        // only held in resetCodes, and codeFor reads it back by email.
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(code, account);
        return message(true, "success", "A verification code was sent to " + string(account, "email"));
    }

    private Object checkCode(StandInServer.Call c) {
        // This only checks the code, which stays pending so changePassword can use it afterwards.
        // universal_login reads is_universal_user from the user view, so a company setting of that
        // name counts when the user has none. The view is dropped once the flag is read, so its
        // empty token goes nowhere.
        JsonObject account = resetCodes.get(c.get("verification_code").trim());
        if (account == null) {
            return message(true, "error", "The verification code is not valid.");
        }
        JsonObject answer = message(true, "success", "The code is valid.");
        answer.addProperty("universal_login", flag(userView(account, ""), "is_universal_user") ? 1 : 0);
        return answer;
    }

    private Object changePassword(StandInServer.Call c) {
        // The code is checked first, then the new password, before anything changes. After the
        // change the code is removed, so one code allows one change, and every token of the
        // account is dropped, so each of its sessions must sign in again.
        JsonObject account = resetCodes.get(c.get("verification_code").trim());
        if (account == null) {
            return message(true, "error", "The verification code is not valid.");
        }
        if (c.get("new_password").isEmpty()) {
            return message(true, "error", "Please enter a new password.");
        }
        account.addProperty("password", c.get("new_password"));
        resetCodes.remove(c.get("verification_code").trim());
        tokens.values().removeIf(account::equals);
        return message(true, "success", "Your password was changed.");
    }

    private Object changeTimeZone(StandInServer.Call c) {
        // The id must be one that Java's TimeZone knows, such as Australia/Sydney. Only the user's
        // field changes; the server's own zone stays the one read at start.
        String id = c.get("timezone");
        if (!java.util.Arrays.asList(TimeZone.getAvailableIDs()).contains(id)) {
            return message(true, "error", "Unknown time zone " + id);
        }
        user(c.account).addProperty("user_time_zone", id);
        return message(true, "success", "Your time zone is now " + id);
    }

    // ---- the worker's profile

    /** The contact fields a profile form sends, stored under the names the profile read gives them. */
    private static final String[][] CONTACT_FIELDS = {{"email1", "email1"}, {"email2", "email2"}, {"email3", "email3"},
            {"mobile1", "mobile1updated"}, {"mobile2", "mobile2updated"}, {"mobile3", "mobile3updated"}, {"phone1", "phone1updated"},
            {"phone2", "phone2updated"}, {"phone3", "phone3updated"}, {"fax", "fax"}, {"unit_lot_number", "unit_lot_number"},
            {"street_number", "street_number"}, {"street_address", "street_address"}, {"suburb", "suburb"}, {"state", "state"},
            {"postcode", "postcode"}};

    /**
     * Handles the profile paths on the account's profile object, whose user holds the worker's
     * contact fields. Each answer for a change goes through done, which adds the new
     * profile_completeness.
     */
    private Object profile(StandInServer.Call c, JsonObject profile) {
        JsonObject user = profile.getAsJsonObject("user");
        switch (c.path) {
            case "api/country/states": {
                JsonObject answer = message(true, "success", "");
                // Keyed by the upper-cased country code, so au finds AU, and an unknown code gives
                // an empty list. The states are copied, so the answer does not share the held
                // ones.
                JsonElement states = data.getAsJsonObject("country_states").get(c.get("country_code").toUpperCase());
                answer.add("states", states == null ? new JsonArray() : states.deepCopy());
                return answer;
            }
            case "api/profile/contact": {
                // The numbers are checked before anything is saved, so a refused form changes
                // nothing.
                JsonObject refused = refusedNumbers(c);
                if (refused != null) {
                    return refused;
                }
                saveContact(c, user);
                return done(profile, "Your contact details were saved.");
            }
            case "api/profile/owner/save":
            case "api/profile/subworker/add":
            case "api/profile/subworker/update": {
                boolean owner = c.path.endsWith("owner/save");
                // The owner form sends its name as name and the employee form as display_name. A
                // blank name is refused before the numbers are checked.
                String name = owner ? c.get("name").trim() : c.get("display_name").trim();
                if (name.isEmpty()) {
                    return message(true, "error", "The name is required.");
                }
                JsonObject refused = refusedNumbers(c);
                if (refused != null) {
                    return refused;
                }
                String idField = owner ? "contractor_owner_id" : "subworker_id";
                JsonArray people = list(profile, owner ? "contractorOwner" : "subworkers");
                // The owner form sends its id as id, which is stored as contractor_owner_id; the
                // employee form sends subworker_id under the same name.
                JsonObject person = find(people, idField, c.getInt(owner ? "id" : "subworker_id"));
                if (person == null) {
                    // When no row is found, update and an owner save with a non-zero id are
                    // refused. An owner save with id 0, or an employee add, makes a new row with a
                    // fresh id. An add whose subworker_id matches an existing employee updates
                    // that employee.
                    if (c.path.endsWith("update") || (owner && c.getInt("id") != 0)) {
                        return message(true, "error", "There is no such " + (owner ? "owner." : "employee."));
                    }
                    person = new JsonObject();
                    person.addProperty(idField, nextId++);
                }
                person.addProperty("name", name);
                if (!owner) {
                    person.addProperty("first_name", c.get("first_name"));
                    person.addProperty("last_name", c.get("last_name"));
                    person.addProperty("timezone", c.get("timezone"));
                }
                person.addProperty("country_id", c.getInt("country_id"));
                saveContact(c, person);
                // Only a new row is added; an existing one was changed in place.
                if (!people.contains(person)) {
                    people.add(person);
                }
                JsonObject answer = done(profile, (owner ? "The owner" : "The employee") + " was saved.");
                // A copy, so the answer does not share the held row.
                answer.add("result", person.deepCopy());
                return answer;
            }
            case "api/profile/owner/delete":
                return remove(profile, list(profile, "contractorOwner"), "contractor_owner_id", c.getInt("contractor_owner_id"), "The owner was deleted.");
            case "api/profile/subworker/delete":
                return remove(profile, list(profile, "subworkers"), "subworker_id", c.getInt("subworker_id"), "The employee was deleted.");
            case "api/profile/social-networks/save": {
                if (c.get("url").trim().isEmpty()) {
                    return message(true, "error", "Please enter the link.");
                }
                JsonObject network = null;
                // Matched by social_name ignoring case; when several match, the last one is
                // changed.
                for (JsonElement element : list(profile, "social_networks")) {
                    if (string(element.getAsJsonObject(), "social_name").equalsIgnoreCase(c.get("social_name"))) {
                        network = element.getAsJsonObject();
                    }
                }
                if (network == null) {
                    network = new JsonObject();
                    network.addProperty("social_id", nextId++);
                    network.addProperty("social_name", c.get("social_name"));
                    list(profile, "social_networks").add(network);
                }
                network.addProperty("social_link", c.get("url").trim());
                JsonObject answer = done(profile, "The link was saved.");
                answer.add("socialNetwork", network.deepCopy());
                return answer;
            }
            case "api/profile/social-networks/delete":
                return remove(profile, list(profile, "social_networks"), "social_id", c.getInt("social_id"), "The link was deleted.");
            case "api/profile/agreement/sign": {
                JsonObject agreement = find(list(profile, "contractorAgreements"), "agreement_id", c.getInt("agreement_id"));
                if (agreement == null) {
                    return message(true, "error", "There is no such agreement.");
                }
                // An agreement can be signed only once; signed_date is the current time in the
                // server's zone.
                if (!string(agreement, "signed_date").isEmpty()) {
                    return message(true, "error", "You have already signed this agreement.");
                }
                agreement.addProperty("signed_date", LocalDateTime.now(zone).format(DATE_TIME));
                return message(true, "success", "Thank you for signing the agreement.");
            }
            case "api/profile/attachments/delete":
                // Looks through the licence documents, then the insurance documents, and removes
                // the attachment from the first document that holds that id.
                for (String kind : new String[]{"contractorLicence", "contractorInsurance"}) {
                    for (JsonElement document : list(profile, kind)) {
                        JsonArray attachments = list(document.getAsJsonObject(), "attachments");
                        if (find(attachments, "attachment_id", c.getInt("attachment_id")) != null) {
                            return remove(profile, attachments, "attachment_id", c.getInt("attachment_id"), "The photo was deleted.");
                        }
                    }
                }
                return message(true, "error", "There is no such photo.");
            case "api/profile/avatar": {
                // paths is a JSON array as text. Only the first path is used, and it must already
                // be in the file store.
                JsonArray paths = JsonParser.parseString(c.get("paths")).getAsJsonArray();
                if (paths.size() == 0 || !files.containsKey(paths.get(0).getAsString())) {
                    return message(true, "error", "No uploaded photo");
                }
                user.addProperty("avatar", paths.get(0).getAsString());
                return done(profile, "Your photo was saved.");
            }
            case "google-calendar":
                // Stands in for Google's consent pages: the calendar is linked at once and the
                // browser is sent on to the success address.
                profile.addProperty("gcal_status", true);
                // The access_token from the request is carried on to the success address.
                return StandInServer.Answer.redirect("google-calendar/Sync_successful?access_token=" + c.get("access_token"));
            case "google-calendar/Sync_successful":
                return new StandInServer.Answer(200, "text/html", "<p>Your calendar is linked.</p>".getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    /** The contact and address fields of a profile form, stored on the user, an owner or an employee. */
    private static void saveContact(StandInServer.Call c, JsonObject into) {
        for (String[] field : CONTACT_FIELDS) {
            // The app sends only the numbers it has: the others are cleared.
            if (c.params.containsKey(field[0]) || field[0].matches("mobile.|phone.|fax")) {
                into.addProperty(field[1], c.get(field[0]).trim());
            }
        }
        // lat and lon are parsed strictly. A form without numeric lat and lon fails with
        // NumberFormatException after the other fields are already written; number would give 0
        // instead.
        into.addProperty("lat", Double.parseDouble(c.get("lat")));
        into.addProperty("lon", Double.parseDouble(c.get("lon")));
    }

    /** The error answer for numbers that are not phone numbers (digits after an optional "+code "), keyed by form field; null when all are. */
    private static JsonObject refusedNumbers(StandInServer.Call c) {
        JsonObject errors = new JsonObject();
        for (String field : new String[]{"mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3", "fax"}) {
            String number = c.get(field).trim();
            // Example: +12 3456 7890 passes, as a code of up to four digits and a space followed
            // by nine digits and spaces. 12-3456 fails on the dash, and 12345 is too short. Empty
            // numbers are not checked.
            if (!number.isEmpty() && !number.matches("(\\+\\d{1,4} )?[\\d ]{6,15}")) {
                errors.addProperty(field, number + " is not a valid number.");
            }
        }
        // Nothing was refused.
        if (errors.size() == 0) {
            return null;
        }
        JsonObject answer = message(true, "error", "Please check the numbers.");
        answer.add("contact_numbers", errors);
        return answer;
    }

    private static JsonObject find(JsonArray rows, String idField, int id) {
        // Returns the first row whose field reads as this id. intOf makes the number 12 and the
        // text "12" equal, and a row without the field reads as 0, so id 0 can match it.
        for (JsonElement row : rows) {
            if (intOf(row.getAsJsonObject(), idField) == id) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject remove(JsonObject profile, JsonArray rows, String idField, int id, String msg) {
        // Removes the first row with that id and answers as done does, with the new completeness;
        // an unknown id gives Not found.
        JsonObject row = find(rows, idField, id);
        if (row == null) {
            return message(true, "error", "Not found");
        }
        rows.remove(row);
        return done(profile, msg);
    }

    private static JsonObject done(JsonObject profile, String msg) {
        JsonObject answer = message(true, "success", msg);
        answer.addProperty("profile_completeness", completeness(profile));
        return answer;
    }

    /** The share of the profile that is filled in, in steps of 10%. */
    private static int completeness(JsonObject profile) {
        JsonObject user = profile.getAsJsonObject("user");
        int filled = 0;
        // Seven user fields and three lists make ten checks worth 10 each, so the result runs from
        // 0 to 100. For example, email1, mobile1updated and avatar filled plus one owner give 4 ×
        // 10 = 40.
        for (String field : new String[]{"email1", "mobile1updated", "street_address", "suburb", "state", "postcode", "avatar"}) {
            filled += string(user, field).isEmpty() ? 0 : 1;
        }
        for (String kind : new String[]{"contractorOwner", "contractorLicence", "contractorInsurance"}) {
            filled += list(profile, kind).size() == 0 ? 0 : 1;
        }
        return filled * 10;
    }

    // ---- sync

    private Object syncTable(StandInServer.Call c) {
        // Answers the app's table sync by type. flags gives the user view with whatever
        // access_token the form sends, and the account's own lists are made empty when missing.
        String type = c.get("type");
        switch (type) {
            case "flags":
                return result(userView(c.account, c.get("access_token")));
            case "profile": {
                JsonObject profile = c.account.getAsJsonObject("profile");
                // The completeness is stored on the held user before the copy, so it stays on the
                // account as well as going into the answer; authrezed goes on the copy only.
                profile.getAsJsonObject("user").addProperty("profile_completeness", completeness(profile));
                profile = profile.deepCopy();
                profile.addProperty("authrezed", true);
                return profile;
            }
            case "Notification":
            case "Unavailable":
                return result(list(c.account, type));
            default:
                // Any other type must be a table of the file; an unknown one gives an error.
                if (!tables.has(type)) {
                    return message(true, "error", "Unknown table " + type);
                }
                return result(tables.get(type));
        }
    }

    /**
     * Page numbers start at 1, and anything below reads as 1. With 45 bookings and a page size of
     * 20, page 2 gives rows 20 to 39 and is_last_request false (40 < 45). Page 3 gives rows 40 to
     * 44 and true (60 ≥ 45). A page past the end gives no rows and true.
     */
    private Object bookingsPage(List<JsonObject> all, int page, int pageSize) {
        page = Math.max(page, 1);
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(all.size(), page * pageSize); i++) {
            rows.add(bookingView(all.get(i)));
        }
        JsonObject answer = bookingsAnswer(rows);
        answer.addProperty("is_last_request", page * pageSize >= all.size());
        return answer;
    }

    private Object updatedBookings(StandInServer.Call c) {
        // Every booking of the worker's whose id the app has not reported through
        // api/bookings/synced, changed or not, in one answer without pages.
        Set<Integer> ids = synced.computeIfAbsent(c.account, k -> new HashSet<>());
        JsonArray rows = new JsonArray();
        for (JsonObject booking : workerBookings(c.account)) {
            if (!ids.contains(booking.get("id").getAsInt())) {
                rows.add(bookingView(booking));
            }
        }
        return bookingsAnswer(rows);
    }

    /** The worker's bookings: those with a visit of theirs, by id. */
    private List<JsonObject> workerBookings(JsonObject account) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement booking : bookings) {
            for (JsonElement visit : list(booking.getAsJsonObject(), "bookingMultipleDays")) {
                if (isWorkersVisit(account, visit.getAsJsonObject())) {
                    rows.add(booking.getAsJsonObject());
                    // A booking with several of the worker's visits is listed once.
                    break;
                }
            }
        }
        // Sorted by id, so the pages of bookingsPage follow id order.
        rows.sort(Comparator.comparingInt(b -> b.get("id").getAsInt()));
        return rows;
    }

    private boolean isWorkersVisit(JsonObject account, JsonObject visit) {
        // A visit is the worker's when they are its contractor or its subworker.
        int id = userId(account);
        return intOf(visit, "contractor_id") == id || intOf(visit, "subworker_id") == id;
    }

    /** The bookings list's filters: a status slug ("to-visit", "on-hold"...), new requests, awaiting approval or all. */
    private List<JsonObject> bookingsOfType(JsonObject account, String type) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject booking : workerBookings(account)) {
            boolean match;
            switch (type) {
                case "all-bookings":
                    match = true;
                    break;
                case "new-requests":
                    match = false;
                    for (JsonElement visit : list(booking, "bookingMultipleDays")) {
                        // new-requests: a booking with at least one pending visit of the worker's.
                        match |= isWorkersVisit(account, visit.getAsJsonObject()) && string(visit.getAsJsonObject(), "visit_status").equals("pending");
                    }
                    break;
                case "awaiting-approval":
                    // awaiting-approval: the booking's is_change flag.
                    match = flag(booking, "is_change");
                    break;
                default:
                    // A status slug is the status lowercased with spaces as hyphens, so TO VISIT
                    // matches to-visit and ON HOLD matches on-hold.
                    match = string(booking, "status").toLowerCase().replace(' ', '-').equals(type);
            }
            if (match) {
                rows.add(booking);
            }
        }
        return rows;
    }

    // ---- bookings and visits

    JsonObject findBooking(int id) {
        // Searches every booking, not only the worker's, and each booking must have an id. Callers
        // acting for a worker check ownership themselves.
        for (JsonElement booking : bookings) {
            if (booking.getAsJsonObject().get("id").getAsInt() == id) {
                return booking.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject findVisit(int id) {
        // Searches the visits of every booking; saveOffline then checks that the visit belongs to
        // the booking it edits.
        for (JsonElement booking : bookings) {
            for (JsonElement visit : list(booking.getAsJsonObject(), "bookingMultipleDays")) {
                if (visit.getAsJsonObject().get("id").getAsInt() == id) {
                    return visit.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The booking of form field booking_id when it is one of the worker's, or null. */
    private JsonObject ownBooking(StandInServer.Call c) {
        JsonObject booking = findBooking(c.getInt("booking_id"));
        // contains compares with equals, which Gson bases on content; the held booking object
        // itself is in the list, so it is found.
        return booking != null && workerBookings(c.account).contains(booking) ? booking : null;
    }

    private static JsonObject baseVisit(JsonObject booking) {
        // The first visit whose is_base flag is set, or null.
        for (JsonElement visit : list(booking, "bookingMultipleDays")) {
            if (flag(visit.getAsJsonObject(), "is_base")) {
                return visit.getAsJsonObject();
            }
        }
        return null;
    }

    /** The visit of form fields visit_id / is_base within the booking, or null. */
    private static JsonObject visitOf(JsonObject booking, StandInServer.Call c) {
        for (JsonElement visit : list(booking, "bookingMultipleDays")) {
            if (visit.getAsJsonObject().get("id").getAsInt() == c.getInt("visit_id")) {
                return visit.getAsJsonObject();
            }
        }
        // When no visit has that id and is_base is set, the base visit is taken, so the app can
        // name it without its id.
        return c.getFlag("is_base") ? baseVisit(booking) : null;
    }

    /** The booking as the app parses it: its customer in full in place of customer_id. */
    JsonObject bookingView(JsonObject booking) {
        // Works on a deep copy, so the joined customer and the added service entries are not
        // stored on the booking.
        JsonObject view = booking.deepCopy();
        int customerId = intOf(view, "customer_id");
        view.remove("customer_id");
        for (JsonElement visit : list(view, "bookingMultipleDays")) {
            // A visit's services, as the app reads them: here the one service the visit is for.
            JsonObject service = new JsonObject();
            copy(visit.getAsJsonObject(), "service_id", service, "service_id");
            copy(visit.getAsJsonObject(), "clone", service, "clone");
            // The entry is appended after any services the visit already lists; list creates the
            // array on the copy when it is missing.
            list(visit.getAsJsonObject(), "service_ids_with_clone").add(service);
        }
        // When no customer has that id, the view has no customer field.
        for (JsonElement customer : customers) {
            if (customer.getAsJsonObject().get("customer_id").getAsInt() == customerId) {
                view.add("customer", customer.deepCopy());
            }
        }
        return view;
    }

    private JsonObject bookingsAnswer(JsonArray rows) {
        // The rows go under result.bookings of an authorised success answer.
        JsonObject bookingsObject = new JsonObject();
        bookingsObject.add("bookings", rows);
        JsonObject answer = message(true, "success", "");
        answer.add("result", bookingsObject);
        return answer;
    }

    /** A booking's answer under "booking": {"result": [booking]} and {"bookings": [booking]}, as each response class reads it. */
    private JsonObject withBooking(JsonObject answer, JsonObject booking) {
        JsonArray rows = new JsonArray();
        rows.add(bookingView(booking));
        JsonObject inner = new JsonObject();
        inner.add("result", rows);
        // The same array goes under both names, and Gson writes it out twice.
        inner.add("bookings", rows);
        answer.add("booking", inner);
        answer.add("result", inner);
        return answer;
    }

    /**
     * visits_status is a JSON object as text. Only the worker's pending visits among the chosen
     * ones change, so a second accept of the same visits is refused.
     */
    private Object acceptDecline(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        JsonObject request = JsonParser.parseString(c.get("visits_status")).getAsJsonObject();
        String status = string(request, "visit_status");
        if (!status.equals("accepted") && !status.equals("declined")) {
            return message(true, "error", "Unknown visit status " + status);
        }
        // Ids may come in three shapes, which are combined: visits as objects with an id,
        // visit_ids as numbers, and a single visit_id. With none of them, all_visits chooses every
        // visit.
        Set<Integer> ids = new HashSet<>();
        for (JsonElement visit : list(request, "visits")) {
            ids.add(visit.getAsJsonObject().get("id").getAsInt());
        }
        for (JsonElement id : list(request, "visit_ids")) {
            ids.add(id.getAsInt());
        }
        if (intOf(request, "visit_id") != 0) {
            ids.add(intOf(request, "visit_id"));
        }
        int changed = 0;
        for (JsonElement element : list(booking, "bookingMultipleDays")) {
            JsonObject visit = element.getAsJsonObject();
            boolean chosen = ids.isEmpty() ? flag(request, "all_visits") : ids.contains(visit.get("id").getAsInt());
            if (chosen && isWorkersVisit(c.account, visit) && string(visit, "visit_status").equals("pending")) {
                visit.addProperty("visit_status", status);
                // reject_comment is copied together with reject_answers whenever it is sent, on an
                // accept as well.
                if (request.has("reject_comment")) {
                    visit.add("reject_comment", request.get("reject_comment"));
                    visit.add("reject_answers", request.get("reject_answers"));
                }
                // A change to the base visit also becomes the booking's accept_status.
                if (flag(visit, "is_base")) {
                    booking.addProperty("accept_status", status);
                }
                changed++;
            }
        }
        if (changed == 0) {
            // When nothing changed the answer is an error, such as "There is no pending visit to
            // accept", yet the booking is still sent.
            return withBooking(message(true, "error", "There is no pending visit to " + (status.equals("accepted") ? "accept" : "decline")), booking);
        }
        return withBooking(message(true, "success", "Booking " + status), booking);
    }

    /**
     * Sets the job status on the visit, and on the booking too when it is the base visit, then
     * adds a timeline record and saves any answers. A booking that is not the worker's, or an
     * unknown visit, gives Visit not found.
     */
    private Object jobStatus(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        JsonObject visit = booking == null ? null : visitOf(booking, c);
        if (visit == null) {
            return message(true, "error", "Visit not found");
        }
        int status = c.getInt("scheduled_visit_job_status");
        List<JsonObject> targets = new ArrayList<>();
        targets.add(visit);
        if (flag(visit, "is_base")) {
            targets.add(booking);
        }
        for (JsonObject target : targets) {
            target.addProperty("scheduled_visit_job_status", status);
            // setIfGiven keeps a field as held when the form value is empty or the text null.
            // estimated_time_arrival is stored as estimate_time_to_arrive.
            setIfGiven(target, "job_status_time", c.get("job_status_time"));
            setIfGiven(target, "estimate_time_to_arrive", c.get("estimated_time_arrival"));
            setIfGiven(target, "estimate_time_to_finish", c.get("estimate_time_to_finish"));
        }
        setIfGiven(visit, "job_status_comment", c.get("comment"));
        // Each status is kept with its time and place, the visit's timeline.
        JsonObject record = new JsonObject();
        record.addProperty("scheduled_visit_job_status", status);
        // A status sent without its time is stamped with the current time; lat and lon that are
        // not numbers become 0.
        record.addProperty("job_status_time", c.get("job_status_time").isEmpty() ? LocalDateTime.now(zone).format(DATE_TIME) : c.get("job_status_time"));
        record.addProperty("lat", number(c.get("lat")));
        record.addProperty("lon", number(c.get("lon")));
        list(visit, "job_statuses").add(record);
        if (status == 5 || status == 7 || status == 8) {
            // finished: attended; not attending: missed; unable to start: failed
            visit.addProperty("is_visited", status == 5 ? 1 : status == 7 ? 0 : 4);
        }
        // The answers are saved only when the text is a JSON array.
        saveAnswers(booking, c.get("answers"));
        return withBooking(message(true, "success", "The job status was updated."), booking);
    }

    /**
     * Builds the text for the customer about a visit's status and keeps it on the booking. The
     * prepared error answer is returned unchanged when the visit is not the worker's, or when its
     * dateEnd is past or not in DATE_TIME form.
     */
    private Object notifyCustomer(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        JsonObject visit = booking == null ? null : visitOf(booking, c);
        JsonObject answer = message(true, "error", "error");
        answer.addProperty("success", false);
        if (visit == null) {
            return answer;
        }
        try {
            if (LocalDateTime.parse(string(visit, "dateEnd"), DATE_TIME).isBefore(LocalDateTime.now(zone))) {
                // The visit is over: no message is needed.
                return answer;
            }
        } catch (RuntimeException e) {
            return answer;
        }
        JsonObject customer = bookingView(booking).getAsJsonObject("customer");
        String worker = string(user(c.account), "username");
        // Example: status arrived gives "Hi <first_name1>, <username> from <company name> has
        // arrived."; status "on the way" with time 10:30 ends "is on the way, arriving at 10:30."
        String text = "Hi " + string(customer, "first_name1") + ", " + worker + " from " + company.get("name").getAsString()
                + (c.get("status").equals("arrived") ? " has arrived." : " is " + c.get("status") + ", arriving at " + c.get("time") + ".");
        // With the company's sms_gateway setting the text counts as sent. Without it the text is
        // still recorded; the answer's type is success, but success is false and msg asks the
        // worker to send the message.
        boolean send = flag(company.getAsJsonObject("settings"), "sms_gateway");
        JsonObject sms = new JsonObject();
        sms.addProperty("visit_id", c.getInt("visit_id"));
        sms.addProperty("status", c.get("status"));
        sms.addProperty("time", c.get("time"));
        sms.addProperty("is_offline", c.getInt("is_offline"));
        sms.addProperty("to", string(customer, "mobile1updated"));
        sms.addProperty("text", text);
        sms.addProperty("sent", send);
        sms.addProperty("created", LocalDateTime.now(zone).format(DATE_TIME));
        list(booking, "messages").add(sms);
        answer.addProperty("type", "success");
        answer.addProperty("success", send);
        answer.addProperty("msg", send ? "success" : "Please send the message to the customer");
        answer.addProperty("sms", text);
        answer.addProperty("mobile1_formatted", string(customer, "mobile1updated"));
        return answer;
    }

    /**
     * Edits the visit named by visit_id or is_base, or adds a new accepted visit of the worker's
     * when the form names none. A visit_id that is sent but unknown is refused, not added.
     */
    private Object editVisit(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        // Times come as HH:mm or HH:mm:ss; seconds pads the first form, so 09:30 becomes 09:30:00.
        String start = c.get("start_date") + " " + seconds(c.get("start_time"));
        String end = c.get("end_date") + " " + seconds(c.get("end_time"));
        try {
            // The start must be strictly before the end, so equal times are refused, as is any
            // date that does not parse.
            if (!LocalDateTime.parse(start, DATE_TIME).isBefore(LocalDateTime.parse(end, DATE_TIME))) {
                return message(true, "error", "The visit must end after it starts.");
            }
        } catch (RuntimeException e) {
            return message(true, "error", "Invalid date " + start + " / " + end);
        }
        JsonObject visit;
        if (c.params.containsKey("visit_id") || c.getFlag("is_base")) {
            visit = visitOf(booking, c);
            if (visit == null) {
                return message(true, "error", "Visit not found");
            }
        } else {
            visit = new JsonObject();
            visit.addProperty("id", nextId++);
            visit.addProperty("is_base", false);
            visit.addProperty("visit_status", "accepted");
            visit.addProperty("scheduled_visit_job_status", 1);
            visit.addProperty("contractor_id", userId(c.account));
            visit.addProperty("subworker_id", 0);
            visit.addProperty("service_id", c.getInt("service_id"));
            visit.addProperty("clone", c.getInt("clone"));
            list(booking, "bookingMultipleDays").add(visit);
        }
        visit.addProperty("dateStart", start);
        visit.addProperty("dateEnd", end);
        setIfGiven(visit, "extra_comments", c.get("extra_comments"));
        setIfGiven(visit, "notify_case", c.get("notify_case"));
        // The base visit's dates are also the booking's own start and end.
        if (flag(visit, "is_base")) {
            booking.addProperty("booking_start", start);
            booking.addProperty("booking_end", end);
        }
        return withBooking(message(true, "success", "The visit was saved."), booking);
    }

    /** The statuses recorded for a visit, by the time each was set (those sent offline come later with their own time). */
    private Object jobStatuses(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        JsonObject visit = booking == null ? null : visitOf(booking, c);
        if (visit == null) {
            return message(true, "error", "Visit not found");
        }
        List<JsonElement> statuses = new ArrayList<>();
        list(visit, "job_statuses").forEach(statuses::add);
        // Sorts the time texts, which in DATE_TIME form sort in time order. The sort is stable, so
        // statuses with the same time keep the order they were recorded in. result copies the
        // rows.
        statuses.sort(Comparator.comparing(status -> string(status.getAsJsonObject(), "job_status_time")));
        JsonArray rows = new JsonArray();
        statuses.forEach(rows::add);
        return result(rows);
    }

    /** Adds a job address to the booking, or changes the one of address_id; the first is the booking's own address. */
    private Object saveAddress(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        JsonArray addresses = list(booking, "addresses");
        JsonObject address;
        // An address_id that is sent must exist; without one, a new address is appended.
        if (c.params.containsKey("address_id")) {
            address = find(addresses, "id", c.getInt("address_id"));
            if (address == null) {
                return message(true, "error", "Address not found");
            }
        } else {
            address = new JsonObject();
            address.addProperty("id", nextId++);
            // The letter follows the number of addresses held: with two addresses, the new one
            // gets C.
            address.addProperty("marker_label", String.valueOf((char) ('A' + addresses.size())));
            addresses.add(address);
        }
        // Every field is stored as the form's text, lat and lon included.
        for (String field : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "state", "postcode", "lat", "lon"}) {
            address.addProperty(field, c.get(field));
            // An identity check: only when this is the first address are its fields copied onto
            // the booking.
            if (addresses.get(0) == address) {
                booking.addProperty(field, c.get(field));
            }
        }
        return withBooking(message(true, "success", "The address was saved."), booking);
    }

    /**
     * bookingStatus is a status id, which is turned into its name. An unknown id, or a booking
     * that is not the worker's, gives is_success false and changes nothing. The answer carries
     * is_success and the booking, without authrezed or type.
     */
    private Object bookingStatus(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        String name = statusName(c.get("bookingStatus"));
        JsonObject answer = new JsonObject();
        answer.addProperty("is_success", booking != null && name != null);
        if (booking == null || name == null) {
            return answer;
        }
        booking.addProperty("status", name);
        booking.addProperty("why", c.get("why"));
        for (String fee : new String[]{"call_out_fee", "cancellation_fee"}) {
            if (c.params.containsKey(fee)) {
                // The fees are parsed strictly, so a fee that is not a number fails with
                // NumberFormatException after status and why are already set.
                booking.addProperty(fee, Double.parseDouble(c.get(fee)));
            }
        }
        // Sending to_follow decides whether is_to_follow is set, and it takes that flag's value.
        if (c.params.containsKey("to_follow")) {
            booking.addProperty("is_to_follow", c.getFlag("is_to_follow"));
            booking.addProperty("to_follow", c.get("to_follow"));
        }
        saveAnswers(booking, c.get("answers"));
        return withBooking(answer, booking);
    }

    /** The booking the app changed offline, as SendOfflineAsyncTask.sendOfflineData builds it. */
    private Object saveOffline(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        JsonObject answer = new JsonObject();
        answer.addProperty("is_success", booking != null);
        answer.add("service_products", new JsonArray());
        if (booking == null) {
            return answer;
        }
        JsonObject sent = JsonParser.parseString(c.get("booking")).getAsJsonObject();
        // copy skips fields the sent booking lacks, so those keep their held values.
        for (String field : new String[]{"description", "why", "onsite_client_name", "booking_start", "booking_end",
                "job_start_time", "job_finish_time", "estimate_time_to_arrive", "estimate_time_to_finish", "is_visited",
                "sub_total", "total_discount", "call_out_fee", "cancellation_fee", "is_change"}) {
            copy(sent, field, booking, field);
        }
        copy(sent, "extra_comment", booking, "job_extra_comments");
        // The status comes as an id; an unknown id leaves the held status.
        String status = statusName(string(sent, "status"));
        if (status != null) {
            booking.addProperty("status", status);
        }
        for (JsonElement element : list(sent, "BookingDates")) {
            JsonObject date = element.getAsJsonObject();
            JsonObject visit = findVisit(intOf(date, "id"));
            // A date whose visit is unknown, or belongs to another booking, is treated as new. It
            // is made only when is_new is set and is_deleted is not; otherwise it is skipped.
            if (visit == null || !list(booking, "bookingMultipleDays").contains(visit)) {
                if (!flag(date, "is_new") || flag(date, "is_deleted")) {
                    continue;
                }
                visit = new JsonObject();
                visit.addProperty("id", nextId++);
                visit.addProperty("is_base", false);
                visit.addProperty("visit_status", "accepted");
                visit.addProperty("scheduled_visit_job_status", 1);
                visit.addProperty("contractor_id", userId(c.account));
                list(booking, "bookingMultipleDays").add(visit);
            } else if (flag(date, "is_deleted")) {
                list(booking, "bookingMultipleDays").remove(visit);
                continue;
            }
            // A date's booking_start and booking_end become the visit's dateStart and dateEnd.
            copy(date, "booking_start", visit, "dateStart");
            copy(date, "booking_end", visit, "dateEnd");
            for (String field : new String[]{"is_visited", "onsite_client_name", "extra_comments", "job_start_time",
                    "job_finish_time", "service_id", "clone"}) {
                copy(date, field, visit, field);
            }
        }
        double subTotal = 0;
        for (JsonElement element : list(sent, "services")) {
            JsonObject service = element.getAsJsonObject();
            JsonObject offered = service(intOf(service, "service_id"));
            JsonObject held = null;
            for (JsonElement row : list(booking, "bookingService")) {
                // A sent service is matched to the held one whose
                // original_contractor_service_booking_id equals the sent id; the last such match
                // wins.
                if (intOf(row.getAsJsonObject(), "original_contractor_service_booking_id") == intOf(service, "id")) {
                    held = row.getAsJsonObject();
                }
            }
            if (held == null && offered != null) {
                // A service the worker added: it gets the server's id.
                held = new JsonObject();
                held.addProperty("original_contractor_service_booking_id", nextId++);
                held.add("original_booking_id", booking.get("id"));
                for (String field : new String[]{"service_id", "clone", "is_free"}) {
                    copy(service, field, held, field);
                }
                copy(offered, "contractor_service_name", held, "service_name");
                copy(offered, "charge_by", held, "charge_by");
                copy(offered, "estimate_hours", held, "estimate_hours");
                JsonObject technician = new JsonObject();
                technician.addProperty("id", nextId++);
                technician.addProperty("contractor_id", userId(c.account));
                copy(user(c.account), "username", technician, "username");
                list(held, "technicians_arr").add(technician);
                list(booking, "bookingService").add(held);
            }
            // A service that is neither held nor offered in contractor_services is skipped.
            if (held == null) {
                continue;
            }
            for (String field : new String[]{"quantity", "unit_price", "total", "service_time", "min_price", "tax_rate_id", "tax_value", "consider_min_price"}) {
                copy(service, field, held, field);
            }
            // The products are rebuilt from what was sent, each with a new id, and replace the
            // held list.
            JsonArray products = new JsonArray();
            for (JsonElement sentProduct : list(service, "products")) {
                products.add(product(sentProduct.getAsJsonObject(), offered));
            }
            held.add("service_products", products);
        }
        // The sub total counts every held service, including any the app did not send; number
        // reads 1,250.50 as 1250.5. The booking's total_discount, which may just have been copied
        // from the form, comes off before totals.
        for (JsonElement row : list(booking, "bookingService")) {
            subTotal += number(string(row.getAsJsonObject(), "total"));
        }
        totals(booking, subTotal - number(string(booking, "total_discount")));
        return withBooking(answer, booking);
    }

    /** A product of a booked service as the app sent it, with its name from the service's products and its sale price from cost and markup. */
    private JsonObject product(JsonObject sent, JsonObject offered) {
        JsonObject product = sent.deepCopy();
        product.addProperty("id", nextId++);
        // A catalogue product takes its quantity from ltr and its name from the service's product
        // with the same id; a custom product counts as one.
        if (!flag(sent, "is_custom")) {
            product.add("quantity", sent.get("ltr"));
            for (JsonElement row : offered == null ? new JsonArray() : list(offered, "products")) {
                if (intOf(row.getAsJsonObject(), "id") == intOf(sent, "product_id")) {
                    copy(row.getAsJsonObject(), "product", product, "product");
                }
            }
        } else {
            product.addProperty("quantity", 1);
        }
        double cost = number(string(sent, "product_cost"));
        double markup = number(string(sent, "markup"));
        // Example: cost 80 with markup 25 and markup_type % gives 80 + 20 = 100; any other
        // markup_type adds 25, which gives 105.
        product.addProperty("sale_price", string(sent, "markup_type").equals("%") ? cost + cost * markup / 100 : cost + markup);
        return product;
    }

    /**
     * attendance is a JSON object as text that names its booking. The row is kept as sent, with
     * the check-in or check-out time from the form added.
     */
    private Object attendance(StandInServer.Call c) {
        JsonObject row = JsonParser.parseString(c.get("attendance")).getAsJsonObject();
        JsonObject booking = findBooking(intOf(row, "booking_id"));
        if (booking == null || !workerBookings(c.account).contains(booking)) {
            return message(true, "error", "Booking not found");
        }
        boolean in = c.path.endsWith("check-in");
        row.addProperty(in ? "check_in_time" : "check_out_time", c.get(in ? "check_in_time" : "check_out_time"));
        list(booking, "attendance").add(row);
        return message(true, "success", in ? "Checked in" : "Checked out");
    }

    /**
     * The row is a JSON object as text. add does not look for an existing row, so it always makes
     * a new one. update and delete find theirs by id, with the last match winning, and refuse an
     * unknown id.
     */
    private Object unavailable(StandInServer.Call c) {
        JsonObject sent = JsonParser.parseString(c.get("unavailable")).getAsJsonObject();
        JsonArray held = list(c.account, "Unavailable");
        JsonObject row = null;
        for (JsonElement element : held) {
            if (!c.path.endsWith("/add") && intOf(element.getAsJsonObject(), "id") == intOf(sent, "id")) {
                row = element.getAsJsonObject();
            }
        }
        if (c.path.endsWith("/delete")) {
            if (row == null) {
                return message(true, "error", "Not found");
            }
            held.remove(row);
            return message(true, "success", "Deleted");
        }
        if (c.path.endsWith("/update") && row == null) {
            return message(true, "error", "Not found");
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", nextId++);
            held.add(row);
        }
        copy(sent, "title", row, "title");
        copy(sent, "start_date", row, "start_date");
        copy(sent, "end_date", row, "end_date");
        // Each save sets these flags, whatever was sent.
        row.addProperty("main", true);
        row.addProperty("is_online", 1);
        row.addProperty("is_synced", 1);
        row.addProperty("is_deleted", 0);
        JsonObject answer = message(true, "success", "Saved");
        // A copy, so the answer does not share the held row.
        answer.add("result", row.deepCopy());
        return answer;
    }

    private Object upload(StandInServer.Call c) {
        // A form without a file part named file is refused.
        byte[] file = c.files.get("file");
        if (file == null) {
            return message(true, "error", "No file");
        }
        // Example: company 7 with company_folder set, folder bookings, name_prefix img, next id
        // 10042 and extension jpg give company7/bookings/img10042.jpg, later served as
        // files/company7/bookings/img10042.jpg. Without company_folder, the company part is left
        // out.
        String path = (c.getFlag("company_folder") ? "company" + company.get("id").getAsInt() + "/" : "") + c.get("folder")
                + "/" + c.get("name_prefix") + (nextId++) + "." + c.get("extension");
        files.put(path, file);
        JsonObject answer = message(true, "success", "Uploaded");
        answer.addProperty("path", path);
        return answer;
    }

    private Object addPhotos(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        JsonArray paths = JsonParser.parseString(c.get("paths")).getAsJsonArray();
        // Every path is checked before any is added, so one missing upload means no photo is
        // added.
        for (JsonElement path : paths) {
            if (!files.containsKey(path.getAsString())) {
                return message(true, "error", "No uploaded file " + path.getAsString());
            }
        }
        for (JsonElement path : paths) {
            JsonObject image = new JsonObject();
            int id = nextId++;
            // id and actual_image_id hold the same value; deleteImage looks photos up by
            // actual_image_id.
            image.addProperty("id", id);
            image.addProperty("actual_image_id", id);
            image.addProperty("image_path", path.getAsString());
            image.addProperty("thumbnail_path", path.getAsString());
            image.addProperty("service_id", c.get("service_id"));
            image.addProperty("image_type", c.get("image_type"));
            image.addProperty("comment", c.get("comment"));
            image.addProperty("notify", c.getInt("notify"));
            list(booking, "images").add(image);
        }
        return message(true, "success", paths.size() + " photo(s) added");
    }

    /** The messages of the worker's booking or complaint discussion, or of their chat with the office ("contractor"); null when not theirs. */
    private JsonArray discussion(JsonObject account, String type, int id) {
        if (type.equals("contractor")) {
            // The held array is returned, not a copy, so callers that add to it or mark it change
            // the stored messages. list creates the account's office_chat when it is missing.
            return list(account, "office_chat");
        }
        // Booking and complaint discussions are found only among the worker's own bookings.
        for (JsonObject booking : workerBookings(account)) {
            if (type.equals("booking") && intOf(booking, "id") == id) {
                return list(booking, "discussion");
            }
            for (JsonElement complaint : list(booking, "complaints")) {
                if (type.equals("complaint") && intOf(complaint.getAsJsonObject(), "complaint_id") == id) {
                    return list(complaint.getAsJsonObject(), "discussion");
                }
            }
        }
        return null;
    }

    /** A message from the worker with the files they uploaded; the office chat's messages carry their own keys. */
    private Object addDiscussion(StandInServer.Call c) {
        boolean office = c.path.startsWith("api/contractor");
        JsonArray discussion = discussion(c.account, office ? "contractor" : c.get("type"), c.getInt("id"));
        // images and audio are JSON arrays of upload paths as text; empty text counts as none.
        JsonArray images = JsonParser.parseString(c.get("images").isEmpty() ? "[]" : c.get("images")).getAsJsonArray();
        JsonArray audio = JsonParser.parseString(c.get("audio").isEmpty() ? "[]" : c.get("audio")).getAsJsonArray();
        JsonArray sent = new JsonArray();
        sent.addAll(images);
        sent.addAll(audio);
        // The files are checked before the discussion is looked up, so a missing upload gives that
        // error first.
        for (JsonElement path : sent) {
            if (!files.containsKey(path.getAsString())) {
                return message(true, "error", "No uploaded file " + path.getAsString());
            }
        }
        // A message needs text or at least one file.
        if (discussion == null || (c.get("user_message").trim().isEmpty() && sent.size() == 0)) {
            return message(true, "error", discussion == null ? "Discussion not found" : "The message is empty.");
        }
        JsonObject user = user(c.account);
        JsonObject row = new JsonObject();
        row.addProperty("discussion_id", nextId++);
        row.addProperty("user_id", userId(c.account));
        row.addProperty("username", string(user, "username"));
        row.addProperty("business_name", company.get("name").getAsString());
        row.addProperty("avatar", string(user, "avatar"));
        row.addProperty("user_message", c.get("user_message"));
        row.addProperty("created", LocalDateTime.now(zone).format(DATE_TIME));
        // Office rows use camelCase keys and keep images as JSON text, such as ["a.jpg"]; booking
        // rows keep the array and add notify_customer. Only the first audio path is stored.
        row.addProperty(office ? "isAudio" : "is_audio", audio.size() > 0 ? "1" : "0");
        row.addProperty(office ? "audioFile" : "audio_file", audio.size() > 0 ? audio.get(0).getAsString() : "");
        if (office) {
            row.addProperty("images", images.toString());
        } else {
            row.add("images", images);
            row.addProperty("notify_customer", c.getInt("notify_customer"));
        }
        discussion.add(row);
        JsonObject answer = message(true, "success", "Sent");
        answer.add(office ? "contractorDiscussion" : "discussion", row.deepCopy());
        return answer;
    }

    /** The worker's conversations, each as its last message with the messages from others they have not read. */
    private Object conversations(JsonObject account) {
        JsonArray rows = new JsonArray();
        JsonObject office = conversation(account, list(account, "office_chat"), "contractor", userId(account));
        // The office chat is always the first row, an object holding only type when that chat is
        // empty; bookings without messages are left out.
        rows.add(office == null ? new JsonObject() : office);
        rows.get(0).getAsJsonObject().addProperty("type", "contractor");
        // The office chat keeps its images as text; a conversation's last message lists them.
        rows.get(0).getAsJsonObject().remove("images");
        for (JsonObject booking : workerBookings(account)) {
            JsonObject row = conversation(account, list(booking, "discussion"), "booking", intOf(booking, "id"));
            if (row != null) {
                row.addProperty("bokNumForChatList", string(booking, "booking_num"));
                row.addProperty("bokAddressForChatList", string(booking, "street_number") + " " + string(booking, "street_address") + ", " + string(booking, "suburb"));
                rows.add(row);
            }
        }
        return result(rows);
    }

    /**
     * Returns null for an empty list. unread counts messages from other users that are not marked
     * read, which discussion/list does. The row is a copy of the last message with type, type_id
     * and unread added.
     */
    private JsonObject conversation(JsonObject account, JsonArray messages, String type, int id) {
        if (messages.size() == 0) {
            return null;
        }
        int unread = 0;
        for (JsonElement message : messages) {
            unread += intOf(message.getAsJsonObject(), "user_id") != userId(account) && !flag(message.getAsJsonObject(), "read") ? 1 : 0;
        }
        JsonObject row = messages.get(messages.size() - 1).getAsJsonObject().deepCopy();
        row.addProperty("type", type);
        row.addProperty("type_id", id);
        row.addProperty("unread", unread);
        return row;
    }

    /** Photos of an answer to a booking question: each becomes an attachment of the answer. */
    private Object addAnswerImages(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        JsonArray paths = JsonParser.parseString(c.get("paths")).getAsJsonArray();
        // Only the first path is used, and it must already be uploaded.
        if (booking == null || paths.size() == 0 || !files.containsKey(paths.get(0).getAsString())) {
            return message(true, "error", "Booking or photo not found");
        }
        JsonObject attachment = new JsonObject();
        attachment.addProperty("attachment_id", nextId++);
        attachment.addProperty("question_id", c.getInt("question_id"));
        // answer_id starts as the question id and becomes the id of the held answer to that
        // question, the last one when there are several.
        attachment.addProperty("answer_id", c.getInt("question_id"));
        for (JsonElement answer : list(booking, "updateBookingAnswers")) {
            if (intOf(answer.getAsJsonObject(), "update_booking_question_id") == c.getInt("question_id")) {
                attachment.addProperty("answer_id", intOf(answer.getAsJsonObject(), "id"));
            }
        }
        attachment.addProperty("compressed_file", paths.get(0).getAsString());
        list(booking, "answer_attachments").add(attachment);
        JsonObject answer = message(true, "success", "Saved");
        answer.add("answer_attachment", attachment.deepCopy());
        return answer;
    }

    /** A value of one of the customer's properties: a new one (customer_property_id 0) or a new name for one. */
    private Object saveCustomerProperty(StandInServer.Call c) {
        boolean ownCustomer = false;
        for (JsonObject booking : workerBookings(c.account)) {
            // The customer must be on one of the worker's bookings.
            ownCustomer |= intOf(booking, "customer_id") == c.getInt("customer_id");
        }
        JsonObject property = ownCustomer ? findCustomerProperty(c.getInt("customer_id"), c.getInt("property_id")) : null;
        if (property == null) {
            return message(true, "error", "Property not found");
        }
        JsonObject value = null;
        for (JsonElement held : list(property, "values")) {
            // A customer_property_id that no value holds, 0 included, makes a new value with a
            // fresh id.
            if (intOf(held.getAsJsonObject(), "customer_property_id") == c.getInt("customer_property_id")) {
                value = held.getAsJsonObject();
            }
        }
        if (value == null) {
            value = new JsonObject();
            value.addProperty("customer_property_id", nextId++);
            list(property, "values").add(value);
        }
        value.addProperty("customer_property_name", c.get("customer_property_name"));
        return message(true, "success", "Saved");
    }

    private JsonObject findCustomerProperty(int customerId, int propertyId) {
        // Returns the first property with that id among the properties of customers with that id,
        // or null.
        for (JsonElement customer : customers) {
            if (intOf(customer.getAsJsonObject(), "customer_id") == customerId) {
                for (JsonElement property : list(customer.getAsJsonObject(), "properties")) {
                    if (intOf(property.getAsJsonObject(), "property_id") == propertyId) {
                        return property.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** The addresses a new booking for the customer can be made at (SearchOrCreateCustomerActivity): their own, whole. */
    private Object customerAddresses(int customerId) {
        JsonArray addresses = new JsonArray();
        for (JsonElement element : customers) {
            JsonObject customer = element.getAsJsonObject();
            if (intOf(customer, "customer_id") == customerId) {
                JsonObject address = new JsonObject();
                // The customer id serves as the address id. Missing parts read as empty text in
                // full_address, which still keeps its spaces and comma.
                address.addProperty("business_address_id", customerId);
                address.add("company_id", company.get("id"));
                for (String field : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "state", "postcode", "lat", "lon"}) {
                    copy(customer, field, address, field);
                }
                address.addProperty("full_address", string(customer, "street_number") + " " + string(customer, "street_address") + ", "
                        + string(customer, "suburb") + " " + string(customer, "state") + " " + string(customer, "postcode"));
                addresses.add(address);
            }
        }
        return result(addresses);
    }

    private Object deleteImage(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking != null) {
            for (JsonElement image : list(booking, "images")) {
                // Matched by actual_image_id. Returning right after the removal also stops the
                // loop going on over the array it just changed, where the array's iterator would
                // throw.
                if (intOf(image.getAsJsonObject(), "actual_image_id") == c.getInt("image_id")) {
                    list(booking, "images").remove(image);
                    return message(true, "success", "The photo was deleted.");
                }
            }
        }
        return message(true, "error", "Photo not found");
    }

    /** The worker's suggested times, as AddSuggestedAppointmentsDialog sends them, replace the booking's. */
    private Object timeSuggestions(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        JsonArray held = new JsonArray();
        for (JsonElement element : JsonParser.parseString(c.get("intervals")).getAsJsonArray()) {
            // intervals is a JSON array as text. Each interval is copied with a new id, and the
            // list replaces the held one whole.
            JsonObject interval = element.getAsJsonObject().deepCopy();
            interval.addProperty("id", nextId++);
            held.add(interval);
        }
        booking.add("timeSuggestions", held);
        return withBooking(message(true, "success", "The suggested times were sent."), booking);
    }

    /** The discount comes off the services' total; the tax and the quote follow. */
    private Object discount(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        double services = 0;
        for (JsonElement service : list(booking, "bookingService")) {
            // The service totals and the discount are parsed strictly, so text such as 1,250.50
            // fails here, where number would read it.
            services += Double.parseDouble(string(service.getAsJsonObject(), "total"));
        }
        double discount = Double.parseDouble(c.get("discount"));
        // Example: services worth 300 with a discount of 50 give sub_total 250; a discount below 0
        // or above 300 is refused.
        if (discount < 0 || discount > services) {
            return message(true, "error", "The discount can not be larger than the total.");
        }
        booking.addProperty("total_discount", discount);
        totals(booking, services - discount);
        return withBooking(message(true, "success", "The discount was saved."), booking);
    }

    /**
     * The worker's invoice for what is still to be paid of their share of the booking: held as a
     * contractor payment "assigned", one a booking, where the company lets its workers assign them.
     */
    private Object assignInvoice(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        if (!flag(company.getAsJsonObject("settings"), "allow_assign_invoice")) {
            return message(true, "error", "Your company does not let you assign invoices.");
        }
        double paid = 0;
        for (JsonElement payment : list(booking, "contractor_payments")) {
            String status = string(payment.getAsJsonObject(), "contractor_invoice_status");
            // Any payment that is assigned or paid, in any letter case, blocks a new invoice.
            if (status.equalsIgnoreCase("assigned") || status.equalsIgnoreCase("paid")) {
                return message(true, "error", "An invoice is already assigned for this booking.");
            }
            paid += Double.parseDouble(string(payment.getAsJsonObject(), "amount_paid"));
        }
        JsonObject invoice = new JsonObject();
        invoice.addProperty("id", nextId++);
        invoice.addProperty("amount_paid", 0);
        // The share is read with intOf and so loses any fraction: a share of 450.75 with 100 paid
        // gives 350.
        invoice.addProperty("invoice_amount", round(intOf(booking, "contractor_share") - paid));
        invoice.addProperty("contractor_invoice_status", "assigned");
        invoice.addProperty("created", LocalDateTime.now(zone).format(DATE_TIME));
        list(booking, "contractor_payments").add(invoice);
        return message(true, "success", "Your invoice was assigned.");
    }

    /** The booking's sub total after discount; the tax and the quote follow. */
    private void totals(JsonObject booking, double subTotal) {
        double gst = round(tax(subTotal, intOf(booking, "vat_percentage")));
        booking.addProperty("sub_total", subTotal);
        booking.addProperty("gst", gst);
        // Example with vat_percentage 10 and a sub total of 250: without include_tax, gst is 25
        // and the quote 275. With include_tax, gst is 250 × 10 / 110 = 22.73 and the quote stays
        // 250. vat_percentage is read as a whole number.
        booking.addProperty("qoute", flag(company.getAsJsonObject("settings"), "include_tax") ? subTotal : subTotal + gst);
    }

    /** The tax on an amount at this rate (%): held in the amount where the company includes tax in its prices, else on top. */
    private double tax(double amount, double rate) {
        return flag(company.getAsJsonObject("settings"), "include_tax") ? amount * rate / (100 + rate) : amount * rate / 100;
    }

    /** The answers to booking questions, as Utils.getAnswersToSave sends them, replace the booking's answers to the same questions. */
    private void saveAnswers(JsonObject booking, String answers) {
        // Only a JSON array is read; empty or other text leaves the answers as they are.
        if (!answers.trim().startsWith("[")) {
            return;
        }
        JsonArray held = list(booking, "updateBookingAnswers");
        for (JsonElement element : JsonParser.parseString(answers).getAsJsonArray()) {
            JsonObject sent = element.getAsJsonObject();
            int question = intOf(sent, "update_booking_question_id");
            // Walks backwards so that removing an element does not skip the next one. Every held
            // answer to the question goes, so within one call a later answer to the same question
            // replaces an earlier one.
            for (int i = held.size() - 1; i >= 0; i--) {
                if (intOf(held.get(i).getAsJsonObject(), "update_booking_question_id") == question) {
                    held.remove(i);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", nextId++);
            answer.addProperty("update_booking_question_id", question);
            answer.addProperty("form_id", intOf(sent, "form_id"));
            copy(sent, "question_type", answer, "question_type");
            // answer and answer_text are unescaped, as copy unescapes texts.
            answer.addProperty("answers", unescape(string(sent, "answer")));
            answer.addProperty("answer_text", unescape(string(sent, "answer_text")));
            held.add(answer);
        }
    }

    /** A text to the booking's customer; it goes out when the company has an SMS gateway, else the app offers the phone's. */
    private Object sms(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        // The prepared answer is Booking not found with success false; for a found booking, type,
        // success and msg are replaced.
        JsonObject answer = message(true, "error", "Booking not found");
        answer.addProperty("success", false);
        if (booking == null) {
            return answer;
        }
        // The text is recorded on the booking whether or not a gateway sends it.
        boolean send = flag(company.getAsJsonObject("settings"), "sms_gateway");
        JsonObject sms = new JsonObject();
        sms.addProperty("contact_id", c.get("contact_id"));
        sms.addProperty("to", c.get("to_mobile"));
        sms.addProperty("text", c.get("msg"));
        sms.addProperty("sent", send);
        sms.addProperty("created", LocalDateTime.now(zone).format(DATE_TIME));
        list(booking, "messages").add(sms);
        answer.addProperty("type", "success");
        answer.addProperty("success", send);
        answer.addProperty("msg", send ? "The message was sent." : "Please send the message from your phone.");
        answer.addProperty("sms", c.get("msg"));
        return answer;
    }

    /** The customer's signature, uploaded to the file store first, is kept on the booking. */
    private Object signature(StandInServer.Call c) {
        JsonObject booking = ownBooking(c);
        if (booking == null) {
            return message(true, "error", "Booking not found");
        }
        // Each path is checked and stored in turn, so paths before a missing one are already kept
        // when the error comes back.
        for (JsonElement path : JsonParser.parseString(c.get("paths")).getAsJsonArray()) {
            if (!files.containsKey(path.getAsString())) {
                return message(true, "error", "No uploaded file " + path.getAsString());
            }
            JsonObject signature = new JsonObject();
            signature.addProperty("customer_id", c.getInt("customer_id"));
            signature.addProperty("contact_id", c.getInt("contact_id"));
            signature.addProperty("path", path.getAsString());
            list(booking, "signatures").add(signature);
        }
        return message(true, "success", "The signature was saved.");
    }

    /**
     * Stores the named form fields as text, plus the created time, on the account's list of that
     * name, and answers Saved.
     */
    private JsonObject record(JsonObject account, String listName, StandInServer.Call c, String... fields) {
        JsonObject row = new JsonObject();
        for (String field : fields) {
            row.addProperty(field, c.get(field));
        }
        row.addProperty("created", LocalDateTime.now(zone).format(DATE_TIME));
        list(account, listName).add(row);
        return message(true, "success", "Saved");
    }

    /** The name of a booking status by its id (the app sends ids), or null. */
    private String statusName(String id) {
        for (JsonElement status : tables.getAsJsonArray("booking-status")) {
            // Compared as text after trimming the sent id, so a table id held as the number 3
            // matches " 3". The file must have a booking-status table.
            if (string(status.getAsJsonObject(), "id").equals(id.trim())) {
                return string(status.getAsJsonObject(), "name");
            }
        }
        return null;
    }

    // ---- services, prices and new bookings

    private JsonObject service(int id) {
        // Returns the service with this service_id in the contractor_services table, or null; the
        // table must exist.
        for (JsonElement service : tables.getAsJsonArray("contractor_services")) {
            if (intOf(service.getAsJsonObject(), "service_id") == id) {
                return service.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The price of a service for the attribute values chosen: the unit price is the chosen rate's,
     * else a "price" attribute's value, else the unit price sent, else the first rate; times the
     * quantity ("quantity" attribute, else the one sent, else 1); plus the costs and extra time of
     * the chosen list values and any "extra_charge"; less any "discount"; at least the minimum
     * price when asked. The tax is taken out of the total, or added, as the company sets it.
     */
    private JsonObject price(JsonObject service, int rateId, String quantitySent, String unitPriceSent, boolean considerMin, JsonArray sent) {
        double unitPrice = number(unitPriceSent);
        double quantity = number(quantitySent) > 0 ? number(quantitySent) : 1;
        double extra = 0;
        double discount = 0;
        double time = 0;
        JsonArray rates = list(service, "service_rates");
        // A unit price that is missing, not a number or not positive falls back to the first rate,
        // when the service has rates.
        if (unitPrice <= 0 && rates.size() > 0) {
            unitPrice = number(string(rates.get(0).getAsJsonObject(), "rate"));
        }
        JsonArray perAttribute = new JsonArray();
        for (JsonElement element : sent) {
            JsonObject chosen = element.getAsJsonObject();
            JsonObject attribute = null;
            for (JsonElement held : list(service, "contractor_attribute")) {
                if (intOf(held.getAsJsonObject(), "attribute_id") == intOf(chosen, "attribute_id")) {
                    attribute = held.getAsJsonObject();
                }
            }
            // Attributes the service does not have are skipped and not listed.
            if (attribute == null) {
                continue;
            }
            JsonArray values = new JsonArray();
            JsonElement valueIds = chosen.get("value_id");
            if (list(attribute, "list_values").size() > 0) {
                Set<String> ids = new HashSet<>();
                // value_id may be one id or an array of ids; ids are compared as text.
                if (valueIds != null && valueIds.isJsonArray()) {
                    valueIds.getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
                } else if (valueIds != null) {
                    ids.add(valueIds.getAsString());
                }
                for (JsonElement held : list(attribute, "list_values")) {
                    // Each chosen list value adds its cost and its additional time, and its cost
                    // is listed with two decimals.
                    if (ids.contains(string(held.getAsJsonObject(), "attribute_value_id"))) {
                        double cost = number(string(held.getAsJsonObject(), "cost"));
                        extra += cost;
                        time += number(string(held.getAsJsonObject(), "additional_time"));
                        JsonObject value = new JsonObject();
                        value.addProperty("price", money(cost));
                        values.add(value);
                    }
                }
            } else {
                // A typed attribute acts by its variable name; any other name is listed with no
                // values and changes nothing.
                double typed = valueIds == null ? 0 : number(valueIds.getAsString());
                switch (string(attribute, "contractor_attribute_variable_name").toLowerCase()) {
                    case "price":
                        unitPrice = typed;
                        break;
                    case "quantity":
                        // A quantity of 0 or less keeps the quantity before it.
                        quantity = typed > 0 ? typed : quantity;
                        break;
                    case "extra_charge":
                        extra += typed;
                        break;
                    case "discount":
                        discount = typed;
                        break;
                }
            }
            JsonObject prices = new JsonObject();
            prices.addProperty("attribute_id", intOf(attribute, "attribute_id"));
            prices.addProperty("view_type_contractor", string(attribute, "contractor_attribute_type"));
            prices.add("values", values);
            perAttribute.add(prices);
        }
        // Rates are checked after the attributes, so a matching rate wins over a price attribute.
        for (JsonElement rate : rates) {
            if (intOf(rate.getAsJsonObject(), "rate_id") == rateId) {
                unitPrice = number(string(rate.getAsJsonObject(), "rate"));
            }
        }
        // Example: unit price 40, quantity 3, extras 15 and discount 10 give before 135 and total
        // 125. With considerMin and a minimum of 150, the total is 150. A discount above the price
        // gives 0.
        double before = unitPrice * quantity + extra;
        double total = Math.max(before - discount, 0);
        if (considerMin) {
            total = Math.max(total, number(string(service, "contractor_service_min_price")));
        }
        // The service must hold a tax_rate object.
        double taxRate = number(string(service.getAsJsonObject("tax_rate"), "tax_rate_value"));
        double tax = tax(total, taxRate);
        JsonObject priceAttributes = new JsonObject();
        // The price_attributes are two-decimal text; the totals below are rounded numbers.
        priceAttributes.addProperty("price", money(unitPrice));
        priceAttributes.addProperty("quantity", money(quantity));
        priceAttributes.addProperty("extra_charge", money(extra));
        priceAttributes.addProperty("discount", money(discount));
        JsonObject result = new JsonObject();
        result.addProperty("total", round(total));
        result.addProperty("service_tax", round(tax));
        result.addProperty("total_discount", round(discount));
        result.addProperty("service_discount", round(discount));
        result.addProperty("service_price", money(unitPrice));
        result.addProperty("price_before_discount", round(before));
        // Example with estimate_hours 2 and added time 0.5: charged by time with quantity 3 gives
        // 6.5, and any other charge_by gives 2.5.
        result.addProperty("service_time", round(number(string(service, "estimate_hours")) * (string(service, "charge_by").equals("time") ? quantity : 1) + time));
        result.add("price_attributes", priceAttributes);
        result.add("attributes_prices_app", perAttribute);
        return result;
    }

    /** A booking the worker makes for a customer (CustomerBookingOverviewFragment.prepareBookingObject), priced as api/service/price prices it. */
    private Object addBooking(StandInServer.Call c) {
        JsonObject sent = JsonParser.parseString(c.get("booking_object")).getAsJsonObject();
        int customerId = intOf(sent, "customer_id");
        boolean known = false;
        for (JsonElement customer : customers) {
            // The customer may be any customer in the file, not only one on the worker's bookings.
            known |= intOf(customer.getAsJsonObject(), "customer_id") == customerId;
        }
        JsonArray services = list(sent, "services");
        if (!known || services.size() == 0) {
            return message(true, "error", known ? "Please choose a service." : "Customer not found");
        }
        // The booking id also makes the booking number: id 10042 gives B-10042.
        int id = nextId++;
        JsonObject booking = new JsonObject();
        booking.addProperty("id", id);
        booking.addProperty("booking_num", "B-" + id);
        booking.addProperty("status", "TO VISIT");
        booking.addProperty("accept_status", "accepted");
        booking.addProperty("convert_status", string(sent, "item_type"));
        booking.addProperty("created", LocalDateTime.now(zone).format(DATE_TIME));
        booking.addProperty("customer_id", customerId);
        copy(sent, "description", booking, "description");
        copy(sent, "business_type", booking, "business_type");
        copy(sent, "timezone", booking, "timezone");
        copy(sent, "free_parking", booking, "free_parking");
        copy(sent, "customer_property_ids", booking, "customer_property_ids");
        // The address fields come prefixed booking_ in the sent JSON, except state, lat and lon.
        for (String field : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "postcode"}) {
            copy(sent, "booking_" + field, booking, field);
        }
        for (String field : new String[]{"state", "lat", "lon"}) {
            copy(sent, field, booking, field);
        }
        // booking_address_array and booking_images must be JSON arrays as text. They are kept as
        // sent, apart from the image fields set below.
        booking.add("addresses", JsonParser.parseString(c.get("booking_address_array")).getAsJsonArray());
        booking.add("images", JsonParser.parseString(c.get("booking_images")).getAsJsonArray());
        booking.addProperty("is_free", c.getFlag("is_free") ? 1 : 0);
        // Its photos come as paths in the file store ("image_id"), kept as the photos page lists them.
        for (JsonElement sentImage : list(booking, "images")) {
            JsonObject image = sentImage.getAsJsonObject();
            image.add("image_path", image.get("image_id"));
            image.add("thumbnail_path", image.get("image_id"));
            // Both fields take the same value: nextId is read here, then read and raised on the
            // next line.
            image.addProperty("id", nextId);
            image.addProperty("actual_image_id", nextId++);
        }
        double subTotal = 0;
        double tax = 0;
        for (JsonElement element : services) {
            JsonObject asked = element.getAsJsonObject();
            JsonObject service = service(intOf(asked, "service_id"));
            // An unknown service stops the call here. The booking joins bookings only at the end,
            // so nothing is stored, though the ids already drawn are used up.
            if (service == null) {
                return message(true, "error", "Service not found");
            }
            JsonObject price = price(service, intOf(asked, "service_rate"), string(asked, "quantity"), string(asked, "unit_price"),
                    flag(asked, "consider_min_price"), list(asked, "attributes"));
            JsonObject held = new JsonObject();
            held.addProperty("original_contractor_service_booking_id", nextId++);
            held.addProperty("original_booking_id", id);
            held.addProperty("service_id", intOf(asked, "service_id"));
            held.addProperty("clone", intOf(asked, "clone"));
            held.add("service_name", service.get("contractor_service_name"));
            held.add("quantity", price.getAsJsonObject("price_attributes").get("quantity"));
            held.add("unit_price", price.getAsJsonObject("price_attributes").get("price"));
            held.add("total", price.get("total"));
            held.add("min_price", service.get("contractor_service_min_price"));
            held.add("charge_by", service.get("charge_by"));
            held.add("estimate_hours", price.get("service_time"));
            held.add("service_time", price.get("service_time"));
            held.add("tax_rate_id", service.getAsJsonObject("tax_rate").get("tax_rate_id"));
            held.add("tax_value", service.getAsJsonObject("tax_rate").get("tax_rate_value"));
            held.add("attributes", list(asked, "attributes"));
            list(booking, "bookingService").add(held);
            // Sums the rounded per-service totals and taxes.
            subTotal += price.get("total").getAsDouble();
            tax += price.get("service_tax").getAsDouble();
        }
        booking.addProperty("sub_total", round(subTotal));
        booking.addProperty("gst", round(tax));
        // With include_tax the quote is the sub total; otherwise it is the sub total plus tax.
        booking.addProperty("qoute", round(flag(company.getAsJsonObject("settings"), "include_tax") ? subTotal : subTotal + tax));
        JsonObject visit = new JsonObject();
        visit.addProperty("id", nextId++);
        visit.addProperty("is_base", 1);
        // booking_start and booking_end are epoch seconds, read as whole numbers and shown in the
        // server's zone.
        visit.addProperty("dateStart", LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(intOf(sent, "booking_start")), zone).format(DATE_TIME));
        visit.addProperty("dateEnd", LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(intOf(sent, "booking_end")), zone).format(DATE_TIME));
        visit.addProperty("visit_status", "accepted");
        visit.addProperty("scheduled_visit_job_status", 1);
        visit.addProperty("contractor_id", userId(c.account));
        visit.addProperty("subworker_id", 0);
        // The base visit is for the first service asked and for the signed-in worker, and is
        // already accepted.
        visit.add("service_id", services.get(0).getAsJsonObject().get("service_id"));
        visit.addProperty("clone", 0);
        list(booking, "bookingMultipleDays").add(visit);
        booking.add("booking_start", visit.get("dateStart"));
        booking.add("booking_end", visit.get("dateEnd"));
        // Added last, so the new booking is listed only once all its parts are built.
        bookings.add(booking);
        return withBooking(message(true, "success", "Booking B-" + id + " was made."), booking);
    }

    private static double number(String text) {
        try {
            // Commas are dropped, so 1,250.50 reads as 1250.5; text that is not a number, empty
            // included, gives 0.
            return Double.parseDouble(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double value) {
        // Rounds to cents through Math.round, with halves going up: 22.727 gives 22.73.
        return Math.round(value * 100) / 100.0;
    }

    // ---- JSON helpers

    private static JsonObject message(boolean authorised, String type, String msg) {
        // Every JSON answer starts here. authrezed is the key the app reads, and only the sign-in
        // failure sends false.
        JsonObject answer = new JsonObject();
        answer.addProperty("authrezed", authorised);
        answer.addProperty("type", type);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static JsonObject result(JsonElement result) {
        JsonObject answer = message(true, "success", "");
        // null becomes an empty list; anything else is deep-copied, so the answer never shares the
        // held data.
        answer.add("result", result == null ? new JsonArray() : result.deepCopy());
        return answer;
    }

    /** The array under name, created empty when missing. */
    private static JsonArray list(JsonObject owner, String name) {
        // A missing or non-array value is replaced by an empty array on the owner, so even a read
        // leaves the field behind on held data.
        if (!owner.has(name) || !owner.get(name).isJsonArray()) {
            owner.add(name, new JsonArray());
        }
        return owner.getAsJsonArray(name);
    }

    private static String string(JsonObject owner, String name) {
        JsonElement value = owner.get(name);
        // A missing field or JSON null reads as empty text; a number gives its text, so 12 gives
        // "12".
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int intOf(JsonObject owner, String name) {
        try {
            // Parsed as a double and cut toward zero: 12.9 gives 12 and -1.5 gives -1. A missing
            // or non-numeric value gives 0.
            return (int) Double.parseDouble(string(owner, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean flag(JsonObject owner, String name) {
        String value = string(owner, name);
        // Only 1 and true, in any letter case, count; 1.0, yes or a missing field read as false.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** Copies a field the app sent; texts it escaped with Utils.fixRequestObjects are unescaped. */
    private static void copy(JsonObject from, String name, JsonObject to, String as) {
        JsonElement value = from.get(name);
        // A missing field leaves the target's field as it is. JSON null is copied as null, and
        // objects and arrays are deep-copied.
        if (value == null) {
            return;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            value = new JsonPrimitive(unescape(value.getAsString()));
        }
        to.add(as, value.deepCopy());
    }

    private static void setIfGiven(JsonObject to, String name, String value) {
        // Empty text and the text null both count as not given.
        if (value != null && !value.isEmpty() && !value.equals("null")) {
            to.addProperty(name, value);
        }
    }

    private static String unescape(String text) {
        // &amp; goes last so that only one level is undone: &amp;lt; becomes &lt;, not <.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String money(double value) {
        // The US locale makes the decimal mark a point: 3 gives 3.00.
        return String.format(java.util.Locale.US, "%.2f", value);
    }

    private static String seconds(String time) {
        // 09:30 becomes 09:30:00. Any other length is kept as it is, so 9:30 stays and then fails
        // to parse where it is read as a date.
        return time.length() == 5 ? time + ":00" : time;
    }

    /** Turns each "@day+N HH:mm" string of the data file into a date N days from today. */
    private static void resolveDays(JsonElement element, LocalDate today) {
        // Walks objects and arrays recursively and replaces string values in place; other
        // primitives, and strings that do not match, are unchanged.
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                JsonElement value = field.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    field.setValue(new JsonPrimitive(resolveDay(value.getAsString(), today)));
                } else {
                    resolveDays(value, today);
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).isJsonPrimitive() && array.get(i).getAsJsonPrimitive().isString()) {
                    array.set(i, new JsonPrimitive(resolveDay(array.get(i).getAsString(), today)));
                } else {
                    resolveDays(array.get(i), today);
                }
            }
        }
    }

    private static String resolveDay(String text, LocalDate today) {
        Matcher m = DAY_OFFSET.matcher(text);
        // The whole string must match, so text that merely contains @day is kept.
        if (!m.matches()) {
            return text;
        }
        // Examples: @day+2 09:30 gives the day after tomorrow at 09:30:00, @day gives today at
        // 00:00:00, and @day-1 gives yesterday at midnight. parseInt accepts the leading sign.
        LocalDate day = today.plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
        // An hour or minute out of range, such as 25:00, matches the pattern but makes
        // LocalTime.of throw.
        LocalTime time = m.group(2) == null ? LocalTime.MIDNIGHT : LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        return LocalDateTime.of(day, time).format(DATE_TIME);
    }
}
