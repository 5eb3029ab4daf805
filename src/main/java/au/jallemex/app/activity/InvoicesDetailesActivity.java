package au.jallemex.app.activity;

/**
 * The details of an invoice.
 */
public class InvoicesDetailesActivity extends BaseActivity {
}
