package au.jallemex.app.activity;

/**
 * The break-down of a booking's payments to the field worker ("booking_id", "share_amount").
 */
public class BreakDownPaymentsActivity extends BaseActivity {
}
