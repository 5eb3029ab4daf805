package au.jallemex.app.activity;

/**
 * The details of a refund.
 */
public class RefundDetailsActivity extends BaseActivity {
}
