package au.jallemex.app.activity;

/**
 * The details of a payment.
 */
public class PaymentDetailsActivity extends BaseActivity {
}
