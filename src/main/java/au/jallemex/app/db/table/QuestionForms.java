/*
 * Stores forms of booking questions, and selects the questions that apply to a form name, a
 * booking status and a set of services. save writes the form, then hands each question to that
 * question's own save with this form as parent. getFilteredQuestions loads forms by name and keeps
 * those whose comma lists accept the status and at least one service id. It then merges their
 * questions and sorts them by order.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A form of booking update questions (for example "Check in"). It applies to the booking statuses
 * and the service ids it lists, comma-separated; an empty list means any.
 */
@DatabaseTable(tableName = "questionForms")
public class QuestionForms implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_FORM_NAME = "form_name";

    /**
     * The server's form id as text; createOrUpdate decides between insert and update on it.
     */
    @SerializedName("form_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    @SerializedName("form_name")
    @DatabaseField(columnName = KEY_FORM_NAME)
    private String form_name;

    @SerializedName("statuses")
    @DatabaseField(columnName = "statuses")
    private String statuses;

    @SerializedName("service_ids")
    @DatabaseField(columnName = "service_ids")
    private String service_ids;

    /**
     * Filled by Gson from "questions" before save; a form read from the database gets a lazy
     * collection that queries on iteration.
     */
    @SerializedName("questions")
    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingQuestions> questions;

    public QuestionForms() {
    }

    /**
     * Stores the form, then its questions with their options.
     */
    public void save() {
        try {
            // The form row is written first so that it exists when the questions stored next refer
            // to it.
            MainApplication.questionFormsDao.createOrUpdate(this);
            if (questions != null) {
                for (UpdateBookingQuestions question : questions)
                    question.save(this);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: list "Pending, Confirmed" with value "confirmed" splits into "Pending" and "
     * Confirmed", is trimmed, and matches ignoring case, giving true. A null or blank list gives
     * true; a null value matches nothing in a non-empty list.
     */
    private static boolean listed(String list, String value) {
        if (list == null || list.trim().isEmpty())
            return true;
        for (String item : list.split(",")) {
            if (item.trim().equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    /**
     * Questions of every form with this name that applies to the status and to at least one of
     * the service ids (any form applies when no service id is given), in question order.
     */
    public static List<UpdateBookingQuestions> getFilteredQuestions(String formName, String status, ArrayList<Integer> serviceIds) {
        List<UpdateBookingQuestions> result = new ArrayList<>();
        try {
            // SelectArg binds the name as a query parameter, so quotes in it do not break the SQL.
            List<QuestionForms> forms = MainApplication.questionFormsDao.queryBuilder().where().eq(KEY_FORM_NAME, new SelectArg(formName)).query();
            for (QuestionForms form : forms) {
                if (!listed(form.statuses, status))
                    continue;
                // Example: serviceIds [3, 5] and form service_ids "5,9": 3 fails, 5 matches, and
                // the loop stops there.
                boolean serviceMatch = serviceIds == null || serviceIds.isEmpty();
                if (!serviceMatch) {
                    for (Integer serviceId : serviceIds) {
                        if (listed(form.service_ids, String.valueOf(serviceId))) {
                            serviceMatch = true;
                            break;
                        }
                    }
                }
                // addAll iterates the lazy collection, which queries the questions of this form.
                if (serviceMatch && form.questions != null)
                    result.addAll(form.questions);
            }
            // Collections.sort is stable, so questions with equal order keep the order of their
            // forms in the query result.
            Collections.sort(result, new Comparator<UpdateBookingQuestions>() {
                @Override
                public int compare(UpdateBookingQuestions q1, UpdateBookingQuestions q2) {
                    return Integer.compare(q1.getOrder(), q2.getOrder());
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // When the form query fails, the list returned is empty.
        return result;
    }
}
